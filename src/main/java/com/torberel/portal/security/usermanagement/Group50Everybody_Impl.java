package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

/**
 * <P><code>Group50Everybody_Impl</code> is singleton impl class for group50Everybody.
 * Implements <CODE>IGroup</CODE> Interface (<code>com.torberel.portal.security.usermanagement.IGroup</code>).
 */

public class Group50Everybody_Impl implements IGroup, IUMEPrincipal
{
	public static final String VERSIONSTRING
         = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/Group50Everybody_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	private String groupID = null;
	private com.sap.security.api.IGroupFactory factory = null;
	private final static Utils utils = new Utils();
	private static Group50Everybody_Impl _instance;

	/**
	 * Resolves the built-in everyone group once and keeps only its unique ID; every later call
	 * fetches the group again through the factory by that ID.
	 */
	private Group50Everybody_Impl() throws UserManagementException
	{
		com.sap.security.api.IGroup group = null;
		try
        {
			factory = com.sap.security.api.UMFactory.getGroupFactory();
			group = factory.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE");
			groupID = ((IPrincipal)group).getUniqueID();
		}
		catch (com.sap.security.api.UMException ume)
        {
			mTrace.infoT("Group50Everybody_Impl", ume);
          // Only the message is kept; the cause of the UMException is not chained.
          throw new com.torberel.portal.security.usermanagement.UserManagementException(ume.getMessage());
		}
		if (group == null)
        {
			String msgError = "Cannot create object Group50Everybody_Impl for group EVERYBODY ";
			mTrace.infoT("Group50Everybody_Impl", msgError);
			throw new UserManagementException(msgError);
		}
	}

	/**
	 * The instance is created on first use; if the constructor throws, _instance stays null and
	 * the next call tries again.
	 */
	public static synchronized IGroup getInstance() throws UserManagementException
	{
		if (null == _instance)
        {
			synchronized(group50EverybodyImplClass == null
                    ? group50EverybodyImplClass =
                    classForName("com.torberel.portal.security.usermanagement.Group50Everybody_Impl")
                    : group50EverybodyImplClass){

				if (null == _instance) {
					_instance = new Group50Everybody_Impl();
				}
			}
		}
		return _instance;
	}

