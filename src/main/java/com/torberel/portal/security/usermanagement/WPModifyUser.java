/*
 * Gives an editable view of one user: reads are forwarded to a WPUser fetched from the default
 * WPUserFactory, and setters record changes for a later save. Each setter wraps its value in a
 * string array and hands it to the inherited setValuesForKey, mostly under the property_mapper
 * namespace. save first persists through UserPersistenceManager.updateUser. It then merges the
 * pending role, attribute, parent-group and user-mapping changes into the delegate's bags, updates
 * the role cache and clears the pending state. The anonymous user cannot be edited this way.
 */
package com.torberel.portal.security.usermanagement;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * This class is used for modyfing user values.<br/>
 * It implements IModifyUser interface and contains a reference to the original WPUser
 * but only the non-overwritten methods from IUser are forwarded to the WPUser.
 */
public class WPModifyUser extends WPModifyPrincipal implements IUserEx, IModifyUser {
	private static final Logger logger = new Logger(Logger.MSG_WARN, "WPModifyUser");

	/**
	 * Refuses anonymous in any letter case after logging it. Otherwise the delegate is whatever
	 * getUserInternal of the default factory returns, and the cast requires that factory to be a
	 * WPUserFactory.
	 */
	public WPModifyUser(String uid) throws UserManagementException {
		if (!uid.equalsIgnoreCase("anonymous")) {
			_delegate = ((WPUserFactory)UMFactory.getInstance().getDefaultFactory()).getUserInternal(uid);
		} else {
			logger.log("cannot create modifyUser ANONYMOUS", Logger.MSG_ERR, "WPModifyUser");
			throw new UserManagementException("cannot create modifyUser ANONYMOUS");
		}
	}

	/**
	 * Only the id of user is used; the delegate comes from getUserInternal exactly as in the id
	 * constructor.
	 */
	public WPModifyUser(IUser user) throws UserManagementException {
		if (!user.getId().equalsIgnoreCase("anonymous")) {
			_delegate = ((WPUserFactory)UMFactory.getInstance().getDefaultFactory()).getUserInternal(user.getId());
		} else {
			logger.log("cannot create modifyUser ANONYMOUS", Logger.MSG_ERR, "WPModifyUser");
			throw new UserManagementException("cannot create modifyUser ANONYMOUS");
		}
	}

	public String getDefaultRole() {
		return ((WPUser) _delegate).getDefaultRole();
	}
	
	public boolean isServiceUser() {
		return ((WPUser) _delegate).isServiceUser();
	}
	
	public String[] getNamespaces() {
		return ((WPUser) _delegate).getNamespaces();
	}

	public String getDefaultNamespace() {
		return ((WPUser) _delegate).getDefaultNamespace();
	}

	public String[] getKeys(String namespace) {
		return ((WPUser) _delegate).getKeys(namespace);
	}

	public String[] getValuesForKey(String namespace, String datakey) {
		return ((WPUser) _delegate).getValuesForKey(namespace, datakey);
	}
	
	public ILogonDataBroker getMappingInfo() {
		return ((WPUser) _delegate).getMappingInfo();
	}

	public Locale getLocale() {
		return ((WPUser) _delegate).getLocale();
	}

	public DateFormat getDateFormat() {
		return ((WPUser) _delegate).getDateFormat();
	}

	public TimeZone getTimeZoneObject() {
		return ((WPUser) _delegate).getTimeZoneObject();
	}

	public WPDataBag getNameSpaceDataBag() {
		return ((WPUser) _delegate).getNameSpaceDataBag();
	}

	public String getFirstName() {
		return ((WPUser) _delegate).getFirstName();
	}
	public String getLastName() {
		return ((WPUser) _delegate).getLastName();
	}
	public String getSalutation() {
		return ((WPUser) _delegate).getSalutation();
	}
	public String getTitle() {
		return ((WPUser) _delegate).getTitle();
	}
	public String getPreferredLanguage() {
		return ((WPUser) _delegate).getPreferredLanguage();
	}
	public String getCurrency() {
		return ((WPUser) _delegate).getCurrency();
	}
	public String[] getEmail() {
		return ((WPUser) _delegate).getEmail();
	}
	public String[] getTelephone() {
		return ((WPUser) _delegate).getTelephone();
	}
	public String[] getMobile() {
		return ((WPUser) _delegate).getMobile();
	}
	public String[] getFax() {
		return ((WPUser) _delegate).getFax();
	}
	public String getStreetAddress() {
		return ((WPUser) _delegate).getStreetAddress();
	}
	public String getCity() {
		return ((WPUser) _delegate).getCity();
	}
	public String getZip() {
		return ((WPUser) _delegate).getZip();
	}
	public String getCountry() {
		return ((WPUser) _delegate).getCountry();
	}
	public String getState() {
		return ((WPUser) _delegate).getState();
	}
	public String getPosition() {
		return ((WPUser) _delegate).getPosition();
	}
	public String getDepartment() {
		return ((WPUser) _delegate).getDepartment();
	}
	/**
	 * Transient attributes bypass the pending changes: set and remove act on the delegate at once,
	 * and save does not touch them.
	 */
	public Object getTransientAttribute(String key) {
		return ((WPUser) _delegate).getTransientAttribute(key);
	}
	public void setTransientAttribute(String key, Object value) {
		((WPUser) _delegate).setTransientAttribute(key, value);
	}
	public void removeTransientAttribute(String key) {
		((WPUser) _delegate).removeTransientAttribute(key);
	}
	public Enumeration getTransientAttributeNames(){
		return ((WPUser) _delegate).getTransientAttributeNames();
	}

