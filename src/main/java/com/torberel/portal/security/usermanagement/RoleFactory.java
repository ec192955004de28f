package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;

/**
 * User Management role factory class. <p>
 */
public class RoleFactory implements IRoleFactory {
  public static final String VERSIONSTRING= "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/RoleFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  private com.sap.security.api.IRoleFactory _rFactory= null;
  private static RoleFactory _instance= null;
  private static String _ep5PcdTag= null;
  private static String _ep5PcdFolder= null;
  private static String _ep5PcdPrefix= null;
  private static final Utils utils= new Utils();
  private static final String PCD_TAG_ATTRIBUTE= "ume.ep5.pcd.tag";
  private static final String EP5_PCD_FOLDER_ATTRIBUTE= "ume.ep5.pcd.folder";
  private static final String PCD_TAG= "pcd:";
  private static final String EP5_PCD_FOLDER= "portal_content/com.sap.portal.migrated/ep_5.0/roles/";
  private static IUMTrace mTrace= InternalUMFactory.getTrace(VERSIONSTRING);

  static Class roleFactoryClass;

  /**
   * Retrieves a singleton instance of a RoleFactory
   * @return an instance of IRoleFactory
   */
  public static synchronized IRoleFactory getInstance() {
    if (_instance == null) {
      // The lock is taken on the RoleFactory Class object, which is looked up once and cached in
      // roleFactoryClass. The method is already synchronized, so this inner block adds nothing
      // beyond that lock.
      synchronized ((roleFactoryClass == null) ? (roleFactoryClass= classForName("com.torberel.portal.security.usermanagement.RoleFactory")) : roleFactoryClass) {
        if (_instance == null) {
          _instance= new RoleFactory();
        }
      }
    }
    return _instance;
  }

  /**
   * private constructor for singleton instance
   */
  private RoleFactory() {
    // _rFactory is an instance field, so it is always null here. The PCD tag, folder and prefix
    // are static, but they are only set by this constructor, so they stay null until getInstance()
    // has run once.
    if (_rFactory == null) {
      _rFactory= com.sap.security.api.UMFactory.getRoleFactory();
      _ep5PcdTag= com.sap.security.api.UMFactory.getProperties().get(PCD_TAG_ATTRIBUTE, PCD_TAG);
      _ep5PcdFolder= com.sap.security.api.UMFactory.getProperties().get(EP5_PCD_FOLDER_ATTRIBUTE, EP5_PCD_FOLDER);
      // The PCD tag and folder defaults come from the UME properties. With the default values, an
      // id "admin" maps to "pcd:portal_content/com.sap.portal.migrated/ep_5.0/roles/admin".
      _ep5PcdPrefix= _ep5PcdTag + _ep5PcdFolder;
    }
  }

  /**
   * creates a role in the user management,
   * does not allow assignment of users and groups
   * call <code>modifyRole.save()</code> to persist
   * or <code>modifyRole.undo()</code> to rollback changes
   * @param roleId the id of the role
   */
  public IModifyRole createRole(String roleId, String description) throws UserManagementException {
    if (roleId == null || roleId.equals(""))
      throw new UserManagementException("Cannot createRole with id: null");

    try {

      String uniqueName= null;

      // An id that already starts with the PCD tag is used as the unique name unchanged. Any other
      // id is prefixed with the tag and folder, so callers may pass either form.
      if (roleId.startsWith(_ep5PcdTag)) { // this is a full qualified pcd-role, otherwise a compatible EP role name is assumed
        uniqueName= roleId;
      } else {
        uniqueName= _ep5PcdPrefix + roleId;
      }

      com.sap.security.api.IRole newRole= _rFactory.newRole(uniqueName);

      if (description != null) {
        newRole.setDescription(description);
      }
      // The display name keeps the id exactly as the caller gave it, even when the unique name has
      // the prefix added.
      IPrincipalMaint newRoleMaint= (IPrincipalMaint) newRole;
      newRoleMaint.setDisplayName(roleId);
      // perform an commit in order to persist the changes and/or apply possible changes (modifications)
      newRoleMaint.commit();
      // return none- read-only role!
      return new ModifyRole50_Impl(roleId, newRole);

    } catch (UMException ume) {
      mTrace.infoT("createRole", roleId, ume);
      throw new UserManagementException(ume.getMessage());
    }
  }

