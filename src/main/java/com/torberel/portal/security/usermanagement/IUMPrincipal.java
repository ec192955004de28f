package com.torberel.portal.security.usermanagement;

import java.util.HashMap;

/**
 * All UM principals should have this interface in common, to use groups as
 * roles. ID is fixed and globally unique, across all repositories. USER-focused
 * objects support type()=IUSER, group-focused objects type IGROUP, ROLE objects
 * type IROLE.
 */
public interface IUMPrincipal {

    /**
     * Role ID placed next to getDefaultRole. It is an ID, not a label: the screen text sits in
     * DEFAULT_ROLE_DISPLAYNAME below. Lookups and comparisons therefore use this value, and it
     * must match the stored role name exactly. IRole.ADMIN follows the same lowercase underscore
     * form.
     */
    public static final String DEFAULT_ROLE = "portal_user";

    public static final String DEFAULT_ROLE_DISPLAYNAME = "Portal User";

    /**
     * Key of the description of the principal
     */
    public final static String DESCRIPTION = "description";

    /**
     * Combined firstname and lastname
     */
    public final static String DISPLAYNAME = "displayname";

    /**
     * Key of the user mapping data
     */
    public static final String USERMAPPING = "usermapping";

    /**
     * User ID, group ID, role ID.. to be displayed on screen. It might be an
     * email address or a name, but it can never be empty
     */
    public final static String DISPLAYID = "displayid";

    // Constants for type

    /**
     * Type value for retrieved or request principals: signifies user
     */
    public static final int IUSER = 0;

    /**
     * Type value for retrieved or request principals: signifies group
     */
    public static final int IGROUP = 1;

    /**
     * Type value for retrieved or request principals: signifies role
     */
    public static final int IROLE = 2;

    /**
     * Returns the default role to which this object belongs. <br/>
     * 
     * @return a role
     */
    public String getDefaultRole();

    /**
     * Returns the roles associated with this object, invoked after
     * initialization at login. <br/>
     * This might be a large number of roles. Groups that match a role shall be
     * considered to have the role as well. Roles are transitive.
     * 
     * @return the value
     */
    public String[] getRoles();

    /**
     * Returns the ids of all roles and groups explicitly related to this entity
     * 
     * @return the value
     */
    public String[] getDirectRoles();

    /**
     * Retrieves the multiple values that are stored for role and attribute,
     * performing initialization as required A single value is a String[] of
     * size 1! A null value can be meaningful If the role is not associated with
     * this user or group recursively, null or an empty array is returned.
     * 
     * @param role java.lang.String
     * @return String[]
     */
    public String[] getRoleAttributes(String role);

    /**
     * Retrieves one values that is stored for role and attribute, performing
     * initialization as required.
     * 
     * A null value can be meaningful.
     * 
     * If the role is not associated with this user or group recursively, null
     * is returned.
     * 
     * @param role java.lang.String
     * @param attribute java.lang.String
     * @return String[]
     */
    public String[] getValuesForRoleAttribute(String role, String attribute);

    /**
     * Returns the groups associated with this object, invoked after
     * initialization. An object of type IGROUP is not required to have a
     * non-empty group list. The result array is never null.
     * 
     * @return the value
     */
    public String[] getGroups();

    /**
     * Returns all values associated with a key in intialization. getValues()
     * shall return an empty array instead of a null value.
     * 
     * @param key java.lang.String
     * @return String[]
     */
    public String[] getValuesForKey(String key) throws UserManagementException;

    /**
     * Returns the keys available for this principal at initialization.
     * 
     * @return String[]
     */
    public String[] getKeys();

    /**
     * Initializes the principal and all data associated with it (groups, roles,
     * DN).
     * 
     * @exception UserManagementException thrown if UM Entity does not exist
     */
    public void refresh() throws UserManagementException;

    /**
     * Returns a unique ID associated with this object (the internal ID).
     * Usually an ID is returned that is specific to the underlying repository
     * and can be used to, quickly and without needing to contact the repository
     * again, resolve the object by a call to IGroupFactory.getGroup
     * 
     * @return String
     */
    public String getId();

    /**
     * Compares this principal with another principal.
     * 
     * @param principal IUMPrincipal
     * @return boolean true iff(if and only if) this object == principal
     */
    public boolean equals(IUMPrincipal principal);

    /**
     * Returns all direct and indirect parent groups of this entity (using
     * internal IDs), intrinsic to this entity!
     * 
     * @return String []
     */
    public String[] getAllParentGroups();

    /**
     * Returns direct parent groups of this entity (using internal IDs),
     * intrinsic to this entity!
     * 
     * @return String []
     */
    public String[] getDirectParentGroups();

    /**
     * Returns the raw mapping data for a given (global) mapping entry.
     * 
     * @param mappingId String
     * @return HashMap fields
     */
    public HashMap getRawUserMappingData(String mappingId);

    /**
     * Returns a single string, while getValuesForKey(DESCRIPTION) returns an array that is empty
     * rather than null. Pick the form that matches whether more than one value is expected.
     */
    public String getDescription();

    /**
     * DISPLAYNAME documents the display name as first and last name combined. DISPLAYID is
     * documented as never empty, but no such rule is given here. A caller that always needs a
     * label should use getDisplayId.
     */
    public String getDisplayName();

    /*
     * Functional group-ness. Can be used instead of
     * entity.getType()==IGroup.IGROUP and must also hold true for IRoles.
     */
    /**
     * returns true if this entity not a user functionally.
     * 
     * @return boolean true iff principal is no user
     */
    public boolean isGroup();

    /**
     * returns the type of this principal: IUSER, IGROUP or IROLE
     * 
     * @return int the type
     */
    public int getType();

    /**
     * Method to evaluate what the 'getName' is for this object. In content
     * management, we often need the user's name.
     * 
     * @return String a displayable id like the email or username
     */

    public String getDisplayId();

    // Equalitiy contracts: Shared among all instances of IGroup and IUser is
    // that equality is defined on IDs. The following holds for any system
    // (a,a) -> true
    // (a,b) -> false
    // no other possibilities

    public boolean equals(Object predecessor);

}
