package com.torberel.portal.security.usermanagement;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * WrappedUser is a wrapper for a portal user.
 * It only keeps the user id and fetches the user from the
 * WPUserFactory on every call.
 * </p>
 */
public class WrappedUser implements IUser {
  private String m_UserId = null;

  /**
   * Shared by all instances and set by the first constructor to run. Methods rely on a constructor
   * having run before they use it.
   */
  private static WPUserFactory userFactory = null;

  private static final Logger logger = new Logger(Logger.MSG_WARN, "WrappedUser");

  /**
   * Transient attributes live only in this wrapper instance and are never passed to the factory.
   * Two wrappers for the same id do not share them.
   */
  private Hashtable _transientAttributeHashtable = null;
  
  private int m_hashCode;

  public WrappedUser(String uid) {
    // Guards the one-time fetch of the shared factory, so concurrent first constructions assign it
    // once. Every later instance reuses the same static factory.
    synchronized (getClass()) {
      if (userFactory == null) {
        userFactory = (WPUserFactory)UMFactory.getInstance().getDefaultFactory();
      }
    }

    try {
      // The stored id is the one the factory returns, not the uid argument, so equality and
      // hashing use the factory's form of the id. If the lookup throws, the exception is only
      // logged: the id stays null, the hash code stays 0 and the transient table stays null.
      m_UserId = userFactory.getUserInternal(uid).getId();
      m_hashCode = m_UserId.hashCode();
      _transientAttributeHashtable = new Hashtable();
    } catch (UserManagementException ex) {
      // Construction never fails outward. Callers get a wrapper with a null id, which they can
      // detect through getId().
      logger.log("Exception " + ex + " occured for user " + "\"" + uid + "\"", Logger.MSG_ERR, "WrappedUser");
    }
  }

