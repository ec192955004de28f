/*
 * Shared string keys and integer type codes for the portal user-management layer: directory
 * namespaces, the default-role attribute, group and role attribute names, principal type codes and
 * a wildcard. The group implementation reads several of them, such as ROLE for role ID conversion,
 * GROUP as its type and PRIVATE_NAMESPACE with DEFAULT_ROLE for attribute lookup.
 */
package com.torberel.portal.security.usermanagement;

public class Constants
{
  //namespaces
  public static final String CORPORATE_LDAP    = "corporateLDAP";
  public static final String CORPORATE_NAMESPACE  = "corporateDirectory";
  /**
   * Paired with DEFAULT_ROLE as the namespace and attribute name from which a group reads its
   * default role; only the first stored value is used.
   */
  public static final String PRIVATE_NAMESPACE   = "com.torberel.portal.security.usermanagement";

  public static final String DEFAULT_ROLE    = "portal_user";

  // constants for the portal user management
  public static final String PORTALS_UM_SERVICE = "PortalsUMService";
  public static final String PORTALS_DEFAULT_COMPANY = "PORTALS_DEFAULT_COMPANY";
  public static final String USER_ISEXTERNAL_ATTRIBUTE
                   = "USER_ISEXTERNAL_ATTRIBUTE";

  // defines constants for group and roles
  public static final String GROUP_ATTRIBUTES_NAMESPACE = "GROUP_ATTRIBUTES_NAMESPACE";
  public static final String GROUP_ID_ATTRIBUTE = "GROUP_ID_ATTRIBUTE";

  public static final String ROLE_ID_ATTRIBUTE = "ROLE_ID_ATTRIBUTE";
  public static final String ROLE_DISPLAYNAME_ATTRIBUTE = "ROLE_DISPLAYNAME_ATTRIBUTE";

  public static final String ROLE_ATTRIBUTES_NAMESPACE = "ROLE_ATTRIBUTES_NAMESPACE";
  public static final String PARENT_ROLE = "PARENT_ROLE";

  public static final String PARENT_GROUP = "PARENT_GROUP";

  public static final String DIRECT_PARENT_GROUP = "DIRECT_PARENT_GROUP";
  public static final String DIRECT_PARENT_ROLE = "DIRECT_PARENT_ROLE";
  public static final String CHILD_GROUP = "CHILD_GROUP";
  public static final String CHILD_USER = "CHILD_USER";

  /**
   * The principal type codes run from 0 to 4 and must stay distinct: a group reports GROUP from
   * getType, and ROLE is passed when turning a portal role ID into a UME ID.
   */
  public static final int USER = 0;
  public static final int GROUP = 1;
  public static final int ROLE = 2;
  public static final int USERACCOUNT = 3;
  public static final int OTHER = 4;

  public static final String TORBEREL_TPI = "torberel";

  // defines constants for other purposes
  public static final String WILDCARD = "*";

}
