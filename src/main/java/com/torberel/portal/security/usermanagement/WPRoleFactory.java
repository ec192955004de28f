/*
 * Supplies role objects to the rest of the user management code as a lazily created singleton,
 * backed by the shared UserPersistenceManager for storage and by a principal cache keyed by role
 * id. Lookups go to the cache first and then to the data store through checkRole. A role found in
 * the store is written back into the cache as a WPRole. Creation, rename and delete work on the
 * store through the manager and invalidate cache entries by id. The role named portal_user, in any
 * case, is treated as always existing and cannot be created. The constructor reads the default
 * namespace property and creates the configured super admin role if it is missing.
 */
package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Collection;

public class WPRoleFactory implements IRoleFactory
{
	private static final Logger logger = new Logger(Logger.MSG_WARN, "WPRoleFactory");

	private com.torberel.portal.security.usermanagement.UserPersistenceManager upm = null;

	private static WPRoleFactory _instance = null;
	private String               ns_default = null;

	/***
	 * static singleton accessor
	 */
	public static WPRoleFactory getInstance()
	{
	  // Double-checked locking: the unsynchronized test skips the lock once the instance exists.
	  // The second test inside the lock stops two threads that both saw null from each building an
	  // instance.
	  if (_instance == null)
	  {
		  // Locks on the Class object for this type, which is looked up once by name and kept in
		  // wpRoleFactoryClass.
		  synchronized (wpRoleFactoryClass==null?(wpRoleFactoryClass=classForName("com.torberel.portal.security.usermanagement.WPRoleFactory")):wpRoleFactoryClass)
		  {
			  if (_instance == null)
					_instance = new WPRoleFactory();
		  }
	  }
	  return _instance;
	}
	/***
	 * as singleton, ensure that only a single instance exista
	 */
	private WPRoleFactory()
	{
	  try
	  {
		  // A failure here is only printed and logged, so upm stays null.
		  upm = UserPersistenceManager.getInstance();
	  }
	  catch(Exception e)
	  {
		   e.printStackTrace();
		   logger.log("WPRoleFactory constructor:" + e.getMessage(), Logger.MSG_ERR);
	  }
		// An unreadable properties source only logs a warning and leaves ns_default null.
		try {
			// read the default namespace
			ns_default = Parameters.getProperties().getProperty("ns_default");
		}
		catch(java.io.IOException ex)
		{
			logger.log("IOException: could not read default_role", Logger.MSG_WARN);
		}

		/* if a super admin role is defined, make sure the role exists */
		try {
			// Runs after upm is set, because the super admin role name comes from the persistence
			// manager. getInternalRole checks the cache and then the store, and createRole is
			// called only when neither has the role.
			String strSuperAdminRole = upm.getSuperAdminRole();
			if (strSuperAdminRole != null)
			{
				IRole adminRole = getInternalRole(strSuperAdminRole);
				if (adminRole == null)
					createRole(strSuperAdminRole);
			}
		} catch (UserManagementException ex1)
		{
			logger.log("UserManagementException: could not create super admin role", Logger.MSG_ERR);
		}
	}

  public IRole getRole(String uid, int mode) throws UserManagementException
	{
     return getRoleInternal(uid,mode);
	}

	/**
	 * Returns a WrappedRole built from the id, not the cached WPRole, and null when the role is in
	 * neither the cache nor the store.
	 */
	public IRole getRole(String rid) throws UserManagementException {
		IRole role = getInternalRole(rid);
		if (role != null) {
			return new WrappedRole(rid);
		}
		return null;
	}

	/**
	 * Cache first; on a miss, getRoleFromDataStore checks the store and caches what it finds.
	 */
	IRole getInternalRole(String rid) throws UserManagementException {
		// first check cache
		IRole cachedRole = (IRole)upm.getPrincipalFromCache(rid, CacheEntry2.ROLE);
		if (cachedRole != null) {
			if (logger.isInfo()) {
				String msg=(new StringBuffer("role ")).append(cachedRole.toString()).append(" found in cache").toString();
				logger.log(msg, Logger.MSG_INFO, "WPRoleFactory.getRole()");
			}
			return cachedRole;
		}

		return getRoleFromDataStore(rid);
	}

