/*
 * Wraps a mutable UME group, looked up from a portal group ID, and exposes it through the portal's
 * group-editing and principal interfaces. The constructor resolves the ID, loads the mutable group
 * into groupMaint and records the EP5 name. Every other method reads or changes that one object.
 * Attribute, name, description and role changes are persisted by save, which also reloads the
 * group. Membership and role queries turn UME unique IDs back into portal names through Utils.
 * UMException failures are traced and rethrown as UserManagementException, except in user mapping,
 * which throws an unchecked exception.
 */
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
import java.util.Vector;

/**
 * Use this class to modify a group.
 */

public class ModifyGroup50_Impl implements IModifyGroup, IUMEPrincipal {
	  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/ModifyGroup50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	  /**
	   * Trace shared by all instances, used to log each caught UMException before it is rethrown.
	   */
	  private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	  
	  /**
	   * The mutable UME group that every method delegates to; save replaces it with a fresh copy.
	   */
	  private com.sap.security.api.IGroup groupMaint = null;
	  private final Utils utils = new Utils();
	  /**
	   * Portal-facing ID returned by getId; set once in the constructor and never updated by save
	   * or refresh.
	   */
	  private String ep5GroupName = null;

	  
	  public ModifyGroup50_Impl(String gid) throws UserManagementException {
	    try {
				if (groupMaint == null) {
					
					// Uses type code 1, the same code as containsGroup and isInGroup; a null
					// result means the given ID is used unchanged as the UME name.
					String name = utils.convertPortalIDintoUMEID(gid, 1);
					if ( name == null)
					{
				        name = gid;
					}
					groupMaint = com.sap.security.api.UMFactory.getGroupFactory().getMutableGroup(name);
					// the EP5 group name is the bridged "dn" attribute, falling back to the unique ID
					String values[] = ((IPrincipal)groupMaint).getAttribute("com.sap.security.core.bridge", "dn");
					// When the bridge attribute has values, its first entry becomes the EP5 name,
					// so {"A","B"} yields "A"; a null or empty array falls back to the unique ID.
					if (values != null && values.length > 0)
						ep5GroupName = values[0];
					else
						ep5GroupName = ((IPrincipal)groupMaint).getUniqueID();
				}

		} catch (UMException ume) {
			mTrace.infoT("ModifyGroup50_Impl", gid, ume);
			// Only the message is carried into the new exception; the original exception is kept
			// only in the trace.
			throw new UserManagementException(ume.getMessage());
		}
	  }
	  
	public ModifyGroup50_Impl(IGroup group) throws UserManagementException {
		// Builds from the principal's portal ID, so the group is looked up again rather than taken
		// from the given object.
		this(((IUMPrincipal)group).getId());
	}

	public boolean isModified() {
		return ((IPrincipalMaint)groupMaint).isModified();
	}

	/**
	 * Always writes into the fixed usermanagement namespace; nothing is stored until save.
	 */
	public void setValuesForKey(String key, String[] values) throws UserManagementException {
		((IPrincipalMaint) groupMaint).setAttribute("com.sap.security.core.usermanagement", key, values);
	}
	
	public void setValuesForKey(String namespace, String key, String[] values) throws UserManagementException {
		((IPrincipalMaint) groupMaint).setAttribute(namespace, key, values);
	}


