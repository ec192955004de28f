/*
 * Setters for a role's description and attribute values, by key with or without a namespace, plus
 * adding members and save; each is declared to throw UserManagementException.
 */
package com.torberel.portal.security.usermanagement;

/**
 * A role opened for change: its description, attributes, member users and groups.
 */
public interface IModifyRole extends IRole, IModifyUMPrincipal {
    public void setDescription(String description) throws UserManagementException;

    public void setValuesForKey(String key, String[] value) throws UserManagementException;

    public void setValuesForKey(String namespace, String key, String[] value) throws UserManagementException;

    /**
     * Members are named by ID: a user ID here, a group ID in addGroup.
     */
    public void addUser(String userId) throws UserManagementException;

    public void addGroup(String groupId) throws UserManagementException;

    public void save() throws UserManagementException;
}