	// since we only work with the id of the user we use some default implementation of equals.
	public boolean equals(IUMPrincipal obj) {
		boolean rc = false;
		// Matches only another IModifyUser whose id is equal ignoring case. As an overload of
		// equals, it is not used by collections that call equals(Object).
		if (obj instanceof IModifyUser) {
			if (((IModifyUser) obj).getId().equalsIgnoreCase(this.getId())) {
				rc = true;
			}
		}
		return rc;
	}
	
	public String getCompanyName() {
		return ((WPUser) _delegate).getCompanyName();
	}
 	public String getPobox() {
		return ((WPUser) _delegate).getPobox();
	}
	
	public int getType() {
		return ((WPUser) _delegate).getType();
	}

	public String getDisplayName() {
		return ((WPUser) _delegate).getDisplayName();
	}

	public String getDescription() {
		return ((WPUser) _delegate).getDescription();
	}
	
	public int getAccessibilityLevel() {
		return ((IUser)_delegate).getAccessibilityLevel();
	}
	
	public boolean isSuperAdminUser() {
		return ((IUserEx)_delegate).isSuperAdminUser();
	}

	/**
	 * Returns the id as the name.
	 */
	public String getName() {
		return _delegate.getId();
	}

	public void setLocale(Locale locale) throws UserManagementException {
		// Locale.toString gives, for example, de_DE for German in Germany. If
		// checkDataSourcesForAttribute(0, "locale") reports the attribute, the value goes under
		// property_mapper; otherwise it goes to the fixed package namespace.
		String myString = locale.toString();
		String[] values = new String[1];
		values[0] = myString;

		if (UserPersistenceManager.getInstance().checkDataSourcesForAttribute(0, "locale")) {
			setValuesForKey(property_mapper, "locale", values);
		} else {
			setValuesForKey("com.torberel.portal.security.usermanagement", "locale", values);
		}
	}

