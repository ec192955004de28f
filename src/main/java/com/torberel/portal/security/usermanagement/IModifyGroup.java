/*
 * Setters for a group's description and attribute values, by key with or without a namespace, plus
 * save; each is declared to throw UserManagementException.
 */
package com.torberel.portal.security.usermanagement;

/**
 * A group opened for change.
 */
public interface IModifyGroup extends IGroup, IModifyUMPrincipal {
    public void setDescription(String description) throws UserManagementException;

    public void setValuesForKey(String key, String[] value) throws UserManagementException;

    public void setValuesForKey(String namespace, String key, String[] value) throws UserManagementException;

    public void save() throws UserManagementException;
}
