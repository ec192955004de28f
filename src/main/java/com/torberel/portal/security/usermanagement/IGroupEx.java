package com.torberel.portal.security.usermanagement;

import java.util.Collection;

/**
 * Basic interface for UME Group Object
 */
public interface IGroupEx extends IUMPrincipalEx {
	/**
	 * These values 0 to 2 match the same-named constants in IRoleEx and IUserEx.
	 */
	public static final int POPULATED_GROUP = 0;
	public static final int MINIMUM_GROUP = 1;
	public static final int TRUSTED_GROUP = 2;
	/**
	 * get all Groups colection that are members of this group (direct and indirect)
	 * @return all groups collection
	 */
	public Collection getAllChildGroupsCollection();
	/**
	 * get all direct Groups as collection that are members of this group
	 * @return all groups collection
	 */
	public Collection getDirectChildGroupsCollection();
	/**
	 * get all Users as collection that are memebers of this group (direct and indirect)  
	 * @return all users collection
	 */
	public Collection getAllChildUsersCollection();
	/**
	 * get all Users as collection that are direct memebers of this group  
	 * @return all users collection
	 */
	public Collection getDirectChildUsersCollection();

}
