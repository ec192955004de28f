/*
 * Abstract base for portal principals that keeps an id, a display id and the loaded profile data:
 * a role bag, an all-parent-groups bag, a namespace attribute bag and a user-mapping bag, plus
 * direct parent group and direct role sets. The constructor creates every container empty and
 * reads the namespace key and default role from the Parameters properties. Subclasses decide when
 * data is loaded through checkPopulateState, which getDisplayName and getRawUserMappingData call
 * before reading, and they supply key lookup, refresh, type and equality. The lock, populated and
 * trusted flags are plain state set by callers and subclasses.
 */
package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public abstract class WPPrincipal implements com.torberel.portal.security.usermanagement.IUMPrincipalEx,
		com.torberel.portal.security.usermanagement.IUMPrincipal {
	private static final Logger logger = new Logger(
			Logger.MSG_WARN, "WPPrincipal");

	static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Namespace key under which attributes such as displayname are stored and read; null when the
	 * ns_default property is absent or could not be read.
	 */
	protected String property_mapper = null;

	/**
	 * hashCode calls toLowerCase on this id, so it must be non-null before the principal is
	 * hashed.
	 */
	protected String _uniqueId = null; 

	protected String _displayId = null;
	
	/**
	 * Keyed by role name, each role holding named attribute values; getRoles and isInRole read its
	 * names, and getRoleAttributes and getValuesForRoleAttribute read its elements.
	 */
	protected WPDataBag _roleBag = null;

	/**
	 * Backs getGroups, getAllParentGroups and the exact-key check in isInGroup.
	 */
	protected WPDataBag _allParentGroupsBag = null;

	protected com.torberel.portal.security.usermanagement.WPDataBag _nameSpace = null;

	/**
	 * Keyed by application name; read by getRawUserMappingData.
	 */
	protected com.torberel.portal.security.usermanagement.WPDataBag _userMapping = null;

	protected boolean _locked = false;

	/**
	 * Read by subclasses' checkPopulateState to decide whether the profile still has to be loaded.
	 */
	protected boolean _isPopulated = false;

	protected boolean _isTrusted = false;

	protected boolean _isAnonymous = false;

	protected Collection _directParentGroups = null;

	protected Collection _directRoles = null;

	protected String _default_role = null;

	protected UserPersistenceManager upm = null;
	
	protected HashSet _toLowerGroupIds = null; // lower-cased parent group ids, used by isInGroup

	
	/**
	 * Every container is created empty here, so the bag and collection getters return non-null
	 * objects even before any data is loaded.
	 */
	public WPPrincipal(String uniqueId) {
		this._uniqueId = uniqueId;
		_displayId = uniqueId;
		_locked = false;
		_isPopulated = false;
		_roleBag = new WPDataBag();
		_allParentGroupsBag = new WPDataBag();
		_nameSpace = new com.torberel.portal.security.usermanagement.WPDataBag();
		_userMapping = new com.torberel.portal.security.usermanagement.WPDataBag();
		_directParentGroups = new HashSet();
		_directRoles = new HashSet();
		_toLowerGroupIds = new HashSet();
		upm = UserPersistenceManager.getInstance();
		// The two properties are read in separate try blocks, so an IOException on one is logged
		// as a warning and the other is still tried; the failed field stays null.
		try {
			property_mapper = Parameters.getProperties().getProperty(
					"ns_default");
		} catch (IOException e) {
			logger.log("IOException: could not read ns_default",
					Logger.MSG_WARN);
		}
		try {
			_default_role = Parameters.getProperties().getProperty(
					"default_role");
		} catch (IOException e) {
			logger.log("IOException: could not read default_role",
					Logger.MSG_WARN);
		}
		// Falls back to portal_user when the property is missing or its read failed.
		if (_default_role == null) {
			_default_role = "portal_user";
		}
	}

	public String getDefaultRole() {
		return _default_role;
	}

	public String getId() {
		return _uniqueId; 
	}

	public String getDisplayId() {
		return _displayId;
	}

	public void setId(String uniqueId) {
		_uniqueId = uniqueId;
	}

	public void setDisplayId(String displayId) {
		_displayId = displayId;
	}

	protected void setDisplayNameInternal(String displayName) {
		// Stored as a one-element array under displayname in the property_mapper namespace, which
		// is where WPRole's getValuesForKey looks.
		this._nameSpace.addElement(property_mapper, "displayname",
				new String[] { displayName });

	}

	public abstract String[] getKeys();

	public abstract String[] getValuesForKey(String datakey)
			throws UserManagementException;

	public abstract void refresh() throws UserManagementException;

	protected abstract void checkPopulateState();

	public abstract boolean isGroup();

	public abstract boolean equals(IUMPrincipal obj);
	

	/**
	 * Objects that are IUMPrincipal go to the subclass overload; anything else, including null, is
	 * unequal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IUMPrincipal)
			return equals((IUMPrincipal) obj);
		return false;
	}

	public abstract int getType();

	public abstract String getDescription();

	public String getDisplayName() {
		// Returns the first displayname value, or null when there is none or the lookup throws.
		checkPopulateState(); //fetch full profile
		try {
			String[] displayNameArray = this.getValuesForKey("displayname");
			if (displayNameArray != null && displayNameArray.length > 0)
				return displayNameArray[0];
		} catch (UserManagementException ex) {
			return null;
		}
		return null;
	}

	public String[] getGroups() {
		return this._allParentGroupsBag.getGroupNames();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(2000).append("WPPrincipal:"
				+ "\n");
		buf.append(" uniqueId  ... ").append(_uniqueId).append("\n");
		buf.append(" locked    ... ").append(_locked).append("\n");
		buf.append(" populated ... ").append(_isPopulated).append("\n");
		buf.append(" trusted ... ").append(_isTrusted).append("\n");
		buf.append(" Role      ... " + "\n");
		buf.append(_roleBag.toString()).append("\n");
		buf.append(" Group     ... " + "\n");
		buf.append(_allParentGroupsBag.toString()).append("\n");
		buf.append(" Namespace ... " + "\n");
		buf.append(_nameSpace.toString()).append("\n");
		return buf.toString();
	}

	public String getName() {
		return _uniqueId;
	}

	public int hashCode() {
		// Lower-casing makes ids that differ only in case hash alike, which matches the
		// case-insensitive id comparison in WPRole.equals.
		return _uniqueId.toLowerCase().hashCode();
	}

	public String[] getRoles() {
		return this._roleBag.getGroupNames();
	}

	public String[] getDirectRoles() 
	{
		// Copies the set into a new array, so changes to the array do not touch the set.
		return (String[]) _directRoles.toArray(new String[0]);
	}

	public String[] getRoleAttributes(String userRoleName) {
		return this._roleBag.getElementNames(userRoleName);
	}

	public String[] getValuesForRoleAttribute(String userRoleName, String attributeName) {
		return this._roleBag.getElement(userRoleName, attributeName);
	}
	
	public void setPopulated(boolean populated){
		this._isPopulated = populated;
	}
	
	public boolean getPopulated(){
		return _isPopulated;
	}
	
	public void setTrusted(boolean trusted){
		this._isTrusted = trusted;
	}
	
	public boolean getTrusted(){
		return _isTrusted;
	}
		
	
	public boolean isInGroup(String gid) 
	{
		// Each attempt tries the id as an exact key of the parent-group bag, then tries its
		// lower-cased form in the lower-case id set.
		boolean schrott = false;
		if (getGroupDataBag().containsKey(gid)
			|| getHashSet().contains(gid.toLowerCase()))
		{
			schrott = true;
		}
		else
			schrott = false;

		// Only when both checks miss is the id passed through trimDN and the same two checks
		// repeated; the debug log then reports the trimmed id.
		if (!schrott) 
		{
			//try with trimmed name
			if (logger.isInfo())
				logger.log("WPPrincipal : calling isInGroup with a trimmed name",Logger.MSG_INFO);
			
			gid = UserPersistenceManager.getInstance().trimDN(gid);
			if (getGroupDataBag().containsKey(gid)
				|| getHashSet().contains(gid.toLowerCase()))
				schrott = true;
			else
				schrott = false;
		}
		if (logger.isDebug()) 
		{
			if (schrott)
				logger.log(_uniqueId + " is in group " + gid, Logger.MSG_DEBUG, "isInGroup");
			else
				logger.log(_uniqueId + " is not in group " + gid, Logger.MSG_DEBUG, "isInGroup");
		}

		return schrott;
	}

	/**
	 * Get raw user mapping data
	 * @param application
	 * @return the element values by element name, or null if the application has no mapping
	 */
	public HashMap getRawUserMappingData(String application) 
	{
		// Loads the profile first, then copies each element of the application's mapping into a
		// new map of element name to its value array, so later changes to the map do not alter the
		// bag.
		checkPopulateState();
		if (!getUserMappingDataBag().containsKey(application))
		{
			return null;
		}
		HashMap result = new HashMap();
		String[] elementNames = 
			getUserMappingDataBag().getElementNames(application);
		for (int i = 0; i < elementNames.length; i++) 
		{
			result.put(elementNames[i], 
				getUserMappingDataBag().getElement(application,	elementNames[i]));				
		}
		return result;
	}
	public boolean isLocked() {
		return _locked;
	}
	
	public void setLock(boolean lock){
		
		if (lock == true)
			_locked = true;
		else
			_locked = false;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getRoleDataBag() {
		return _roleBag;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getGroupDataBag() {
		return _allParentGroupsBag;
	}

	/**
	 * The base class tracks no modifications, so this and the other getModified methods here
	 * return null.
	 */
	public com.torberel.portal.security.usermanagement.WPDataBag getModifiedRoleDataBag() {
		return null;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getModifiedGroupDataBag() {
		return null;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getModifiedUserMappingDataBag() {
		return null;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getNameSpaceDataBag() {
		return _nameSpace;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getUserMappingDataBag() {
		return _userMapping;
	}

	public com.torberel.portal.security.usermanagement.WPDataBag getModifiedNameSpaceDataBag() {
		return null;
	}

	public String[] getAllParentGroups() {
		return this._allParentGroupsBag.getGroupNames();
	}

	public String[] getDirectParentGroups() {
		String[] directGroups;
		// The constructor sets this set, so null is returned only if a subclass later replaced it
		// with null.
		if (_directParentGroups != null) {
			directGroups =
				(String[]) _directParentGroups.toArray(new String[0]);
			return directGroups;
		} else {
			return null;
		}
	}
	/** Returns the parent group ids in lower case.
	 * This is used by the isInGroup method.
	 * */
	public HashSet getHashSet() {
		return _toLowerGroupIds;
	}
	
	public Collection getDirectParentGroupsCollection() {
		return _directParentGroups;
	}

	public Collection getModifiedUnassignedRoles() {
		return null;
	}

	public Collection getDirectRolesCollection() {
		return _directRoles;
	}

	public boolean isInRole(String roleID) {
        // Exact, case-sensitive match against the role bag's names; an id that differs only in
        // case is not found.
        if(Arrays.asList(this._roleBag.getGroupNames()).contains(roleID)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Does nothing here.
	 * @param anyPrincipal
	 */
	public void init (IUMPrincipalEx anyPrincipal)
	{				
	}
	public Collection getDeletedUserMappings() 
	{
		return null;
	}

	protected void clear() 
	{
		// Empties the bags and direct sets but leaves the id and the lock, populated and trusted
		// flags unchanged.
		_roleBag.clear();
		_allParentGroupsBag.clear();
		_nameSpace.clear();
		_userMapping.clear();
		_directParentGroups.clear();
		_directRoles.clear();
	}
}
