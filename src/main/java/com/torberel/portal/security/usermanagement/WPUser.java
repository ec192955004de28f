package com.torberel.portal.security.usermanagement;

import com.sap.security.toolkit.login.Credentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * WPUser is an object representation of a Portal user. It implements IUser and
 * inherits from WPPrincipal.
 */
public class WPUser extends WPPrincipal implements IUserEx, IUser, ILogonDataBroker {
	private static final Logger logger = new Logger(Logger.MSG_WARN, "WPUser");
    /**
     * Index for Authenticated user.
     */
    static public int AUTHENTICATED = 0;

    /**
     * Maximum bits available for Authorization flags.
     */
    protected static int MAX_BITS = 32;

    /**
     * Bit AUTHENTICATED (0) marks an authenticated user. init creates the set with MAX_BITS (32)
     * cleared bits.
     */
    public BitSet AuthorizationFlags;

    /**
     * Creates a user whose type is determined from the uid and whose
     * populate state is taken from UserPersistenceManager.
     *
     * @param uid Unique username
     */
    public WPUser(String uid) {
        // The populate state comes from UserPersistenceManager. The package constructors below
        // take it explicitly.
        super(uid);
        init(uid, determineUserType(uid), UserPersistenceManager.getUserState());
    }

    /**
     * Determines the user type: 1 for a service user, 2 for the anonymous
     * user, 3 for the super admin user and 0 otherwise.
     *
     * @param uid Unique username
     * @return int type of User
     */
    private int determineUserType(String uid) {
        // First match wins. A uid recognised as a service user is type 1 even if it also equals
        // "anonymous" or the super admin name. Names compare ignoring case.
        int userType = REGULAR_USER;
        //Determine UserType
        if (ServiceUserFactory.isServiceUser(uid)) {
            userType = SERVICE_USER;
        } else if (uid.equalsIgnoreCase("anonymous")) {
            userType = ANONYMOUS_USER;
        } else if (uid.equalsIgnoreCase(upm.getSuperAdminUser())) {
            userType = SUPERADMIN_USER;
        }
        return userType;
    }
    
    
    /**
     * Distinguish between Service User and User
     * @return boolean
     */
    public boolean isServiceUser() {
        return _isServiceUser;
    }

    /**
     * Another constructor able to construct service users with explicit handling or WPPrincipal state.
     * @param uid
     * @param userState
     */
    WPUser(String uid, int userState) {
        super (uid);
        init(uid, determineUserType(uid), userState);
    }
    
    /**
     * Constructor to create objects of a specific user type
     */
     WPUser (String uid, int userType, int state) {
        super (uid);
        init(uid, userType, state);
     }
    

