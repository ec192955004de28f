package com.torberel.portal.security.usermanagement;

/**
 * A public interface to the role management services.
 */
public interface IRoleFactory {

    // Mode flags for retrieving an object, or its DT equivalent
    public static final int FULL = 0;
    /**
     * Same numbers as the group and user factories, so getRole(roleId, mode) takes the same flag
     * values. MINIMUM has no note here. In IGroupFactory it means IDs, display names and
     * descriptions only, so treat any other field of a MINIMUM role as possibly absent.
     */
    public static final int MINIMUM = 1;
    /**
     * TRUSTED is 2, not a bit mask. With FULL at 0, FULL | TRUSTED evaluates to 2 and cannot be
     * told apart from TRUSTED alone.
     */
    public static final int TRUSTED = 2;

    // Standard role IDs
    public static final java.lang.String DEFAULT_CONTENT_MANAGER_ROLE =
        "com.torberel.portal.content_managers";
    /**
     * Standard role IDs are full dotted names, unlike IRole.ADMIN ("portal_admin") or
     * IUMPrincipal.DEFAULT_ROLE ("portal_user"). They are internal role names, and deleteRole and
     * renameRole require the internal name, not an alias. Changing a value here points every
     * caller at a different role.
     */
    public static final java.lang.String DEFAULT_KM_ROLE = "com.torberel.portal.km_admin";

    /**
     * Creates a new internal and external Role with name 'roleId' in this repository (internal role and mappings).
     * This is not specified for multiple mappings.
     * The authenticating user has to be verified to have access to create this (check has to be done in the DT).
     *
     * @param roleId
     * @param description java.lang.String human-readable description
     * @return IModifyRole used to add members etc.
     * @throws UserManagementException
     */
    public IModifyRole createRole(java.lang.String roleId, java.lang.String description)
        throws UserManagementException;

    /**
     * Creates a new internal and external Role with name 'roleId' in this repository (internal role and mappings), taking users and groups into account.
     * This is not specified for multiple mappings.
     * The authenticating user has to be verified to have access to create this (check has to be done in the DT).
     *
     * @param roleId
     * @param description java.lang.String human-readable description
     * @param users user IDs of the members
     * @param groups group IDs of the members
     * @return IModifyRole used to add members etc.
     * @throws UserManagementException
     */
    public IModifyRole createRole(java.lang.String roleId, java.lang.String description,
                                  java.lang.String[] users, java.lang.String[] groups)
        throws UserManagementException;

    /**
     * Creates a new internal and external Role with name 'roleId' in this repository (internal role and mappings), with no users and groups.
     * This is not specified for multiple mappings.
     * The authenticating user has to be verified to have access to create this (check has to be done in the DT).
     * @param roleId
     * @return IModifyRole used to add members etc.
     * @throws UserManagementException
     */
    public IModifyRole createRole(java.lang.String roleId) throws UserManagementException;

    /**
     * Removes a Role with roleId. This is the internal role name, not the alias! The role is deleted, users/groups are left unaffected.
     * @param roleId
     * @throws UserManagementException
     */
    public void deleteRole(java.lang.String roleId) throws UserManagementException;

    /**
     * Renames a Role roleId to newId,  This is the internal role name, not the alias!
     * @param roleId original role ID
     * @param newId new role ID
     */
    public void renameRole(String roleId, String newId) throws UserManagementException;

    //-------------------------------------------------------------------------------------
    /**
     * Returns the IRole for roleId, which must be an external, internal or somehow known identifier
     * @param roleId String The inernal or external group/role ID
     * @return IRole
     */

    public IRole getRole(java.lang.String roleId) throws UserManagementException;

    /**
     * Returns the IRole for roleId, which must be an external, internal or somehow known identifier
     * @param roleId String The inernal or external group/role ID
     * @param mode int FULL, MINIMUM, TRUSTED | ...
     * @return IRole
     */

    public IRole getRole(java.lang.String roleId, int mode) throws UserManagementException;

    /**
     * Returns a modifyable role, along the lines of java SUN best practices...
     * @param roleId String The inernal or external role ID
     * @return IModifyRole
     * @throws UserManagementException
     */

    public IModifyRole getModifyRole(String roleId) throws UserManagementException;

    /**
     * Returns a modifyable role, along the lines of java SUN best practices...
     * @param role
     * @return IModifyRole
     * @throws UserManagementException
     */
    public IModifyRole getModifyRole(IRole role) throws UserManagementException;

    //-------------------------------------------------------------------------------------

    /**
     * Returns all roles that match 'similar' according to mode; similar is of class ISearchRole,
     * which in turn maps 1:1
     * to the repository search filters. Rules:
     * - Search is done against UM  (mode=Repositories.INTERNAL_MAPPINGS) or against all decendants of all external repositories that support search(Repositories.EXTERNAL_MAPPINGS)
     * - May return any IRole object such that ISearchRole matches
     * - All fields in ISearchRole set must match, specified semantics if not 'trusted'
     * - Empty result set except for catastrophic errors
     * @param similar ISearchRole
     * @param mode int
     * @return String[]
     * @throws UserManagementException
     */

    public String[] findRoles(ISearchRole similar, int mode) throws UserManagementException;

    /**
     * Returns a searchRole which is used to search for roles (multiple)
     * @return ISearchRole
     * @throws UserManagementException
     */
    public ISearchRole getSearchRole() throws UserManagementException;

}
