package com.torberel.portal.security.usermanagement;

import java.io.Serializable;
import java.security.Principal;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A public interface to a user.
 */
public interface IUser extends Serializable, Principal, IUMPrincipal {

    /**
     * Attribute keys for getKeys and getValuesForKey. They are lowercase literals and must be
     * passed exactly as written. getValuesForKey returns an empty array rather than null when a
     * key has no values, so absence is a length check, not a null check.
     */
    public final static String FIRSTNAME = "firstname";

    public final static String LASTNAME = "lastname";

    public final static String SALUTATION = "salutation";

    public final static String TITLE = "title";

    public final static String COMPANY = "company";

    public final static String DEPARTMENT = "department";

    public final static String POSITION = "position";

    /**
     * Preferred language is its own key next to LOCALE. getPreferredLanguage returns a String,
     * while getLocale returns a java.util.Locale object.
     */
    public final static String PREFERREDLANGUAGE = "preferredlanguage";

    public final static String CURRENCY = "currency";

    /**
     * E-mail, telephone, mobile and fax are the multi-valued fields: their getters return
     * String[], so one user can carry several of each.
     */
    public final static String EMAIL = "email";

    public final static String TELEPHONE = "telephone";

    public final static String MOBILE = "mobile";

    public final static String FAX = "fax";

    public final static String STREETADDRESS = "streetaddress";

    public final static String CITY = "city";

    public final static String ZIP = "zip";

    /**
     * getPobox is documented to return one value, unlike the array-valued contact fields.
     */
    public final static String POBOX = "pobox";

    public final static String COUNTRY = "country";

    public final static String STATE = "state";

    /**
     * Date format, locale and time zone also have object-typed getters: getDateFormat, getLocale
     * and getTimeZoneObject. Read by key, they come back as strings, like every other value of
     * getValuesForKey.
     */
    public final static String DATEFORMAT = "dateformat";

    public final static String LOCALE = "locale";

    public final static String TIMEZONE = "timezone";

    /**
     * getAccessibilityLevel returns an int, and DEFAULT_ACCESSIBILITY_LEVEL sets 0 as the default
     * level.
     */
    public final static String ACCESSIBILITYLEVEL = "accessibilitylevel";

    // DATA FIELDS FOR THE ACCESSIBILITYLEVEL

    public final static int DEFAULT_ACCESSIBILITY_LEVEL = 0;

    public final static String ANONYMOUS = "anonymous"; // DATAFIELD for accessibilitylevel

    // **************** RETRIEVERS
    // --------------------------------------------------------------------------------------------

    /**
     * Returns the first name of the user.
     * 
     * @return a string
     */
    public String getFirstName();

    /**
     * Returns last name for convenience
     * 
     * @return String
     */
    public String getLastName();

    public String getSalutation();

    public String getTitle();

    public String getPreferredLanguage();

    public String getCurrency();

    /**
     * Array result: check the length before reading the first address, because there is no
     * single-valued e-mail getter.
     */
    public String[] getEmail();

    public String[] getTelephone();

    public String[] getMobile();

    public String[] getFax();

    public String getPosition();

    public String getDepartment();

    public String getStreetAddress();

    public String getCity();

    public String getZip();

    public String getCountry();

    public String getState();

    /**
     * Namespaces shall be strings that correspond to the names of repositories
     * established with the caller of this object.
     */
    public String[] getNamespaces();

    /**
     * Default namespace
     * 
     * @return String
     */
    public String getDefaultNamespace();

    /**
     * Returns the keys at runtime time
     * 
     * @param namespace String
     * @return String[]
     */
    public String[] getKeys(String namespace);

    /**
     * Returns all values for namespace.getValues(key).
     * 
     * @param namespace String
     * @param key String
     * @return String[]
     */
    public String[] getValuesForKey(String namespace, String key);

    // -------------------------------------------------------------------------------------------------
    /**
     * Returns a helper class to obtain mapping information. The result can be null.
     * 
     * @return ILogonDataBroker
     */
    public ILogonDataBroker getMappingInfo();

    //-------------------------------------------------------------------------------------
   // Returns the user's preferred locale
   //-------------------------------------------------------------------------------------
   /**
    * Returns the user's preferred locale
    * @return Locale
    */
   public Locale getLocale();

   /**
    * Whether the user belongs to the group, directly or through its parent groups
    */
   public boolean isInGroup(String groupId);
   //-------------------------------------------------------------------------------------
   // Preferred dateFormat
   //-------------------------------------------------------------------------------------
   /**
    * Preferred dateFormat
    * @return DateFormat
    */
   public DateFormat getDateFormat();
//-------------------------------------------------------------------------------------
  // Time zone of the user
  //-------------------------------------------------------------------------------------
  /**
   * Time zone of the user
   * @return TimeZone
   */
  public TimeZone getTimeZoneObject();

  //------
// Some handy methods

//-------------------------------------------------------------------------------------
   /**
    * Returns true if the request is authenticated, and false if this is a virtual request
    * @return boolean
    */
   public boolean isAuthenticated();
   //-------------------------------------------------------------------------------------
   /**
    * Returns true if the user is an administrator
    * @return boolean
    */
   public boolean isAdmin();
   //-------------------------------------------------------------------------------------
   /**
    * Returns true if the user is external
    * @return boolean
    */
   public boolean isExternal();

//-------------------------------------------------------------------------------------
   // Non-serialized attributes of a user
   //-------------------------------------------------------------------------------------
   /**
    * Returns a non-serialized attribute of the user.
    * These data objects are <b>transient</b>.
    * @param key String
    * @return Object
    */
   public Object getTransientAttribute(java.lang.String key);
   //-------------------------------------------------------------------------------------
   /**
    * Sets a non-serialized attribute of the user.
    * These data objects are <b>transient</b>.
    * @param key String
    * @param value Object
    */
   public void setTransientAttribute(java.lang.String key, java.lang.Object value);
   //-------------------------------------------------------------------------------------
   /**
    * Removes a non-serialized attribute of the user.
    * These data objects are <b>transient</b>.
    * @param key String
    */
   public void removeTransientAttribute(java.lang.String key);
   //-------------------------------------------------------------------------------------
   /**
    * Returns the names of the non-serialized attributes of the user.
    * These data objects are <b>transient</b>.
    * @return Enumeration
    */
   public Enumeration getTransientAttributeNames();
   //-------------------------------------------------------------------------------------
   /**
    * Retrieve the companyname value
    * @return String
    */
   public String getCompanyName();
   //-------------------------------------------------------------------------------------
   /**
    * Retrieve the POBox. RETURNS ONE
    * @return String
    */
   public String getPobox();
   //-------------------------------------------------------------------------------------
   /**
    * Shorthand method to check one of the user's roles
    * @param role java.lang.String
    * @return boolean
    */
   public boolean isInRole(java.lang.String role);
 //-------------------------------------------------------------------------------------
  /**
   * Retrieve the accessibility level
   * @return int level
   */
  public int getAccessibilityLevel();

}