    /**
     * Shared setup for all constructors. While it runs, _isCurrentlyRefreshing is true, so
     * checkPopulateState in other threads blocks. The finally clause clears the flag and wakes
     * waiters even when a step throws.
     */
    private void init(String uid, int userType, int state) {
    	try {
    		synchronized (this) {
    			_isCurrentlyRefreshing = true;
    		}
        //Create a Hashtable to store transient attributes
        _transientAttributeHashtable = new Hashtable();

        // initialize AuthorizationFlags vector
        AuthorizationFlags = new BitSet(MAX_BITS);
        for (int i = 0; i < MAX_BITS; i++) {
            AuthorizationFlags.clear(i);
        }

        //Set or Reset the user state to specific user type         
        switch (userType) {
             case SERVICE_USER : // service user
                _isServiceUser = true;
                setDisplayNameInternal("Service User");
		
		// Skipped while either the namespace bag or the default namespace name is null.
		if(_nameSpace!=null && property_mapper!=null)
		     _nameSpace.addElement(property_mapper,"description", new String[] {"Service User"});
					                
                // A service user shows its unique id as its display id.
                _displayId = _uniqueId;
                break;
             case ANONYMOUS_USER : // anonymous user
                _isAnonymous = true;
                _uniqueId = "anonymous";
                setDisplayNameInternal("anonymous");
                _displayId = "anonymous";
                // anonymous users are always authenticated
                setAuthenticated(true);
                break;
             // The id is checked again because the three-argument constructor lets a caller pass
             // type 3 for any uid. Only the configured super admin gets the super admin role.
             case SUPERADMIN_USER: // super admin user
                String adminUid = upm.getSuperAdminUser();
                if (uid.equalsIgnoreCase(adminUid)) {
                            setDisplayNameInternal(adminUid);
                            _displayId = adminUid;
                            _uniqueId = adminUid;
                            _roleBag.addElement(upm.getSuperAdminRole(), null, null);
                            _directRoles.add(upm.getSuperAdminRole());
                        }
                        break;
             default:
                 // nothing to do
        }

        //add WPPrincipal to default namespace
        if (!_isAnonymous) //  for anonymous users we assume that _nameSpace is empty
        {
            // Reached only for non-anonymous users, so the anonymous user gets neither a default
            // namespace name nor the default role.
            try {
                property_mapper =
                    Parameters.getProperties().getProperty(
                        "ns_default");
            } catch (IOException ex) {
                logger.log("IOException: could not read ns_default", Logger.MSG_WARN);
            }

            String _defaultRole = upm._defaultRole;
            _directRoles.add(_defaultRole);
            _roleBag.addElement(_defaultRole, null, null);
        }

        //Set User state
        switch (state) {
            // State 0 loads the user data now. State 1 defers loading to the first access. State 2
            // also defers it, but the first access checks that the user exists in the store. Any
            // other value leaves the flags as they were. An anonymous user is never loaded here.
            case POPULATED_USER :
                if (!_isAnonymous) {
                    populateData();
                    _isTrusted = false;
                    _isPopulated = true;
                }
                break;
            case MINIMUM_USER :
                _isPopulated = false;
                _isTrusted = false;
                break;
            case TRUSTED_USER :
                _isPopulated = false;
                _isTrusted = true;
                break;
        }
     
    	} finally {
    		synchronized (this) {
    			_isCurrentlyRefreshing = false;
    			this.notifyAll();
    		}
    	}
    }

	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.WPPrincipal#checkPopulateState()
	 */
	protected synchronized void checkPopulateState() {
		// Waits until a running init or refresh has finished before any state is read. On
		// interruption the stack trace is printed and the check carries on without waiting
		// further.
		try {
			synchronized (this) {
				while (_isCurrentlyRefreshing)
					this.wait();
			}
		} catch (InterruptedException irex) {
			irex.printStackTrace();

		}
		if (!super._uniqueId.equalsIgnoreCase("anonymous")) {
			String found = null;
			if (!_isPopulated) {
				// A trusted user was created without a store lookup, so its existence is confirmed
				// before loading. The super admin is accepted by name without asking the store. A
				// failed lookup is logged and treated as not found.
				if (_isTrusted) {
					if (!super._uniqueId.equalsIgnoreCase(upm.getSuperAdminUser())) {
						try {
							found = upm.checkUserExistence(super._uniqueId);
						} catch (UserManagementException e) {
							logger.log(
								"User: "
									+ super._uniqueId
									+ "): "
									+ e.getMessage(),
								Logger.MSG_ERR,
								"checkPopulateState");
						}
					} else
						found = upm.getSuperAdminUser();
					// Reaches every getter that calls this method. _isPopulated stays false, so
					// the next access checks again.
					if (found == null) {
						NoSuchTrustedPrincipalException rte =
							new NoSuchTrustedPrincipalException(
								"Trusted user "
									+ super._uniqueId
									+ " does not exist");
						rte.printStackTrace();
						throw rte;
					}
				}
				populateData();
				// Set even when populateData only logged a failure, so loading is not retried on
				// later access; only refresh loads again.
				_isPopulated = true;
				_isTrusted = false;
			}
		}
	}

	

    public String[] getNamespaces() {
        checkPopulateState();
        return _nameSpace.getGroupNames();
    }

    /**
     * Does not wait for loading; the name is set in init.
     */
    public String getDefaultNamespace() {
        return property_mapper;
    }

    public String[] getKeys(String namespace) {
        checkPopulateState();
        return _nameSpace.getElementNames(namespace);
    }

    public String[] getValuesForKey(String namespace, String datakey) {
        checkPopulateState();
        return _nameSpace.getElement(namespace, datakey);
    }


