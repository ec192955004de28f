package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.HashMap;
import java.util.Iterator;

// This version of IRole handles roles from PCD
public class Role50_Impl implements IUMPrincipal, IRole, IUMEPrincipal {
	/**
	 * Kept verbatim as the trace key passed to InternalUMFactory.getTrace.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/Role50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Every later lookup fetches the UME role by this id, so it must be set before the constructor
	 * returns.
	 */
	private String roleID = null; // UniqueId of the role
	private com.sap.security.api.IRoleFactory factory = null;
	/**
	 * The id exactly as given to the constructor, without any PCD prefix; getId returns it and
	 * containsUser compares it.
	 */
	private String pcdRoleName = null;
	private String ep6UniqueName = null;
	private Utils utils = new Utils();

	/**
	 * Creates a new IRole with a specific unique name. The unique name must be "valid".
	 * 
	 * @throws UserManagementException
	 */
	public Role50_Impl(String rid) throws UserManagementException {
		String uniqueName = null;
		com.sap.security.api.IRole role = null;
		try {
			factory = com.sap.security.api.UMFactory.getRoleFactory();
			// Add prefix depending on Portal Source of Role
			pcdRoleName = rid;
			// Ids that already carry the PCD tag are used as they are; any other id gets the PCD
			// prefix. For example, "x" is looked up as the prefix followed by "x".
			if (rid.startsWith(RoleFactory.getEp5PcdTag())) {
				uniqueName = rid;
			} else {
				uniqueName = RoleFactory.getEp5PcdPrefix() + rid;
			}
			try {
				role = factory.getRoleByUniqueName(uniqueName);
			} catch (UMException ex) {
				if (mTrace.beInfo()) {
					mTrace.infoT("Role50_Impl", rid, ex);
				}
				// If the prefixed name fails, the raw id is tried as a unique name. A failure here
				// reaches the outer handlers and becomes a UserManagementException.
				role = factory.getRoleByUniqueName(rid);
			}
			roleID = role.getUniqueID();
			ep6UniqueName = role.getUniqueName();
		} catch (NoSuchRoleException ume) { // role couldn't be found or is
											// invalid
			mTrace.infoT("Role50_Impl", rid, ume);
			throw new UserManagementException(ume.getMessage());
		} catch (UMException ume) {
			mTrace.infoT("Role50_Impl", rid, ume);
			throw new UserManagementException(ume.getMessage());
		}
		// A lookup that returns null instead of throwing is also reported as not found, using the
		// name that was tried first.
		if (role == null) {
			String errMsg = "Role50_Impl with id: \"" + uniqueName + "\" not found.";
			mTrace.infoT("Role50_Impl", errMsg);
			throw new UserManagementException(errMsg);
		}

	}