	public void setDateFormat(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "dateformat", values);
	}

	

	/**
	 * The id is accepted only if it matches an entry of TimeZone.getAvailableIDs ignoring case,
	 * and the caller's spelling is stored; for example, europe/berlin is accepted and saved as
	 * europe/berlin. A null or unknown id matches nothing, so it is logged and rejected before
	 * anything is recorded.
	 */
	public void setTimeZone(String timezone) throws UserManagementException {
		boolean found = false;

		String[] allZones = TimeZone.getAvailableIDs();
		for (int i = 0; i < allZones.length; i++) {
			if (allZones[i].equalsIgnoreCase(timezone)) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			logger.log(
				"Timezone \"" + timezone + "\" not supported. Available TimeZone Ids " + allZones.toString(),
				Logger.MSG_ERR,
				"setTimeZone");
			throw new UserManagementException("Timezone \"" + timezone + "\" not supported.");
		}

		String[] values = new String[1];
		values[0] = timezone;
		setValuesForKey(property_mapper, "timezone", values);
	}

	public String toString() {
		// Combines the namespace in use, the pending state printed by the superclass and the
		// delegate's own text.
		StringBuffer buf = new StringBuffer();
		buf.append("WPModifyUser default_namespace: ").append(property_mapper).append("\n"); 
		buf.append(super.toString());
		buf.append(((WPUser) _delegate).toString()); 
		return buf.toString();	
	}

	public void setDescription(String description) throws UserManagementException {
		String[] values = new String[1];
		values[0] = description;
		setValuesForKey(property_mapper, "description", values);
	}

	public boolean isGroup() {
		return false;
	}

	public void save() throws UserManagementException {
		// Persists first. On failure the cached entry for this user is invalidated and the error
		// rethrown, leaving the delegate and the pending changes untouched.
		UserPersistenceManager upm = UserPersistenceManager.getInstance();
		try {
			upm.updateUser(this);
		} catch (UserManagementException e) {
			logger.log("Could not save user: " + e.getMessage() + toString(), Logger.MSG_ERR);
			upm.invalidateCache(this.getId(),CacheEntry2.USER);
			throw e;
		}
		// refill the role bag
		_delegate._roleBag.remove(_modUnassignedRoles);
    _delegate._roleBag.fill(_modRoleBag);

    // drop the unassigned roles from the direct roles
    _delegate._directRoles.removeAll(_modUnassignedRoles);
        
    //fill the direct roles also 
    String[] modRoles = _modRoleBag.getGroupNames();
    if (modRoles!=null) {
      for (int i = 0;i<modRoles.length;i++) {
        _delegate._directRoles.add(modRoles[i]);
       }
     }

		// refill the attributes
		_delegate._nameSpace.fill(_modNameSpace);

		// refill the parent groups
		_delegate._allParentGroupsBag.fill(_modGroupBag);

		// refill the user mappings
		_delegate._userMapping.remove(_delUserMapping);
		_delegate._userMapping.fill(_modUserMapping);

		// The cache update reads _modRoleBag and _modUnassignedRoles, so it must run before
		// super.clear resets them.
		upm.updateRolesOfPrincipalInCache(getId(), _modRoleBag, _modUnassignedRoles, CacheEntry2.USER);
		logger.log("SAVED User: " + toString() + "\n delegate user:" + _delegate.toString(), Logger.MSG_INFO, "save");

		// Only the superclass state is cleared; this class keeps no pending sets of its own.
		super.clear();
	}

	public void setCity(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "city", values);
	}

	public void setCountry(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "country", values);
	}

	public void setCurrency(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "currency", values);
	}

	public void setDepartment(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "department", values);
	}

	/**
	 * Single-value setters replace the key with a one-element array, while the array overloads
	 * pass the caller's array as given.
	 */
	public void setEmail(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "email", values);
	}

    public void setEmail(String[] value) throws UserManagementException {
        setValuesForKey(property_mapper, "email", value);
    }

	public void setFax(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "fax", values);
	}

	public void setFax(String[] value) throws UserManagementException {
		setValuesForKey(property_mapper, "fax", value);
	}

	public void setFirstName(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "firstname", values);
	}

	public void setLastName(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "lastname", values);
	}

	public void setMobile(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "mobile", values);
	}

    public void setMobile(String[] value) throws UserManagementException {
        setValuesForKey(property_mapper, "mobile", value);
    }
	public void setPosition(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "position", values);
	}

	public void setPreferredLanguage(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "preferredlanguage", values);
	}

	public void setState(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "state", values);
	}

	public void setStreetAddress(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "streetaddress", values);
	}

	public void setTelephone(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "telephone", values);
	}

   public void setTelephone(String[] value) throws UserManagementException {
        setValuesForKey(property_mapper, "telephone", value);
    }

	public void setTitle(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "title", values);
	}
	public void setZip(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "zip", values);
	}
	public void setSalutation(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "salutation", values);
	}

	public boolean isAuthenticated() {
		return ((WPUser) _delegate).isAuthenticated();
	}

	public boolean isAdmin() {
		return ((WPUser) _delegate).isAdmin();
	}

	public boolean isExternal() {
		return ((WPUser) _delegate).isExternal();
	}


	/**
	 * Stored under the key company, not companyname.
	 */
	public void setCompanyName(String value) throws UserManagementException  {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "company", values);
	}

	public void setPobox(String value) throws UserManagementException {
		String[] values = new String[1];
		values[0] = value;
		setValuesForKey(property_mapper, "pobox", values);
	}

	/**
	 * Exposes the underlying user object rather than this editable view.
	 */
	public IUser getDelegate(){
		return (IUser)_delegate;
	}

	/**
	 * Integer.toString gives the decimal text, so 2 becomes "2". Unlike most setters, the value
	 * goes to the fixed package namespace rather than property_mapper.
	 */
	public void setAccessibilityLevel(int value) throws UserManagementException {
		String strValue = null;
		try {
			strValue = Integer.toString(value);
		} catch (Exception ex){
			logger.log("Bad format of AccessibilityLevel "+value+ex.toString(),Logger.MSG_WARN, "setAccessibilityLevel");
		}

		String[] values = new String[1];
		values[0] = strValue;
		setValuesForKey("com.torberel.portal.security.usermanagement", "accessibilitylevel", values);
	}
	/**
	 * Writes the flag to the delegate directly instead of recording it through setValuesForKey, so
	 * it applies to the delegate at once.
	 */
	public void setExternal(boolean isExternal) {
		((WPUser) _delegate).setExternal(isExternal);
	}

	
}