    /**
     * String representation of a WPUser
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(800);
        buf.append("WPUser default_namespace: " + property_mapper + NEWLINE); //$NON-NLS-1$
        buf.append(super.toString());
        buf.append(" WPUser: "+"("+getName()+")"+"[" + this.getClass().getName() + "@" + hashCode() + "]" +  NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
        if (_isServiceUser)
            buf.append(" ServiceUser "); //$NON-NLS-1$
        // isAdmin calls checkPopulateState, so it is consulted only once the user is populated.
        // Otherwise toString, used in the populateData error log, could start another load.
        if (_isPopulated && this.isAdmin())
            buf.append(" isAdmin "); //$NON-NLS-1$
        buf.append(" AuthorizationFlags: " + AuthorizationFlags.toString() + NEWLINE); //$NON-NLS-1$
        buf.append(" transient data: "); //$NON-NLS-1$
        if (_transientAttributeHashtable == null || _transientAttributeHashtable.isEmpty()) {
            buf.append(" empty" + NEWLINE); //$NON-NLS-1$
        } else {
            buf.append("[" + _transientAttributeHashtable.getClass().getName() + "@" + _transientAttributeHashtable.hashCode() + "]" + NEWLINE); //$NON-NLS-1$  //$NON-NLS-2$
        }
        return buf.toString();
    }

     /**
      * Gets an object of ILogonDataBroker. used to get user's locale,time zone and date format.
      * @see com.torberel.portal.security.usermanagement.IUser#getMappingInfo()
      * @return ILogonDataBroker
      */
     public ILogonDataBroker getMappingInfo() {
        checkPopulateState();
        // An unauthenticated user gets no logon data broker.
        if (this.isAuthenticated())
            return (ILogonDataBroker) this;
        else
            return null;
     }