	public void save() throws UserManagementException {
		try {
			((IPrincipalMaint)groupMaint).save();
			((IPrincipalMaint)groupMaint).commit();
			// After commit, a new mutable copy is fetched by unique ID so later edits start from
			// the stored state; ep5GroupName keeps its constructor value.
			groupMaint = com.sap.security.api.UMFactory.getGroupFactory().getMutableGroup(((IPrincipal)groupMaint).getUniqueID());
		} catch (UMException ume) {
			mTrace.infoT("save", groupMaint.getUniqueName(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	public void assignRole(String roleID) throws UserManagementException {
		// Role IDs use type code 2; the conversion runs outside the try, so its failures are not
		// traced or wrapped here.
		String uniqueRoleID = utils.convertPortalIDintoUMEID(roleID, 2);
		try {
			groupMaint.addToRole(uniqueRoleID);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("groupId: ").append(groupMaint.getUniqueName()).append(" roleID: ").append(roleID);
			mTrace.infoT("assignRole", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}

	}

	public void unassignRole(String roleID) throws UserManagementException
	{
		String roleUniqueID = utils.convertPortalIDintoUMEID(roleID, 2);
		try {
			groupMaint.removeFromRole(roleUniqueID);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("groupId: ").append(groupMaint.getUniqueName()).append(" roleID: ").append(roleID);
			mTrace.infoT("unassignRole", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	public void setDisplayName(String displayName) throws UserManagementException {
		try {
			((IPrincipalMaint)groupMaint).setDisplayName(displayName);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("groupId: ").append(groupMaint.getUniqueName()).append(" displayName: ").append(displayName);
			mTrace.infoT("setDisplayName", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}

	}

	public void setDescription(String description) throws UserManagementException {
		try {
			groupMaint.setDescription(description);
		} catch (UMException ume) {
			StringBuffer buf = new StringBuffer().append("groupId: ").append(groupMaint.getUniqueName()).append(" description: ").append(description);
			mTrace.infoT("setDescription", buf.toString(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	public String[] getUsers() {
		// Passing true includes nested members, as getAllChildUsers does; getDirectChildUsers
		// passes false.
		Iterator uniqueIDs = groupMaint.getUserMembers(true);
		return utils.convertUniqueIDsOfUserToUserLogonIds(uniqueIDs);
		
	}

	public String[] getChildGroups() {
		Iterator uniqueIDs = groupMaint.getGroupMembers(true);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	public String[] getParentGroups() {
		Iterator uniqueIDs = groupMaint.getParentGroups(true);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	public boolean containsUser(String userID) {
		// Unlike containsGroup and isInGroup, this has no fallback to the raw ID when conversion
		// returns null.
		String userUniqueID = utils.convertPortalIDintoUMEID(userID, 0);
		return groupMaint.isUserMember(userUniqueID, true);
	}

	public boolean containsGroup(String groupID) {
		String groupUniqueID = utils.convertPortalIDintoUMEID(groupID, 1);
		// Falls back to the raw ID when it cannot be converted, so callers may pass either a
		// portal ID or a UME unique ID.
		if (groupUniqueID != null)
			return groupMaint.isGroupMember(groupUniqueID, true);
		else
		    return groupMaint.isGroupMember(groupID, true);
			
	}

	public String[] getAllChildGroups() {
		Iterator uniqueIDs = groupMaint.getGroupMembers(true);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	public String[] getDirectChildGroups() {
		Iterator uniqueIDs = groupMaint.getGroupMembers(false);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	public String[] getAllChildUsers() {
		Iterator uniqueIDs = groupMaint.getUserMembers(true);
		return utils.convertUniqueIDsOfUserToUserLogonIds(uniqueIDs);
	}

	public String[] getDirectChildUsers() {
		Iterator uniqueIDs = groupMaint.getUserMembers(false);
		return utils.convertUniqueIDsOfUserToUserLogonIds(uniqueIDs);
	}

	public boolean isInRole(String roleID) {
		String roleUniqueID = utils.convertPortalIDintoUMEID(roleID, 2);
		return groupMaint.isMemberOfRole(roleUniqueID, true);
	}

	public String getDefaultRole() {
		// Fixed value, independent of the roles actually assigned to the group.
		return "portal_user";
	}

	public String[] getRoles() {
		Iterator uniqueIDs = groupMaint.getRoles(true);
		return utils.convertUniqueIDsToUniqueNames(uniqueIDs,2);
	}

	public String[] getDirectRoles() {
		Iterator uniqueIDs = groupMaint.getRoles(false);
		return utils.convertUniqueIDsToUniqueNames(uniqueIDs,2);
	}

	public String[] getGroups() {
		// Delegates to getChildGroups, so nested child groups are included.
		return getChildGroups();
	}

	public String[] getValuesForKey(String key) throws UserManagementException {
		return ((IPrincipal)groupMaint).getAttribute("com.sap.security.core.usermanagement", key);
	}

	public String[] getKeys() {
		// Names from every namespace are merged into one list, and a name present in two
		// namespaces appears twice; getValuesForKey reads only the usermanagement namespace.
		String[] allNameSpaces = ((IPrincipal)groupMaint).getAttributeNamespaces();
		Vector keys = new Vector();
		for (int i = 0; i < allNameSpaces.length; i++) {
		    String[] _attributeNames = ((IPrincipal)groupMaint).getAttributeNames(allNameSpaces[i]);
		    for (int j = 0; j < _attributeNames.length; j++) {
			    keys.add(_attributeNames[j]);
		    }
		}
		if (keys.size() > 0 ) {
		    return utils.convertVectorToStringArray(keys);
		} else {
			// Returns null rather than an empty array when no attribute names exist.
			return null;
		}
	}

	/**
	 * @throws UserManagementException
	 */
	public void refresh() throws UserManagementException {
		try {
			((IPrincipal)groupMaint).refresh();
		} catch (UMException ume) {
			mTrace.infoT("refresh", groupMaint.getUniqueName(), ume);
			throw new UserManagementException(ume.getMessage());
		}
	}


	public boolean isInGroup(String groupID) {
		String groupUniqueID = utils.convertPortalIDintoUMEID(groupID, 1);
		if ( groupUniqueID == null ) 
			groupUniqueID = groupID;
		// Checks the opposite direction from containsGroup: whether this group belongs to groupID,
		// counting indirect membership.
		return groupMaint.isMemberOfGroup(groupUniqueID, true);
	}

	public boolean isGroup() {
		return true;
	}

	public int getType() {
		return 1;
	}

	public String getId() {
		return ep5GroupName;
	}

	public int hashCode() {
		return ((IPrincipal)groupMaint).hashCode();
	}

	public boolean equals(IUMPrincipal principal) {
		boolean rc = false;
		// A null UME ID on either side makes the result false; otherwise the unique IDs are
		// compared ignoring case, so "GRP.A" matches "grp.a".
		if (principal == null || ((IUMEPrincipal) principal).getUMEId() == null || ((IPrincipal)groupMaint).getUniqueID() == null )
			rc = false;
		else if (((IUMEPrincipal) principal).getUMEId().equalsIgnoreCase(((IPrincipal)groupMaint).getUniqueID())) {
			rc = true;
		}

		return rc;
	}


	/**
	 * Equality check solely based on UME ids.
	 */
	public boolean equals(Object another) {
		boolean rc = false;
		// Any object that is not an IGroup yields false.
		if ( another instanceof IGroup)
			rc = equals((IGroup)another);
		return rc;
	}

	public String[] getAllParentGroups() {
		Iterator uniqueIDs = groupMaint.getParentGroups(true);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	public String[] getDirectParentGroups() {
		Iterator uniqueIDs = groupMaint.getParentGroups(false);
		return utils.convertUniqueIDsToGroupNames(uniqueIDs);
	}

	public String getDescription() {
		return groupMaint.getDescription();
	}

	public String getDisplayName() {
	  return ((IPrincipal)groupMaint).getDisplayName();
	}
	
	public String getDisplayId() {
	  // Returns the display name, the same value as getDisplayName.
	  return ((IPrincipal)groupMaint).getDisplayName();
	}

	public HashMap getRawUserMappingData(String application) {
		try {
			IUserMapping userMap = com.sap.security.api.UMFactory.getUserMapping();
			IUserMappingData umapData = userMap.getUserMappingData(application, (IPrincipal)groupMaint, null);
			HashMap hMap = new HashMap();
			// enrich fills the empty map with the mapping data stored for this application with
			// the group as principal; null is passed as the third lookup argument.
			umapData.enrich(hMap);
			return hMap;

		} catch (UMException umex) {
			StringBuffer buf = new StringBuffer().append("groupID: ").append(groupMaint.getUniqueName()).append(" application: ").append(application);
			mTrace.infoT("getRawUserMappingData", buf.toString(), umex);
			// Unlike the other methods, this keeps the cause and throws an unchecked exception, so
			// callers are not forced to catch it.
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}
	public String[] getRoleAttributes(String roleID)
	{
		// This method and the next two always throw UnsupportedOperationException for groups.
		throw new UnsupportedOperationException("Method getRoleAttributes() not supported for groups.");
	}
	public String[] getValuesForRoleAttribute(String roleID, String attributeName)
	{
		throw new UnsupportedOperationException("Method getValuesForRoleAttribute() not supported for groups.");
	}
	public IModifyLogonDataBroker getMappingInfoModifier()
	{
		throw new UnsupportedOperationException("getMappingInfoModifier() not supported for groups.");
	}
    public com.sap.security.api.IGroup getUMEGroup() {
    	// Returns the live mutable object, so edits made through it share this wrapper's unsaved
    	// state and are stored by save.
    	return groupMaint;
    }

    public String getUMEId() {
    	return ((IPrincipal)groupMaint).getUniqueID();
    }

	

}