	/**
	 * <CODE>getUsers</CODE> method return an array of users that are mambers
	 * of this group, not including inherited members.
	 * @return returns an array of users
	 */
	public String[] getUsers()
	{
		String[] usersUniqueIDs = null;
		try
		{
			// false means direct members only; getDirectChildUsers returns exactly the same
			// result.
			java.util.Iterator itUniqueIDs = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getUserMembers(false);
			usersUniqueIDs = utils.convertUniqueIDsOfUserToUserLogonIds(itUniqueIDs);
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getUsers",groupID,umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return usersUniqueIDs;
	}


	/*
	 * This method has no meaning for group50Everybody_Impl.
	 */
	public String[] getChildGroups()
	{
		return null;
	}

	/*
	 * This method has no meaning for group50Everybody_Impl.
	 */
	public String[] getParentGroups()
	{
		return null;
	}


	/**
	 * <CODE>containsUser</CODE> method checks if the given user is the member of this group.
	 * @param uid Logon Id of a user
	 * @return true if the user is a member of this group
	 */
	public boolean containsUser(String uid)
	{
		// Every user is considered a member of this group, whatever the uid, including null.
		return true;
	}


	/**
	 * This method has no meaning for group50Everybody_Impl.
	 */
	public boolean containsGroup(String gid)
	{
		return false;
	}


	/**
	 * <CODE>getAllChildGroups</CODE> method not meaningful for this class, return NULL.
	 * @return NULL
	 */
	public String[] getAllChildGroups()
	{
		return null;
	}


	/**
	 * <CODE>getDirectChildGroups</CODE> method not meaningful for this class, return NULL.
	 * @return NULL
	 */
	public String[] getDirectChildGroups()
	{
		return null;
	}


	/**
	 * <CODE>getAllChildUsers</CODE> method return an array of users that are mambers
	 * of this group, including all inherited members (ascendants).
	 * @return returns an array of users
	 */
	public String[] getAllChildUsers()
	{
		String[] childUsers = null;
		try
		{
			// true includes inherited members, so the result can be larger than getUsers.
			java.util.Iterator itUniqueIDs = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getUserMembers(true);
			childUsers = utils.convertUniqueIDsOfUserToUserLogonIds(itUniqueIDs);
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getAllChildUsers",groupID, umex);
      //catch here, throw at runtime
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return childUsers;
	}


	/** <CODE>getDirectChildUsers</CODE> method return an array of users that are mambers
	 * of this group. no inherited members returned.
	 * @return returns an array of users
	 */
	public String[] getDirectChildUsers()
	{
	     String[] usersUniqueIDs = null;
		try
		{
            java.util.Iterator itUniqueIDs = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getUserMembers(false);
			usersUniqueIDs = utils.convertUniqueIDsOfUserToUserLogonIds(itUniqueIDs);

		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getDirectChildUsers",groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return usersUniqueIDs;
	}

	/**
	 * <CODE>isInRole</CODE> method check if this group is a member of specified role
	 * @param roleID recieve role name
	 * @return true if this group a member of specified role
	 */
	public boolean isInRole(String roleID)
	{
		boolean isIn = false;
		try
		{
			// Portal role ID is first converted into the UME unique ID; the membership check then
			// includes indirect assignment (true).
			String roleUniqueID = utils.convertPortalIDintoUMEID(roleID,Constants.ROLE) ;
			isIn = (factory.getGroup(groupID)).isMemberOfRole(roleUniqueID,true);
		}
		catch (com.sap.security.api.UMException umex)
        {
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("groupID: ").append(groupID)
				.append(" roleID: ").append(roleID);
			mTrace.infoT("isInRole",strBuf.toString(), umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return isIn;
	}


	/**
	 * <CODE>getId</CODE> method not meaningful for this class, return constant string.
	 * @return String
	 */
	public String getId()
	{
		// Fixed portal ID, used by equals(IUMPrincipal) for a case-insensitive comparison.
		return "everybody";
	}


	/**
	 * <CODE>getDisplayId</CODE> method recieve the display name for this group
	 * @return display name
	 */
	public String getDisplayId()
	{
		String displayName = null;
		try
		{
			displayName = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getDisplayName();
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getDisplayId",groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return displayName;
	}


	public String getDisplayName()
	{
		String displayName = null;
		try
		{
			displayName = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getDisplayName();
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getDisplayName",groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return displayName;
	}

	/**
	 * <CODE>getRoles</CODE> method returns an array of roles for this group, include
	 * roles inherited from parent groups.
	 * @return array of roles string IDs.
	 */
	public String[] getRoles()
	{
    	String[] roles = null;
		try
		{
			java.util.Iterator itRoles = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getRoles(true);
			// Role unique IDs are turned back into portal unique names, so callers get portal IDs
			// and not UME IDs.
			roles = utils.convertUniqueIDsToUniqueNames(itRoles,Constants.ROLE);
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getRoles",groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return roles;
	}


	/**
	 * <CODE>getDirectRoles</CODE> method returns an array of roles for this group, not include
	 * roles inherited from parent groups.
	 * @return array of roles string IDs.
	 */
	public String[] getDirectRoles()
    {
        String[] roles = null;
		try
		{
			java.util.Iterator itRoles = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getRoles(false);
			roles = utils.convertUniqueIDsToUniqueNames(itRoles,Constants.ROLE);
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getDirectRoles",groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return roles;
	}

	/**
	 * This method has no meaning for group50Everybody_Impl.
	 */
	public String[] getGroups()
	{
		return null;
	}

	public String[] getValuesForKey (String datakey) throws UserManagementException
	{
		String[] values = null;
		try
		{
			// Attributes are read from a different namespace than getDefaultRole, which uses
			// PRIVATE_NAMESPACE.
			values=((com.sap.security.api.IGroup)factory.getGroup(groupID)).getAttribute("com.sap.security.core.usermanagement",datakey);
		}
		catch (com.sap.security.api.UMException umex)
        {
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("groupID: ").append(groupID)
				.append(" datakey: ").append(datakey);
			mTrace.infoT("getValuesForKey",strBuf.toString(), umex);
			// Checked exception here, unlike most getters, which wrap failures in
			// UserManagementRuntimeException.
			throw new UserManagementException(umex.getMessage());
		}
		return values;
	}

	public String[] getKeys()
	{
        String[] dataKeys = null;
		try
		{
			dataKeys=((com.sap.security.api.IGroup)factory.getGroup(groupID)).getAttributeNames("com.sap.security.core.usermanagement");
		}
		catch (com.sap.security.api.UMException umex)
        {
			mTrace.infoT("getKeys",groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
 	    return dataKeys;
	}

	/**
     * Refresh (re-load) this group (to invalidate caching)
     */
	public void refresh() throws UserManagementException
    {

		try
		{
			((com.sap.security.api.IGroup)factory.getGroup(groupID)).refresh();
		}
		catch (UMException ex) {
			mTrace.infoT("refresh", groupID, ex);
			throw new UserManagementException(ex.getMessage());
		}
	}

	public boolean isInGroup(String id) {
		return false;
	}

	public boolean isGroup() {
		return true;
	}

	public int getType() {
    	return Constants.GROUP;
	}

	/**
	 * Equality rests on the portal ID only, compared ignoring case, so any principal whose getId
	 * is "everybody" in any case counts as equal.
	 */
	public boolean equals(IUMPrincipal principal) {
		boolean rc = false;
		if (principal != null) {
			if (principal.getId() != null) {
				if (principal.getId().equalsIgnoreCase(getId())) {
					rc = true;
				}
			}
  		}
		return rc;
	}
	/**
	 * Hashes the UME unique ID, while equals compares the portal ID, so equal objects with
	 * different UME IDs can hash differently.
	 */
	public int hashCode() { return groupID.hashCode(); }

	public boolean equals(Object another) {
		boolean rc = false;
        if (another != null) {
            if (another instanceof IGroup) {
                // The cast makes the IUMPrincipal overload be chosen, if IGroup extends it;
                // without the cast this would call itself.
                rc = equals((IGroup)another);
            }
        }
        return rc;
    }

	    /**
     * This method has no meaning for group50Everybody_Impl.
     */
	public String[] getAllParentGroups() {
		return null;
	}

	/**
     * This method has no meaning for group50Everybody_Impl.
     */
	public String[] getDirectParentGroups() {
		return null;
	}

    public String getDescription() {
        try {
            return factory.getGroup(this.groupID).getDescription();
        }
		catch (UMException umex) {

			mTrace.infoT("getDescription", groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
	}

    public String getDefaultRole() {
		String dRole = null;
        try {
			// Takes the first value only; if the attribute is absent, the lookup may return null
			// and null is returned.
			String[] dRoles = ((com.sap.security.api.IGroup)factory.getGroup(groupID)).getAttribute(Constants.PRIVATE_NAMESPACE,
				Constants.DEFAULT_ROLE);
			if (dRoles != null) {
				dRole = dRoles[0];
			}
        }
		catch (UMException umex) {
			mTrace.infoT("getDefaultRole", groupID, umex);
			throw new UserManagementRuntimeException(umex.getMessage(), umex);
		}
		return dRole;
	}

  public String[] getRoleAttributes(String userRoleName)
  {
      throw new UnsupportedOperationException("Method getRoleAttributes() not supported for groups.");
  }

  public java.util.HashMap getRawUserMappingData(String application)
  {
    try
    {
      com.sap.security.api.umap.IUserMapping umap = com.sap.security.api.UMFactory.getUserMapping();
      // The mapping data is looked up for the everyone group itself, not for a user; enrich fills
      // the new map.
      com.sap.security.api.umap.IUserMappingData umapData= umap.getUserMappingData(application, factory.getGroup(groupID),null);
      java.util.HashMap hMap = new java.util.HashMap();
      umapData.enrich(hMap);
      return hMap;
    }
    catch (com.sap.security.api.umap.NoLogonDataAvailableException ex)
    {
      StringBuffer strBuf = new StringBuffer();
     	strBuf.append("groupID: ").append(groupID)
     	  .append(" application: ").append(application);
     	mTrace.infoT("getRawUserMappingData",strBuf.toString(), ex);
     	// This path keeps only the message; the NoLogonDataAvailableException is not chained as
     	// cause.
     	throw new UserManagementRuntimeException(ex.getMessage());
    }
    catch (com.sap.security.api.UMException umex)
    {
      StringBuffer strBuf = new StringBuffer();
    	strBuf.append("groupID: ").append(groupID)
    		.append(" application: ").append(application);
    	mTrace.infoT("getRawUserMappingData",strBuf.toString(), umex);
    	throw new UserManagementRuntimeException(umex.getMessage(), umex);
    }
  }

  public String[] getValuesForRoleAttribute(String userRoleName, String attributeName)
  {
      throw new UnsupportedOperationException("Method getValuesForRoleAttribute() not supported for groups.");
  }

    public com.sap.security.api.IGroup getUMEGroup() {
        try {
            return this.factory.getGroup(this.groupID);
        }
        catch (UMException umex) {
            mTrace.infoT("getUMEGroup", groupID, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
    }
    
  /**
   * UME unique ID resolved in the constructor, not the portal ID returned by getId.
   */
  public String getUMEId() {
    return this.groupID;
  }

  //new ClassName().getClass()-s can be replaces by this:

  static Class classForName(String className) {
	  try {
		  return Class.forName(className);
	  }
	  catch(ClassNotFoundException e) {
		  throw new NoClassDefFoundError(e.getMessage());
	  }
  }

  static Class group50EverybodyImplClass;


}