	/**
     * Return the users locale.
     *
     * @see com.torberel.portal.security.usermanagement.IUser#getLocale()
     * @return Locale
     */
    public Locale getLocale() {
		checkPopulateState();
		String localeStr = null;
		Vector vec = new Vector();
		Locale loc = null;
		StringTokenizer tok;
		String[] values = null;
		// If the attribute is mapped in data source 0, it is read from the default namespace;
		// otherwise from the portal namespace.
		if (upm.checkDataSourcesForAttribute(
				0,
				"locale")) {
			values = getValuesForKey(property_mapper, "locale");
		} else {
			values =
				getValuesForKey(
					"com.torberel.portal.security.usermanagement",
					"locale");
		}
		if (values == null || values.length == 0)
			return null;
		localeStr = values[0];
		// Splits language_country_variant. For example, "en_us" gives Locale("en", "US"), and
		// "de_DE_EURO" fills language, country and variant. StringTokenizer drops empty tokens, so
		// "en__X" is read as language "en" and country "X". An empty string, or more than three
		// parts, yields null.
		tok = new StringTokenizer(localeStr, "_");

		while (tok.hasMoreTokens()) {
			vec.addElement(tok.nextToken());
		} //while
		if (!vec.isEmpty()) {
			switch (vec.size()) {
				case 1 :
					loc =
						new Locale(
							((String) vec.elementAt(0)).toLowerCase(),
							"");
					break;
				case 2 :
					//Locale(language,country)
					loc =
						new Locale(
							((String) vec.elementAt(0)).toLowerCase(),
							((String) vec.elementAt(1)).toUpperCase());
					break;
				case 3 :
					//Locale(language,country,variant)
					loc =
						new Locale(
							((String) vec.elementAt(0)).toLowerCase(),
							((String) vec.elementAt(1)).toUpperCase(),
							(String) vec.elementAt(2));
					break;
				default :
					loc = null;
			}
		} //if

		return loc;
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.security.usermanagement.ILogonDataBroker#getDateFormat()
     */
    public DateFormat getDateFormat() {
		checkPopulateState();
		String pattern = null;
		String[] values =
			getValuesForKey(property_mapper, "dateformat");
		if (values == null || values.length == 0)
			return null;
		pattern = values[0];
		// SimpleDateFormat throws IllegalArgumentException for an invalid stored pattern.
		return new SimpleDateFormat(pattern);
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.ILogonDataBroker#getTimeZoneObject()
	 */
	public TimeZone getTimeZoneObject() {
		checkPopulateState();
		String timezoneId = null;
		String[] values =
			getValuesForKey(property_mapper, "timezone");
		if (values == null || values.length == 0)
			return null;
		timezoneId = values[0];
		// An unknown time zone id gives GMT rather than null.
		return TimeZone.getTimeZone(timezoneId);
	}

	/**
	 * @return always null
	 */
	public WPDataBag getModifiedNameSpaceDataBag() {
		return null;
	}

	/**
	 * Populate the Namespaces from user stores.
	 */
	protected void populateData() {
		 // Failures are logged, not thrown, and _isPopulated is then left as it was. The log
		 // message calls toString, so toString must not start a load itself.
		 try {
			 upm.populateUser(this);
			 _isPopulated = true;
		 } catch (UserManagementException e) {
			 logger.log("Cannot populateData for user"+this.toString()+e.getMessage(), Logger.MSG_ERR);
		 }
		 
	}

	/**
	 * Clear and repopulate the all Namespaces from user stores.
	 * 
	 * @throws UserManagementException
	 */
	public synchronized void refresh() throws UserManagementException {
		// The method is synchronized, so the monitor is held for the whole reload and the inner
		// blocks reenter it. Readers in checkPopulateState block until it is released and then see
		// the cleared flag.
		try {
			synchronized (this) {
				_isCurrentlyRefreshing = true;
			}
		String uid = _uniqueId;
		// Everything is cleared before reloading. The anonymous and super admin identity and the
		// super admin role set by init are therefore restored below.
		this.clear();
		populateData();
		//Add other groups and build groupbags
		if (uid.equalsIgnoreCase("anonymous")) {
			_isAnonymous = true;
			_uniqueId = "anonymous";
			setDisplayNameInternal("anonymous");
			_displayId = "anonymous";
		}

		String adminUid = upm.getSuperAdminUser();
		if (uid.equalsIgnoreCase(adminUid)) {
			setDisplayNameInternal(adminUid);
			_displayId = adminUid;
			_uniqueId = adminUid;

			_roleBag.addElement(upm.getSuperAdminRole(), null, null);
			_directRoles.add(upm.getSuperAdminRole());
		}

		//if DON'T see the role anywhere, we'd better add it as a direct role
		String _defaultRole = upm._defaultRole;
		// The default role may already come from the stores, so it is added only where missing, to
		// avoid duplicates. Unlike init, this also applies to the anonymous user.
		if (!_directRoles.contains(_defaultRole)) {
			_directRoles.add(_defaultRole);
		}
		if (!_roleBag.containsKey(_defaultRole)) {
			_roleBag.addElement(_defaultRole, null, null);
		}
		} finally {
			synchronized (this) {
				_isCurrentlyRefreshing = false;
				this.notifyAll();
			}
		}
	}

    /**
     * True if this is a group of user. Returns false as this is not a Group.
     * 
     * @see com.torberel.portal.security.usermanagement.IUMPrincipal#isGroup()
     */
    public boolean isGroup() {
        return false;
    }

    /**
     * Determines if this principal represents the same entity as the specified
     * object.
     * 
     * @see com.torberel.portal.security.usermanagement.IUMPrincipal#equals(com.torberel.portal.security.usermanagement.IUMPrincipal)
     */
    public boolean equals(IUMPrincipal obj) {
        // Ids compare ignoring case, like the rest of this class. This overloads equals(Object)
        // rather than overriding it, so it applies only where the argument's static type is
        // IUMPrincipal.
        boolean rc = false;
        if (obj instanceof IUser) {
            if (((IUser) obj).getId().equalsIgnoreCase(this.getId())) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Return all the keys of the default namespace for this user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getKeys()
     */
    public String[] getKeys() {
        checkPopulateState();
        return this.getKeys(property_mapper);
    }

    /**
     * Returns a list of values for a specified Key for the default namespace.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getValuesForKey(java.lang.String)
     */
    public String[] getValuesForKey(String datakey)
        throws UserManagementException {
        checkPopulateState();
        return this.getValuesForKey(property_mapper, datakey);
    }

    /**
     * Get the first name of the user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getFirstName()
     */
    
    public String getFirstName() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "firstname");
        if (values == null || values.length == 0)
            return null;
        // Single-value getters return the first stored value, or null when none exists.
        return values[0];
    }
    

    /**
     * Get the User's last name, i.e.the surname.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getLastName()
     */
    public String getLastName() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "lastname");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Get a user's salutation used in mail address construction. This might be
     * "Mr" or "Mrs" or "His Excellency" or. . .
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getSalutation()
     */

    public String getSalutation() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "salutation");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Get a user's academic title "Dr", "Prof", . . .
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getTitle()
     */