  /**
   * creates a role
   * call <code>role.save()</code>or<code>role.commit()</code> to persist
   * or <code>role.undo()</code> to rollback changes
   * @param roleId the id of the role
   * @param assignedUsers a set of users (names in their QN form)
   * @param assignedGroups a set of groups (names in their QN form)
   */
  public IModifyRole createRole(String roleId, String description, String[] assignedUsers, String[] assignedGroups) throws UserManagementException {
    if (roleId == null || roleId.equals(""))
      throw new UserManagementException("Cannot createRole with id: null");

    try {
      String uniqueName= null;

      if (roleId.startsWith(_ep5PcdTag)) { // this is a full qualified pcd-role, otherwise a compatible EP role name is assumed
        uniqueName= roleId;
      } else {
        uniqueName= _ep5PcdPrefix + roleId;
      }

      com.sap.security.api.IRole newRole= _rFactory.newRole(uniqueName);

      // Unlike the two-argument overload, the description is set here even when it is null.
      IPrincipalMaint newRoleMaint= (IPrincipalMaint) newRole;

      newRoleMaint.setDisplayName(roleId);
      newRole.setDescription(description);

      // start modifications
      String _userID= null;
      String _groupID= null;

      if (assignedUsers != null && assignedUsers.length > 0) {
        for (int i= 0; i < assignedUsers.length; i++) {
          // Each member id is converted to a UME id before it is added. The second argument
          // selects the principal kind: 0 for users and 1 for groups.
          _userID= utils.convertPortalIDintoUMEID(assignedUsers[i], 0);
          newRole.addUserMember(_userID);
        }
      }

      if (assignedGroups != null && assignedGroups.length > 0) {
        for (int i= 0; i < assignedGroups.length; i++) {
          _groupID= utils.convertPortalIDintoUMEID(assignedGroups[i], 1);
          newRole.addGroupMember(_groupID);
        }
      }

      // perform an commit in order to persist the changes and/or apply possible changes (modifications)
      newRoleMaint.commit();

      // return none- read-only role!
      return new ModifyRole50_Impl(roleId, newRole);

    } catch (UMException ume) {
      mTrace.infoT("createRole", roleId, ume);
      throw new UserManagementException(ume.getMessage());
    }
  }
  /**
   * creates a role in the user management
   * call <code>role.save()</code>or<code>role.commit()</code> to persist
   * or <code>role.undo()</code> to rollback changes
   */
  public IModifyRole createRole(String roleId) throws UserManagementException {
    if (roleId == null || roleId.equals(""))
      throw new UserManagementException("Cannot createRole with id: null");
    try {

      String uniqueName= null;

      if (roleId.startsWith(_ep5PcdTag)) { // this is a full qualified pcd-role, otherwise a compatible EP role name is assumed
        uniqueName= roleId;
      } else {
        uniqueName= _ep5PcdPrefix + roleId;
      }

      com.sap.security.api.IRole newRole= _rFactory.newRole(uniqueName);
      IPrincipalMaint newRoleMaint= (IPrincipalMaint) newRole;
      // add Principal attributes
      newRoleMaint.setDisplayName(roleId);

      // perform an commit in order to persist the changes and/or apply possible changes (modifications)
      newRoleMaint.commit();

      // return none- read-only role!
      return new ModifyRole50_Impl(roleId, newRole);

    } catch (UMException ume) {
      mTrace.infoT("createRole", roleId, ume);
      throw new UserManagementException(ume.getMessage());
    }
  }

  /**
   * deletes a role from the user management
   * @param roleId the id of the role
   */
  public void deleteRole(String roleId) throws UserManagementException {
    if (roleId == null || roleId.equals(""))
      throw new UserManagementException("Cannot delete role with id: null");
    try {
      String _roleUniqueID= null;
      if (roleId.startsWith(_ep5PcdTag)) {
        // If the unique name is not found, a UMException is thrown and rethrown as
        // UserManagementException. Nothing is deleted in that case.
        _roleUniqueID= ((IPrincipal) _rFactory.getRoleByUniqueName(roleId)).getUniqueID();
      } else {
        _roleUniqueID= ((IPrincipal) _rFactory.getRoleByUniqueName(_ep5PcdPrefix + roleId)).getUniqueID();
      }
      _rFactory.deleteRole(_roleUniqueID);

    } catch (UMException ume) {
      mTrace.infoT("deleteRole", roleId, ume);
      throw new UserManagementException(ume.getMessage());
    }
  }

