/*
 * Stands for a portal role by its ID and forwards each IRole call to the role the role factory
 * returns at that moment, keeping nothing else. Reading methods fall back to null, false or -1
 * through roleOrNull when the lookup fails or finds nothing, while getValuesForKey and refresh
 * throw through role(). Equality and hashing use the ID alone, ignoring case.
 */
package com.torberel.portal.security.usermanagement;

import java.util.HashMap;

/**
 * WrappedRole stands for a portal role by its ID and fetches the role from the
 * WPRoleFactory on every call, as WrappedUser does for users.
 */
public class WrappedRole implements IRole {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "WrappedRole");

    /**
     * Must not be null, since equals, hashCode and toString use it directly.
     */
    private final String m_id;

    public WrappedRole(String id) {
        m_id = id;
    }

    /**
     * @return the role this wrapper stands for, as the factory holds it now
     */
    public IRole getIRole() throws UserManagementException {
        // Fetched anew on every call; the cast throws ClassCastException unless the configured
        // role factory is a WPRoleFactory.
        return ((WPRoleFactory) UMFactory.getInstance().getRoleFactory()).getInternalRole(m_id);
    }

    private IRole role() throws UserManagementException {
        IRole r = getIRole();
        // An unknown role becomes a UserManagementException here rather than a
        // NullPointerException in the caller.
        if (r == null) {
            throw new UserManagementException("Role " + m_id + " does not exist");
        }
        return r;
    }

    /**
     * A failed lookup is logged and gives null, so the reading methods give their fallback value.
     */
    private IRole roleOrNull() {
        try {
            // A null result is returned unchanged and not logged; only exceptions are logged, at
            // error level.
            return getIRole();
        } catch (UserManagementException ex) {
            logger.log("Exception " + ex + " occured for role " + m_id, Logger.MSG_ERR);
            return null;
        }
    }

    public String getId() {
        return m_id;
    }

    public boolean equals(Object other) {
        // Any principal with the same ID ignoring case is equal, whether it is a role or not.
        return other instanceof IUMPrincipal && m_id.equalsIgnoreCase(((IUMPrincipal) other).getId());
    }

    public int hashCode() {
        // Lower-casing makes IDs that equalsIgnoreCase accepts, such as "Editor" and "EDITOR",
        // hash alike.
        return m_id.toLowerCase().hashCode();
    }

    public String toString() {
        return m_id;
    }

    public String[] getAllUsers() {
        IRole r = roleOrNull();
        return r == null ? null : r.getAllUsers();
    }

    public String[] getDirectUsers() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDirectUsers();
    }

    public String[] getAllGroups() {
        IRole r = roleOrNull();
        return r == null ? null : r.getAllGroups();
    }

    public String[] getDirectGroups() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDirectGroups();
    }

    public boolean containsUser(String userId) {
        IRole r = roleOrNull();
        // A role that can't be fetched contains nobody.
        return r == null ? false : r.containsUser(userId);
    }

    public boolean containsGroup(String groupId) {
        IRole r = roleOrNull();
        return r == null ? false : r.containsGroup(groupId);
    }

    public String getDefaultRole() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDefaultRole();
    }

    public String[] getRoles() {
        IRole r = roleOrNull();
        return r == null ? null : r.getRoles();
    }

    public String[] getDirectRoles() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDirectRoles();
    }

    public String[] getRoleAttributes(String role) {
        IRole r = roleOrNull();
        return r == null ? null : r.getRoleAttributes(role);
    }

    public String[] getValuesForRoleAttribute(String role, String attribute) {
        IRole r = roleOrNull();
        return r == null ? null : r.getValuesForRoleAttribute(role, attribute);
    }

    public String[] getGroups() {
        IRole r = roleOrNull();
        return r == null ? null : r.getGroups();
    }

    public String[] getValuesForKey(String key) throws UserManagementException {
        // Lookup failures and unknown roles reach the caller here instead of a fallback value.
        return role().getValuesForKey(key);
    }

    public String[] getKeys() {
        IRole r = roleOrNull();
        return r == null ? null : r.getKeys();
    }

    public void refresh() throws UserManagementException {
        role().refresh();
    }

    /**
     * Chosen over equals(Object) only for arguments statically typed IUMPrincipal; it compares
     * through the fetched role instead of by ID.
     */
    public boolean equals(IUMPrincipal principal) {
        IRole r = roleOrNull();
        return r == null ? false : r.equals(principal);
    }

    public String[] getAllParentGroups() {
        IRole r = roleOrNull();
        return r == null ? null : r.getAllParentGroups();
    }

    public String[] getDirectParentGroups() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDirectParentGroups();
    }

    public HashMap getRawUserMappingData(String mappingId) {
        IRole r = roleOrNull();
        return r == null ? null : r.getRawUserMappingData(mappingId);
    }

    public String getDescription() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDescription();
    }

    public String getDisplayName() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDisplayName();
    }

    public boolean isGroup() {
        IRole r = roleOrNull();
        return r == null ? false : r.isGroup();
    }

    public int getType() {
        IRole r = roleOrNull();
        // -1 marks a role that couldn't be fetched.
        return r == null ? -1 : r.getType();
    }

    public String getDisplayId() {
        IRole r = roleOrNull();
        return r == null ? null : r.getDisplayId();
    }
}