    public String getTitle() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "title");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Gets the preferred language for this user
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getPreferredLanguage()
     */

    public String getPreferredLanguage() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "preferredlanguage");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the user's default currency.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getCurrency()
     */
    public String getCurrency() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "currency");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the users List of email address. Returns list of all user email
     * address.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getEmail()
     */
    public String[] getEmail() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "email");
        // Multi-value getters return the whole array, and report an empty array as null.
        if (values == null || values.length == 0)
            return null;
        return values;
    }

    /**
     * Return a list of user telephone numbers.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getTelephone()
     */
    public String[] getTelephone() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "telephone");
        if (values == null || values.length == 0)
            return null;
        return values;
    }

    /**
     * Return a list of user mobile numbers.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getMobile()
     */
    public String[] getMobile() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "mobile");
        if (values == null || values.length == 0)
            return null;
        return values;
    }

    /**
     * Return a list of user Fax numbers.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getFax()
     */

    public String[] getFax() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "fax");
        if (values == null || values.length == 0)
            return null;
        return values;
    }

    /**
     * Return the street address of a user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getStreetAddress()
     */

    public String getStreetAddress() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "streetaddress");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the city of the user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getCity()
     */

    public String getCity() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "city");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the zip/postal code of the user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getZip()
     */

    public String getZip() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "zip");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the user country.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getCountry()
     */
    public String getCountry() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "country");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the user State.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getState()
     */
    public String getState() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "state");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the user Position.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getPosition()
     */

    public String getPosition() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "position");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Return the user Department.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getDepartment()
     */

    public String getDepartment() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "department");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Fill the user logon information into a JCo Properties object.
     * 
     * @param request HttpServletRequest 
     * @param JCOProps Properties
     * @param system String
     * @param authMethod String
     */
    public void enrich(
        HttpServletRequest request,
        Properties JCOProps,
        String system,
        String authMethod) {
        checkPopulateState();
        // determine default auth method
        if (authMethod == null) {
            authMethod = "SAPLOGONTICKET";
        }
        if (authMethod.equalsIgnoreCase("SAPLOGONTICKET")) {
            String ticket = PortalLoginHandler.getTicket(request);
            if (ticket == null) {
                return;
            }
            // The ticket is passed as the password of the marker user "$MYSAPSSO2$". Without a
            // ticket, the properties are left unchanged.
            JCOProps.setProperty("USER", "$MYSAPSSO2$");
            JCOProps.setProperty("PASSWD", ticket);
        } else if (authMethod.equalsIgnoreCase("UIDPW")) {
            if (system == null) {
                throw new InvalidParameterException(
                    "Parameter System must be maintained in JCOProperties if LogonMethod=UIDPW");
            }
            // UIDPW uses the credentials stored in the user mapping for this system. Without a
            // mapping, nothing is added.
            IUserMappingLookup userMappingLookup = new WPUserMappingLookup();
            IUMPrincipal mappingPrincipal =
                userMappingLookup.findMapping(this, system);
            if (mappingPrincipal == null) {
                logger.log(
                    "No logonData maintained for system " + system + " and user " + this.getId() + " (mappingPrincipal==null)",
                    Logger.MSG_ERR,
                    "enrich(request, jcoProps)");

                return;
            }
            HashMap rawLogonData =
                mappingPrincipal.getRawUserMappingData(system);
            if (rawLogonData != null) {
                logger.log(
                    "Putting all the values in HashMap into the JCO Properties.",
                    Logger.MSG_INFO,
                    "enrich (request, jcoProps)");
                Iterator it = rawLogonData.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // Only the first stored value of each entry is used. Keys other than the four
                    // below are ignored.
                    Object[] valueArray = (Object[]) rawLogonData.get(key);
                    String value = (String) valueArray[0];
                    if (key.equalsIgnoreCase("mappedpassword")) {
                        String id = mappingPrincipal.getDisplayId();
                        // Decrypted with the mapping principal's display id in lower case as key.
                        value =
                            CryptUtils.decryptPassword(value, id.toLowerCase());
                        JCOProps.put("jco.client.passwd", value);
                    } else if (key.equalsIgnoreCase("user")) {
                        JCOProps.put("jco.client.user", value);
                    } else if (key.equalsIgnoreCase("client")) {
                        JCOProps.put("jco.client.client", value);
                    } else if (key.equalsIgnoreCase("lang")) {
                        JCOProps.put("jco.client.lang", value);
                    }
                }
            } else {
                logger.log(
                    "No logonData maintained for system " + system + " and user " + mappingPrincipal.getId() + " (rawLogonData==null)",
                    Logger.MSG_ERR,
                    "enrich(request, jcoProps)");

                
            }
        } else if (authMethod.equalsIgnoreCase("X509CERT")) {
            X509Certificate[] certs = null;
            certs =
                (X509Certificate[]) request.getAttribute(
                    "javax.servlet.request.X509Certificate");
            if (certs == null) {
                logger.log(
                    "request.getAttribute (\"javax.servlet.request.X509Certificate\")==null. No client certificate in request.",
                    Logger.MSG_WARN,
                    "enrich (request, jcoprops)");

                // Falls back to a certificate forwarded by an upstream server when the request
                // carries none.
                certs =
                    (X509Certificate[]) request
                        .getAttribute(
                        "javax.servlet.request.ForwardedX509Certificate");
            }
            if (certs == null) {
                logger.log(
                    "request.getAttribute (\"javax.servlet.request.ForwardedX509Certificate\")==null. No client certificate in request.",
                    Logger.MSG_ERR,
                    "enrich (request, jcoprops)");

                return;
            }
            try {
                // The first certificate of the array is sent Base64-encoded as the password of the
                // marker user "$X509CERT$". An encoding failure is logged and leaves the
                // properties unchanged.
                String b64Cert =
                    PortalLoginHandler.base64Encode(certs[0].getEncoded());
                JCOProps.put("jco.client.user", "$X509CERT$");
                JCOProps.put("jco.client.passwd", b64Cert);
            } catch (CertificateEncodingException ee) {
                ee.printStackTrace();
                logger.log(
                    "Exception " + ee + " occured in enrich (req, jcoprops).",
                    Logger.MSG_ERR,
                    "enrich (request, jcoprops)");

            }
        } else {
            logger.log(
                "Unsupported state. LogonMethod = " + authMethod + " for system " + system + " not supported",
                Logger.MSG_ERR,
                "enrich (request, jcoprops)");

            // Any other logon method is logged and rejected.
            throw new InvalidParameterException(
                "Parameter value not supported in WPUser.enrich");
        }
    }

    /**
     * Fill the user logon ticket into the cookie of a
     * HttpURLConnection to authenticate the portal user in the backend system.
     * 
     * @param request The request as delivered by the end user client.
     * @param connection The connection object to enhance.
     */
    public void enrich(
        HttpServletRequest request,
        HttpURLConnection connection) {
        // Without a ticket the connection is left untouched. This variant does not load the user
        // data.
        String t = PortalLoginHandler.getTicket(request);
        StringBuffer ticket = null;
        int i = 0;
        if (t == null) {
            return;
        }
        ticket = new StringBuffer(t);
        StringBuffer cookie = null;
        String reqprop = connection.getRequestProperty("Cookie");
        cookie = new StringBuffer(reqprop == null ? "" : reqprop);

        //encode ticket
        for (i = 0; i < ticket.length(); i++) {
            if (ticket.charAt(i) == '+') {
                ticket.replace(i, i + 1, "%2B");
            } else if (ticket.charAt(i) == '/') {
                ticket.replace(i, i + 1, "%2F");
            } else if (ticket.charAt(i) == '=') {
                ticket.replace(i, i + 1, "%3D");
            }
        }
        // The ticket is appended to any existing Cookie header under the name MYSAPSSO2.
        cookie.append("; MYSAPSSO2=");
        cookie.append((Object) ticket);
        connection.setRequestProperty("Cookie", cookie.toString());
    }

    /**
     * Fill the user logon information into the logon data container.
     * @return false if no user mapping was found, true otherwise
     */
    public boolean enrich(AbstractBackendConnection abc) {
        // Returns false only when no mapping exists. Credential elements that are missing, or that
        // have other than exactly one value, are logged and skipped, and true is still returned.
        checkPopulateState();
        HashMap logonData = new HashMap();
        String app = abc.getRemoteApplication();
        IUserMappingLookup userMappingLookup = new WPUserMappingLookup();
        IUMPrincipal mappingPrincipal =
            userMappingLookup.findMapping(this, app);
        if (mappingPrincipal == null) {
            logger.log(
                "No usermapping data found for user " + this.getId() + " and application " + app,
                Logger.MSG_DEBUG,
                "enrich");

            return false;
        }
        Credentials credentials = abc.getRequiredData();
        Credentials.Element[] credElements = credentials.getElements();
        HashMap rawMappingData = mappingPrincipal.getRawUserMappingData(app);
        for (int i = 0; i < credElements.length; i++) {
            String elementName = credElements[i].getName();
            String[] repositoryElement =
                rawMappingData == null ? null : (String[]) rawMappingData.get(elementName);
            if (repositoryElement == null
                || repositoryElement.length != 1) {
                logger.log(
                    "User mapping parameter "
                        + app
                        + "."
                        + elementName
                        + " not found or too many values (!=1)",
                    Logger.MSG_DEBUG,
                    "enrich");

            } else {
                String value = repositoryElement[0];
                // Password values are masked as "****" in the log.
                logger.log(
                    "Found user mapping parameter "
                        + app
                        + "."
                        + elementName
                        + " :"
                        + ("password".equals(credElements[i].getType()) ? "****" : value),
                    Logger.MSG_DEBUG,
                    "enrich");
                if ("password".equals(credElements[i].getType())) {
                    //decrypting usermapping password and desctiption(ID)
                    String id = mappingPrincipal.getDisplayId();
                    // The mapped password is decrypted with the mapping principal's display id in
                    // lower case as key.
                    value =
                        CryptUtils.decryptPassword(value, id.toLowerCase());
                    
                }    
                // Stored under the element's alias, not its name.
                logonData.put(credElements[i].getAlias(), value);
            }
        }
        abc.setLogonData(logonData);
        return true;
    }

    /**
    * Returns the AUTHENTICATED setting of this user.
    *
    * @return true if the AUTHENTICATED flag is set
    */
    public boolean isAuthenticated() {
        return AuthorizationFlags.get(AUTHENTICATED);
    }

    /**
    * Sets the AUTHENTICATED setting of this user.
    *
    * @param authenticated true to set the user as authenticated
    */
    void setAuthenticated(boolean authenticated) {
        if (authenticated)
            AuthorizationFlags.set(AUTHENTICATED);
        else
            AuthorizationFlags.clear(AUTHENTICATED);
    }

    private boolean _isServiceUser = false;

    private boolean isExternal=false;
    
    private boolean _isCurrentlyRefreshing; 
    
    public void setExternal(boolean isExternal){
        this.isExternal=isExternal;
    }   

    /**
     * return if this user belongs to the super admin group.
     *
     * @return true if it does false if not
     */
    public boolean isAdmin() {
        // True for the configured super admin user by name, ignoring case, or for any user whose
        // role bag holds the super admin role.
        checkPopulateState();

        /**
         * we support two modes of super admin check.
         * as a user OR 
         * as a member of a role.
         */
        String sa = upm.getSuperAdminUser();
        boolean rc = false;
        if (sa != null) {
            rc = sa.equalsIgnoreCase(_uniqueId);
        }
        if (!rc) {

            // check if this user is a member of the Super_Admin role.
            String saRole = upm.getSuperAdminRole();
            if (saRole != null) {
                rc = _roleBag.containsKey(saRole);
            }
        }

        if (rc) {
            logger.log(
                "User " + this._uniqueId + " is admin",
                Logger.MSG_INFO,
                "isAdmin");

        } else {
            logger.log(
                "User " + this._uniqueId + " is NOT admin",
                Logger.MSG_INFO,
                "isAdmin");

        }

        return rc;
    }
    

    /**
     * Transient attributes live only in this object and are not written to the user stores. init
     * creates the table.
     */
    private Hashtable _transientAttributeHashtable = null;
    ////////////////////////////////////////////////////////////////////////////
    // BEGIN Methods for Transient Session Attributes
    ////////////////////////////////////////////////////////////////////////////

    /**
     * @param key
     * @return Object
     */
    public Object getTransientAttribute(String key) {
        return _transientAttributeHashtable.get(key);
    }

    /**
     * @param key
     * @param value
     */
    public void setTransientAttribute(String key, Object value) {
        // Hashtable rejects null keys and null values with a NullPointerException.
        _transientAttributeHashtable.put(key, value);
    }

    /**
     * @param key
     */
    public void removeTransientAttribute(String key) {
        _transientAttributeHashtable.remove(key);
    }

    /**
     * @return Enumeration
     */
    public Enumeration getTransientAttributeNames() {
        return _transientAttributeHashtable.keys();
    }
    ////////////////////////////////////////////////////////////////////////////
    // END Methods for Transient Session Attributes
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the company name set for this user.
     * 
     * @return String
     */

    public String getCompanyName() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "company");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Gets the Pobox for this user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getPobox()
     * @return String
     */

    public String getPobox() {
        checkPopulateState();
        String[] values =
            getValuesForKey(property_mapper, "pobox");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IUMPrincipal#getType()
     * @return int
     */
    public int getType() {
        return 0;
    }

    /**
     * Gets the Description for this user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getDescription()
     * @return String
     */

    public String getDescription() {
        checkPopulateState();
        String[] values =
            getValuesForKey(
                property_mapper,
                "description");
        if (values == null || values.length == 0)
            return null;
        return values[0];
    }

    /**
     * Returns the full list of roles of this user.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getRoles()
     * @return String[]
     */
    public String[] getRoles() {
        checkPopulateState();
        return _roleBag.getGroupNames();
    }

    /**
     * Returns the roles the user is directly assigned to.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getDirectRoles()
     * @return String[]
     */
    public String[] getDirectRoles() {
        checkPopulateState();
        return (String[]) _directRoles.toArray(new String[0]);
    }

    /**
     * Returns the handle to the delegate user. Always null for this class.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getDelegate()
     * @return IUser
     */
    public IUser getDelegate() {
        return null;
    }

    /**
     * Gets the user Accessibility Level from the portal namespace, or zero if
     * it is missing or malformed.
     * 
     * @see com.torberel.portal.security.usermanagement.IUser#getAccessibilityLevel()
     * @return int
     */
    public int getAccessibilityLevel() {
        // Read from the portal namespace, not the default one. A missing or non-numeric value
        // gives 0. For example, "2" gives 2, while "high" gives 0 and a log entry.
        checkPopulateState();
        int rc = 0;
        String[] values =
            getValuesForKey(
                "com.torberel.portal.security.usermanagement",
                "accessibilitylevel");
        try {
            if (values == null || values.length == 0)
                return rc;
            rc = Integer.parseInt(values[0]);
        } catch (NumberFormatException ex) {
            logger.log(
                "Bad format of AccessibilityLevel " + ex.toString(),
                Logger.MSG_WARN,
                "getAccessibilityLevel");

        }
        return rc;
    }

    /**
    * Returns true if the user has been marked as external.
    * 
    * @see com.torberel.portal.security.usermanagement.IUser#isExternal()
    * @return boolean
    */
    public boolean isExternal() {
        return isExternal;
    }

    /**
     * isSuperAdminUser() tells you whether the user is the super
     * administrator user of the portal.
     * 
     * @return boolean
     */
    public boolean isSuperAdminUser() {
        // Checks the name only, not role membership, and does not wait for or trigger loading of
        // user data; isAdmin does both.
        return (_uniqueId.equalsIgnoreCase(upm.getSuperAdminUser()));
    }
}
