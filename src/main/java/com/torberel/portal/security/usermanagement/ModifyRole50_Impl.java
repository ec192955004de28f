package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Implementation of all methods of the IModifyRole and Irole definition. This
 * class wrappes the UME user management API.
 *
 */

public class ModifyRole50_Impl implements IModifyRole, IUMEPrincipal {
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/ModifyRole50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	private static IUMTrace mTrace = InternalUMFactory
	.getTrace(ModifyRole50_Impl.VERSIONSTRING);
	private static final Utils utils = new Utils();
	private com.sap.security.api.IRole roleMaint = null;
	private String pcdRoleName = null;

	/**
	 * Constructor by using the unique role name
	 * 
	 * @param rid
	 * @throws UserManagementException    exception
	 */
	public ModifyRole50_Impl(String rid) throws UserManagementException {
		// load the role by using the rolename as global unique
		if (roleMaint == null) {
			try {
				String uniqueName = null;
				// save the rolename to be able to return it by
				// getId()
				pcdRoleName = rid;
				// A name that already starts with the EP5 PCD tag is used as the UME unique name
				// unchanged; any other name gets the EP5 PCD prefix, so both forms of a PCD name
				// resolve to the same role.
				if (rid.startsWith(RoleFactory.getEp5PcdTag())) {
					uniqueName = rid;
				} else {
					uniqueName = new StringBuffer().append(
					RoleFactory.getEp5PcdPrefix()).append(rid).toString();
				}
				// The role is looked up twice, first read-only by unique name to obtain its unique
				// ID, then as a mutable copy by that ID, because only the mutable copy can be
				// edited and saved.
				String roleUniqueID = ((IPrincipal)com.sap.security.api.UMFactory.getRoleFactory()
						.getRoleByUniqueName(uniqueName)).getUniqueID();
				this.roleMaint = com.sap.security.api.UMFactory.getRoleFactory().getMutableRole(
						roleUniqueID);
			} catch (UMException ume) {
				mTrace.infoT("ModifyRole50_Impl", rid, ume);
				throw new UserManagementException(ume.getMessage());
			}
		}
	}

	/**
	 * Constructor for casting from an IRole object.
	 * 
	 * @param role -
	 *            an role retrived by using the IFactory.getRole method.
	 * 
	 * @throws UserManagementException    exception
	 * 
	 *  
	 */
	public ModifyRole50_Impl(IRole role) throws UserManagementException {
		// Rebuilds from the PCD id of the given role, so the UME role is loaded anew; the argument
		// must also implement IUMPrincipal or a ClassCastException is thrown.
		this(((IUMPrincipal) role).getId());
	}

	/**
     * Constructor with a previously initialized UME role.
     * 
     * @param pcdName - the PCD name of the role, returned by getId()
     * @param role - the UME role
     * @throws UserManagementException
     */

