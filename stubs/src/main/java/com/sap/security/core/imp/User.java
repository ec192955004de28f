/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * A user of the in-memory store.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class User extends AbstractWrapper implements IUserMaint {
    private Locale locale;
    private TimeZone timeZone;
    private int accessibilityLevel;

    User(PrincipalFactory store, String uniqueName) {
        super(store, "USER", uniqueName);
    }

    public String getFirstName() { return value("firstname"); }
    public String getLastName() { return value("lastname"); }
    public String getEmail() { return value("email"); }
    public String getSalutation() { return value("salutation"); }
    public String getTitle() { return value("title"); }
    public String getDepartment() { return value("department"); }
    public String getCompany() { return value("company"); }
    public String getStreet() { return value("streetaddress"); }
    public String getCity() { return value("city"); }
    public String getZip() { return value("zip"); }
    public String getState() { return value("state"); }
    public String getCountry() { return value("country"); }
    public String getTelephone() { return value("telephone"); }
    public String getCellPhone() { return value("mobile"); }
    public String getFax() { return value("fax"); }
    public String getCurrency() { return value("currency"); }

    public void setFirstName(String value) { put("firstname", value); }
    public void setLastName(String value) { put("lastname", value); }
    public void setEmail(String value) { put("email", value); }
    public void setSalutation(String value) { put("salutation", value); }
    public void setTitle(String value) { put("title", value); }
    public void setDepartment(String value) { put("department", value); }
    public void setCompany(String value) { put("company", value); }
    public void setStreet(String value) { put("streetaddress", value); }
    public void setCity(String value) { put("city", value); }
    public void setZip(String value) { put("zip", value); }
    public void setState(String value) { put("state", value); }
    public void setCountry(String value) { put("country", value); }
    public void setTelephone(String value) { put("telephone", value); }
    public void setFax(String value) { put("fax", value); }
    public void setCurrency(String value) { put("currency", value); }

    public Locale getLocale() {
        return locale == null ? Locale.getDefault() : locale;
    }

    public void setLocale(Locale value) {
        locale = value;
    }

    public TimeZone getTimeZone() {
        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public void setTimeZone(TimeZone value) {
        timeZone = value;
    }

    public int getAccessibilityLevel() {
        return accessibilityLevel;
    }

    public void setAccessibilityLevel(int value) {
        accessibilityLevel = value;
    }

    public Iterator getParentGroups(boolean recursive) {
        return store.parents(uniqueId, "GRUP", recursive).iterator();
    }

    public Iterator getRoles(boolean recursive) {
        return store.parents(uniqueId, "ROLE", recursive).iterator();
    }

    public boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive) {
        return store.parents(uniqueId, "GRUP", recursive).contains(uniqueIdOfGroup);
    }

    public boolean isMemberOfRole(String uniqueIdOfRole, boolean recursive) {
        return store.parents(uniqueId, "ROLE", recursive).contains(uniqueIdOfRole);
    }

    public void addToRole(String uniqueIdOfRole) {
        store.assign(uniqueIdOfRole, uniqueId, true);
    }

    public void removeFromRole(String uniqueIdOfRole) {
        store.assign(uniqueIdOfRole, uniqueId, false);
    }

    public IUserAccount[] getUserAccounts() throws UMException {
        return store.getUserAccounts(uniqueId);
    }
}
