package com.torberel.portal.security.usermanagement;

/**
 * simple interface for a user mapping persistence
 */
public interface IUserMappingPersistence {

	/**
	 * returns an array of user mapping persistent entries for a list of principals in a set of datasources
	 */
	public IUserMappingEntry[] findUserMapping(String[] principals, String[] datasources) throws UserManagementException;
	
	/**
	 * deletes an entry for a certain principal and a certain datasource
	 * @param id the id of the principal
	 * @param name the name of the datasource
	 */
	public void deleteUserMapping(String id, String name) throws UserManagementException;
	
}
