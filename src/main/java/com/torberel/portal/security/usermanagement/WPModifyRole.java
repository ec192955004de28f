/*
 * Collects pending membership changes for one role on top of a WPRole, and applies them on save.
 * Getters are forwarded to the wrapped role in _delegate, while addUser, removeUser, addGroup and
 * removeGroup only record ids in four pending sets. save persists this object through
 * UserPersistenceManager.updateRole. It then either patches the delegate's member collections in
 * place or reloads the delegate, pushes the changes into the principal cache and empties the
 * pending sets through clear. containsUser and containsGroup answer as if the pending changes were
 * already saved.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * WPModifyRole is used for changing values of a role object.
 * WPModifyRole contains a reference to the original WPRole but only the
 * non-overwritten methods from IRole are forwarded to the WPRole.
 */
public class WPModifyRole extends WPModifyPrincipal implements IRoleEx, IModifyRole {
	private static final Logger logger = new Logger(Logger.MSG_WARN, "WPModifyRole");

	/**
	 * Ids removed from the role since the last save. The add and remove methods move an id from
	 * one set of a pair to the other, so the last call for an id wins.
	 */
	private Collection _unassignedUsers = null;
	private Collection _unassignedGroups = null;

	/**
	 * Ids added since the last save or copied in by init; save reads all four sets before clear
	 * empties them.
	 */
	private Collection _assignedUsers = null;
	private Collection _assignedGroups = null;

	/**
	 * Rejects the id portal_user in any letter case after logging it; otherwise creates the
	 * pending sets and loads a new WPRole for the id as the delegate.
	 */
	public WPModifyRole(String rid) throws UserManagementException {
		if(!rid.equalsIgnoreCase("portal_user")){
			// create the assignment collections
			_unassignedUsers = new HashSet();
			_unassignedGroups = new HashSet();
			_assignedUsers = new HashSet();
			_assignedGroups = new HashSet();

			_delegate = new WPRole(rid);
		} else {
			logger.log("cannot create modifyRole portal_user", Logger.MSG_ERR, "WPModifyRole");
			throw new UserManagementException("cannot create modifyRole portal_user");
		}
	}

	/**
	 * A WrappedRole is unwrapped to its inner role, and the casts require that inner role, or the
	 * argument itself, to be a WPRole. role must not be null because its id is read first, and
	 * portal_user is refused as in the id constructor.
	 */
	public WPModifyRole(IRole role) throws UserManagementException {
		if(!role.getId().equalsIgnoreCase("portal_user")){
			// create the assignment collections
			_unassignedUsers = new HashSet();
			_unassignedGroups = new HashSet();
			_assignedUsers = new HashSet();
			_assignedGroups = new HashSet();

			if(role instanceof WrappedRole){
				_delegate = (WPRole)((WrappedRole)role).getIRole();
			}else{
				_delegate = (WPRole)role;
			}
		} else {
			logger.log("cannot create modifyRole portal_user", Logger.MSG_ERR, "WPModifyRole");
			throw new UserManagementException("cannot create modifyRole portal_user");
		}
	}

	public String getDefaultRole() {
		return _delegate.getDefaultRole();
	}
	// since we only work with the id of the role we use some default implementation of equals.
	public boolean equals(IUMPrincipal obj) {
		boolean rc = false;
		// Only another IModifyRole can match, so a plain WPRole with the same id gives false. This
		// overloads rather than overrides Object.equals, so collections that call equals(Object)
		// do not use it.
		if (obj instanceof IModifyRole) {
			if (((IModifyRole) obj).getId().equalsIgnoreCase(this.getId())) {
				rc = true;
			}
		}
		return rc;
	}
	public String[] getGroups() {
		return _delegate.getGroups();
	}

	public String[] getDirectUsers() {
		return ((WPRole) _delegate).getDirectUsers();
	}

	public String[] getAllUsers() {
		return ((WPRole) _delegate).getAllUsers();
	}

	public String[] getDirectGroups() {
		return ((WPRole) _delegate).getDirectGroups();
	}

	public String[] getAllGroups() {
		return ((WPRole) _delegate).getAllGroups();
	}

	public HashMap getRawUserMappingData(String application) {
		return _delegate.getRawUserMappingData(application);
	}
	public String getDisplayId() {
		return _delegate.getDisplayId();
	}

	/**
	 * Returns the id, not a separate name.
	 */
	public String getName() {
		return _delegate.getId();
	}

	public int getType() {
		return ((WPRole) _delegate).getType();
	}

	public String getDisplayName() {
		return ((WPRole) _delegate).getDisplayName();
	}

	public String getDescription() {
		return ((WPRole) _delegate).getDescription();
	}

	public String getId() {
		return _delegate.getId();
	}

