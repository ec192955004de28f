/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public interface IUser extends IPrincipal {
    String getName();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getSalutation();

    String getTitle();

    String getDepartment();

    String getCompany();

    String getStreet();

    String getCity();

    String getZip();

    String getState();

    String getCountry();

    String getTelephone();

    String getCellPhone();

    String getFax();

    String getCurrency();

    Locale getLocale();

    TimeZone getTimeZone();

    int getAccessibilityLevel();

    Iterator getParentGroups(boolean recursive);

    Iterator getRoles(boolean recursive);

    boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive);

    boolean isMemberOfRole(String uniqueIdOfRole, boolean recursive) throws NoSuchPCDRoleException;

    IUserAccount[] getUserAccounts() throws UMException;

    Object getTransientAttribute(String namespace, String name);

    boolean setTransientAttribute(String namespace, String name, Object value);
}
