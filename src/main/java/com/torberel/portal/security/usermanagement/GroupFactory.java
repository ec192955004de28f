/*
 * Wraps the UME group factory behind the portal IGroupFactory interface as a lazily created
 * singleton. The constructor looks up the three built-in groups (everyone, authenticated users,
 * anonymous users) and keeps their unique names. getGroup and getModifyGroup use those names to
 * map the built-in groups to fixed wrappers and to refuse edits to them. findGroups splits a
 * search filter three ways: parent-group and parent-role criteria go into instance lists, which
 * handleGroupSearch and handleRoleSearch then resolve through group or role membership, and
 * ordinary criteria go to a fresh UME filter. The partial results are merged, cut to maxCount and
 * turned into portal ids.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.NoSuchGroupException;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.Vector;

public class GroupFactory implements IGroupFactory  {
	
	/**
	 * Besides identifying the source, this string is the key used to obtain the trace instance
	 * below.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/GroupFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
    /**
     * Set once in the constructor; every lookup and search in this class goes through it.
     */
    private com.sap.security.api.IGroupFactory _gFactory = null;
    
    private static GroupFactory _instance = null;
    
    private static final Utils utils = new Utils();
    
    /**
     * Filled by findGroups on each call and read by handleGroupSearch and handleRoleSearch, so
     * their contents only mean something during a findGroups call.
     */
    private Vector groupSearchFilterElements = new Vector(); 
    private Vector roleSearchFilterElements = new Vector(); 
    
    /**
     * Resolved in the constructor; stay null if their lookup fails, and equalsIgnoreCase(null)
     * then returns false, so only the literal ids still match.
     */
    private String nameOfEveryone = null;
    private String nameOfAnonymousGroup = null;
    private String nameOfAuthGroup = null;
    
    /**
	 * trace instance
	 */
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	/**
	 * Loaded by name on first use in getInstance and then reused as the lock object.
	 */
	static Class groupFactoryClass;
    
    
    /**
     * The method is synchronized on the class, so concurrent first calls cannot create two
     * instances.
     */
    public static synchronized IGroupFactory getInstance(){
		
		if (_instance == null) {
			  // The conditional expression loads the class only when the field is still null;
			  // classForName turns a missing class into an Error so it can be used inside this
			  // expression.
			  synchronized (groupFactoryClass == null ? (groupFactoryClass = 
			    classForName("com.torberel.portal.security.usermanagement.GroupFactory")) : groupFactoryClass) {
			    if (_instance == null) {
			        _instance = new GroupFactory();
			    }
		    }
		}
		return _instance;
	}
    
    private GroupFactory() { 
		if (_gFactory == null) {
			_gFactory = com.sap.security.api.UMFactory.getGroupFactory();
			try {
			    // All three lookups share one try, so a failure leaves that name and those after
			    // it null; the error is only traced and construction still finishes.
			    nameOfEveryone = _gFactory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE").getUniqueName();
			    nameOfAnonymousGroup = _gFactory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users").getUniqueName();
			    nameOfAuthGroup = _gFactory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS").getUniqueName();
			} catch (UMException ex) {
			    mTrace.infoT("GroupFactory", ex);			
			}
		}
    }
    
	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupFactory#getGroup(java.lang.String)
	 */
	public IGroup getGroup(String gid) throws UserManagementException {
		
		// A null or empty id gives null rather than an exception.
		if (gid == null || gid.equals(""))
		  return null;

		try {
		    
		    // Matching ignores case; the alias "everybody", the literal id or the resolved unique
		    // name all return the one shared Group50Everybody_Impl.
		    if (gid.equalsIgnoreCase("everybody") || gid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE") || gid.equalsIgnoreCase(nameOfEveryone)  ) {
		
				return Group50Everybody_Impl.getInstance();
			}
		
		    // The wrapper is built from the resolved unique name, not from gid, so a lowercase
		    // spelling of the literal id still yields a group named by nameOfAuthGroup.
		    if (gid.equalsIgnoreCase(nameOfAuthGroup) || gid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS")) {
		
				return new Group50_Impl(nameOfAuthGroup);
			}
		
		    if ( (gid.equalsIgnoreCase(nameOfAnonymousGroup)  )|| (gid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users") )) {
				
				return new Group50_Impl(nameOfAnonymousGroup);
			}
			
		    else {
			    // Any other id is wrapped as given; if the wrapper throws UserManagementException,
			    // the catch below turns it into null.
			    return new Group50_Impl(gid);
		    }
		} catch (UserManagementException ex) {
		    mTrace.infoT("getGroup", gid, ex);			
		    return null; 
		}
	}

	/**
	 * mode is ignored; the lookup is the same as getGroup(String).
	 */
	public IGroup getGroup(String uid, int mode) throws UserManagementException  {
		return getGroup(uid);
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupFactory#getModifyGroup(java.lang.String)
	 */
	public IModifyGroup getModifyGroup(String gid) throws UserManagementException {
		
		if (gid == null || gid.equals(""))
			  return null;

		try {
		    
		    // The exceptions thrown for built-in groups are caught by this method's own catch, so
		    // callers get null instead of an exception.
		    if (gid.equalsIgnoreCase("everybody") || gid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE") || gid.equalsIgnoreCase(nameOfEveryone) ) {
		        
		        throw new UserManagementException("cannot modify Group EVERYBODY.");
			}

		    if (gid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS") || gid.equalsIgnoreCase(nameOfAuthGroup) ) {
		
		        throw new UserManagementException("cannot modify Group Authenticated users.");
			}

		    if (gid.equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users") || gid.equalsIgnoreCase(nameOfAnonymousGroup) ) {
				
		        throw new UserManagementException("cannot modify Group Anonymous users.");
			}
			
		    return 	new ModifyGroup50_Impl(gid);
		    		
		} catch (UserManagementException ex) {
		    mTrace.infoT("getModifyGroup", gid, ex);			
		    return null; 
		}
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupFactory#getModifyGroup(IGroup)
	 */
	public IModifyGroup getModifyGroup(IGroup group) throws UserManagementException {

		if (group == null) return null;
		
		try {
		    
		    // The group must also implement IUMPrincipal; its id is checked against the same
		    // aliases as in getModifyGroup(String), and a failed cast is not caught here.
		    if (((IUMPrincipal)group).getId().equalsIgnoreCase("everybody") || 
		    ((IUMPrincipal)group).getId().equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE") || 
		    ((IUMPrincipal)group).getId().equalsIgnoreCase(nameOfEveryone) ) {
		        throw new UserManagementException("cannot modify Group EVERYBODY.");
			}

		    if (((IUMPrincipal)group).getId().equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS") || 
		    ((IUMPrincipal)group).getId().equalsIgnoreCase(nameOfAuthGroup) ) {
		
		        throw new UserManagementException("cannot modify Group Authenticated Users.");
			}

		    if (((IUMPrincipal)group).getId().equalsIgnoreCase(nameOfAnonymousGroup) || 
		    ((IUMPrincipal)group).getId().equalsIgnoreCase("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users") ) {
				
		        throw new UserManagementException("cannot modify Group Anonymous Users.");
			}
		    
		    return 	new ModifyGroup50_Impl(group);
		    		
		} catch (UserManagementException ex) {
		    mTrace.infoT("getModifyGroup", group.toString(), ex);			
		    return null; 
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupFactory#findGroups(ISearchGroup, int)
	 */
	public synchronized String[] findGroups(ISearchGroup searchdata, int maxCount) throws UserManagementException {

		// searchdata must be a SearchGroup50_Impl, because the filter, result state and result
		// principals are all read and written through that class.
		IGroupSearchFilter gSFilter              = ((SearchGroup50_Impl)searchdata).getGroupSearchFilter();
		Vector groupResult                       = null;
		Vector roleResult                        = null;
		// These lists are instance fields on a shared singleton and are cleared and refilled per
		// call, so findGroups is synchronized to keep concurrent calls from sharing parent-group
		// and parent-role elements.
		groupSearchFilterElements.clear(); 
		roleSearchFilterElements.clear();    
		ISearchResult sResult          = null;

		try {
		    
		        // The new filter takes the caller's search method; only ordinary criteria are
		        // copied into it, so UME never sees parent criteria.
		        IGroupSearchFilter newGroupSearchFilter = _gFactory.getGroupSearchFilter();
		        newGroupSearchFilter.setSearchMethod(gSFilter.getSearchMethod());
		        
				for (int i = 0; i < gSFilter.getElementSize(); i++) {
					
				    ISearchAttribute sElement = gSFilter.getSearchElementAt(i);
	
				    // Parent criteria are recognised only in this namespace, with case-sensitive
				    // names; the same names in another namespace pass to UME as ordinary
				    // attributes, and every copied value is cast to String.
				    if ( (sElement.getAttributeName().equals("DIRECT_PARENT_GROUP") || sElement.getAttributeName().equals("PARENT_GROUP")) &&
					sElement.getAttributeNameSpace().equals("com.sap.security.core.usermanagement")) {

					    groupSearchFilterElements.add(sElement);	
					}
				    
				    else if ((sElement.getAttributeName().equals("DIRECT_PARENT_ROLE") ||  sElement.getAttributeName().equals("PARENT_ROLE")) &&
						 sElement.getAttributeNameSpace().equals("com.sap.security.core.usermanagement")) {
						
					    roleSearchFilterElements.add(sElement);
					}
					else newGroupSearchFilter.setSearchAttribute(sElement.getAttributeNameSpace(), sElement.getAttributeName(),
							       (String)sElement.getAttributeValue(),sElement.getOperator(), sElement.isCaseSensitive());
				}
					
				// These calls must follow the loop because they read the lists it just filled.
				groupResult = handleGroupSearch(gSFilter);
				roleResult = handleRoleSearch(gSFilter);
				// searchGroups runs only when the new filter holds at least one ordinary
				// criterion; when every criterion was a parent criterion, sResult stays
				// null and the merge starts from an empty list.
				if (newGroupSearchFilter.getElementSize() > 0 ) sResult = _gFactory.searchGroups(newGroupSearchFilter);
				
		    
		} catch (UMException ex) {
		    mTrace.infoT("findGroups", searchdata.toString(), ex);			
		    throw new UserManagementException(ex.getMessage());
		}
		
		// Results of the ordinary search form the base list that the parent results are merged
		// into.
		Vector mergeResults = new Vector(); 
		if (sResult != null) {
		    for (Iterator iter = sResult; iter.hasNext();) {
			    mergeResults.add((String) iter.next());	          
			}
		}
		
		// Search method 0 is treated as AND and any other value as OR; a single-criterion filter
		// is forced to OR, because adding one result to an empty base gives that result unchanged.
		boolean intersectionOp;
		if (gSFilter.getSearchMethod() == 0) intersectionOp = true;
		else intersectionOp = false;
		if (gSFilter.getElementSize() == 1) intersectionOp = false;

		
		// The flag is true when every criterion is a parent criterion, so the base is empty and a
		// plain retainAll would always give nothing. For example, an AND filter with one parent
		// group and one parent role: 2 == 1+1, so the group members are added; then 2 != 1, so the
		// role members are intersected with them.
		if (!groupSearchFilterElements.isEmpty()) mergeResults = combineResult(mergeResults,groupResult,intersectionOp, gSFilter.getElementSize() == (groupSearchFilterElements.size()+roleSearchFilterElements.size()));
		if (!roleSearchFilterElements.isEmpty()) mergeResults = combineResult(mergeResults,roleResult,intersectionOp, gSFilter.getElementSize() == (roleSearchFilterElements.size()));
		
		int resultSize = 0;
		
		// maxCount 0 means no limit; otherwise the first maxCount entries are kept in merge order,
		// e.g. 5 matches with maxCount 3 gives 3.
		if (maxCount == 0 || mergeResults.size() <= maxCount) resultSize = mergeResults.size();
		else resultSize = maxCount;
		   
		String[] result = new String[resultSize];
		for (int j = 0; j < resultSize; j++){
		    result[j] = utils.convertUMEIDintoPortalID((String) mergeResults.get(j));
		}	
		
		// The state is taken from the UME result when a UME search ran; otherwise it is set to 0.
		if (sResult != null) ((SearchGroup50_Impl)searchdata).setSearchResultState(sResult.getState());
		else ((SearchGroup50_Impl)searchdata).setSearchResultState(0);
		
		((SearchGroup50_Impl)searchdata).setResultPrincipals(result);
		if (mTrace.beInfo()) mTrace.infoT("findGroups", searchdata.toString());
		return result;
	}
	
    /**
     * Changes u in place and returns it. With u=[a,b] and v=[b,c], intersect gives [b], intersect
     * with singleResult gives [a,b,b,c], and union removes v before adding it so gives [a,b,c].
     */
    private Vector combineResult(Vector u, Vector v, boolean intersect, boolean singleResult) {
        
	    if (intersect)  {
	        
		    if (singleResult) u.addAll(v);
		    else u.retainAll(v);    
		}
		else {
		        u.removeAll(v);
		        u.addAll(v);
		}
		return u;
	}
	

	
	/**
	 * Each parent-role value is used as a UME role id: DIRECT_PARENT_ROLE reads direct group
	 * members and any other name reads nested ones. Under AND the first criterion seeds the result
	 * and later ones narrow it; otherwise results are joined without repeats. It returns an empty
	 * list when no role criteria exist.
	 */
	private Vector handleRoleSearch(IGroupSearchFilter groupSearchFilter) { 
	    
	    Vector roleResult = new Vector();
	    if (!roleSearchFilterElements.isEmpty()) { 
	        
		    try {
		        
		        Vector vec = new Vector();
			    boolean deepSearch;
			    com.sap.security.api.IRoleFactory roleFactory = com.sap.security.api.UMFactory.getRoleFactory();
			    
			    for (int i=0; i < roleSearchFilterElements.size(); i++) {
			        
			        vec.clear();
			        deepSearch = false;
			        ISearchAttribute sa = (ISearchAttribute) roleSearchFilterElements.get(i);
			        String attr = sa.getAttributeName();
			        if (attr.equalsIgnoreCase("DIRECT_PARENT_ROLE")) deepSearch = false;
				    else deepSearch = true;
						        
				    String umeRoleId = (String) sa.getAttributeValue();
				    com.sap.security.api.IRole aRole = roleFactory.getRole(umeRoleId);
			        
				    Iterator iter = aRole.getGroupMembers(deepSearch);
			        
				    while (iter.hasNext()) vec.add((String) iter.next()); 
			        
				    int searchMethod = groupSearchFilter.getSearchMethod();
			        if (searchMethod == 0) {
			            
				        if (i == 0) roleResult.addAll(vec);
					    else roleResult.retainAll(vec);    
				    }
				    
				    else {
				        
				        roleResult.removeAll(vec);
				        roleResult.addAll(vec);
				    }
			    }
			    return roleResult;
			} catch (UMException ex) {
			    mTrace.infoT("handleRoleSearch", groupSearchFilter.toString(), ex);			
			    // UMException is rethrown as the unchecked UserManagementRuntimeException, so it
			    // passes out of findGroups without being declared.
			    throw new UserManagementRuntimeException(ex.getMessage(), ex);
			}
	    }
	    else return roleResult;
	}
	
	
	/**
	 * Same algorithm as handleRoleSearch, but each value is a group id resolved through the
	 * wrapped group factory, and DIRECT_PARENT_GROUP selects direct members.
	 */
	private Vector handleGroupSearch(IGroupSearchFilter groupSearchFilter) {
	    
	    Vector groupResult = new Vector();
	    if (!groupSearchFilterElements.isEmpty()) { 
	        
		    try {
		        
		        Vector vec = new Vector();
			    boolean deepSearch;
			   
			    for (int i=0; i < groupSearchFilterElements.size(); i++) {
			        
			        vec.clear();
			        deepSearch = false;
			        ISearchAttribute sa = (ISearchAttribute) groupSearchFilterElements.get(i);
			        String attr = sa.getAttributeName();
			        if (attr.equalsIgnoreCase("DIRECT_PARENT_GROUP")) deepSearch = false;
				    else deepSearch = true;
						        
				    String umeGroupId = (String) sa.getAttributeValue();
				    com.sap.security.api.IGroup aGroup = _gFactory.getGroup(umeGroupId);
			        
				    Iterator iter = aGroup.getGroupMembers(deepSearch);
			        
				    while (iter.hasNext()) vec.add((String) iter.next()); 
			        
				    int searchMethod = groupSearchFilter.getSearchMethod();
			        if (searchMethod == 0) {
			            
				        if (i == 0) groupResult.addAll(vec);
					    else groupResult.retainAll(vec);    
				    }
				    
				    else {
				        
				        groupResult.removeAll(vec);
				        groupResult.addAll(vec);
				    }
			    }
			    return groupResult;
			} catch (UMException ex) {
			    mTrace.infoT("handleGroupSearch", groupSearchFilter.toString(), ex);			
			    throw new UserManagementRuntimeException(ex.getMessage(), ex);
			}
	    }
	    else return groupResult;
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupFactory#getSearchGroup()
	 */
	public ISearchGroup getSearchGroup() throws UserManagementException {
		return new SearchGroup50_Impl();
	}
	


	public com.sap.security.api.IGroup getUMEGroup(IGroup ep5Group) throws NoSuchGroupException {
	    
	    if (ep5Group == null) {
	        mTrace.infoT("getUMEGroup", "EP5 group is null");	        
	        throw new NoSuchGroupException("EP5 group is null: getUMEGroup(null)");
	    }
	    
	    // Dispatches on the concrete wrapper class; any other IGroup is cast to Group50_Impl, and
	    // a class that is none of the three fails that cast.
	    return ep5Group instanceof ModifyGroup50_Impl ? ((ModifyGroup50_Impl) ep5Group).getUMEGroup()
	        : ep5Group instanceof Group50Everybody_Impl ? ((Group50Everybody_Impl) ep5Group).getUMEGroup() : ((Group50_Impl) ep5Group).getUMEGroup();
	}
	
	
	public IGroup getEP5Group(com.sap.security.api.IGroup umeGroup) throws UserManagementException {
	    
	    if (umeGroup == null) return null; 
	    
	    // Mode 1 is passed to the id conversion; a null portal id gives null, and any other id is
	    // resolved through getGroup, so the built-in groups get the same mapping as a direct
	    // lookup.
	    String portalId = utils.convertUMEIDintoPortalID(((IPrincipal)umeGroup).getUniqueID(),1);
	    
	    try {
		    if (portalId != null) return getGroup(portalId);
		    else return null;
		}
	    catch (UserManagementException ex) {
	        mTrace.infoT("getEP5Group", umeGroup.toString(), ex);	        
		    throw new UserManagementException(ex.getMessage());
		}		
	}


	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
	 * inside the expression in getInstance.
	 */
	static Class classForName(String className) {
	    try {
	      return Class.forName(className);
	    }
	    catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }	
	
}
