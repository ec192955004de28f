package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.HashSet;

/**
 * Basic interface that all user management objects should implement
 * 
 */
public interface IUMPrincipalEx {

	/**
	 * HttpUpdateNotificator reads the group names of getModifiedUserMappingDataBag as the data
	 * sources to notify. A null bag or null names means no notification request is sent for the
	 * principal.
	 */
	public boolean isLocked(); 
	public void setLock(boolean lock); 

    /**
	 * get RoleDataBag
	 * @return RoleDataBag
	 */
	public WPDataBag getRoleDataBag();
	
	/**
	 * get GroupDataBag
	 * @return GroupDataBag
	 */
	public WPDataBag getGroupDataBag();

	/**
	 * returns the namespace data bag. This is the place to look for additional named attributes for LDAP.
	 * @return a data bag
	 */
	public WPDataBag getNameSpaceDataBag();

	/**
	 * returns the user mapping data bag. This is the place to look for the user mapping of this principal.
	 * @return a data bag
	 */
	public WPDataBag getUserMappingDataBag();
	
    /**
     * get username
     * @return username
     */
    public String getDisplayId();

	
	/**
	 * returns the role data bag containing all assigned and unassigned roles (and the status)
	 * @return the data bag
	 */
	public WPDataBag getModifiedRoleDataBag();

	/**
	 * returns the group data bag containing all assigned and unassigned groups (and the status)
	 * @return the data bag
	 */
	public WPDataBag getModifiedGroupDataBag();

	/**
	 * returns the namespace data bag containing all important namespaces
	 * @return the data bag
	 */
	public WPDataBag getModifiedNameSpaceDataBag();

	/**
	 * returns the user mapping data bag containing all important user mappings and their status
	 * @return the data bag
	 */
	public WPDataBag getModifiedUserMappingDataBag();
	
	/**
	 * get all removed or inactive user mappings 
	 * @return a collection of user mapping entries that were used to store the principal but have to be deletet from 
	 * the storage because they are deleted or inactive
	 */
	public Collection getDeletedUserMappings();

	/**
	 * get all direct parent groups of the user/this group
	 * @return direct parent groups
	 */
	public Collection getDirectParentGroupsCollection();
    public Collection getModifiedUnassignedRoles();
	/**
	 * get all direct assigned roles of the user/this group
	 * @return direct roles
	 */
	public Collection getDirectRolesCollection();
	
	/**
	 * get the user data as HashSet
	 * @return all user data
	 */
	public HashSet getHashSet();
	
	/**
	 * get the unique name of the UM principal
	 * @return unique name
	 */
	public String getId();
	
	/**
	 * setId replaces the unique name returned by getId, and setDisplayId the one returned by
	 * getDisplayId.
	 */
	public void setId(String aId);
	
	public void setDisplayId(String aDisplayId);
	
	/**
	 * Once we have only a delegate IUMPrincipalEx object, we have to initialize all local objects including
	 * global WPDataSources objects using the decorated user provided as parameter.
	 */
	public void init(IUMPrincipalEx user);
}
