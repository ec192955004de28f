package com.torberel.portal.security.usermanagement;

/**
 * A user, group or role opened for change; changes are written by the save() of its subtype.
 */
public interface IModifyUMPrincipal extends IUMPrincipal {
    /**
     * Shared by users, groups and roles, whose subtypes add their own setters and save().
     */
    public void setDisplayName(String displayName) throws UserManagementException;

    public boolean isModified();

    /**
     * Gives the object through which the principal's logon data for back-end systems is changed.
     */
    public IModifyLogonDataBroker getMappingInfoModifier();
}
