package com.torberel.portal.security.usermanagement;

import com.sap.security.api.NoSuchGroupException;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Implementation of the IGroup interface using the generalized UME API.
 */
public class Group50_Impl implements IGroup, IUMEPrincipal {
    /** The version string, also used as the trace location. */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/Group50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    private String groupID = null; // unique ID of the group

    private String ep5GroupName = null;

    private com.sap.security.api.IGroupFactory factory = null;

    private Utils utils = null; // helper functions

    /**
     * ctor of Group50_Impl. A group with the given name must exist when this
     * method is called
     * 
     * @param uniqueName
     *            The DN of a group or the unique name of a group
     * 
     * @throws UserManagementException
     *             This exception is thrown for every serious error like
     *             connection to the data base not possible.
     */
    public Group50_Impl(String uniqueName) throws UserManagementException {
        // The lookup tries three forms of the argument in turn: a DN converted to a unique name,
        // the argument as a unique name, and then the argument as a unique ID.
        com.sap.security.api.IGroup group = null;
        try {
            utils = new Utils();
            factory = com.sap.security.api.UMFactory.getGroupFactory();
            try {
                // A null result means the argument is not in DN form, and the raw string is used
                // as the unique name instead.
                String name = utils.convertDNintoUniqueName(uniqueName);
                if (name == null) { // it is not a dn
                    name = uniqueName; // try to use it as unique name
                }
                group = factory.getGroupByUniqueName(name);
            } catch (NoSuchGroupException nsgEx) {
                // Only NoSuchGroupException triggers the fallback to a unique-ID lookup. Any other
                // UMException goes to the outer handler and fails the constructor.
                mTrace.infoT("Group50_Impl", uniqueName, nsgEx);
                // it is no unique nor a DN name, perhaps it is a UniqueID
                // only handle no such group exception to prevent
                // throwing/catching NoSuchGroupException from other methods
                // from this class ...
                group = factory.getGroup(uniqueName);
            }
            // Every later call looks the group up again by this UME unique ID rather than keeping
            // the object, so all getters read the factory's current state and not a copy taken
            // here.
            groupID = ((com.sap.security.api.IPrincipal) group).getUniqueID();

            // WebAS50: The unique name of the pseudo groups must be constructed
            // according to the technical
            // name of the pseudo group + unique name of the underlying data
            // source,
            // e.g. GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS.
            String authUsers = factory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS").getUniqueName();
            // The two pseudo groups are looked up on every construction, so a data source that
            // lacks either group fails the constructor through the outer UMException handler.
            String anonymousUsers = factory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users").getUniqueName();

            // The comparison ignores case, and the pseudo group's own unique name is stored, not
            // the caller's spelling. For example,
            // "grup.super_groups_datasource.authenticated_users" is stored with the casing the
            // factory returns.
            if (uniqueName.equalsIgnoreCase(authUsers)) {
                ep5GroupName = authUsers;
            } else if (uniqueName.equalsIgnoreCase(anonymousUsers)) {
                ep5GroupName = anonymousUsers;
            } else {
                // For ordinary groups, the portal-facing name is the first "dn" value in the
                // bridge namespace. Without that attribute, it falls back to the UME unique name.
                String[] values = ((com.sap.security.api.IPrincipal) group).getAttribute(
                        "com.sap.security.core.bridge", "dn");
                if (values != null && values.length > 0) {
                    ep5GroupName = values[0];
                } else {
                    ep5GroupName = group.getUniqueName();
                }
            }
        } catch (UMException ume) {
            mTrace.infoT("Group50_Impl", uniqueName, ume);
            // Only the message is carried over to the checked exception. The original UMException
            // is visible only in the trace.
            throw new UserManagementException(ume.getMessage());
        }

        // This check runs after the try block, so it applies only to a lookup that returned
        // without throwing.
        if (group == null) {
            String errMsg = new StringBuffer().append("Group50_Impl with uniqueName: \"").append(uniqueName).append(
                    "\" is null.").toString();
            mTrace.infoT("Group50_Impl", errMsg);
            throw new UserManagementException(errMsg);
        }

    }