	/**
	 * Returns all possible Key Values for a specific Data Key
	 * 
	 * @throws UserManagementRuntimeException
	 */
	public String[] getValuesForKey(String datakey) throws UserManagementException {
		String[] returnValue = null;
		try {
			// Reads attributes from the usermanagement namespace only. The role is fetched again
			// on each call, so the values reflect the current UME state.
			returnValue = ((IPrincipal) factory.getRole(roleID)).getAttribute("com.sap.security.core.usermanagement", datakey);
		} catch (UMException umex) {
			StringBuffer buf = (new StringBuffer()).append("roleId: ").append(roleID).append(" datakey: ").append(datakey);
			mTrace.infoT("getValuesForKey", buf.toString(), umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return returnValue;
	}

	/**
	 * Returns the attribute names of the role
	 */
	public String[] getKeys() {

		try {
			return ((IPrincipal) factory.getRole(roleID)).getAttributeNames("com.sap.security.core.usermanagement");
		} catch (UMException umex) {
			mTrace.infoT("getKeys", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Refreshes the underlying UME role
	 */
	public void refresh() throws UserManagementException {
		try {
			((IPrincipal) factory.getRole(roleID)).refresh();
		} catch (Exception ex) {
			mTrace.infoT("refresh", roleID, ex);
			throw new UserManagementException(ex.getMessage());
		}
	}

	/**
	 * Returns the role´s Mapping Data as HashMap.
	 * 
	 * @param application
	 *            The backend application
	 * 
	 * @throws UserManagementRuntimeException
	 */
	public HashMap getRawUserMappingData(String application) {
		try {
			IUserMapping userMap = com.sap.security.api.UMFactory.getUserMapping();
			// The third argument is null, so the mapping is read for the role itself rather than
			// for a particular user.
			IUserMappingData umapData = userMap.getUserMappingData(application, factory.getRole(roleID), null);
			HashMap hMap = new HashMap();
			// enrich copies the mapping entries into the new map; the caller gets a fresh map on
			// each call.
			umapData.enrich(hMap);
			return hMap;
		} catch (NoLogonDataAvailableException ex) {
			StringBuffer buf = (new StringBuffer()).append("roleId: ").append(roleID).append(" application: ").append(application);
			mTrace.infoT("getRawUserMappingData", buf.toString(), ex);
			throw new UserManagementRuntimeException(ex.getMessage());
		} catch (UMException umex) {
			StringBuffer buf = (new StringBuffer()).append("roleId: ").append(roleID).append(" application: ").append(application);
			mTrace.infoT("getRawUserMappingData", buf.toString(), umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Returns an empty list, as roles are not nested
	 */
	public String[] getRoles() {
		// Always empty, because roles cannot contain other roles here.
		String convertedNamesOfRole[] = {};
		return convertedNamesOfRole;
	}

	/**
	 * Returns the logon ids of all (direct and nested) user members of the role
	 */
	public String[] getAllUsers() {
		// Users
		try {
			// true includes users reached through nested groups; false, as in getDirectUsers,
			// gives direct members only.
			Iterator userIDs = factory.getRole(roleID).getUserMembers(true);
			return utils.convertUniqueIDsOfUserToUserLogonIds(userIDs);
		} catch (UMException umex) {
			mTrace.infoT("getAllUsers", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Returns the names of all (direct and nested) group members of the role
	 */
	public String[] getAllGroups() {
		try {
			Iterator groupIDs = factory.getRole(roleID).getGroupMembers(true);
			return utils.convertUniqueIDsToGroupNames(groupIDs);
		} catch (UMException umex) {
			mTrace.infoT("getAllGroups", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Returns the names of the direct group members of the role
	 */
	public String[] getDirectGroups() {
		try {
			Iterator groupIDs = factory.getRole(roleID).getGroupMembers(false);
			return utils.convertUniqueIDsToGroupNames(groupIDs);
		} catch (UMException umex) {
			mTrace.infoT("getDirectGroups", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Returns the logon ids of the direct user members of the role
	 */
	public String[] getDirectUsers() {
		try {
			Iterator userIDs = factory.getRole(roleID).getUserMembers(false);
			return utils.convertUniqueIDsOfUserToUserLogonIds(userIDs);
		} catch (UMException umex) {
			mTrace.infoT("getDirectUsers", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

	/**
	 * Checks whether a user is a member of this role. Every user is a member of the default role.
	 */
	public boolean containsUser(String userID) {
		boolean rc = false;
		// The default role "portal_user" matches every user id, including one that does not exist,
		// and the UME store is never consulted for it.
		if ("portal_user".equals(pcdRoleName)) {
			rc = true;
		} else {
			try {
				// The second argument selects the kind of principal; containsUser passes 0 and
				// containsGroup passes 1.
				String uniqueID = utils.convertPortalIDintoUMEID(userID, 0);
				// true makes indirect membership through groups count as membership.
				rc = factory.getRole(roleID).isUserMember(uniqueID, true);
			} catch (UMException umex) {
				StringBuffer buf = (new StringBuffer()).append("roleId: ").append(roleID).append(" userId: ").append(userID);
				mTrace.infoT("containsUser", buf.toString(), umex);
				throw new UserManagementRuntimeException(umex.getMessage(), umex);
			}

		}
		if (mTrace.beInfo()) {
			mTrace.infoT("containsUser", (new StringBuffer()).append("role: ").append(roleID).append(" userID: ").append(userID)
					.append(" ").append(rc).toString());
		}
		return (rc);
	}

	/**
	 * Checks whether a group is a member of this role.
	 */
	public boolean containsGroup(String groupID) {
		boolean rc = false;
		try {
			String uniqueID = utils.convertPortalIDintoUMEID(groupID, 1);
			rc = factory.getRole(roleID).isGroupMember(uniqueID, true);
		} catch (UMException umex) {
			StringBuffer buf = (new StringBuffer()).append("roleId: ").append(roleID).append(" groupID: ").append(groupID);
			mTrace.infoT("containsGroup", buf.toString(), umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		if (mTrace.beInfo()) {
			mTrace.infoT("containsGroup", (new StringBuffer()).append("role: ").append(roleID).append(" group: ").append(groupID)
					.append(" ").append(rc).toString());
		}
		return (rc);
	}

	/**
	 * Returns a Hash-Code based on the role´s unique Id
	 */
	public int hashCode() {
		// Hashes the same id that equals compares. equals ignores case while this hash does not,
		// so ids differing only in case can give different hashes.
		return (roleID.hashCode());
	}

	/**
	 * Decides if two roles are equal by comparing the unique Id´s
	 */
	public boolean equals(IUMPrincipal principal) {
		boolean rc = false;
		// A null principal, a null id on either side, or differing ids all give false.
		if ((principal != null) && (((IUMEPrincipal) principal).getUMEId() != null) && (roleID != null)) {
			if (((IUMEPrincipal) principal).getUMEId().equalsIgnoreCase(roleID)) {
				rc = true;
			}
		} else {
			rc = false;
		}

		return (rc);
	}

	/**
	 * Decides if two roles are equal by comparing the unique Id´s
	 */
	public boolean equals(Object another) {
		boolean rc = false;
		// Any object that is not an IRole is never equal.
		if (another instanceof IRole) {
			rc = this.equals((IRole) another);
		}
		return (rc);
	}

	// ***************************************************************************************
	// Implementation of the IUMPrincipal Interface
	// ************************************************************************************

	/**
	 * Decides whether the role is a user or a group
	 */
	public boolean isGroup() {
		return false;
	}

	/**
	 * Returns the system´s default role Id
	 */
	public String getDefaultRole() {
		// Must match the literal that containsUser tests for.
		return "portal_user";
	}

	/**
	 * Returns the role type number
	 */
	public int getType() {
		// Type number 2 identifies a role.
		return 2;
	}

	/**
	 * Returns the PCD role name
	 */
	public String getId() {
		return pcdRoleName;
	}

	/**
	 * Returns the role description
	 */
	public String getDescription() {
		String description = null;
		try {
			description = factory.getRole(roleID).getDescription();
		} catch (UMException umex) {
			mTrace.infoT("getDescription", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return description;
	}

	/**
	 * Returns the role´s display name
	 */
	public String getDisplayId() {
		return getDisplayName();
	}

	/**
	 * Returns the role´s display name.
	 */
	public String getDisplayName() {
		String displayName = null;
		try {
			displayName = ((IPrincipal) factory.getRole(roleID)).getDisplayName();
		} catch (UMException umex) {
			mTrace.infoT("getDisplayName", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return displayName;
	}

	/**
	 * Returns the unique Id.
	 */
	public String getUMEId() {
		return roleID;
	}

	/**
	 * Not supported for roles.
	 */
	public String[] getGroups() {
		throw new java.lang.UnsupportedOperationException("getGroups is not supported for roles.");
	}

	/**
	 * Not supported for roles.
	 */
	public String[] getAllParentGroups() {
		throw new java.lang.UnsupportedOperationException("getAllParentGroups is not supported for roles.");
	}

	/**
	 * Not supported for roles.
	 */
	public String[] getDirectParentGroups() {
		throw new java.lang.UnsupportedOperationException("getDirectParentGroups is not supported for roles.");
	}

	/**
	 * Not supported for roles.
	 */
	public boolean isInGroup(String groupID) {
		throw new java.lang.UnsupportedOperationException("isInGroup is not supported for roles.");
	}

	/**
	 * Not supported for roles.
	 */
	public String[] getValuesForRoleAttribute(String userRoleName, String attributeName) {
		throw new java.lang.UnsupportedOperationException("getValuesForRoleAttribute is not supported for roles.");
	}

	/**
	 * Not supported for roles.
	 */
	public String[] getRoleAttributes(String userRoleName) {
		throw new java.lang.UnsupportedOperationException("getRoleAttributes is not supported for roles.");
	}

	/**
	 * Not supported for roles.
	 */
	public String[] getDirectRoles() {
		throw new java.lang.UnsupportedOperationException("getDirectRoles is not supported for roles.");
	}

	/**
	 * Returns the underlying UME role.
	 */
	public com.sap.security.api.IRole getUMERole() {
		com.sap.security.api.IRole role = null;
		try {
			role = factory.getRole(roleID);
		} catch (UMException umex) {
			mTrace.infoT("getUMERole", roleID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return role;
	}

	/**
	 * The UME role is fetched, so a lookup failure surfaces as an unchecked exception even here.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		try {
			buf.append(factory.getRole(roleID).toString());
		} catch (UMException umex) {
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		buf.append(" pcdRoleName ").append(this.pcdRoleName).append(" ep6UniqueName ").append(this.ep6UniqueName);
		return buf.toString();
	}
}
