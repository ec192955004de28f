package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/**
 * Search object for groups, based on SearchPrincipal50_Impl.
*/
public class SearchGroup50_Impl extends SearchPrincipal50_Impl implements ISearchGroup {

  public static final String VERSIONSTRING= "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/SearchGroup50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  // Logging and tracing
  private static IUMTrace mTrace= InternalUMFactory.getTrace(VERSIONSTRING);

  /**
   * return a new SearchGroup50_Impl object with a filter to search for all groups
   */
  public SearchGroup50_Impl() throws UserManagementException {
    try {
      // The filter starts empty. With no criteria set, it acts as a search for all groups.
      super.searchFilter= com.sap.security.api.UMFactory.getGroupFactory().getGroupSearchFilter();
    } catch (UMException ume) {
      mTrace.infoT("SearchGroup50_Impl", ume);
      throw new UserManagementException(ume.getMessage());
    }
  }

  public String[] getResultValueForKey(String portalGroupID, String attributeName) {
    return this.getResultValueForKey(portalGroupID, attributeName, 1);
  }

  public String[] getResultKeys(String portalGroupID) {
    // Keys are returned only for ids that appeared in the last result set. Any other id, or having
    // no result yet, gives null.
    if (super.resultPrincipals == null || !super.resultPrincipals.contains(portalGroupID)) {
      return null;
    } else {
      try {
        com.sap.security.api.IGroup group= com.sap.security.api.UMFactory.getGroupFactory().getGroup(super.utils.convertPortalIDintoUMEID(portalGroupID, 1));
        String[] groupAttributes= ((IPrincipal) group).getAttributeNames("com.sap.security.core.usermanagement");
        Vector rkeys= new Vector();
        for (int i= 0; i < groupAttributes.length; i++) {
          // Only attributes that were requested as returning attributes are reported; none when no
          // returning attributes were set.
          if (super.returningAttributes != null && super.returningAttributes.contains(groupAttributes[i])) {
            rkeys.add(groupAttributes[i]);
          }
        }
        return (String[]) rkeys.toArray(new String[rkeys.size()]);
      } catch (UMException ume) {
        mTrace.infoT("getResultKeys", portalGroupID, ume);
        return null;
      }
    }
  }

  public void setDirectRole(String parm1) {

    // If the id cannot be converted to a role id, it is used unchanged.
    String umeRoleID= super.utils.convertPortalIDintoUMEID(parm1, 2);
    if (umeRoleID == null) {
      umeRoleID= parm1;
    }
    // 0: exact match, 1: wildcard match
    int _op= 0;
    // Any '*' or '?' in the id switches the filter to wildcard matching.
    if (umeRoleID.indexOf("*") != -1 || umeRoleID.indexOf("?") != -1) {
      _op= 1;
    }

    super.searchFilter.setSearchAttribute("com.sap.security.core.usermanagement", "DIRECT_PARENT_ROLE", umeRoleID, _op, false);

  }

  /**
  * sets the Principals of the searchresult
  * @param resultIDs the result of an user management search in  portal format ("namespace:uniqueID")
  */
  protected void setResultPrincipals(String[] resultIDs) {
    super.resultPrincipals= new Vector();
    for (int i= 0; i < resultIDs.length; i++) {
      super.resultPrincipals.add(resultIDs[i]);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // protected stuff
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * returns the search filter as group search filter
   */
  protected IGroupSearchFilter getGroupSearchFilter() {
    return (IGroupSearchFilter) super.searchFilter;
  }

  /**
   * set a filter for the unique name of the group.<br>
   * may contain SAPSSO wildcard characters "?" and/or "*"<br>
   * calling <code>setId</code> will override calls to <code>setId</code>
   * @param id - the id of the object that shall be searched. (id: unique id of the group) <br>
   */

  public void setId(String id) {
    // 0: exact match, 1: wildcard match
    int _op= 0;
    String _value= id;
    // The match mode is decided from the raw id, before DN conversion, so the wildcards are
    // checked in the form the caller gave. An id of null throws a NullPointerException here.
    if (_value.indexOf("*") != -1 || _value.indexOf("?") != -1) {
      _op= 1;
    }
    _value= super.utils.convertDNintoUniqueName(id);
    if (_value == null) {
      _value= id; // no conversion required !
    }
    ((IGroupSearchFilter) getGroupSearchFilter()).setUniqueName(_value, _op, false); // set search group ID filter
  }

  public String getId() {
    return ((IGroupSearchFilter) getGroupSearchFilter()).getUniqueName();
  }

}
