/*
 * Setters for a user's name, contact, address and regional data, plus save; each is declared to
 * throw UserManagementException. It joins the user type with the changeable-principal type, which
 * adds the display name and the logon data for back-end systems.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Locale;

/**
 * A user opened for change.
 */
public interface IModifyUser extends IUser, IModifyUMPrincipal {
    public void setDescription(String description) throws UserManagementException;

    public void setFirstName(String value) throws UserManagementException;

    public void setLastName(String value) throws UserManagementException;

    public void setSalutation(String value) throws UserManagementException;

    public void setTitle(String value) throws UserManagementException;

    public void setCurrency(String value) throws UserManagementException;

    /**
     * Email, telephone and fax each come in two forms: one String value, or a String array of
     * values.
     */
    public void setEmail(String value) throws UserManagementException;

    public void setEmail(String[] value) throws UserManagementException;

    public void setTelephone(String value) throws UserManagementException;

    public void setTelephone(String[] value) throws UserManagementException;

    public void setFax(String value) throws UserManagementException;

    public void setFax(String[] value) throws UserManagementException;

    public void setDepartment(String value) throws UserManagementException;

    public void setCity(String value) throws UserManagementException;

    public void setZip(String value) throws UserManagementException;

    public void setCountry(String value) throws UserManagementException;

    public void setState(String value) throws UserManagementException;

    /**
     * The locale is given as a Locale object, while setTimeZone takes the time zone as a String.
     */
    public void setLocale(Locale locale) throws UserManagementException;

    public void setTimeZone(String timezone) throws UserManagementException;

    /**
     * The accessibility level is the only int value among these setters.
     */
    public void setAccessibilityLevel(int value) throws UserManagementException;

    public void save() throws UserManagementException;
}
