/*
 * Declares the operations of a user store backend for users, groups and roles: create, check,
 * update, delete, populate and search, plus connection handling and access to its data source.
 * Only the create, update, delete, check, populate, search, setDataSourceId and init methods
 * declare UserManagementException; the rest declare no checked exception.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IUserPersistence {

	public boolean isOK();

	/**
	 * Redeclares Object.equals; every implementing class already inherits it, so this adds no
	 * obligation.
	 */
	public boolean equals(Object obj);

	public String getDataSourceId();

	public void createUser(String username, String password, Map attributeValues) throws UserManagementException;

	public void createRole(String name) throws UserManagementException;

	public void deleteRole(String rolename) throws UserManagementException;

	public void updateUser(IUserEx user) throws UserManagementException;

	public void updateGroup(IGroupEx group) throws UserManagementException;

	public void updateRole(IRoleEx role) throws UserManagementException;

	/**
	 * Unlike checkGroup and checkRole, this returns a String rather than a boolean.
	 */
	public String checkUser(String username) throws UserManagementException;

	public boolean checkGroup(String groupname) throws UserManagementException;

	public boolean checkRole(String rolename) throws UserManagementException;

	public void deleteUser(IUserEx user) throws UserManagementException;

	/**
	 * The populate overloads, and the child variants for groups and roles, each return the same
	 * principal type they take.
	 */
	public IUserEx populate(IUserEx user) throws UserManagementException;

	public IGroupEx populate(IGroupEx group) throws UserManagementException;
	
	public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException;
	
	public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException;
	
	public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException;
	
	public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException;

	public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException;
	
	public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException;
	
	public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException;
	
	public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException;	
	
	public IRoleEx populate(IRoleEx role) throws UserManagementException;

	/**
	 * The three search overloads are picked by the argument's static type. ISearchUserEx,
	 * ISearchGroupEx and ISearchRoleEx are marker interfaces over ISearchUMPrincipalEx, so an
	 * argument typed only as the base interface matches none of them.
	 */
	public String[] search(ISearchUserEx search) throws UserManagementException;

	public String[] search(ISearchGroupEx search) throws UserManagementException;

	public String[] search(ISearchRoleEx search) throws UserManagementException;

	public void setDataSourceId(String dataSourceId) throws UserManagementException;

	public void init(IDataSource dataSource) throws UserManagementException;

	public boolean checkCredentials(String username, String password);

	public IGroupHierarchy getGroupHierarchyObject();
	/**
	 * is initialized will tell if the new entries for this type has been configured to the datasource
	 *  if not the server map default configuration instead
	 */
	public boolean isInitialized(int type);
	
	public void disconnect();
	
	public IDataSource getDataSource();
	
	public void openConnection();
	
	public Set getSearchableAttributes(int type);
	
	public Collection getAllChildUsers(String aName);
	
	public Collection getDirectChildUsers(String aName);
	
	public Collection getAllChildGroups(String aName);
	
	public Collection getDirectChildGroups(String aName);
	
	/**
	 * Trim all leading and trailing whitespace from a name, and lower case it afterwards 
	 */
	public String trimName(String name);
}