  /**
   * renames a role in the user management
   * @param oldRoleId the current id of the role
   * @param newRoleId the new id of the role
   */
  public void renameRole(String oldRoleId, String newRoleId) throws UserManagementException {
    // the role is renamed by copying its attributes to a new role and deleting the old one

    if ((oldRoleId == null) || (newRoleId == null)) {
      // An empty id passes this check, because only null is rejected here, unlike createRole and
      // deleteRole.
      String msg= "Cannot renameRole from " + oldRoleId + " to " + newRoleId;
      mTrace.infoT("renameRole", "from " + oldRoleId + " to " + newRoleId);
      throw new UserManagementException(msg);
    }

    try {
      String uniqueNameOfOldRole= null;
      String uniqueNameOfNewRole= null;

      if (oldRoleId.startsWith(_ep5PcdTag)) { // this is a full qualified pcd-role, otherwise a compatible EP role name is assumed
        uniqueNameOfOldRole= oldRoleId;
      } else {
        uniqueNameOfOldRole= _ep5PcdPrefix + oldRoleId;
      }

      if (newRoleId.startsWith(_ep5PcdTag)) { // this is a full qualified pcd-role, otherwise a compatible EP role name is assumed
        uniqueNameOfNewRole= newRoleId;
      } else {
        uniqueNameOfNewRole= _ep5PcdPrefix + newRoleId;
      }

      com.sap.security.api.IRole _oldRole= null;
      com.sap.security.api.IRole _newRole= null;

      _oldRole= (com.sap.security.api.IRole) _rFactory.getRoleByUniqueName(uniqueNameOfOldRole);
      _newRole= _rFactory.newRole(uniqueNameOfNewRole);

      ((IPrincipalMaint) _newRole).setDisplayName(uniqueNameOfNewRole);
      String[] ns= ((IPrincipal) _oldRole).getAttributeNamespaces();
      for (int i= 0; i < ns.length; i++) {
        String[] an= ((IPrincipal) _oldRole).getAttributeNames(ns[i]);
        for (int j= 0; j < an.length; j++) {
          // The display name attribute is skipped when copying, so the value set above is not
          // overwritten. Every other attribute is copied across every namespace.
          if (!an[j].equals("ROLE_DISPLAYNAME_ATTRIBUTE")) {
            String[] av= ((IPrincipal) _oldRole).getAttribute(ns[i], an[j]);
            ((IPrincipalMaint) _newRole).setAttribute(ns[i], an[j], av);
          }
        }
      }

      ((IPrincipalMaint) _newRole).save();
      _rFactory.deleteRole(((IPrincipal) _oldRole).getUniqueID());

    } catch (UMException ume) {
      mTrace.infoT("renameRole", "from " + oldRoleId + " to " + newRoleId, ume);
      throw new UserManagementException(ume.getMessage());
    }
  }

  /**
   * retrieve a role from the user management
   * Returns <code>null</code> if a role with the provided id does not exist
   * or cannot be retrieved
   * @param rid the id of the role
   * @return the role or null if not found
   */
  public IRole getRole(String rid) throws UserManagementException {
    // Null, empty and unresolvable ids all give null rather than an exception.
    if (rid == null || rid.equals("")) {
      return null;
    } else {
      try {
        return new Role50_Impl(rid);
      } catch (UserManagementException ex) {
        mTrace.infoT("getRole", rid, ex);
        return null;
      }
    }
  }
  /**
   * retrieve a role from the user management
   * Returns <code>null</code> if a role with the provided id does not exist
   * or cannot be retrieved
   * @param uid the id of the role
   * @param mode the mode for attribute visibilty (ignored)
   * @return the role or null if not found
   */
  public IRole getRole(String uid, int mode) throws UserManagementException {
    return getRole(uid);
  }