	IRole getRoleFromDataStore(String rid) throws UserManagementException
	{
		boolean found = false;
		// portal_user, in any case, counts as present without querying the store.
		if (!"portal_user".equalsIgnoreCase(rid)) {
			try {
				found = upm.checkRole(rid);
			} catch (UserManagementException e) {
				logger.log("WPRoleFactory.getRoleFromDataStore(" + rid + "): " + e.getMessage(), Logger.MSG_ERR);
				// Store errors are logged with the role id and rethrown, so a failure is not
				// reported as a missing role.
				throw e;
			}
		} else {
			found = true;
		}

		if(found) {
			// create in cache and return
			return newRoleInCache(rid);
		}
		else
			return null;
	}

	/**
	 * Builds a new WPRole from the id alone and hands it to the cache. The role is returned
	 * whether or not updateCache reports a change; that result only decides the info log.
	 */
	private IRole newRoleInCache(String rid) {
		IRole newRole = new WPRole(rid);
		if (upm.updateCache(newRole, CacheEntry2.ROLE)) {
			if (logger.isInfo())
				logger.log("Cache updated:"+newRole.toString(), Logger.MSG_INFO, "newRoleInCache");
		}
		return newRole;
	}


	public IModifyRole getModifyRole(String rid) throws UserManagementException
	{
		boolean found = false;
		try {
   		found = upm.checkRole(rid);
   	} catch (UserManagementException e) {
   		logger.log("WPRoleFactory.getModifyRole(" + rid + "): " + e.getMessage(), Logger.MSG_ERR);
   		throw e;
   	}

		if(found)
			return new WPModifyRole(rid);
		else
			return null;
	}

	/**
	 * Wraps the given role without checking that it exists in the store, unlike the id overload.
	 */
	public IModifyRole getModifyRole(IRole role) throws UserManagementException
	{
		return new WPModifyRole(role);
	}

	/**
	 * The store is updated before the cache entry is dropped, so if deleteRole throws, the cached
	 * role stays.
	 */
	public void deleteRole(String roleId) throws UserManagementException
	{
		upm.deleteRole(roleId);
		upm.invalidateCache(roleId, CacheEntry2.ROLE);
	}

	/**
	 * Invalidating first makes getInternalRole read the old role from the store rather than the
	 * cache. The new id is created, given the old role's data through init and saved. Only then is
	 * the old id deleted and its cache entry dropped again. Nothing happens when the old role does
	 * not exist.
	 */
	public void renameRole(String oldRoleId, String newRoleId) throws UserManagementException {

		upm.invalidateCache(oldRoleId, CacheEntry2.ROLE);

		IRole oldRole = getInternalRole(oldRoleId);

		if (oldRole != null) {
			upm.createRole(newRoleId);
			// The IModifyRole from getModifyRole is cast to IRoleEx to reach init.
			IRoleEx newRole = (IRoleEx) getModifyRole(newRoleId);
			newRole.init(oldRole);
			upm.updateRole(newRole);
			upm.deleteRole(oldRoleId);

			upm.invalidateCache(oldRoleId, CacheEntry2.ROLE);
		}
	}


	public IModifyRole createRole(String roleId) throws UserManagementException
	{
		return createRole(roleId,null, null, null);
	}

	public IModifyRole createRole(String roleId, String desc) throws UserManagementException
	{
		return createRole(roleId, desc, null, null);
	}

