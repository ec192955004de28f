/*
 * Editable view of one group that forwards every read to a WPGroup delegate held in the
 * WPModifyPrincipal base, and both constructors refuse the "everybody" group. Pending changes sit
 * in the base class's modification fields (role bags, namespace, parent groups, user mappings)
 * until save writes the group through UserPersistenceManager. Only after that write succeeds are
 * the same changes copied into the delegate and the principal cache, and then cleared. The member
 * and parent collections set here are plain references kept beside the delegate, not part of its
 * data.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Collection;

public class WPModifyGroup extends WPModifyPrincipal implements IGroupEx, IModifyGroup {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "WPModifyGroup");
    /**
     * Each of these holds whatever collection its setter was given; a null here means no setter
     * has been called yet.
     */
    private Collection groupMembers = null;
    private Collection userMembers = null;
    private Collection parentGroups = null;

    /**
     * The id is used as given; callers such as getModifyGroup(String) convert a DN to internal
     * form before calling.
     */
    public WPModifyGroup(String gid) throws UserManagementException {
        super();
        if (!gid.equalsIgnoreCase("everybody")) {
            super._delegate = new WPGroup(gid);
        } else {
            logger.log("cannot create modifyGroup EVERYBODY", Logger.MSG_ERR, "WPModifyGroup");
            throw new UserManagementException("cannot create modifyGroup EVERYBODY");
        }
    }

    public WPModifyGroup(IGroup group) throws UserManagementException {
        super();
        if (!group.getId().equalsIgnoreCase("everybody")) {
            // A WrappedGroup is unwrapped to its inner group; that group, or any other IGroup
            // passed directly, must be a WPGroup or the cast throws ClassCastException.
            if (group instanceof WrappedGroup) {
                super._delegate = (WPGroup) ((WrappedGroup) group).getIGroup();
            } else {
                super._delegate = (WPGroup) group;
            }
        } else {
            logger.log("cannot create modifyGroup EVERYBODY", Logger.MSG_ERR, "WPModifyGroup");
            throw new UserManagementException("cannot create modifyGroup EVERYBODY");
        }
    }

    public String getDefaultRole() {
        return ((WPGroup) super._delegate).getDefaultRole();
    }

    public String[] getKeys(String namespace) {
        return ((WPGroup) super._delegate).getKeys(namespace);
    }

    public String[] getValuesForKey(String namespace, String datakey) {
        return ((WPGroup) super._delegate).getValuesForKey(namespace, datakey);
    }

    public String[] getUsers() {
        return ((WPGroup) super._delegate).getUsers();
    }

    public String[] getChildGroups() {
        return ((WPGroup) super._delegate).getChildGroups();
    }

    public String[] getParentGroups() {
        return ((WPGroup) super._delegate).getParentGroups();
    }

    public String[] getRoles() {
        return ((WPGroup) super._delegate).getRoles();
    }

    public boolean containsUser(String uid) {
        return ((WPGroup) super._delegate).containsUser(uid);
    }

    public boolean containsGroup(String uid) {
        return ((WPGroup) super._delegate).containsGroup(uid);
    }

    /**
     * Overloads rather than overrides Object.equals; true only for an IModifyGroup whose id
     * matches ignoring case, so a plain IGroup with the same id compares false.
     */
    public boolean equals(IUMPrincipal obj) {
        boolean rc = false;
        if (obj instanceof IModifyGroup) {
            if (((IModifyGroup) obj).getId().equalsIgnoreCase(this.getId())) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * The name is the delegate's id, not a separate display value.
     */
    public String getName() {
        return super._delegate.getId();
    }

    public int getType() {
        return ((WPGroup) super._delegate).getType();
    }

    public String getDisplayName() {
        return ((WPGroup) super._delegate).getDisplayName();
    }

    public String getDescription() {
        return ((WPGroup) super._delegate).getDescription();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // property_mapper comes from the base class and is the same namespace setDescription
        // writes into.
        buf.append("WPModifyGroup default_namespace: " + property_mapper + "\n");
        buf.append(super.toString());
        buf.append(((WPGroup) super._delegate).toString());
        return buf.toString();
    }

    public void setDescription(String description) throws UserManagementException {
        // Values for a key are string arrays, so the single description is wrapped in a
        // one-element array.
        String[] values = { description };
        this.setValuesForKey(property_mapper, "description", values);
    }

    public boolean isGroup() {
        return true;
    }

    public void save() throws UserManagementException {
        UserPersistenceManager upm = UserPersistenceManager.getInstance();
        try {
            // Persistence comes first: if updateGroup throws, the exception is rethrown before the
            // delegate, the cache or the pending changes are touched, so the same edits can be
            // saved again.
            upm.updateGroup(this);
        } catch (UserManagementException e) {
            logger.log("Could not save group: " + e.getMessage() + this.toString(), Logger.MSG_ERR);
            throw e;
        }
        // Unassigned roles are taken out of the delegate's role bag before the newly assigned ones
        // are filled in.
        super._delegate._roleBag.remove(super._modUnassignedRoles);
        super._delegate._roleBag.fill(super._modRoleBag);
        // directassigned roles
        super._delegate._directRoles.removeAll(super._modUnassignedRoles);
        // Direct roles are kept in step with the bag, taking the role names from _modRoleBag one
        // by one; a null name array adds nothing.
        String[] modRoles = super._modRoleBag.getGroupNames();
        if (modRoles != null) {
            for (int i = 0; i < modRoles.length; i++) {
                super._delegate._directRoles.add(modRoles[i]);
            }
        }
        super._delegate._nameSpace.fill(_modNameSpace);
        super._delegate._allParentGroupsBag.fill(_modGroupBag);
        // Deleted user mappings are removed before added ones are filled in, matching the order
        // used for roles.
        super._delegate._userMapping.remove(_delUserMapping);
        super._delegate._userMapping.fill(_modUserMapping);
        // The cache gets the same role changes, then a children update that passes empty arrays
        // for the other lists and the delegate's direct child users.
        upm.updateRolesOfPrincipalInCache(this.getId(), super._modRoleBag, super._modUnassignedRoles, CacheEntry2.GROUP);
        upm.updateChildrenInCache(this.getId(), _modRoleBag, _modUnassignedRoles, CacheEntry2.GROUP, new String[0], this.getDirectChildUsersCollection(), new String[0]);
        logger.log("SAVED GROUP: " + this.toString() + "\n delegate group:" + super._delegate.toString(), Logger.MSG_INFO, "save");
        // Clearing comes last, after the delegate and the cache have taken the pending changes.
        super.clear();
    }

    public void assignParentGroup(String gid) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("assignParentGroup is not implemented yet ");
    }

    public void unassignParentGroup(String gid) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("assignParentGroup is not implemented yet ");
    }

    public void addUser(String uid) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("addUser is not implemented yet ");
    }

    public void removeUser(String uid) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("removeUser is not implemented yet ");
    }

    public void addGroup(String gid) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("addGroup is not implemented yet ");
    }

    public void removeGroup(String gid) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("removeGroup is not implemented yet ");
    }

    /**
     * The caller's collection is kept by reference, so later changes by the caller show through
     * getGroupMembers.
     */
    public void setGroupMembers(Collection groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setUserMembers(Collection userMembers) {
        this.userMembers = userMembers;
    }

    public void setGroupParents(Collection parents) {
        this.parentGroups = parents;
    }

    public Collection getGroupMembers() {
        return groupMembers;
    }

    public Collection getUserMembers() {
        return userMembers;
    }

    /**
     * The child accessors read the delegate WPGroup, which takes in pending edits only when save
     * copies them over.
     */
    public String[] getDirectChildUsers() {
        return ((WPGroup) super._delegate).getDirectChildUsers();
    }

    public String[] getAllChildUsers() {
        return ((WPGroup) super._delegate).getAllChildUsers();
    }

    public String[] getDirectChildGroups() {
        return ((WPGroup) super._delegate).getDirectChildGroups();
    }

    public String[] getAllChildGroups() {
        return ((WPGroup) super._delegate).getAllChildGroups();
    }

    public Collection getAllChildUsersCollection() {
        return ((WPGroup) super._delegate).getAllChildUsersCollection();
    }

    public Collection getAllChildGroupsCollection() {
        return ((WPGroup) super._delegate).getAllChildGroupsCollection();
    }

    public Collection getDirectChildGroupsCollection() {
        return ((WPGroup) super._delegate).getDirectChildGroupsCollection();
    }

    public Collection getDirectChildUsersCollection() {
        return ((WPGroup) super._delegate).getDirectChildUsersCollection();
    }

}
