/*
 * Finds which principal supplies a system's usermapping data: the principal itself if it holds raw
 * data for the system, otherwise a group found by traverseGroupHierarchy, otherwise one of its
 * roles. Groups and roles are checked in case-insensitive id order, and the first one with data
 * wins. When several have data, a warning is logged and that first one is still returned. A
 * UserManagementException is logged and turns into a null result, the same as finding nothing.
 */
package com.torberel.portal.security.usermanagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

// Finds the principal holding the usermapping data for a system
public class WPUserMappingLookup
implements IUserMappingLookup {
  private static final Logger logger = new Logger(Logger.MSG_WARN, "WPUserMappingLookup");

  public WPUserMappingLookup() {
  }

  public IUMPrincipal findMapping(IUMPrincipal principal, String systemId) {
    try {
      if (principal.getRawUserMappingData(systemId) != null) {
        return principal;
      }
      else {
        // Groups take precedence over roles: a mapping found anywhere up the group hierarchy is
        // returned before any role is looked at.
        IUMPrincipal result = traverseGroupHierarchy(principal, systemId);
        if (result != null) {
          return result;
        }
        int foundMappingCount = 0;
        String[] roleIds = principal.getRoles();
        ArrayList roleIdList = new ArrayList(Arrays.asList(roleIds));
        // remove(Object) drops only the first exact, case-sensitive match.
        roleIdList.remove("portal_user");// the portal_user role is not checked
        // Sorting decides ties: with roles "b" and "A" both holding data, "A" comes first and is
        // returned.
        Collections.sort(roleIdList, String.CASE_INSENSITIVE_ORDER);
        for (Iterator it = roleIdList.iterator(); it.hasNext(); ) {
          IRole actualRole = WPRoleFactory.getInstance().getRole((String)it.next());
          if(actualRole != null) {
            if (actualRole.getRawUserMappingData(systemId) != null) {
              // Only the first role with data is kept; later ones only raise the count that
              // triggers the warning.
              if (foundMappingCount <= 0) { // if there was no previous mapping found for this systemId, set the result to the current role
                result = actualRole;
              }
              foundMappingCount++;
            }
          }
        }
        if (foundMappingCount == 1) {
          return result;
        }
        else if (foundMappingCount > 1) { // if there was a previous mapping found for this systemId, log it, return first mapping found
          logger.log("Found multiple mappings for system " + systemId + " in roles of user " + principal.getId() + ", returning first occurence: " + result.getId(), Logger.MSG_WARN);
          return result;
        }
        else {
          logger.log("No mapping data found for principal " + principal.getId() + " and system " + systemId, Logger.MSG_DEBUG);
          return null;
        }
      }
    }
    catch(UserManagementException ex) {
      logger.log("Catched exception during mapping data lookup: " + ex, Logger.MSG_ERR);
      return null;
    }
  }

  private IUMPrincipal traverseGroupHierarchy(IUMPrincipal principal, String systemId) throws UserManagementException {
    String[] directParentGroups = principal.getDirectParentGroups();
    if (directParentGroups == null) { // direct parent groups could be null
      return null;
    }
    // All direct parents at one level are checked before going up a level.
    ArrayList groupIdList = new ArrayList(Arrays.asList(directParentGroups));
    groupIdList.remove("everybody"); // the everybody group is not checked
    Collections.sort(groupIdList, String.CASE_INSENSITIVE_ORDER);
    int foundMappingCount = 0;
    IUMPrincipal result = null;
    ArrayList groupList = new ArrayList();
    for (Iterator it = groupIdList.iterator(); it.hasNext(); ) {
      IGroup actualGroup = WPGroupFactory.getInstance().getGroup((String)it.next());
      // Ids that the group factory cannot resolve are skipped and are not searched further up.
      if (actualGroup == null) {
        continue;
      }
      groupList.add(actualGroup);
      if (actualGroup.getRawUserMappingData(systemId) != null) {
        if (foundMappingCount <= 0) {
          result = actualGroup;
        }
        foundMappingCount++;
      }
    }
    if (foundMappingCount == 1) {
      return result;
    }
    else if (foundMappingCount > 1) {
      logger.log("Found multiple mappings for system " + systemId + " at the same group level (direct parents of " +
        principal.getDisplayId() + ", returning first occurence: " + result.getId(), Logger.MSG_WARN);
      return result;
    }
    // Reached only when no direct parent has data; each parent's whole ancestry is searched in
    // sorted order, so a match above the first group beats one above the second.
    for (Iterator it = groupList.iterator(); it.hasNext(); ) {
      IGroup actualGroup = (IGroup)it.next();
      result = traverseGroupHierarchy(actualGroup, systemId);
      if (result != null) {
        return result;
      }
    }
    // Also reached when no parent id resolves to a group.
    return null; // nothing was found
  }
}
