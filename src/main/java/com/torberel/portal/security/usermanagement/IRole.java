package com.torberel.portal.security.usermanagement;

/**
 * A public interface to a role.
 */
public interface IRole extends IUMPrincipal {

    /**
     * ID of the administrative role.
     */
    public final static String ADMIN   = "portal_admin";

    /**
     * Returns all users that are direct or indirect members of this role.
     * @return String[]
     */
    public String[] getAllUsers();

    /**
     * Returns all direct user members of this role
     * @return String[]
     */
    public String[] getDirectUsers();
    /**
     * Returns all groups that are direct or indirect members of this role.
     * @return String[]
     */
    public java.lang.String[] getAllGroups();
    /**
     * Returns the group IDs of all direct member groups of this role
     * @return String[]
     */
    public java.lang.String[] getDirectGroups();
    /**
     * Checks if the role contains the user, by evaluating each of the user's parent groups
     * @param userId String
     * @return boolean
     */
    public boolean containsUser(String userId);
    /**
     * Checks if one of the member groups matches 'groupId'.
     * @param groupId String
     * @return boolean
     */
    public boolean containsGroup(String groupId);



}