    public ModifyRole50_Impl(String pcdName, com.sap.security.api.IRole role)
            throws UserManagementException {
		// catching test cases when the role is not initialized
		if (role == null) {
			String msgError = new StringBuffer().append(
			"ModifyRole50_Impl: role is null ").append(pcdName).toString();
			mTrace.infoT("ModifyRole50_Impl", msgError);
			throw new UserManagementException(msgError);
		}
		try {
            // A mutable copy is fetched even though a role was passed in, so edits never go to the
            // caller's object; pcdRoleName is set only after this succeeds.
            this.roleMaint = com.sap.security.api.UMFactory.getRoleFactory().getMutableRole(
                    ((IPrincipal) role).getUniqueID());
            this.pcdRoleName = pcdName;
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
			role.getUniqueName()).append(" pcdName: ").append(pcdName);
			mTrace.infoT("ModifyRole50_Impl", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}
	/**
	 * Returns the constant role 'portal_user'.
	 *  
	 */
	public String getDefaultRole() {
		return "portal_user";
	}

	/**
	 * Provides the Hash Code of the encapsulated role. This method uses the
	 * Hash Code of the unique ID
	 * 
	 * @return int HashCode
	 */
	public int hashCode() {
		// Must agree with equals(), which compares the UME unique ID; a null unique ID throws
		// here, while equals() just returns false.
		return ((IPrincipal)roleMaint).getUniqueID().hashCode();
	}

	/**
	 * Checks if an object is meant to be the current Role. It must be a
	 * IRole
	 * 
	 * @param another -
	 *            Some other object that claims to be an IRole
	 * 
	 * @return true if Role implements IRole and the UniqueID is the same
	 */
	public boolean equals(Object another) {
		boolean rc = false;
		if (another instanceof IRole) {
			// Calls the IUMPrincipal overload; an IRole that is not an IUMPrincipal would throw a
			// ClassCastException here.
			rc = this.equals((IRole) another);
		}
		return rc;
	}

	/**
	 * Delegates the check if another IUMPrincipal is equal to this object. The
	 * IUMPrincipal is used as a base class of IUser and IRole.
	 * 
	 * @param obj -
	 *            the principal to compare with; null is never equal.
	 * 
	 * @return True if the IUMPrincipal equals this object. Otherwise false.
	 */
	public boolean equals(IUMPrincipal obj) {
		boolean rc = false;
		if ((obj == null) || (((IUMEPrincipal) obj).getUMEId() == null)
				|| (((IPrincipal)roleMaint).getUniqueID() == null)) {
			rc = false;
		} else if (((IUMEPrincipal) obj).getUMEId().equalsIgnoreCase(((IPrincipal)roleMaint).getUniqueID())) {
			// only the user management id is compared
			rc = true;
		}
		return rc;
	}

	/**
	 * Not supported for Roles, just in Group
	 */
	public String[] getGroups() {
		throw new UnsupportedOperationException(
		"getGroups is not supported for roles.");
	}

	/**
	 * Get all direct users that are assigned to this role.
	 */
	public String[] getDirectUsers() {
		// false limits the result to direct members; getAllUsers passes true to include indirect
		// ones.
		Iterator directUsers = this.roleMaint.getUserMembers(false);
		return utils.convertUniqueIDsOfUserToUserLogonIds(directUsers);
	}  


	/**
	 * Get all users that are assigned to this role directly or inderectly.
	 */
	public String[] getAllUsers() {
		Iterator allUsers = this.roleMaint.getUserMembers(true);
		return utils.convertUniqueIDsOfUserToUserLogonIds(allUsers);
	}

	/**
	 * Get all groups that are assigned to this role directly.
	 */
	public String[] getDirectGroups() {
		Iterator uniqueIDs = this.roleMaint.getGroupMembers(false);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	/**
	 * Get all groups directly or indirectly.
	 */
	public String[] getAllGroups() {
		Iterator uniqueIDs = this.roleMaint.getGroupMembers(true);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	/**
	 * Returns the complete user mapping data as a HashMap
	 * 
	 * @param application
	 *            -
	 *            the key the identify the application
	 *  
	 */
	public HashMap getRawUserMappingData(String application) {
		try {
			IUserMapping userMap = com.sap.security.api.UMFactory.getUserMapping();
			// Mapping data is read for this role itself, not for a user; the null argument is
			// passed on to the UME unchanged.
			IUserMappingData umapData = userMap.getUserMappingData(application,
					roleMaint, null);
			HashMap hMap = new HashMap();
			// enrich() fills the empty map, so the caller always gets a new HashMap that it may
			// change freely.
			umapData.enrich(hMap);
			return hMap;
		} catch (UMException umex) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" application: ")
					.append(application);
			mTrace.infoT("getRawUserMappingData", buf.toString(), umex);
			// Thrown unchecked because the method signature declares no checked exception.
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Returns the descriptive name of the role.
	 */
	public String getDisplayId() {
		return ((IPrincipal)roleMaint).getDisplayName();
	}

	/**
	 * Returns the unique name of the role.
	 */
	public String getName() {
		return roleMaint.getUniqueName();
	}

	/**
	 * Returns the type of the IUMPrincipal (2 for a role)
	 */
	public int getType() {
		// 2 is the type code this API uses for roles.
		return 2;
	}

	public String getDisplayName() {
		return ((IPrincipal)roleMaint).getDisplayName();
	}

	public String getDescription() {
		return roleMaint.getDescription();
	}

	/**
	 * Get the id to get the role (as PCD role name). The ID is used by
	 * RoleFactory.
	 * 
	 * @return PCD role tag.
	 *  
	 */
	public String getId() {
		return pcdRoleName;
	}

	/**
	 * refresh the image of the role
	 * 
	 * @throws UserManagementException
	 */
	public void refresh() throws UserManagementException {
		try {
			((IPrincipal)roleMaint).refresh();
		} catch (UMException ume) {
			mTrace.infoT("refresh", roleMaint.getUniqueName(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * Gets the names of all available attribute keys.
	 */
	public String[] getKeys() {
		// Only attributes in the user management namespace are listed; getRoleAttributes reads any
		// other namespace.
		return ((IPrincipal)roleMaint).getAttributeNames(
				"com.sap.security.core.usermanagement");
	}

	/**
	 * Get an array of values for a specific key. The key is the name of the
	 * UME attribute.
	 * 
	 * @return an array of strings or null, if the key doesn't exists.
	 */
	public String[] getValuesForKey(String datakey) {
		return ((IPrincipal)roleMaint).getAttribute("com.sap.security.core.usermanagement",
				datakey);
	}

	/**
	 * Set the role's description
	 * 
	 * @param description
	 *            the attribute to set.
	 * 
	 * @throws UserManagementException    exception
	 */
	public void setDescription(String description)
	throws UserManagementException {
		try {
			this.roleMaint.setDescription(description);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" description: ")
					.append(description);
			// The trace names setDisplayName although this is setDescription.
			mTrace.infoT("setDisplayName", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * Set the role's display name
	 * 
	 * @param displayName
	 *            the attribute to set.
	 * 
	 * @throws UserManagementException    exception
	 */
	public void setDisplayName(String displayName)
	throws UserManagementException {
		try {
			((IPrincipalMaint)this.roleMaint).setDisplayName(displayName);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" displayName: ")
					.append(displayName);
			mTrace.infoT("setDisplayName", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * A role is never a group
	 * 
	 * @return always false
	 */
	public boolean isGroup() {
		return false;
	}

	/**
	 * Saves and commits the role and reloads it; the role 'portal_user' is
	 * never saved.
	 * 
	 * @throws UserManagementException
	 */
	public void save() throws UserManagementException {
		String rid = this.roleMaint.getUniqueName();
		// The role 'portal_user' is treated as implicit for every user (see containsUser), so it
		// is never written back; save() returns silently and pending changes stay in memory.
		if (rid.equals("portal_user")) {
			return;
		}
		try {
			((IPrincipalMaint)this.roleMaint).save();
			((IPrincipalMaint)this.roleMaint).commit();
			// The role is fetched again after commit, so later edits go to a fresh mutable copy
			// rather than the already committed object; the unique ID comes from the old reference
			// before it is replaced.
			this.roleMaint = com.sap.security.api.UMFactory.getRoleFactory().getMutableRole(this.roleMaint.getUniqueID());
		} catch (UMException ume) {
			mTrace.infoT("save", this.roleMaint.getUniqueName(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * By adding a user to this Role the portal unique id is converted
	 * into a UME unique id.
	 * 
	 * @param uid -
	 *            id of the user which should be added to the role
         * @throws UserManagementException
	 */
	public void addUser(String uid) throws UserManagementException {
		try {
			// 0: user
			String _uid = utils.convertPortalIDintoUMEID(uid, 0);
			// The membership change is only pending until save() is called; clear() discards it.
			this.roleMaint.addUserMember(_uid);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" uid: ").append(uid);
			mTrace.infoT("addUser", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * Exclude the user from this role.
	 * 
	 * @param uid - id of the user.
         * @throws UserManagementException
	 */

	public void removeUser(String uid) throws UserManagementException {
		try {
			String _uid = utils.convertPortalIDintoUMEID(uid, 0);
			this.roleMaint.removeUserMember(_uid);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" uid: ").append(uid);
			mTrace.infoT("removeUser", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * add a group to this role.
	 * 
	 * @param gid - group id which should be added to this role
         * @throws UserManagementException
	 */

	public void addGroup(String gid) throws UserManagementException {
		try {
			// 1: group
			String _gid = utils.convertPortalIDintoUMEID(gid, 1);
			this.roleMaint.addGroupMember(_gid);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" gid: ").append(gid);
			mTrace.infoT("addGroup", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}

	}

	/**
	 * Exclude the group from this role.
	 * 
                 * @param gid - group id which should be removed from the role
                 * @throws UserManagementException
	 */
	public void removeGroup(String gid) throws UserManagementException {
		try {
			String _gid = utils.convertPortalIDintoUMEID(gid, 1);
			this.roleMaint.removeGroupMember(_gid);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("roleId: ").append(
					this.roleMaint.getUniqueName()).append(" gid: ").append(gid);
			mTrace.infoT("removeGroup", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * Not supported for Role
	 * 
	 * @param gid
	 *            the parent group id
	 */
	public void assignParentGroup(String gid) {
		throw new UnsupportedOperationException(
		"assignParentGroup is not supported for roles.");
	}

	/**
	 * Not suppported for Role
	 * 
	 * @param gid
	 *            the parent group id
	 */
	public void unassignParentGroup(String gid) {
		throw new UnsupportedOperationException(
		"unassignParentGroup is not supported for roles.");
	}

	/**
	 * Not supported for Roles, just in User
	 */
	public void assignRole(String rid) {
		throw new UnsupportedOperationException(
		"assignRole is not supported for roles.");
	}

	/**
	 * Not supported for Roles, just in User
	 * 
                 * @param rid
	 */
	public void unassignRole(String rid) {
		throw new UnsupportedOperationException(
		"unassignRole is not supported for roles.");
	}

	/**
	 * Not supported for Roles. Roles don't have parents group.
	 */
	public String[] getDirectParentGroups() {
		throw new UnsupportedOperationException(
		"getDirectParentGroups is not supported for roles.");
	}

	/**
	 * Not supported for roles. Roles don't have parents group.
	 */
	public String[] getAllParentGroups() {
		throw new UnsupportedOperationException(
		"getAllParentGroups is not supported for roles.");
	}

	/**
	 * Not supported for Roles.
	 */
	public boolean isInGroup(String id) {
		throw new UnsupportedOperationException(
		"isInGroup is not supported for roles.");
	}

	/**
	 * Not supported for Roles - just Users.
	 */
	public String[] getRoles() {
		throw new UnsupportedOperationException(
		"getRoles is not supported for roles.");
	}

	/**
	 * Not supported for Roles - just Users.
	 */
	public String[] getDirectRoles() {
		throw new UnsupportedOperationException(
		"getDirectRoles is not supported for roles.");
	}

	/**
	 * Checks whether a user is assigned to this role directly or indirectly.
	 * Every user is a member of the role 'portal_user'.
	 * 
	 * @param uid
	 *            the user id to check
	 * @return a boolean where true says yes the user is a member of the role
	 */
	public boolean containsUser(String uid) {
		String rid = this.roleMaint.getUniqueName();
		// Short-circuits for 'portal_user': every user counts as a member without asking the UME,
		// even when uid cannot be converted.
		if ("portal_user".equals(rid)) {
			return true;
		}
		String _uid = utils.convertPortalIDintoUMEID(uid, 0);
		// A portal ID that cannot be converted yields null and is reported as not a member instead
		// of being passed to the UME.
		if (_uid != null) {
			// The true flag makes the check include indirect membership, such as through groups.
			return this.roleMaint.isUserMember(_uid, true);
		} else {
			return false;
		}
	}

	/**
	 * Checks whether a group is assigned to this role directly or indirectly.
	 * 
	 * @param gid
	 *            the gid to check
	 * @return a boolean where true says yes the group is a member of the role
	 */
	public boolean containsGroup(String gid) {
		String _gid = utils.convertPortalIDintoUMEID(gid, 1);
		if (_gid != null) {
			// The true flag includes indirect membership as well.
			return this.roleMaint.isGroupMember(_gid, true);
		} else {
			return false;
		}
	}

	/**
	 * Discards pending changes of the role.
	 */
	protected void clear() {
			((IPrincipalMaint) this.roleMaint).rollback();
	}

	/**
	 * Not supported for roles.
	 * 
	 * @throws UnsupportedOperationException always
	 */

	public IModifyLogonDataBroker getMappingInfoModifier() {
		throw new UnsupportedOperationException(
				"no logon data broker for roles available");

	}

	/**
	 * sets the values for a specified key
	 * 
	 * @param key
	 *            -
	 *            the key to identify the entry in the hash map
	 * @param value
	 *            -
	 *            an array of strings which should be set for the key
	 */

	public void setValuesForKey(String key, String[] value) {
		((IPrincipalMaint) this.roleMaint).setAttribute("com.sap.security.core.usermanagement",key,
				value);
	}

	/**
	 * sets the values for a specified key
	 * 
	 * @param namespace
	 * @param key
	 *            -
	 *            the key to identify the entry in the hash map
	 * @param value
	 *            -
	 *            an array of strings which should be set for the key
	 */
	public void setValuesForKey(String namespace,String key, String[] value) {
		((IPrincipalMaint) this.roleMaint).setAttribute(namespace,key,value);
	}

	/**
	 * returns true if the object has been modified
	 * 
	 * @return true if one to one or one to many attributes have been changed,
	 *               otherwise false
	 */
	public boolean isModified() {
		return ((IPrincipalMaint) this.roleMaint).isModified();
	}

	/**
	 * Stringify the whole content of this object
	 * 
	 * @return the String representation of this object
	 *  
	 */
	public String toString() {
		return roleMaint.toString();
	}

	/**
	 * return namespace specific role attribute values for a role
	 * 
	 * @param namespace
	 *            namespace
	 * @param attributeName
	 *            attributename
	 * @return the string value for the role attribute/null if key does not
	 *               exist
	 */
	public String[] getValuesForRoleAttribute(String namespace,
			String attributeName) {
		return ((IPrincipal)roleMaint).getAttribute(namespace, attributeName);
	}

	/** return all attributenames for a defined namespace for a role
	 * 
	 * @param namespace
	 *            the namespace
	 * @return the string array of attribute names for this namespace/null if
	 *               namespace does not exist
	 */
	public String[] getRoleAttributes(String namespace) {
		return ((IPrincipal)roleMaint).getAttributeNames(namespace);
	}

	public com.sap.security.api.IRole getUMERole() {
		return roleMaint;
	}

	public String getUMEId() {
		return ((IPrincipal)roleMaint).getUniqueID();
	}

}
