/*
 * Stands for a portal group by nothing but its ID and forwards each IGroup call to the group the
 * factory returns at that moment, so no group data is kept between calls. Every reading method
 * goes through groupOrNull and answers null, false or -1 when the lookup fails or finds nothing;
 * getValuesForKey and refresh go through group() instead and throw. Equality and hashing rest on
 * the ID alone, ignoring case, so wrappers of "Admins" and "admins" are equal and share one hash.
 */
package com.torberel.portal.security.usermanagement;

import java.util.HashMap;

/**
 * WrappedGroup stands for a portal group by its ID and fetches the group from the
 * WPGroupFactory on every call, as WrappedUser does for users.
 */
public class WrappedGroup implements IGroup {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "WrappedGroup");

    /**
     * The only state, never changed after construction; it must not be null, since equals,
     * hashCode and toString use it directly.
     */
    private final String m_id;

    public WrappedGroup(String id) {
        m_id = id;
    }

    /**
     * @return the group this wrapper stands for, as the factory holds it now
     */
    public IGroup getIGroup() throws UserManagementException {
        // The group is looked up anew on each call; the cast needs the configured group factory to
        // be a WPGroupFactory, otherwise a ClassCastException is thrown.
        return ((WPGroupFactory) UMFactory.getInstance().getGroupFactory()).getGroupInternal(m_id);
    }

    private IGroup group() throws UserManagementException {
        IGroup g = getIGroup();
        // A null from the factory means the group is unknown; turning it into a
        // UserManagementException gives getValuesForKey and refresh a checked error instead of a
        // NullPointerException.
        if (g == null) {
            throw new UserManagementException("Group " + m_id + " does not exist");
        }
        return g;
    }

    /**
     * A failed lookup is logged and gives null, so the reading methods give their fallback value.
     */
    private IGroup groupOrNull() {
        try {
            // A null result passes through unchanged and is not logged, so callers can't tell a
            // missing group from a failed lookup; only the exception is logged, at error level.
            return getIGroup();
        } catch (UserManagementException ex) {
            logger.log("Exception " + ex + " occured for group " + m_id, Logger.MSG_ERR);
            return null;
        }
    }

    public String getId() {
        return m_id;
    }

    public boolean equals(Object other) {
        // Matches any IUMPrincipal whose ID is equal ignoring case, whatever kind of principal it
        // is, not only other groups.
        return other instanceof IUMPrincipal && m_id.equalsIgnoreCase(((IUMPrincipal) other).getId());
    }

    public int hashCode() {
        // Lower-casing keeps the hash in step with equalsIgnoreCase: "Admins" and "ADMINS" both
        // hash as "admins".
        return m_id.toLowerCase().hashCode();
    }

    public String toString() {
        return m_id;
    }

    public String[] getUsers() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getUsers();
    }

    public String[] getChildGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getChildGroups();
    }

    public String[] getParentGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getParentGroups();
    }

    public boolean containsUser(String userId) {
        IGroup g = groupOrNull();
        // False when the group can't be fetched, so a failed lookup reads as "not a member".
        return g == null ? false : g.containsUser(userId);
    }

    public boolean containsGroup(String groupId) {
        IGroup g = groupOrNull();
        return g == null ? false : g.containsGroup(groupId);
    }

    public String[] getAllChildGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getAllChildGroups();
    }

    public String[] getDirectChildGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDirectChildGroups();
    }

    public String[] getAllChildUsers() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getAllChildUsers();
    }

    public String[] getDirectChildUsers() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDirectChildUsers();
    }

    public boolean isInRole(String roleId) {
        IGroup g = groupOrNull();
        return g == null ? false : g.isInRole(roleId);
    }

    public String getDefaultRole() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDefaultRole();
    }

    public String[] getRoles() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getRoles();
    }

    public String[] getDirectRoles() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDirectRoles();
    }

    public String[] getRoleAttributes(String role) {
        IGroup g = groupOrNull();
        return g == null ? null : g.getRoleAttributes(role);
    }

    public String[] getValuesForRoleAttribute(String role, String attribute) {
        IGroup g = groupOrNull();
        return g == null ? null : g.getValuesForRoleAttribute(role, attribute);
    }

    public String[] getGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getGroups();
    }

    public String[] getValuesForKey(String key) throws UserManagementException {
        // Unlike the reading methods, a missing group or a failed lookup reaches the caller here
        // as a UserManagementException.
        return group().getValuesForKey(key);
    }

    public String[] getKeys() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getKeys();
    }

    public void refresh() throws UserManagementException {
        // Refreshes the group object the factory holds now; the wrapper itself has nothing to
        // refresh.
        group().refresh();
    }

    /**
     * Overload of equals(Object): Java picks it only when the argument's static type is
     * IUMPrincipal, and it then compares through the fetched group, not by ID; hash-based
     * collections always call the ID-based equals(Object).
     */
    public boolean equals(IUMPrincipal principal) {
        IGroup g = groupOrNull();
        return g == null ? false : g.equals(principal);
    }

    public String[] getAllParentGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getAllParentGroups();
    }

    public String[] getDirectParentGroups() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDirectParentGroups();
    }

    public HashMap getRawUserMappingData(String mappingId) {
        IGroup g = groupOrNull();
        return g == null ? null : g.getRawUserMappingData(mappingId);
    }

    public String getDescription() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDescription();
    }

    public String getDisplayName() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDisplayName();
    }

    public boolean isGroup() {
        IGroup g = groupOrNull();
        return g == null ? false : g.isGroup();
    }

    public int getType() {
        IGroup g = groupOrNull();
        // -1 stands for a group that couldn't be fetched.
        return g == null ? -1 : g.getType();
    }

    public String getDisplayId() {
        IGroup g = groupOrNull();
        return g == null ? null : g.getDisplayId();
    }
}