    /**
     * Returns all users in the group. An empty array if the group does not
     * contain a user.
     * 
     * @return String[] All users in the group. The IDs are exactly the same used
     *         with IUserFactory.getUser(). Only direct members are returned.
     */
    public String[] getUsers() {
        try {
            // False requests direct user members only. getAllChildUsers passes true to include
            // members reached through nested groups.
            Iterator uniqueIDs = factory.getGroup(groupID).getUserMembers(false);
            // The returned values are logon IDs, not UME unique IDs, so they can be passed
            // straight to IUserFactory.getUser().
            return (utils.convertUniqueIDsOfUserToUserLogonIds(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getUsers", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns all child groups. An empty array if the group does not contain
     * another group.
     * 
     * @return String[] all child groups. The IDs are exactly the same used with
     *         IGroupFactory.getGroup(). Only direct members are returned.
     */
    public String[] getChildGroups() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getGroupMembers(false);
            return (utils.convertUniqueIDsToGroupNames(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getChildGroups", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns all parent groups. An empty array if the group does not belong to
     * any parent group.
     * 
     * @return String[] all parent groups. The IDs are exactly the same used with
     *         IGroupFactory.getGroup(). Only direct members are returned.
     */
    public String[] getParentGroups() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getParentGroups(false);
            return (utils.convertUniqueIDsToGroupNames(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getParentGroups", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Checks if a given user is contained in the group.
     * 
     * @param uid
     *            The ID of the user. It must be exactly the same used with
     *            IUserFactory.getUser
     * 
     * @return boolean true if the user is a member, false otherwise.
     */
    public boolean containsUser(String uid) {
        boolean rc = false;
        try {
            // The second argument selects the kind of principal being converted. This method uses
            // 0 for users, the same value getType documents for User.
            String userUniqueID = utils.convertPortalIDintoUMEID(uid, 0);
            // True makes the check include indirect membership through nested groups, unlike
            // getUsers, which lists direct members only.
            rc = factory.getGroup(groupID).isUserMember(userUniqueID, true);
        } catch (com.sap.security.api.UMException umex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" uid: ").append(uid);
            mTrace.infoT("containsUser", buf.toString(), umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        // The message is built only when info tracing is on, so membership checks cost no string
        // building otherwise.
        if (mTrace.beInfo()) {
            mTrace.infoT("containsUser", new StringBuffer().append("group: ").append(groupID).append(" user: ").append(
                    uid).append(" ").append(rc).toString());
        }
        return rc;
    }

    /**
     * Checks if a given group is contained in the group.
     * 
     * @param gid
     *            The ID of the group.
     * 
     * @return boolean true if the group is a member, false otherwise.
     */
    public boolean containsGroup(String gid) {
        boolean rc = false;
        try {
            // A null result means the ID could not be converted. The raw gid is then passed
            // through unchanged, on the assumption that it may already be a UME unique ID or
            // unique name.
            String groupUniqueID = utils.convertPortalIDintoUMEID(gid, 1);
            if (groupUniqueID != null) {
                rc = factory.getGroup(groupID).isGroupMember(groupUniqueID, true);
            } else {
                rc = factory.getGroup(groupID).isGroupMember(gid, true);
            }
        } catch (com.sap.security.api.UMException umex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" gid: ").append(gid);
            mTrace.infoT("containsGroup", buf.toString(), umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        if (mTrace.beInfo()) {
            mTrace.infoT("containsGroup", new StringBuffer().append("this group: ").append(groupID).append(" group: ")
                    .append(gid).append(" ").append(rc).toString());
        }
        return rc;
    }

    /**
     * Returns all child groups. If no child groups are available, an empty
     * array is returned
     * 
     * @return String[] List of group names
     */
    public String[] getAllChildGroups() {
        try {
            // True includes nested child groups. getDirectChildGroups and getChildGroups pass
            // false and return the same direct list.
            Iterator uniqueIDs = factory.getGroup(groupID).getGroupMembers(true);
            return (utils.convertUniqueIDsToGroupNames(uniqueIDs));
        } catch (com.sap.security.api.UMException ex) {
            mTrace.infoT("getAllChildGroups", groupID, ex);
            throw new UserManagementRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns all direct child groups. If no child groups are available, an
     * empty array is returned
     * 
     * @return String[] list of group names
     */
    public String[] getDirectChildGroups() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getGroupMembers(false);
            return (utils.convertUniqueIDsToGroupNames(uniqueIDs));
        } catch (com.sap.security.api.UMException ex) {
            mTrace.infoT("getDirectChildGroups", groupID, ex);
            throw new UserManagementRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns all child users. If no child users are available, an empty array
     * is returned
     * 
     * @return String[] list of user names
     */
    public String[] getAllChildUsers() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getUserMembers(true);
            return (utils.convertUniqueIDsOfUserToUserLogonIds(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getAllChildUsers", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns all direct child users. If no child users are available, an empty
     * array is returned
     * 
     * @return String[] list of user names
     */
    public String[] getDirectChildUsers() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getUserMembers(false);
            return (utils.convertUniqueIDsOfUserToUserLogonIds(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDirectChildUsers", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Checks whether a group is in a certain role.
     * 
     * @param roleID
     *            The ID of the role to look for.
     * 
     * @return boolean true if the group has the role, false otherwise.
     */
    public boolean isInRole(String roleID) {
        boolean rc = false;
        try {
            // The selector 2 matches the one getRoles and getDirectRoles pass when converting role
            // unique IDs back to names. The result is used without a null check, unlike the group
            // conversions.
            String roleUniqueID = utils.convertPortalIDintoUMEID(roleID, 2);
            // True counts roles inherited through parent groups as well as direct assignments.
            rc = factory.getGroup(groupID).isMemberOfRole(roleUniqueID, true);
        } catch (com.sap.security.api.UMException umex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" roleID: ").append(
                    roleID);
            mTrace.infoT("isInRole", buf.toString(), umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        if (mTrace.beInfo()) {
            mTrace.infoT("isInRole", new StringBuffer().append("group: ").append(groupID).append(" roleID: ").append(
                    roleID).append(" ").append(rc).toString());
        }
        return rc;
    }

    /**
     * @return The groups pseudonym as known in the portal. (For enterprise
     *         portal 5 enriched by the datasource.)
     */
    public String getId() {
        // This returns the portal name fixed at construction. It does not change after refresh(),
        // even if the underlying DN attribute does.
        return ep5GroupName;
    }

    /**
     * Used to support localization.
     * 
     * @return the display name of the group
     */
    public String getDisplayId() {
        try {
            // Both this method and getDisplayName return the UME display name. They differ only in
            // the trace location.
            return ((com.sap.security.api.IPrincipal) factory.getGroup(groupID)).getDisplayName();
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDisplayId", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * @return The group's name.
     */
    public String getDisplayName() {
        try {
            return ((com.sap.security.api.IPrincipal) factory.getGroup(groupID)).getDisplayName();
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDisplayName", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns all roles of a group.
     * 
     * @return String[] List of the roleIDs. The IDs are exactly the same used
     *         with IRoleFactory.getRole(). Direct and indirect roles are
     *         returned.
     */
    public String[] getRoles() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getRoles(true);
            // The selector 2 converts role unique IDs into role unique names, which are the IDs
            // IRoleFactory.getRole() accepts.
            return (utils.convertUniqueIDsToUniqueNames(uniqueIDs, 2));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getRoles", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns all directly assigned roles of a group.
     * 
     * @return List of the roleIDs.
     */
    public String[] getDirectRoles() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getRoles(false);
            return (utils.convertUniqueIDsToUniqueNames(uniqueIDs, 2));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDirectRoles", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Groups could contain other groups. Returns the id of all groups.
     * 
     * @return group id's
     */
    public String[] getGroups() {
        // Only direct child groups are returned here, not the whole nested hierarchy.
        return getChildGroups();
    }

    /**
     * Returns all values of a certain attribute of this group
     * 
     * @param datakey
     *            The name of the attribute for which the values are to be
     *            returned.
     * @return String[] All values of this attribute. An empty array if the
     *         group does not contain values for this key.
     */
    public String[] getValuesForKey(String datakey) throws UserManagementException {
        try {
            // Attributes are read from the "com.sap.security.core.usermanagement" namespace.
            // getKeys lists names from that same namespace, so its keys are valid inputs here.
            return ((com.sap.security.api.IPrincipal) factory.getGroup(groupID)).getAttribute(
                    "com.sap.security.core.usermanagement", datakey);
        } catch (com.sap.security.api.UMException umex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" datakey: ").append(
                    datakey);
            mTrace.infoT("getValuesForKey", buf.toString(), umex);
            // Unlike most getters, this method reports failure as the checked
            // UserManagementException, matching its declared throws clause.
            throw new UserManagementException(umex.getMessage());
        }
    }

    /**
     * Returns all attribute keys for which values for this group exist
     * 
     * @return String[] All keys of the group's attributes.
     */
    public String[] getKeys() {
        try {
            return ((com.sap.security.api.IPrincipal) factory.getGroup(groupID)).getAttributeNames(
                    "com.sap.security.core.usermanagement");
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getKeys", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Refresh the cached data in the Group object, so that the next call to one
     * of the getter methods return the most recent data.
     * 
     * @throws UserManagementException
     *             This exception is thrown for every serious error like
     *             connection to the data base not possible.
     */
    public void refresh() throws UserManagementException {
        // The refresh is applied to the principal freshly returned by the factory. The next getter
        // fetches the group again through the factory.
        try {
            ((com.sap.security.api.IPrincipal) factory.getGroup(groupID)).refresh();
        } catch (com.sap.security.api.UMException ex) {
            mTrace.infoT("refresh", groupID, ex);
            throw new UserManagementException(ex.getMessage());
        }
    }

    /**
     * Checks whether this group is a member of a given group.
     * 
     * @param id
     *            The name of the group.
     * @return boolean True if the group is a member of the group, False
     *         otherwise
     */
    public boolean isInGroup(String id) {
        boolean rc = false;
        try {
            // Failed conversion falls back to the raw id, as in containsGroup.
            String uniqueID = utils.convertPortalIDintoUMEID(id, 1);
            if (uniqueID == null) {
                uniqueID = id; // may be a unique name ...
            }
            // True counts membership in the given group through intermediate parent groups as
            // well.
            rc = factory.getGroup(groupID).isMemberOfGroup(uniqueID, true);
        } catch (com.sap.security.api.UMException umex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" gid: ").append(id);
            mTrace.infoT("isInGroup", buf.toString(), umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        if (mTrace.beInfo()) {
            mTrace.infoT("isInGroup", new StringBuffer().append("this group: ").append(groupID).append(" group: ")
                    .append(id).append(" ").append(rc).toString());
        }
        return rc;
    }

    /**
     * @return boolean true if this object is a group. false if this object is a
     *         user.
     */
    public boolean isGroup() {
        return true;
    }

    /**
     * Returns the type of this instance. Possible types are e.g. User or Group
     * 
     * @return int The type. Currently 0 (User) or 1 (Group)
     */
    public int getType() {
        // 1 denotes Group in the type scheme shared with users, where 0 denotes User.
        return 1;
    }

    /**
     * @return the group id as an int
     */
    public int hashCode() {
        // Hashing uses the UME unique ID, which the constructor always sets before returning
        // normally.
        return groupID.hashCode();
    }

    /**
     * Compares given IUmPrincipal with this.
     * 
     * @param principal
     *            the IUmPrincipal to be checked.
     * @return The result of comparison.
     */
    public boolean equals(IUMPrincipal principal) {
        boolean rc = false;
        // The IDs are compared ignoring case. Any null principal, null principal ID or null own ID
        // yields false.
        if ((principal != null) && (((IUMEPrincipal) principal).getUMEId() != null) && (groupID != null)) {
            if (((IUMEPrincipal) principal).getUMEId().equalsIgnoreCase(groupID)) {
                rc = true;
            }
        } else {
            rc = false;
        }
        return rc;

    }

    /**
     * Compares two groups. True, if the Object is a Group too and has the same
     * ID, False otherwise.
     * 
     * @param another
     *            object the IUmPrincipal to be checked.
     * @return The result of comparison.
     */
    public boolean equals(Object another) {
        boolean rc = false;
        if (another instanceof IGroup) {
            // Objects that do not implement IGroup are never equal to this group.
            rc = equals((IGroup) another);
        }
        return rc;
    }

    /**
     * Returns all parent groups. An empty array if the group does not belong to
     * any parent group.
     * 
     * @return String[] all parent groups. The IDs are exactly the same used with
     *         IGroupFactory.getGroup(). The direct and indirect members are
     *         returned. You get a String Array with whole group ID's
     */
    public String[] getAllParentGroups() {
        try {
            // True returns every ancestor group, not only the groups that list this one directly.
            Iterator uniqueIDs = factory.getGroup(groupID).getParentGroups(true);
            return (utils.convertUniqueIDsToGroupNames(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getAllParentGroups", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns all direct parent groups. If no parent groups are available, an
     * empty array is returned
     * 
     * @return String[] list of parent groups
     */
    public String[] getDirectParentGroups() {
        try {
            Iterator uniqueIDs = factory.getGroup(groupID).getParentGroups(false);
            return (utils.convertUniqueIDsToGroupNames(uniqueIDs));
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDirectParentGroups", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns description of the group.
     * 
     * @return String description of the group
     */
    public String getDescription() {
        try {
            return factory.getGroup(groupID).getDescription();
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDescription", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Returns default role of the group, read from the first value of the
     * "portal_user" attribute.
     * 
     * @return String
     */
    public String getDefaultRole() {
        try {
            // The default role is the first value of "portal_user" in the
            // "com.torberel.portal.security.usermanagement" namespace. Any further values are
            // ignored.
            String[] values = ((com.sap.security.api.IPrincipal) factory.getGroup(groupID)).getAttribute(
                    "com.torberel.portal.security.usermanagement", "portal_user");
            return (values != null && values.length > 0) ? values[0] : null;
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getDefaultRole", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * Not supported for groups.
     * 
     * @param userRoleName
     *            roleId to query
     * @return never returns
     * @throws UnsupportedOperationException
     *             always
     */
    public String[] getRoleAttributes(String userRoleName) {
        // this method is not supported for group and thus not implemented
        throw new UnsupportedOperationException("Method getRoleAttributes() not supported for groups.");
    }

    /**
     * @param application
     *            the application whose user mapping data is read
     * @return HashMap filled by IUserMappingData.enrich()
     */
    public HashMap getRawUserMappingData(String application) {
        try {
            com.sap.security.api.umap.IUserMapping userMap = com.sap.security.api.UMFactory.getUserMapping();
            // User mapping data is requested for the group principal itself, with null passed as
            // the third argument.
            com.sap.security.api.umap.IUserMappingData umapData = userMap.getUserMappingData(application, factory
                    .getGroup(groupID), null);
            // A new map is created for each call and filled by enrich(), so callers never share
            // map instances.
            HashMap hMap = new HashMap();
            umapData.enrich(hMap);
            return hMap;
        } catch (com.sap.security.api.umap.NoLogonDataAvailableException ex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" application: ").append(
                    application);
            mTrace.infoT("getRawUserMappingData", buf.toString(), ex);
            // NoLogonDataAvailableException is caught before the general UMException because it is
            // more specific. Its cause is not attached here, only its message.
            throw new UserManagementRuntimeException(ex.getMessage());
        } catch (com.sap.security.api.UMException umex) {
            StringBuffer buf = new StringBuffer().append("groupID: ").append(groupID).append(" application: ").append(
                    application);
            mTrace.infoT("getRawUserMappingData", buf.toString(), umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * This method is not supported for groups and just here to have the same
     * contract as IUser.
     * 
     * @param userRoleName
     * @param attributeName
     * @return never returns
     * @throws UnsupportedOperationException
     *             always
     */
    public String[] getValuesForRoleAttribute(String userRoleName, String attributeName) {
        // this method is not supported for group and thus not implemented
        throw new UnsupportedOperationException("Method getValuesForRoleAttribute() not supported for groups.");
    }

    /**
     * @return the underlying UME object
     */
    public com.sap.security.api.IGroup getUMEGroup() {
        try {
            // Each call returns the object as the factory gives it now. No reference is held in
            // this wrapper.
            return factory.getGroup(groupID);
        } catch (com.sap.security.api.UMException umex) {
            mTrace.infoT("getUMEGroup", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }

    /**
     * @return string with method data
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        try {
            // The UME group's own text comes first, followed by the portal name set at
            // construction.
            buf.append(factory.getGroup(groupID).toString());
        } catch (com.sap.security.api.UMException umex) {
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        // The portal name is quoted so that empty or padded names remain visible in the output.
        buf.append("EP5GroupName: \"").append(ep5GroupName).append("\"");
        return buf.toString();
    }

    /**
     * @return the unique ID of this object. (UME unique ID, not as used at the
     *         Portal API!)
     */
    public String getUMEId() {
        // This is the UME unique ID used for every factory lookup, equals and hashCode. It is
        // distinct from the portal name that getId returns.
        return groupID;
    }

}