  /**
   * Returns an array of Namespaces this user belongs to.
   *
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getNamespaces() {
    // Every delegating method fetches the user from the factory again, so each call sees the
    // factory's current state. A failed lookup is logged, not rethrown, and the method returns its
    // fallback value instead.
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getNamespaces();
    return null;
  }

  /**
   * Returns the description of this user
   *
   * @return String or <code>null</code> if no data available
   */
  public String getDescription() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDescription();
    return null;
  }

  /**
   * Returns the map of raw mapping data for this user for a specific application object
   *
   * @return HashMap or <code>null</code> if no data available
   */
  public HashMap getRawUserMappingData(String applicationName) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getRawUserMappingData(applicationName);
    return null;
  }

  /**
   * Returns an array of all group (id`s) this user directly belongs to
   *
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getDirectParentGroups() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDirectParentGroups();
    return null;
  }

  /**
   * Returns an array of all group (id`s) this user directly or indirectly belongs to
   *
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getAllParentGroups() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getAllParentGroups();
    return null;
  }

  /**
   * Returns the principal name (display name) of this user
   *
   * @return String or <code>null</code> if no data available
   */
  public String getDisplayName() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDisplayName();
    return null;
  }

  /**
   * Returns the unique display id of this user
   *
   * @return String or <code>null</code> if no data available
   */
  public String getDisplayId() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDisplayId();
    return null;
  }

  public String getId() {
    // Returns the cached id without calling the factory. It is null if the constructor's lookup
    // failed.
    return this.m_UserId;
  }

  public int getType() {
    return 0;
  }

  public boolean isInGroup(String groupname) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    // A failed lookup reads as "not a member", so callers cannot tell an error from a negative
    // answer.
    if (usr != null)
      return usr.isInGroup(groupname);

    return false;
  }

  /**
   * Returns the default namespace, if one is assigned
   *
   * @return String or <code>null</code> if no data available
   */
  public String getDefaultNamespace() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDefaultNamespace();
    return null;
  }

  /**
   * Returns the attached role attributes (custom data set)
   *
   * @param role, the role in question
   * @return String[] of Attributes for the given role or <code>null</code> if no data available
   */
  public String[] getRoleAttributes(String role) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getRoleAttributes(role);
    return null;
  }

  /**
   * Returns an array of all roles this user directly belongs to
   *
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getDirectRoles() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDirectRoles();
    return null;
  }

  /**
   * Returns an array of all roles this user directly or indirectly belongs to
   *
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getRoles() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getRoles();
    return null;
  }

  /**
   * Returns the default role, if one is assigned
   *
   * @return String or <code>null</code> if no data available
   */
  public String getDefaultRole() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDefaultRole();
    return null;
  }

  /**
   * Returns the principal name of this user
   *
   * @return String or <code>null</code> if no data available
   */
  public String getName() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getName();
    return null;
  }

  /**
   * checks if a user is in a certain role
   *
   * @return true, if the user is a member of the given role, false if not
   */
  public boolean isInRole(String role) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    // As with groups, a failed lookup yields false rather than an exception.
    if (usr != null)
      return usr.isInRole(role);
    return false;
  }

  /**
   * returns a value that is specified for a key AND a role
   * @param role, the role in question
   * @param key, the required key
   * @return String[] if a value is found for this role, null otherwise
   */
  public String[] getValuesForRoleAttribute(String role, String key) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getValuesForRoleAttribute(role, key);
    return null;
  }

  /**
   * Returns an array of all keys available in a specified namespace
   *
   * @param namespace, the namespace in question
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getKeys(String namespace) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getKeys(namespace);
    return null;
  }

  /**
   * Returns an array of all groups this user directly or indirectly belongs to
   *
   * @return String[] or <code>null</code> if no data available
   */
  public String[] getGroups() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getGroups();
    return null;
  }

  /**
   * Returns the values for a given key.
   * It will always return a <code>String</code> array,
   * in case of a multivalue attribute, all of the values are
   * returned; in case of a single-value key, always the first
   * value is returned.
   *
   * @param key, the key that is searched for
   * @return String[] or <code>null</code> if no data is available
   */
  public String[] getValuesForKey(String namespace, String key) {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getValuesForKey(namespace, key);
    return null;
  }

  /**
   * returns a formatted string of this object
   */
  public String toString() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    // Falls back from the live user's text to the cached id, then to the Object-style form. The
    // last branch is reached only when construction failed, so the hash code is 0 and the result
    // is the class name followed by "@0".
    if (usr != null)
      return usr.toString();
    else if (m_UserId != null)
      return m_UserId;
    else
      return getClass().getName() + '@' + Integer.toHexString(hashCode());
  }

  /**
   * returns the mapping info object of this user
   */
  public ILogonDataBroker getMappingInfo() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getMappingInfo();
    return null;
  }

  /**
   * returns a locale object
   */
  public Locale getLocale() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getLocale();
    return null;
  }

  /**
   * returns the given format for dates
   */
  public DateFormat getDateFormat() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDateFormat();
    return null;
  }

  /**
   * returns the User's time zone
   */
  public TimeZone getTimeZoneObject() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getTimeZoneObject();
    return null;
  }

	/**
	 * Refreshes the IUMPrincipal
	 */
	public void refresh() throws UserManagementException{
		// Despite the throws clause, a failed lookup is logged and swallowed. Only the fetched
		// user's own refresh can propagate a UserManagementException.
		IUser usr = null;
		try {
			usr = userFactory.getUserInternal(m_UserId);
		} catch (UserManagementException ex) {
			logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
		}
		if (usr != null)
			usr.refresh();
	}
  
     /**
      * a user is never a group<p>
      *
      * @return always false
      */
    public boolean isGroup() {
        // Fixed for this type. No factory call is made.
        return false;
    }
   
     /**
      * compares this user with the given one<p>
      *
      * @return boolean if both id's are equal
      */
    public boolean equals(IUMPrincipal obj) {
        // Ids are compared ignoring case, so a user with id "ADMIN" equals a user with id "admin".
        // If this wrapper's id is null, equalsIgnoreCase(null) returns false. If the other user's
        // id is null, this throws NullPointerException.
        boolean rc = false;
        if (obj instanceof IUser)
            if (((IUser)obj).getId().equalsIgnoreCase(this.getId()))
                rc = true;
        return rc;
    }
    
    /**
     * Anything that is not an IUser is unequal. IUser arguments go to the case-insensitive id
     * comparison above.
     */
    public boolean equals(Object o){
        if (o instanceof IUser) {
            return this.equals((IUser)o);
        } else return false;
    }
    
    /**
     * Returns the value cached at construction without calling the factory. It is 0 when the
     * constructor's lookup failed.
     */
    public int hashCode(){
        return m_hashCode;
    }
  
  /**
   * returns an array of all keys of this user
   *
   * @return String[] of keys or <code>null</code> if no data available
   */
  public String[] getKeys() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getKeys();
    return null;
  }

  /**
   * returns a value for a key in the default namespace
   *
   * @return String[] of values for this key or <code>null</code> if no data available
   */
  public String[] getValuesForKey(String datakey) throws UserManagementException {
    // The throws clause comes from the fetched user's getValuesForKey. A failed lookup of the user
    // itself is still logged and answered with null.
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getValuesForKey(datakey);
    return null;
  }

  /**
  * returns the first name
  * @return Get the Property first name.
  */
  public String getFirstName() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getFirstName();
    return null;
  }

  /**
   * returns the last name
   * @return Get the Property last name.
   */
  public String getLastName() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getLastName();
    return null;
  }

  /**
     * returns the salutation (Mr, Mrs, Dr...)
     * @return Get the Property salutation.
     */
  public String getSalutation() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getSalutation();
    return null;
  }
  
  /**
     * returns the title
     * @return Get the Property title.
     */
  public String getTitle() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getTitle();
    return null;
  }
  
  /**
   * returns the preferred language
   * @return Get the Property preferred language.
   */
  public String getPreferredLanguage() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getPreferredLanguage();
    return null;
  }
  
  /**
   * returns the currency
   * @return Get the Property currency.
   */
  public String getCurrency() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getCurrency();
    return null;
  }

  /**
   * returns the E-Mail address(es) of the user
   * @return Get the Property email.
   */
  public String[] getEmail() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getEmail();
    return null;
  }

  /**
  * returns the telephone number(s) of the user
  * @return Get the Property telephone.
  */
  public String[] getTelephone() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getTelephone();
    return null;
  }

  /**
  * returns the mobile number(s) of the user
  * @return Get the Property mobile.
  */
  public String[] getMobile() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getMobile();
    return null;
  }

  /**
  * returns the Fax number(s) of the user
  * @return Get the Property fax.
  */
  public String[] getFax() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getFax();
    return null;
  }
  
  /**
   * returns the street address of the user
   * @return Get the Property street.
   */
  public String getStreetAddress() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getStreetAddress();
    return null;
  }

  /**
  * returns  the city address of the user
  * @return Get the Property city.
  */
  public String getCity() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getCity();
    return null;
  }

  /**
  * returns the ZIP code of the user
  * @return Get the Property ZIP code.
  */
  public String getZip() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getZip();
    return null;
  }

  /**
    * returns the country ISO code of the user
    * @return Get the Property country.
    */
  public String getCountry() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getCountry();
    return null;
  }
  
  /**
     * returns the state (Region) ISO code of the user
     * @return Get the Property state.
     */
  public String getState() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getState();
    return null;
  }

  /**
  * returns the job position of the user
  * @return Get the Property position.
  */
  public String getPosition() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getPosition();
    return null;
  }
  
  /**
     * returns the department of the user
     * @return Get the Property department.
     */
  public String getDepartment() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getDepartment();
    return null;
  }
  
  /**
     * returns true if the user is authenticated
     * @return boolean
     */
  public boolean isAuthenticated() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    // A failed lookup reports the user as not authenticated.
    if (usr != null)
      return usr.isAuthenticated();
    return false;
  }

  /**
     * returns true if the user is an admin or super admin
     * @return boolean
     */
  public boolean isAdmin() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    // A failed lookup reports the user as not an admin.
    if (usr != null)
      return usr.isAdmin();
    return false;
  }
  
  /**
     * returns true if this is an external user
     * @return boolean
     */
  public boolean isExternal() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    // A failed lookup reports the user as not external.
    if (usr != null)
      return usr.isExternal();
    return false;
  }

  /**
  * returns the company name of the user
  * @return Get the Property company.
  */
  public String getCompanyName() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getCompanyName();
    return null;
  }

  /**
  * returns the Pobox attribute
  * @return Get the Property pobox.
  */
  public String getPobox() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getPobox();
    return null;
  }

  /**
   * returns the accessibility level of the user (visually impaired etc.)
   * @return Get the Property accessibility.
   */
  public int getAccessibilityLevel() {
    IUser usr = null;
    try {
      usr = userFactory.getUserInternal(m_UserId);
    } catch (UserManagementException ex) {
      logger.log("Exception " + ex + "occured", Logger.MSG_ERR);
    }
    if (usr != null)
      return usr.getAccessibilityLevel();
    // 0 is returned both when the lookup fails and when the user's level is actually 0.
    return 0;
  }
  /**
   * return transient attribute if any with given 
   * attribute name else return null.
   * 
   */
  public java.lang.Object getTransientAttribute(String attrName) {
  	// The transient table exists only if the constructor's lookup succeeded. Otherwise it is null
  	// and every transient-attribute method throws NullPointerException.
  	return _transientAttributeHashtable.get(attrName);
  }
  /**
   * set attribute name and value to transient attribute table
   * 
   */
  public void setTransientAttribute(String attrName, Object value) {
  	// Hashtable rejects null keys and null values with NullPointerException, so a null value
  	// cannot be stored. Use removeTransientAttribute to clear an entry.
  	_transientAttributeHashtable.put(attrName,value);
  }
  /**
   * remove given attribute name from transient attribute table
   * 
   */
  public void removeTransientAttribute(String attrName) {
  	// Removing a name that is absent has no effect.
  	_transientAttributeHashtable.remove(attrName);
  }
  /**
   * return all transient attribute names
   */
  public Enumeration getTransientAttributeNames() {
  	// The keys are enumerated from the live table. Hashtable's enumeration is not fail-fast, so
  	// concurrent changes do not raise ConcurrentModificationException.
  	return _transientAttributeHashtable.keys();
  }
}