	public void refresh() throws UserManagementException {
		_delegate.refresh();
	}

	public String[] getKeys() {
		return _delegate.getKeys();
	}

	public String[] getValuesForKey(String datakey) throws UserManagementException {
		return _delegate.getValuesForKey(datakey);
	}
	
	public String toString() {
		// Each pending set prints as 0 when empty, followed by the delegate's own text.
		StringBuffer buf = new StringBuffer(500);
		buf.append(
			"WPModifyRole assigned users: ").append(!_assignedUsers.isEmpty()? _assignedUsers.toString(): "0").append("\n"); 
		buf.append(
			"WPModifyRole assigned groups: ").append(!_assignedGroups.isEmpty()? _assignedGroups.toString(): "0").append("\n"); 
		buf.append(
			"WPModifyRole unassigned users: ").append(!_unassignedUsers.isEmpty()? _unassignedUsers.toString(): "0").append("\n"); 
		buf.append(
			"WPModifyRole unassigned groups: ").append(!_unassignedGroups.isEmpty()? _unassignedGroups.toString(): "0").append("\n");		
		buf.append(_delegate.toString()); 
		return buf.toString();	
	}

	/**
	 * Records the description as a one-element value list under the property_mapper namespace
	 * through the inherited setValuesForKey.
	 */
	public void setDescription(String description) throws UserManagementException {
		String[] values = new String[1];
		values[0] = description;
		setValuesForKey(property_mapper, "description", values);
	}

	public boolean isGroup() {
		return false;
	}

	public void save() throws UserManagementException {
		// Compares case-sensitively, unlike the constructors; for portal_user nothing is persisted
		// and the pending sets are kept.
		if (getId().equals("portal_user")) {
			logger.log(
				"Trying to update the default role with the id portal_user. Save method is valid for the default role but will be ignored, "
					+ "because it's a programmatic role und will not be stored in the repository",
				Logger.MSG_DEBUG,
				"save");
		} else {
			UserPersistenceManager upm = UserPersistenceManager.getInstance();
			// On failure the error is logged together with the pending state and rethrown before
			// clear runs, so the pending changes are still held afterwards.
			try {
				upm.updateRole(this);
			} catch (UserManagementException e) {
				logger.log("Could not save role: " + e.getMessage() + toString(), Logger.MSG_ERR);
				throw e;
			}
			/**
			* Check if any of the affected principals is a group, if true we have to
			* "refresh" the whole role. Since groups can be in underlying groups, we have
			* also to add every user we added or removed into the role. And this
			* every underlying group has to be changed, too. This is too much work
			* so we call the refresh method.
			*/
			if (_assignedGroups.isEmpty() && _unassignedGroups.isEmpty() && _unassignedUsers.isEmpty()) {
				// if no group is in the assignment, we can manipulate the values
				((WPRole) _delegate).getDirectUsersCollection().addAll(_assignedUsers);
				((WPRole) _delegate).getAllUsersCollection().addAll(_assignedUsers);
				// Reached only when the save added users and changed no other membership. The
				// lines above append the new users to the delegate's direct and all-user
				// collections. Here the pending attribute changes are merged, then deleted user
				// mappings are removed before the modified ones are filled in.
				_delegate._nameSpace.fill(_modNameSpace);
				_delegate._userMapping.remove(_delUserMapping);
				_delegate._userMapping.fill(_modUserMapping);
			} else {
				// Any group change or user removal reloads the whole delegate instead of patching
				// its member lists.
				refresh();
			}
			// update the cache and update all entries, which are affected by this role
			upm.updatePrincipalsRoleInCache(getId(), _assignedGroups, _unassignedGroups, CacheEntry2.GROUP);
			upm.updatePrincipalsRoleInCache(getId(), _assignedUsers, _unassignedUsers, CacheEntry2.USER);
			// Resets both the superclass state and the four pending sets.
			clear();
		}
	}

	/**
	 * Records only. uid is also taken out of the unassigned set, so removeUser("a") followed by
	 * addUser("a") leaves assigned {a} and unassigned empty.
	 */
	public void addUser(String uid) throws UserManagementException {
		_assignedUsers.add(uid);
		_unassignedUsers.remove(uid);		
	}

	public void removeUser(String uid) throws UserManagementException {
		_unassignedUsers.add(uid);
		_assignedUsers.remove(uid);		
	}

	public void addGroup(String rid) throws UserManagementException {
		_assignedGroups.add(rid);
		_unassignedGroups.remove(rid);
	}

	public void removeGroup(String rid) throws UserManagementException {
		_unassignedGroups.add(rid);
		_assignedGroups.remove(rid);		
	}

