package com.torberel.portal.security.usermanagement;

/**
 *
 * An interface to a group. Implementations of this interface may have both internal
 * mappings (a fixed set of members can be predefined)
 * and external mappings (the group can be imported as a group from the underlying
 * basis system, using LDAP filtering).
 * @see IModifyGroup
 */
public interface IGroup extends IUMPrincipal {

   /**
    * Group ID kept in one constant so all callers use the same spelling; changing the value
    * changes which group every caller resolves.
    */
   public final static String EVERYBODY    = "everybody";

   /**
    * Returns all members of this group, either evaluated at creation or by dynamic expansion
    * @return String[]
    */
   public String[] getUsers();
   /**
    * Returns the group IDs of all child groups, including children of children..
    * @return String[]
    */
   public String[] getChildGroups();
   /**
    * Returns the group IDs of all parent groups. In a fixed-hierarchy repository, the length
    * of this will be zero or 1. However, the hierarchy can be dynamic, so usually all
    * direct or indirect parents should be returned.
    * @return String[]
    */
   public String[] getParentGroups();
   /**
    * Checks if the group contains the user, by evaluating each of the user's ancestor groups
    * @param userId String
    * @return boolean
    */
   public boolean containsUser(String userId);
   /**
    * Checks if one of the children groups matches 'groupId'. "true" if this group itself matches 'groupId'
    * @param groupId String
    * @return boolean
    */
   public boolean containsGroup(String groupId);

   /**
    * getChildGroups is documented to include children of children; this pair splits that into the
    * full nested set and the first level only.
    */
   public String[] getAllChildGroups();
   public String[] getDirectChildGroups();

   public String[] getAllChildUsers();
   public String[] getDirectChildUsers();

   /**
    * Role check from the group side; IUMPrincipal documents that a group matching a role counts as
    * having that role.
    */
   public boolean isInRole(String roleId);

}