  /**
   * retrieve a modifiable role from the user management <p>
   * Make shure to call <code>commit()</code> or <code>save</code> to persist all data
   * or <code>undo()</code> to rollback all changes to the object - in case you returned from <code>getModifyRole()</code> containing changed data.
   * Returns <code>null</code> if a role with the provided id does not exist or cannot be retrieved <p>
   * @param rid the id of the role
   * @return the role or null if not found
   */
  public IModifyRole getModifyRole(String rid) throws UserManagementException {
    if (rid == null || rid.equals("")) {
      return null;
    } else {
      try {
        return new ModifyRole50_Impl(rid);
      } catch (UserManagementException ex) {
        mTrace.infoT("getModifyRole", rid, ex);
        return null;
      }
    }

  }
  /**
   * retrieve a modifiable role object from the user management <p>
   * Make shure to call <code>commit()</code> or <code>save</code> to persist all data
   * or <code>undo()</code> to rollback all changes to the object - in case you returned from <code>getModifyRole()</code> containing changed data.
   * Returns <code>null</code> if the role is null or cannot be retrieved <p>
   * @param role the role that has to be modified (maintained)
   * @return the role or null if not found
   */
  public IModifyRole getModifyRole(IRole role) throws UserManagementException {
    if (role == null) {
      return null;
    }
    try {
      return new ModifyRole50_Impl(role);
    } catch (UserManagementException ex) {
      mTrace.infoT("getModifyRole", role.toString(), ex);
      return null;
    }
  }
  /**
   * executes a specific search.
   * A maxCount of 0 returns all results, otherwise the result is cut to maxCount items.
   * @param searchRole the predicate object. Must be of type <code>SearchRole50_Impl</code>
   * @param maxCount the maximum number of items exposed to the caller
   * @return the array of role ids
   */
  public String[] findRoles(ISearchRole searchRole, int maxCount) throws UserManagementException {
    String[] rc= null;

    try {
      // The cast fails with a ClassCastException for any other ISearchRole implementation. The
      // broad catch below turns that into a UserManagementException.
      IRoleSearchFilter rSFilter= ((SearchRole50_Impl) searchRole).getSearchFilter();

      // an empty filter will lead to an empty result set, so we search all
      if ((rSFilter == null) || (((com.sap.security.api.IPrincipalSearchFilter) rSFilter).getElementSize() == 0)) {
        // With an empty filter the backend would return nothing, so this substitutes a wildcard
        // search over all unique names (mode 1).
        rSFilter= _rFactory.getRoleSearchFilter();
        rSFilter.setUniqueName("*", 1, false);
      }

      ISearchResult sResult= _rFactory.searchRoles(rSFilter);

      // save the result state

      ((SearchRole50_Impl) searchRole).setSearchResultState(sResult.getState());

      // convert the array of UME role id strings into portal role id strings
      String[] allResults= new String[(sResult.size())];
      int count= 0;

      for (Iterator i= sResult; i.hasNext();) {
        String umeRoleId= (String) i.next();
        // Code 2 selects role-id conversion. A null return is stored as it is.
        String _portalId= utils.convertUMEIDintoPortalID(umeRoleId, 2);
        allResults[count]= _portalId;
        count= count + 1;
      }
      // setup the results and result state

      if ((maxCount == 0) || (allResults.length <= maxCount)) {
        ((SearchRole50_Impl) searchRole).setSearchResults(allResults);
        rc= allResults;
      } else {
        String[] newResults= new String[maxCount];
        for (int i= 0; i < maxCount; i++) {
          newResults[i]= allResults[i];
        }
        ((SearchRole50_Impl) searchRole).setSearchResults(newResults);
        rc= newResults;
      }
    } catch (Exception e) {
      mTrace.infoT("findRoles", searchRole.toString(), e);
      throw new UserManagementException(e.getMessage());
    }

    // This trace is written only on success; failures are traced in the catch block above.
    if (mTrace.beInfo())
      mTrace.infoT("findRoles", searchRole.toString());
    return rc;
  }

  /**
   * Create an ISearchRole object to be used with the
   * ISearchResult-ResultFilter feature.
   * @return ISearchRole A new ISearchRole object.
   */
  public ISearchRole getSearchRole() throws UserManagementException {
    return new SearchRole50_Impl();
  }

  /**
   * Retrieves the UME role given the portal role.
   * @param ep5Role the EP5 role.
   * @return The corresponding UME role.
   * @exception NoSuchRoleException thrown if the portal role has no corresponding UME role.
   */
  public com.sap.security.api.IRole getUMERole(IRole ep5Role) throws NoSuchRoleException {
    if (ep5Role == null) {
      mTrace.infoT("getUMERole", "EP5 role is null");
      throw new NoSuchRoleException("EP5 role is null: getUMERole(null)");
    }
    return ep5Role instanceof ModifyRole50_Impl ? ((ModifyRole50_Impl) ep5Role).getUMERole() : ((Role50_Impl) ep5Role).getUMERole();
  }

  /**
   * Retrieves the EP5 role given the UME role.
   * @param umeRole the UME role.
   * @return The corresponding EP5 role.
   * @exception UserManagementException thrown if something went wrong during retrieval.
   */
  public IRole getEP5Role(com.sap.security.api.IRole umeRole) throws UserManagementException {
    if (umeRole == null) {
      return null;
    }
    // The UME unique id is converted back to a portal id. A null result means the role has no
    // portal form, and the method returns null.
    String portalId= utils.convertUMEIDintoPortalID(((IPrincipal) umeRole).getUniqueID(), 2);

    try {
      if (portalId != null) {

        return getRole(portalId);
      } else {
        return null;
      }
    } catch (UserManagementException ex) {
      mTrace.infoT("getEP5Role", umeRole.toString(), ex);
      throw new UserManagementException(ex.getMessage());
    }
  }
  
  /**
   * These return null until getInstance() has created the singleton.
   */
  static String getEp5PcdPrefix(){
    return _ep5PcdPrefix;
  }

  static String getEp5PcdTag(){
    return _ep5PcdTag;
  }  
  
  /**
     * Returns the Class object associated with the class or interface with the given string name.
     * NoClassDefFoundError caught ClassNotFoundException.
     */
    static Class classForName(String className) {
        Class result= null;
        try {
            result= java.lang.Class.forName(className);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is a checked exception, so it is rethrown as an Error. This
            // lets the method be used inside the synchronized expression in getInstance().
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
