/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

import java.util.Locale;
import java.util.TimeZone;

public interface IUserMaint extends IUser, IPrincipalMaint {
    void setFirstName(String value);

    void setLastName(String value);

    void setEmail(String value);

    void setSalutation(String value);

    void setTitle(String value);

    void setDepartment(String value);

    void setCompany(String value);

    void setStreet(String value);

    void setCity(String value);

    void setZip(String value);

    void setState(String value);

    void setCountry(String value);

    void setTelephone(String value);

    void setFax(String value);

    void setCurrency(String value);

    void setLocale(Locale value);

    void setTimeZone(TimeZone value);

    void setAccessibilityLevel(int value) throws UMException;

    void addToRole(String uniqueIdOfRole) throws UMException;

    void removeFromRole(String uniqueIdOfRole) throws UMException;

    boolean setDisplayName(String displayName);
}