	// the delegate delivers basic information about the role
	public Collection getDirectUsersCollection() {
		return ((WPRole) _delegate).getDirectUsersCollection();
	}

	public Collection getAllUsersCollection() {
		return ((WPRole) _delegate).getAllUsersCollection();
	}

	public Collection getDirectGroupsCollection() {
		return ((WPRole) _delegate).getDirectGroupsCollection();
	}

	public Collection getAllGroupsCollection() {
		return ((WPRole) _delegate).getAllGroupsCollection();
	}

	/**
	 * Returns the live set, not a copy, so a caller that modifies it changes what save applies.
	 */
	public Collection getUnassignedUsers() {
		return _unassignedUsers;
	}

	public Collection getAssignedUsers() {
		return _assignedUsers;
	}

	public Collection getUnassignedGroups() {
		return _unassignedGroups;
	}

	public Collection getAssignedGroups() {
		return _assignedGroups;
	}

	/**
	 * Operations that treat the role as a member of groups or roles all throw
	 * UnsupportedOperationException.
	 */
	public void assignParentGroup(String gid) {
		throw new UnsupportedOperationException("This method is not supported for roles.");

	}

	public void unassignParentGroup(String gid) {
		throw new UnsupportedOperationException("This method is not supported for roles.");

	}

	public void assignRole(String rid) {
		throw new UnsupportedOperationException("This method is not supported for roles.");
	}

	public void unassignRole(String rid) {
		throw new UnsupportedOperationException("This method is not supported for roles.");

	}

	public String[] getDirectParentGroups() {
		throw new UnsupportedOperationException("This method is not supported for roles.");

	}
	public String[] getAllParentGroups() {
		throw new UnsupportedOperationException("This method is not supported for roles.");

	}

	public boolean isInGroup(String id) {
		throw new UnsupportedOperationException("This method is not supported for roles.");

	}
	public String[] getValuesForRoleAttribute(String userRoleName, String attributeName) {
			throw new UnsupportedOperationException("This method is not supported for roles.");

	}
	public String[] getRoleAttributes(String userRoleName) {
			throw new UnsupportedOperationException("This method is not supported for roles.");

	}
	public String[] getRoles() {
			throw new UnsupportedOperationException("This method is not supported for roles.");

	}

	/**
	 * Calls the superclass init only when role is a WPRole. For any non-null role, its direct
	 * users and groups are added to the assigned sets, so they count as pending assignments in
	 * containsUser, containsGroup and the cache update at save.
	 */
	public void init(IRole role) {
		if(role instanceof WPRole) {
			super.init((IRoleEx)role);
		}
		
		if(role != null) {
			Collection assignedUsers = Arrays.asList(role.getDirectUsers());

			for (Iterator itAssignedUsers = assignedUsers.iterator(); itAssignedUsers.hasNext();) {
				this._assignedUsers.add(itAssignedUsers.next());
			}
			
			Collection assignedGroups = Arrays.asList(role.getDirectGroups());

			for (Iterator itAssignedGroups = assignedGroups.iterator(); itAssignedGroups.hasNext();) {
				this._assignedGroups.add(itAssignedGroups.next());
			}
		}
	} //init
	
	
	/**
	 * Null gives false, and the portal_user role gives true for every id. Otherwise a saved member
	 * counts unless it is pending removal, and a pending addition counts too. Example: with u1 in
	 * all users, calling removeUser("u1") makes this return false until save.
	 */
	public boolean containsUser(String uid){
		boolean result = false;
		
		if(uid!=null){
			// portal_user contains EVERYBODY !
			if("portal_user".equals(this.getId())) return true;
			// first look in 'all users'
			if(((WPRole) this._delegate).getAllUsersCollection().contains(uid) && !this._unassignedUsers.contains(uid))return true;
			// and now in 'new assigned users'
			if(this._assignedUsers.contains(uid)) return true;
		}
		
		return result;
	}
	
	/**
	 * Same rules as containsUser, checked against all groups and the pending group sets.
	 */
	public boolean containsGroup(String gid){
		boolean result = false;
		
		if(gid!=null){
			// portal_user contains EVERYBODY !
			if("portal_user".equals(this.getId())) return true;
			// first look in 'all groups'
			if(((WPRole) this._delegate).getAllGroupsCollection().contains(gid) && !this._unassignedGroups.contains(gid))return true;
			// and now in 'new assigned groups'
			if(this._assignedGroups.contains(gid)) return true;
		}
		
		return result;
	}
	
	
	/**
	 * Runs at the end of a successful save; clears the superclass state before the four
	 * role-specific sets.
	 */
	protected void clear(){
		super.clear();
		_assignedGroups.clear();
		_assignedUsers.clear();
		_unassignedGroups.clear();
		_unassignedUsers.clear();
	} 
}
