/*
 * Role principal whose data is loaded through the UserPersistenceManager, either at construction
 * or on first access. Role ids fall into three cases, compared ignoring case: the configured super
 * admin role, loaded by populateAdminRoleData; portal_user, which is never loaded from the store
 * and whose user list comes from a user search, with all users and direct users sharing one set;
 * and any other role, loaded by populateData. checkPopulateState runs before most reads, and for a
 * trusted role it first checks that the role exists. Direct and all child users and groups are
 * each loaded by their first getter and reset by clear, which refresh calls before reloading.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.HashSet;

public class WPRole extends WPPrincipal implements IRole, IRoleEx {
	private static final Logger logger = new Logger(
			Logger.MSG_WARN, "WPRole");

	private Collection _directGroups = null;

	private Collection _allGroups = null;

	private Collection _directUsers = null;

	/**
	 * For portal_user this is the same set as _directUsers, so filling one fills both.
	 */
	private Collection _allUsers = null;

	/**
	 * Each of these flags is set only after its persistence call succeeds, so a failed load is
	 * retried by the next getter call.
	 */
	private boolean directChildGroupsPopulated = false;

	private boolean directChildUsersPopulated = false;

	private boolean allChildGroupsPopulated = false;

	private boolean allChildUsersPopulated = false;

	/**
	 * @param rid
	 * portal_role_id
	 */
	public WPRole(String rid) {
		super(rid);
		
		_directUsers = new HashSet();
		_directGroups = new HashSet();
		_allGroups = new HashSet();
		
		// A null id skips all three branches and leaves _allUsers null.
		if (rid != null) {
			if (rid.equalsIgnoreCase(upm.getSuperAdminRole())) {
				this._allUsers = new HashSet();
				// _isPopulated stays false in this branch, so the first call that runs
				// checkPopulateState loads the role again through populateData.
				populateAdminRoleData();
			} else if (!rid.equalsIgnoreCase("portal_user")) {
				this._allUsers = new HashSet();
				populateData();
				_isPopulated = true;
				_isTrusted = false;
			} else {
				// Whatever case was passed, the id becomes exactly portal_user, which the
				// case-sensitive equals checks in the user collection getters expect.
				this._uniqueId = "portal_user";
				this.setDisplayNameInternal("Portal User");
				this._allUsers = this._directUsers;
			}
		}
	}

	/**
	 * @param rid
	 * portal_role_id
	 * @param mode
	 * 0 = fully populated, 1 = minimum, 2 = trusted
	 */
	public WPRole(String rid, int mode) {
		super(rid);
		init (rid, mode);
		switch (mode) {
			case POPULATED_ROLE:
				// portal_user stays unpopulated so that its users are gathered by search on
				// demand; every other id is loaded now.
				_isPopulated = !rid.equalsIgnoreCase("portal_user");
				_isTrusted = false;
				if (rid.equalsIgnoreCase(upm.getSuperAdminRole())) {
					populateAdminRoleData();
				} else if (!rid.equalsIgnoreCase("portal_user")) {
					populateData();
				 }
				break;
				
			case MINIMUM_ROLE:
				_isPopulated = false;
				_isTrusted = false;
			break;
				
			// Nothing is loaded yet; checkPopulateState confirms the role exists before the first
			// load.
			case TRUSTED_ROLE:
				_isPopulated = false;
				_isTrusted = true;
			break;
			
			// An unknown mode leaves both flags false, which behaves like MINIMUM_ROLE.
			default:
				break;
		}
	}

	/**
	 * Creates the member collections for the given role id
	 * 
	 * @param rid -
	 *            id of the role
	 */
	private void init(String rid, int mode) {
		// Same collection and id setup as the one-argument constructor, but nothing is loaded.
		_directUsers = new HashSet();
		_directGroups = new HashSet();
		_allGroups = new HashSet();
		if (rid != null) {
			if (rid.equalsIgnoreCase(upm.getSuperAdminRole())) {
				this._allUsers = new HashSet();
			} else if (!rid.equalsIgnoreCase("portal_user")) {
				this._allUsers = new HashSet();
			} else {
				this._uniqueId = "portal_user";
				this.setDisplayNameInternal("Portal User");
				this._allUsers = this._directUsers;
			}
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(500);
		buf.append("RoleId: ").append(this.getId()).append("\n");
		buf.append("populated: ").append(this._isPopulated).append("\n");
		buf.append("trusted: ").append(this._isTrusted).append("\n");
		buf.append("minimum: ").append(this._isPopulated).append("\n");
		// An empty collection is printed as 0.
		buf.append("WPRole directUsers: ").append(
				(!this._directUsers.isEmpty() ? this._directUsers.toString()
						: "0")).append("\n");
		buf.append("WPRole allUsers: ").append(
				(!this._allUsers.isEmpty() ? this._allUsers.toString() : "0"))
				.append("\n");
		buf.append("WPRole directGroups: ").append(
				(!this._directGroups.isEmpty() ? this._directGroups.toString()
						: "0")).append("\n");
		buf.append("WPRole allGroups: ").append(
				(!this._allGroups.isEmpty() ? this._allGroups.toString() : "0"))
				.append("\n");
		
		return buf.toString();
	}

	protected void populateData() {
		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		// Failures are only logged; the caller continues with the role as it stands.
		try {
			upm.populateRole(this);
		} catch (UserManagementException e) {
			logger.log("Cannot populateData for role" + this.toString() + e.getMessage(), Logger.MSG_ERR);
		}
	}

	protected void populateDirectChildUsers() {
		// portal_user members are never loaded from the store, so its flag stays false and the
		// call returns at once.
		if (this._uniqueId.equalsIgnoreCase("portal_user"))
			return;

		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		
		try {
			upm.populateDirectChildUsers(this);
			this.directChildUsersPopulated = true;

		} catch (UserManagementException e) {
			logger.log("Cannot populateDirectChildUsers for role" + this.toString() + e.getMessage(), Logger.MSG_ERR);
		}
	}

	protected void populateDirectChildGroups() {
		if (this._uniqueId.equalsIgnoreCase("portal_user"))
			return;
		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		try {
			upm.populateDirectChildGroups(this);
			this.directChildGroupsPopulated = true;
		} catch (UserManagementException e) {
			logger.log("Cannot populateDirectChildGroups for role" + this.toString() + e.getMessage(),Logger.MSG_ERR);
		}
	}

	protected void populateAllChildUsers() {
		if (this._uniqueId.equalsIgnoreCase("portal_user"))
			return;
		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		try {
			upm.populateAllChildUsers(this);
			this.allChildUsersPopulated = true;
		} catch (UserManagementException e) {
			logger.log("Cannot populateAllChildUsers for role" + this.toString() + e.getMessage(), Logger.MSG_ERR);
		}
	}

	protected void populateAllChildGroups() {
		if (this._uniqueId.equalsIgnoreCase("portal_user"))
			return;

		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		
		try {
			upm.populateAllChildGroups(this);
			this.allChildGroupsPopulated = true;
		} catch (UserManagementException e) {
			logger.log("Cannot populateAllChildGroups for role" + this.toString() + e.getMessage(), Logger.MSG_ERR);
		}
	}
	
	protected void populateAdminRoleData() {
		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		// The id is replaced by the configured name, so an id passed in a different case ends up
		// in the configured spelling; if no name is configured, nothing is loaded.
		String adminRoleName = upm.getSuperAdminRole();
		if (adminRoleName != null) {
			this._uniqueId = adminRoleName;
			try {
				upm.populateRole(this);
			} catch (UserManagementException e) {
				logger.log("Cannot populateData for role" + this.toString() + e.getMessage(), Logger.MSG_ERR);
			}
		}
	}
 
	protected void checkPopulateState() {
	
		boolean found = false;
		
		// Skipped for portal_user and for a role that is already loaded.
		if (!super._uniqueId.equalsIgnoreCase("portal_user") && !_isPopulated) {
			if (_isTrusted) {
				// a trusted role must exist before it is populated
				try {
					// A false result or an exception from checkRole both end in an unchecked
					// NoSuchTrustedPrincipalException, which is printed before it is thrown and
					// leaves the role unloaded.
					found = this.upm.checkRole(super._uniqueId);
				} catch (UserManagementException e) {
					logger.log("Role: "+ super._uniqueId +"): " + e.getMessage(), Logger.MSG_ERR, "checkPopulateState");
				}
				if (!found) {
					NoSuchTrustedPrincipalException rte = new NoSuchTrustedPrincipalException("Trusted role " + super._uniqueId + " does not exist");
					rte.printStackTrace();
					throw rte;          
				}
			}
			populateData();
			// With populated set and trusted cleared, later calls repeat neither the existence
			// check nor the load while the flag stays set.
			this._isPopulated = true;
			this._isTrusted = false;
		}
	}

	public void refresh() throws UserManagementException {
		// clear resets the four child flags, so later member getters fetch again; _isPopulated is
		// left as it was.
		this.clear();
		this.populateData();
	}

	public boolean isGroup() {
		return false;
	}

	public boolean equals(IUMPrincipal obj) {
		// Any IRole with the same id, ignoring case, is equal; other principals are not.
		boolean rc = false;
		if (obj instanceof IRole) {
			if (((IRole) obj).getId().equalsIgnoreCase(this.getId()))
				rc = true;
		}
		return rc;
	}

	public String[] getKeys() {
		this.checkPopulateState();
		// The same two keys are returned whatever the role holds.
		String[] keys = { "description", "displayname" };

		return keys;
	}

	public String[] getValuesForKey(
		String namespace,
		String datakey) {
		this.checkPopulateState();
		return this._nameSpace.getElement(namespace, datakey);
	}

	public String[] getValuesForKey(String datakey) throws UserManagementException {
		this.checkPopulateState();
		// Delegates with the namespace key read in the WPPrincipal constructor.
		return this.getValuesForKey(property_mapper, datakey);
	}

	public int getType() {
		return 2;
	}

	public String getDescription() {
		this.checkPopulateState();
		
		// Returns the first description value, or null when none is stored.
		String[] values =  this._nameSpace.getElement(property_mapper, "description");
		if ((values == null) || (values.length == 0))
			return null;
		else		
			return values[0];
	}

	public String[] getDirectUsers() {
		this.checkPopulateState();
		if (!this.directChildUsersPopulated)
			this.populateDirectChildUsers();
		// Goes through getDirectUsersCollection so that portal_user gets its search-based list.
		return (String[]) this.getDirectUsersCollection().toArray(new String[0]);
	}
	
	public String[] getAllUsers() {
		this.checkPopulateState();
		if (!this.allChildUsersPopulated)
			this.populateAllChildUsers();
		
		return (String[]) this.getAllUsersCollection().toArray(new String[0]);
	}

	public String[] getDirectGroups() {
		this.checkPopulateState();
		if (!this.directChildGroupsPopulated)
			this.populateDirectChildGroups();
		return (String[]) 
				this._directGroups.toArray(new String[this._directGroups.size()]);
	}

	public String[] getAllGroups() {
		this.checkPopulateState();
		if (!this.allChildGroupsPopulated)
			this.populateAllChildGroups();
		return (String[]) this._allGroups.toArray(new String[this._allGroups.size()]);
	}

	public Collection getDirectUsersCollection() 
	{
		// For portal_user, whose _isPopulated stays false, each call repeats the search and adds
		// the results, and the set drops duplicates; other roles return the collection as loaded.
		if ("portal_user".equals(this.getId()) && !this._isPopulated)
			populateDirectUsers();
		return this._directUsers;
	}

	public Collection getAllUsersCollection() 
	{
		if ("portal_user".equals(this.getId()) && !this._isPopulated)
			populateDirectUsers();
		return this._allUsers;
	}

	public Collection getDirectGroupsCollection() 
	{
		return this._directGroups;
	}

	public Collection getAllGroupsCollection() 
	{
		return this._allGroups;
	}

	public Collection getUnassignedUsers() {
		return null;
	}

	public Collection getAssignedUsers() {
		return null;
	}

	public Collection getUnassignedGroups() {
		return null;
	}

	public Collection getAssignedGroups() {
		return null;
	}

	/**
	 * Methods which need to be implemented,  but are not needed for this class
	 */

	public String[] getGroups() {
		// Roles have no parent groups, role list or role attributes, so these overrides throw
		// instead of reading the empty inherited bags.
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public String[] getDirectParentGroups() {
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public String[] getAllParentGroups() {
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public boolean isInGroup(String id) {
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public String[] getValuesForRoleAttribute(
		String userRoleName,
		String attributeName) {
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public String[] getRoleAttributes(String userRoleName) {
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public String[] getRoles() {
		throw (new UnsupportedOperationException("This method is not supported for roles."));
	}

	public boolean containsUser(String userID) {
		// Works from the user side and does not read this role's member sets; the role id is
		// compared ignoring case, and a failed user lookup is logged and gives false.
		boolean found = false;
		try {
			//look for this role among the roles of the user
			IUser user = WPUserFactory.getInstance().getUserInternal(userID);
			String[] roles = user.getRoles();
			for(int i=0; i<roles.length; i++) {
			  if(roles[i].equalsIgnoreCase(this._uniqueId) ) {
			    found = true;
				break;
			  }			  
			}
		} catch (UserManagementException umex) {
			logger.log("Cannot check if user \"" + userID + "\" is in role " + this._uniqueId + ": " + umex.getMessage(), Logger.MSG_ERR);
		}
		return found;
	} 


	public boolean containsGroup(String groupID) {
		this.checkPopulateState();
		if (!this.allChildGroupsPopulated)
			this.populateAllChildGroups();
		// Null gives false; otherwise this is an exact, case-sensitive lookup in all child groups
		// after they are loaded.
		boolean result =
			(groupID == null
				|| !this._allGroups.contains(groupID)
				? false
				: true);
		return result;
	}

	/**
	 * Does nothing here.
	 * @param anyRole
	 */
	public void init (IRole anyRole)
	{				
	}

	 protected void populateDirectUsers() 
	 {
		 UserPersistenceManager upm =  UserPersistenceManager.getInstance();
		 try
		 {
			 // Runs the search object created by the default user factory through the persistence
			 // manager and adds each returned id to the direct users.
			 IUserFactory userFactory = 
				 UMFactory.getInstance().getDefaultFactory();
			 ISearchUserEx searchUser = (ISearchUserEx)
				 userFactory.getSearchUser();
			 String[] foundUsers = 
				 upm.search(searchUser);
			 if (foundUsers != null)
			 {				
						 for (int i = 0; i < foundUsers.length; i++) 
						 {
							 this._directUsers.add(foundUsers[i]);	       		
						 }
			 }		 
		 }
		 catch (UserManagementException e)
		 {
				logger.log("Cannot populateData for user" + this.toString() + e.getMessage(), Logger.MSG_ERR);
		 }		
	 }

	 protected void clear()
	 {
		// Besides the inherited data, empties the member sets and resets the four loaded flags so
		// that each member getter fetches again.
		super.clear();
		this._directGroups.clear();
		this._allGroups.clear();
		this._directUsers.clear();
		this._allUsers.clear();
		this.directChildGroupsPopulated = false;
		this.directChildUsersPopulated = false;
		this.allChildGroupsPopulated = false;
		this.allChildUsersPopulated = false;
		
	 }	
}
