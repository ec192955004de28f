package com.torberel.portal.security.usermanagement;

import java.util.Collection;

/**
 * Basic interface for UME Role Object
 * 
 */
public interface IRoleEx extends IUMPrincipalEx {
	/**
	 * These values 0 to 2 match the same-named constants in IGroupEx and IUserEx, so code handling
	 * any principal can use one set of level values.
	 */
	public static final int POPULATED_ROLE = 0;
	public static final int MINIMUM_ROLE = 1;
	public static final int TRUSTED_ROLE = 2;
	/**
	 * get all users as list who are direct assigned to this role
	 * @return direct assigned users
	 */
	public Collection getDirectUsersCollection();
	/**
	 * get all users as list who are assigned to this role
	 * this are the direct users and all users who are members of assigned group 
	 * @return all role users
	 */
	public Collection getAllUsersCollection();
	/**
	 * get all groups as list who are direct assigned to this role  
	 * @return direct assigned groups
	 */
	public Collection getDirectGroupsCollection();
	/**
	 * get all groups as list who are assigned to this role
	 * this are the direct groups and all groups who are memebers of assigned group 
	 * @return all role groups
	 */
	public Collection getAllGroupsCollection();
	/**
	 *  specific method for User Manager (web dynpro puma)
	 *  get all direct assigned User and all usern who are member of assigned Groups
	 */
	public Collection getAssignedUsers();
	/**
	 *  specific method for User Manager (web dynpro puma)
	 *  get all direct unassigned User and all usern who are member of unassigned Groups
	 */
	public Collection getUnassignedUsers();
	/**
	 *  specific method for Group Manager (web dynpro puma)
	 *  get all direct assigned groups and all groups who are member of assigned Groups
	 */
	public Collection getAssignedGroups();
	/**
	 *  specific method for Group Manager (web dynpro puma)
	 *  get all direct unassigned groups and all groups who are member of unassigned Groups
	 */
	public Collection getUnassignedGroups();
	
	/**
	 * Once we have only a Delegate RoleObject, we have to initalize all existing global WPDatabags.
	 * This can be use for the creatoin of a broker view of one delegate objectoor for the initialized 
	 * of an empty {@link IRoleEx} object. 
	 */
	public void init(IRole role);
	
}