	public IModifyRole createRole(String roleID, String desc, String[] assignedUsers, String[] assignedGroups)
														throws UserManagementException
	{
		IModifyRole modRole = null;

		// portal_user, in any case, is refused: nothing is stored and null is returned.
		if (!roleID.equalsIgnoreCase("portal_user"))
		{
			// create role id in database
			boolean hasToBeUpdated = false;
			upm.createRole(roleID);
			// after creation, the modifiable role is returned for sotring optional parameters
			modRole = getModifyRole(roleID);
			if (modRole != null) {
				if (desc != null) {
					try {
						modRole.setDescription(desc);
					} catch (UserManagementException ex) {
						logger.log("Failed to set description for new role " + roleID + ": " + ex, Logger.MSG_ERR, "createRole");
					}
					// Set even when setDescription failed, so save still runs for the other
					// changes.
					hasToBeUpdated = true;
				}
				if (assignedUsers != null) {
					for (int i = 0; i < assignedUsers.length; i++) {
						modRole.addUser(assignedUsers[i]);
					}
					hasToBeUpdated = true;
				}
				if (assignedGroups != null) {
					for (int g = 0; g < assignedGroups.length; g++) {
						modRole.addGroup(assignedGroups[g]);
					}
					hasToBeUpdated = true;
				}
				// save runs once, and only if a description, users or groups were given; a bare
				// createRole(id) just creates the id.
				if (hasToBeUpdated) {
					modRole.save();
				}
			}
		} else {
			logger.log("It is not allowed to create the default role portal_user", Logger.MSG_INFO, "createRole");
		}
		return modRole;
	}


	public String[] findRoles(ISearchRole searchRole, int maxCount)	throws UserManagementException
	{
	  String[] foundPrincipals;

		// The search object must be an ISearchRoleEx, such as WPSearchRole, or the cast fails.
		foundPrincipals = upm.search((ISearchRoleEx)searchRole);

		// A maxCount of 0 means no limit; otherwise the result is cut to the first maxCount ids.
		// For example, with maxCount 3, five ids found give 3 and two found give 2.
		if (maxCount == 0)
			return foundPrincipals;

		int size = maxCount;
		if(foundPrincipals.length < maxCount)
			size = foundPrincipals.length;

		String [] results = new String[size];
		for(int i = 0; i < size; i++)
		{
				results[i] = foundPrincipals[i];
		}
		return results;

	}


	public Collection find(ISearchRole searchRole, int maxCount)	throws UserManagementException
	{
		return null;
	}

	public ISearchRole getSearchRole() throws UserManagementException
	{
		return new WPSearchRole();
	}


	//----------------- INTERNALS---------------------------//


	private WPRole getRoleInternal(String rid, int mode) throws UserManagementException
	{
		WPRole _role = null;

		//try to get it from cache first
		_role = (WPRole)upm.getPrincipalFromCache(rid, CacheEntry2.ROLE);
		// A cached role is returned whatever the mode.
		if(_role != null)
			return _role;

		// Mode 0 reads the store. Mode 1 builds a MINIMUM_ROLE after checking that the role
		// exists. Mode 2 builds a TRUSTED_ROLE with no store check. Any other mode yields null.
		switch(mode)
		{
			//get the role from data store
			case 0:
				_role = (WPRole)getRoleFromDataStore(rid);
				break;

			//get the role with only group memberships
			case 1:
				_role = getMinimumRole(rid);
				break;

			//get the role without updating the cache
			case 2:
				_role = getTrustedRole(rid);
				break;

			default:
				break;
		}

		// Modes 0 and 1 put a fresh WPRole for the id into the cache; mode 2 leaves the cache
		// untouched.
		if(_role != null && (mode != 2))
		{
			//write to cache
			newRoleInCache(rid);
		}

		return _role;
	}

	private WPRole getMinimumRole(String rid) throws UserManagementException
	{
		WPRole role = null;

		// A null id yields null without a store query.
		if(rid != null)
		{
			if(upm.checkRole(rid))
			{
				role = new WPRole(rid, IRoleEx.MINIMUM_ROLE);
			}
		}
		return role;
	}

	private WPRole getTrustedRole(String rid) throws UserManagementException
	{
		WPRole role = null;

		if(rid != null)
		{
		   // No existence check is made here.
		   role = new WPRole(rid, IRoleEx.TRUSTED_ROLE);
		}
		return role;
	}

  static Class wpRoleFactoryClass;

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, so the lookup can sit inside the
   * synchronized expression without a checked exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
