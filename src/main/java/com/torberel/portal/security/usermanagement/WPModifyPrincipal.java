/*
 * Collects pending changes to a user-management principal while forwarding every read to a wrapped
 * WPPrincipal held in _delegate, which must be non-null before any forwarding method runs. Role,
 * attribute, user-mapping and deletion requests are held in the bags and sets below and set
 * _modified; subclasses implement save() to apply them, and clear() resets the pending state.
 * Logon data for a backend application can be rendered as an HTML form from the connection's
 * required credentials, or read from a request or a map. Passwords in that logon data are
 * encrypted with the lower-cased display id and stored before save() is called. refresh() is
 * refused while changes are unsaved.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.mw.jco.JCO;
import com.sap.security.toolkit.login.Credentials;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WPModifyPrincipal implements IUMPrincipalEx, IModifyUMPrincipal, IUMPrincipal, IModifyLogonDataBroker {

	private static final Logger logger = new Logger(Logger.MSG_WARN,
			"WPModifyPrincipal");
	/**
	 * Platform line separator, used by toString and the debug dump in
	 * checkR3ReferenceAuthentication.
	 */
	static final String NEWLINE = System.getProperty("line.separator");
	/**
	 * Pending role assignments keyed by role name; assignRole and init add entries with null key
	 * and value.
	 */
	protected WPDataBag _modRoleBag = null;

	protected WPDataBag _modGroupBag = null;

	/**
	 * Pending attribute values, grouped by namespace and then by attribute key.
	 */
	protected WPDataBag _modNameSpace = null;
	
	/**
	 * Pending logon data, grouped by remote application name and then by credential element name.
	 */
	protected WPDataBag _modUserMapping = null;
	
	/**
	 * Roles explicitly unassigned; assignRole removes a role from here and unassignRole adds it,
	 * so the later call for a role wins.
	 */
	protected HashSet _modUnassignedRoles = null;

	/**
	 * Application names whose user mapping is to be deleted; being a set, repeated names are
	 * stored once.
	 */
	protected HashSet _delUserMapping = null;

	protected WPPrincipal _delegate = null;

	/**
	 * Set by every pending change, checked by refresh and reset only by clear.
	 */
	protected boolean _modified = false;

	/**
	 * Name of the default namespace, read from the "ns_default" property; it stays null if reading
	 * the properties fails.
	 */
	protected String property_mapper = null;

	/**
	 * Starts with empty pending containers; a failure to read the properties is only logged, so
	 * construction never fails on it.
	 */
	WPModifyPrincipal() {
		_modRoleBag = new WPDataBag();
		_modGroupBag = new WPDataBag();
		_modNameSpace = new WPDataBag();
		_modUserMapping = new WPDataBag();
		_modUnassignedRoles = new HashSet();
		_delUserMapping = new HashSet();
		_modified = false;
        try {
            property_mapper = Parameters.getProperties().getProperty("ns_default");
        } catch (IOException ioe) {
            logger.log("IOException: could not read ns_default",Logger.MSG_WARN);
        }
    }
    
	public HashSet getHashSet() {
		return _delegate.getHashSet();
	}

    public abstract void save() throws UserManagementException;

    public abstract void setDescription(String s) throws UserManagementException;

	/**
	 * Stored as "displayname" in the default namespace, so it goes through the same validation and
	 * writability check as any attribute.
	 */
	public void setDisplayName(String s) throws UserManagementException {
		setValuesForKey("displayname", new String[] { s });
	}

	public void setDisplayId(String s) {
		_delegate.setDisplayId(s);
	}

    /**
     * Returns this object itself, since the class implements IModifyLogonDataBroker.
     */
    public IModifyLogonDataBroker getMappingInfoModifier() {

        return this;
    }
    
	/**
	 * Lists the modified flag and the role, group and namespace bags only; pending user mappings
	 * and unassigned roles are not shown. Error logs in setValuesForKey append this text.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("WPModifyPrincipal:").append(NEWLINE);
		buf.append(" modified           ... ").append(_modified)
				.append(NEWLINE);
		buf.append(" modified Role      ... ").append(NEWLINE);
		buf.append(_modRoleBag.toString()).append(NEWLINE);
		buf.append(" modified Group     ... ").append(NEWLINE);
		buf.append(_modGroupBag.toString()).append(NEWLINE);
        buf.append(" modified Namespace ... ").append(NEWLINE);
        buf.append(_modNameSpace.toString()).append(NEWLINE);
        
		return buf.toString();
	}

	public boolean isModified() {
		return _modified;
	}

    /**
     * Uses the default namespace from property_mapper.
     */
    public void setValuesForKey(String key, String[] value) throws UserManagementException {
        setValuesForKey(property_mapper, key, value);
    }

	/**
	 * A null array is rejected. An empty string is allowed only as the sole element and then means
	 * deletion. Example: {"a", ""} throws, and {""} throws when the delegate is a WPUser with no
	 * current value. Otherwise {""} is queued like any other value. A null element makes
	 * equalsIgnoreCase throw NullPointerException.
	 */
	public void setValuesForKey(String namespace, String key, String[] value) throws UserManagementException {
		int i=0;
		/* A single empty value (value.length == 1 and value[0] == "") means the
		 * content of the attribute is to be deleted.
		 */

		// first check whether the insertion value is null or not
		if ((value == null)){
			logger.log("Attribute " + key + " cannot be set to null in setValuesForKey: " + " namespace: " + namespace  + " key: " + key + " value[]: " + value + this.toString(),Logger.MSG_ERR);
			throw new UserManagementException("Attribute " + key + " cannot be set to null.");
		}
		// check whether all array elements are filled; inside we check also for deletion
		for (i=0; i<value.length ; i++){
			if ((value[i].equalsIgnoreCase(""))){
				// deletion is only allowed if the array holds exactly one element
				if (value.length != 1){
					logger.log("Attribute " + key + " cannot be deleted: value is \"" + value.toString() + "\" in setValuesForKey: " + " namespace: " + namespace ,Logger.MSG_ERR);
					throw new UserManagementException("Attribute " + key + " cannot be DELETED.");
				}else {
					/*
					 * For a user principal the attribute to be deleted must exist
					 * and have a value.
					 */
					if (_delegate instanceof WPUser ){
					    // For users, deletion is checked against the current value from the
					    // delegate's two-argument lookup.
					    String [] dummy = ((IUser)_delegate).getValuesForKey(namespace,key);
						if (dummy == null){
							logger.log("Attribute " + key + " cannot be deleted: value is \"" + value[i] + "\" in setValuesForKey: " + " namespace: " + namespace + ". Attribute either does not exist" + " or there is no value defined." ,Logger.MSG_ERR);
							throw new UserManagementException("Attribute " + key + " cannot be DELETED. Value or attribute does not exist.");
						}
					}
				}
				
			}
		}
		/*
		 * For the default namespace the persistence manager decides whether
		 * the property may be modified.
		 */
		if (namespace.compareTo(property_mapper) == 0) {			
			// Only the default namespace is checked for writability; values for any other
			// namespace are queued without this check.
			UserPersistenceManager upm = UserPersistenceManager.getInstance();
			int iType = getType();
			int principalType = 0;
			// Types 0, 1 and 2 map to themselves and any other type falls back to 0; for example,
			// type 5 is checked as type 0.
			switch (iType) {
				case 0		: principalType=0; break;
				case 1		: principalType=1; break;
				case 2		: principalType=2; break;
			}
			if (!upm.checkUpdateAttributes(principalType, key)) {
				logger.log("setValuesForKey: Attribute " + key + " cannot be modified. There may be two reasons: check either if following XML-tag in file: " + UserPersistenceManager.REPFILE + " is set in following way <access>rw</access> or if attribute \"" + key + "\" exists in the attribute list of " + " the above mentioned file." ,Logger.MSG_ERR);
		          throw new UserManagementException("setValuesForKey Attribute " + key + " cannot be modified." + "There may be two reasons: check either if following XML-tag in file: " + UserPersistenceManager.REPFILE + " is set in following way <access>rw</access> or if attribute \"" + key + "\" exists in the attribute list of " + " the above mentioned file."  ); 
			}
		}
		// Reached only after every check passes, so a rejected call queues nothing and leaves
		// _modified unchanged.
		_modNameSpace.addElement(namespace, key, value);
		_modified = true;
	}

	/**
	 * Forwards to the delegate only when nothing is pending; otherwise the caller must save first.
	 */
	public void refresh() throws UserManagementException {
		if (_modified) {
			throw new UserManagementException(
					"Refresh of object is not possible since object was modified and not saved yet. First save your changes and refresh afterwards");
		} else {
			_delegate.refresh();
		}
	}

	/**
	 * Empties all six pending containers and resets the flag.
	 */
	protected void clear() {
		_modRoleBag.clear();
		_modGroupBag.clear();
		_modNameSpace.clear();
        _modUserMapping.clear();
		_modUnassignedRoles.clear();
		_delUserMapping.clear();
		_modified = false;
	}

	/**
	 * Group membership cannot be changed through this class; both calls always throw.
	 */
	public void unassignParentGroup(String s)
			throws UserManagementException {
		throw new UserManagementException("unassignGroup is not supported.");
	}

	public void assignParentGroup(String s) throws UserManagementException {
		throw new UserManagementException("assignGroup is not supported.");
	}

	/**
	 * A null role is rejected. "portal_user" is silently ignored and does not set _modified.
	 */
	public void assignRole(String rolename) throws UserManagementException {
		if (rolename == null) {
			logger.log(
					"assignRole:  role: " + rolename,Logger.MSG_ERR);
			throw new UserManagementException("Role " + rolename
					+ " cannot be set to null.");
		}
		if (!rolename.equals("portal_user")) {
			_modUnassignedRoles.remove(rolename);
			_modRoleBag.addElement(rolename, null, null);
			_modified = true;
		}
	}

	/**
	 * A null role is only logged, not rejected; the call still removes null from the bag and adds
	 * null to the unassigned set.
	 */
	public void unassignRole(String rn) throws UserManagementException {
		if (rn == null) {
			logger.log(
					"unassignRole:  role: " + rn + " cannot be unassigned",Logger.MSG_ERR);
		}
		_modRoleBag.removeElement(rn);
		_modUnassignedRoles.add(rn);
		_modified = true;
	}

	/**
	 * returns the DataBag with the modified role assignments; internal use only,
	 * must not be used by external calls.
	 */
	public WPDataBag getModifiedRoleDataBag() {
		return _modRoleBag;
	}

	/**
	 * returns the DataBag with the modified group assignments; internal use
	 * only, must not be used by external calls.
	 */
	public WPDataBag getModifiedGroupDataBag() {
		return _modGroupBag;
	}

	/**
	 * returns the DataBag with the modified namespace assignments; internal use only,
	 * must not be used by external calls.
	 */
	public WPDataBag getModifiedNameSpaceDataBag() {
		return _modNameSpace;
	}

	/**
	 * returns the DataBag with the modified user mapping attributes; internal use only,
	 * must not be used by external calls.
	 */
	public WPDataBag getModifiedUserMappingDataBag() {
		return _modUserMapping;
	}

	/**
	 * returns the List with the to be deleted user mappings; internal use only,
	 * must not be used by external calls.
	 */
	public Collection getDeletedUserMappings() {
		// Returns the live set, not a copy.
		return _delUserMapping;
	}

	/**
	 * Returns the live set, not a copy, so changes made by the caller affect the pending state.
	 */
	public Collection getModifiedUnassignedRoles() {
		return _modUnassignedRoles;
	}

	public String getId() {
		return _delegate.getId();
	}

	public String getDisplayId() {
		return _delegate.getDisplayId();
	}

	public void setId(String id) {
		_delegate.setId(id);
	}

	public boolean isLocked() {
		return _delegate.isLocked();
	}

	public void setLock(boolean b) {
		_delegate.setLock(b);
	}

	public WPDataBag getRoleDataBag() {
		return _delegate.getRoleDataBag();
	}

	public WPDataBag getUserMappingDataBag() {
		return _delegate.getUserMappingDataBag();
	}

	public WPDataBag getGroupDataBag() {
		return _delegate.getGroupDataBag();
	}

	public WPDataBag getNameSpaceDataBag() {
		return _delegate.getNameSpaceDataBag();
	}

	public boolean isInGroup(String gid) {
		return _delegate.isInGroup(gid);
	}

	public String[] getRoles() {
		return _delegate.getRoles();
	}

	public String[] getDirectRoles() {
		return _delegate.getDirectRoles();
	}

	public Collection getDirectRolesCollection() {
		return _delegate.getDirectRolesCollection();
	}

	public String[] getRoleAttributes(String userRoleName) {
		return _delegate.getRoleAttributes(userRoleName);
	}

	public String[] getValuesForRoleAttribute(String userRoleName,
			String attributeName) {
		return _delegate.getValuesForRoleAttribute(userRoleName, attributeName);
	}

	public String[] getKeys() {
		return _delegate.getKeys();
	}

	public String[] getValuesForKey(String datakey)
			throws UserManagementException {
		return _delegate.getValuesForKey(datakey);
	}

	/**
	 * Returns the delegate's full parent-group list, the same as getAllParentGroups.
	 */
	public String[] getGroups() {
		return _delegate.getAllParentGroups();
	}

	public HashMap getRawUserMappingData(String application) {
		return _delegate.getRawUserMappingData(application);
	}

	public void sendLogonScreen(AbstractBackendConnection abc, HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Clears any buffered output and headers before writing the form; the servlet API throws
		// IllegalStateException if the response is already committed.
		response.reset();
		response.setContentType("text/html");
		sendLogonScreen(abc, request, response.getWriter());
	}

	/**
	 * Builds a form that posts back to the current URI and query string, with one row per required
	 * credential element. A type other than text, password or choice leaves the input cell empty.
	 * The hidden saveMappingInfo=true field marks the submission.
	 */
	public void sendLogonScreen(AbstractBackendConnection abc, HttpServletRequest request, PrintWriter out) {
	    
		Credentials c = abc.getRequiredData();

		Credentials.Element[] e = c.getElements();
		System.out.println("Länge von e: " + e.length );
		out.println("<html>");
		out.println("<head><title>Test Login form</title></head>");
		out.println(" <body>");
		// When there is no query string, escapeHtml returns null and string concatenation writes
		// the text "null" after the "?".
		out.println(" <form method=\"post\" action=\"" + escapeHtml(request.getRequestURI()) + "?" + escapeHtml(request.getQueryString()) + "\">" + "<table>");

		for (int i = 0; i < e.length; i++) {

		    String type = e[i].getType();
            out.print("  <tr><td>" + e[i].getPrompt() + "</td><td>");

			if (type.equals("text")) {

				out.print("<input type=");
				out.print("\"text\" name=\"" + e[i].getAlias() + "\">");

			} else if (type.equals("password")) {

	            out.print("<input type=");
				out.print("\"password\" name=\"" + e[i].getAlias() + "\">");

			} else if (type.equals("choice")) {

				String[] values = e[i].getChoices();
				out.println("\n   <select name=\"" + e[i].getAlias() + "\">");
				for (int j = 0; j < values.length; j++) {

				    out.println("    <option value=\"" + values[j] + "\">" + values[j] + "</option>");
				}

				out.println("   </select>");
			}

			out.println("  </td></tr>");
		}

		out.println("  <tr><td colspan=\"2\">");
		out.println("   <input type=\"submit\" value=\"Go!\">");
		out.println("  </td></tr></table>");

		out.println("  <input type=\"hidden\" name=\"saveMappingInfo\" value=\"true\">");
		out.println(" </form>");
		out.println("</body></html>");
	}

	// escapes request data before it is written into the HTML form
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Each credential element is read from the request by its alias, but it is stored under its
	 * name. Null or empty values are skipped. save() runs even when no element was stored.
	 */
	public void saveLogonData(AbstractBackendConnection abc, HttpServletRequest request) throws UserManagementException {		

		String applicationName = abc.getRemoteApplication();
		Credentials creds = abc.getRequiredData();
		Credentials.Element[] elements = creds.getElements();

		for (int i = 0; i < elements.length; i++) {

		    String key = elements[i].getAlias();
		    String value = request.getParameter(key);
		    // Password values are masked in the log; other values are logged as received.
		    logger.log("Found parameter " + key +", value= " + ((value != null && "password".equals(elements[i].getType())) ? "********" : value),Logger.MSG_DEBUG, "saveLogonData");
		    if (value == null || "".equals(value))
		    {
	        	logger.log("Skipping parameter " + key,Logger.MSG_DEBUG, "saveLogonData");
		    }
		    else
		    {
			    // now we need to encrypt the password with displayid....
	            if ("password".equals(elements[i].getType())) {
	                String id =  getDisplayId();
	                if (id==null)
	                {
	                	logger.log("Display id is null in principal " + getId(),Logger.MSG_ERR, "saveLogonData");
	                	id = getId();
	                }
	                // The id is lower-cased so that case differences in the id give the same key;
	                // if both the display id and the id are null, toLowerCase throws
	                // NullPointerException.
	                value= CryptUtils.encryptPassword(value, id.toLowerCase());
	            }
	            _modUserMapping.addElement(applicationName, elements[i].getName(), new String[] {value});
		    }
		}
		
		save();
	}

    /**
     * Differs from the request variant in two ways: only null values are skipped, so empty strings
     * are stored. When the map marks an R/3 reference, the logon is first checked against that
     * system and passwords are stored unencrypted.
     */
    public void saveLogonData(AbstractBackendConnection abc, HashMap logonData) throws UserManagementException {

        String applicationName = abc.getRemoteApplication();
        Credentials creds = abc.getRequiredData();
        Credentials.Element[] elements = creds.getElements();
        // Only the exact string "1" counts; for example, "true" or a missing entry gives false.
        boolean bIsR3Reference = (null == logonData.get("r3usernamereference")) ? false : ("1".equals(logonData.get("r3usernamereference")));
        logger.log("application " + applicationName +" ist R/3 Referenz: "+ bIsR3Reference,Logger.MSG_DEBUG, "saveLogonData");
        if (bIsR3Reference)
        {
        	boolean b = checkR3ReferenceAuthentication(logonData);
        	if (!b)
        	{
        		// A rejected reference logon stops the method before anything is queued or saved.
        		throw new AuthenticationFailureException("Authentication failed for R3 Reference system");
        	}
        }

        for (int i = 0; i < elements.length; i++) {
            String key = elements[i].getAlias();
            String value = (String) logonData.get(key);
            logger.log("Found parameter " + key +", value= " + ((value != null && "password".equals(elements[i].getType())) ? "********" : value),Logger.MSG_DEBUG, "saveLogonData");            
            if (value == null)
            {
            	logger.log("Skipping parameter " + key,Logger.MSG_DEBUG, "saveLogonData");
            	continue;
            }
		    // now we need to encrypt the password with displayid....
            if ("password".equals(elements[i].getType()) && !bIsR3Reference ) {
                String id =  getDisplayId();
                if (id==null)
                {
                	logger.log("Display id is null in principal " + getId(),Logger.MSG_ERR, "saveLogonData");
                	id = getId();
                }
                value= CryptUtils.encryptPassword(value, id.toLowerCase());
            }
            _modUserMapping.addElement(applicationName, elements[i].getName(), new String[] {value});
        }
        
        save();
    }
    
    /**
     * The debug dump masks the "pw" and "passwd" entries. All map entries become JCo client
     * properties for the connect attempt. On success the method puts "mappedpassword" into the
     * caller's map, so in the caller's loop a credential element whose alias is "mappedpassword"
     * picks up the hash.
     */
    private boolean checkR3ReferenceAuthentication(HashMap logonData) throws UserManagementException {
        /* authentication for reference system userid must be checked */
    	if(logger.isDebug())
    	{
    		StringBuffer sb=new StringBuffer(300);
    		Iterator e = logonData.keySet().iterator();
    		sb.append("Connecting to reference system for authentication check:").append(NEWLINE);
    		while(e.hasNext())
    		{
    			String s =(String)e.next();
    			
    			if (s.equalsIgnoreCase("pw") || s.equalsIgnoreCase("passwd"))
    			{	
    				String pw = (String) logonData.get(s);
    				// An absent password is written as null rather than masked.
    				sb.append("passwd = ").append((pw != null) ? "********" : pw).append(NEWLINE);
    				
    			}
    			else
    			{
    				sb.append(s+" = ").append((String)logonData.get(s)).append(NEWLINE);
    			}
    		
    		}
    		logger.log(sb.toString(),Logger.MSG_DEBUG, "saveLogonData");
    	}
    	JCO.Client jclient = null;
    	Properties jcoParams = new Properties();
    	jcoParams.putAll(logonData);
    	jclient = JCO.createClient(jcoParams);    	
    	try
    	{
    		jclient.connect();
    	}
    	catch(JCO.Exception e)
    	{
    		// group 103 means the logon itself was rejected
    		if (103 != e.getGroup())
    		{
            	// Any connect failure other than a rejected logon is reported as a
            	// UserManagementException, not as an authentication failure.
            	logger.log("Connect to R/3 failed. Cannot check identity of client. Please check connection settings in system landscape.",Logger.MSG_ERR, "saveLogonData");
            	logger.log("Exception: "+e,Logger.MSG_ERR, "saveLogonData");
            	throw new UserManagementException("Connect couldn't be performed");    			    			
    		}
    		else
    		{
    			return false;
    		}
    	}
    	// Reached only after a successful connect; the connection is used solely to prove the
    	// credentials.
    	jclient.disconnect();
    	// keyed hash of user name and principal id serves as mapped password
    	String userName = (String) logonData.get("user");
    	// The user name and lower-cased principal id are concatenated before hashing; for example,
    	// user "abc" and id "User1" hash "abcuser1".
    	String hashValue = CryptUtils.generateKeyedHash(userName + (getId()).toLowerCase());
    	logonData.put("mappedpassword", hashValue);
    	return true;
    	
    }
    
	public String[] getDirectParentGroups() {
		return _delegate.getDirectParentGroups();
	}

	public String[] getAllParentGroups() {
		return _delegate.getAllParentGroups();
	}

	public Collection getDirectParentGroupsCollection() {
		return _delegate.getDirectParentGroupsCollection();
	}

	/**
	 * Copies the given principal's direct roles, namespace data and user mappings into the pending
	 * containers, so that a later save starts from its state. A null principal is ignored, and
	 * _modified is not set.
	 */
	public void init(IUMPrincipalEx principal) {
		if (principal != null) {
			Collection assignedRoles = principal.getDirectRolesCollection();
			Iterator itAssignedRoles = assignedRoles.iterator();
			while(itAssignedRoles.hasNext())
			{
				_modRoleBag.addElement((String)itAssignedRoles.next(),null,null);
			}
			_modNameSpace.fill(principal.getNameSpaceDataBag());
			_modUserMapping.fill(principal.getUserMappingDataBag());
		}

	}

	public boolean isInRole(String roleID) {

		return _delegate.isInRole(roleID);
	}

	/**
	 * Hashes the lower-cased delegate id, so ids that differ only in case hash equally. The
	 * abstract equals below takes an IUMPrincipal, so it overloads Object.equals rather than
	 * overriding it.
	 */
	public int hashCode() {

		return _delegate.getId().toLowerCase().hashCode();
	}

	/**
	 * A null name is ignored.
	 */
	public void deleteLogonData(String applicationname) {

		if (applicationname != null) {
			_delUserMapping.add(applicationname);
		}

	}

	public abstract String getDisplayName();

	public abstract String getDescription();

	public abstract boolean equals(IUMPrincipal principal);

	public abstract int getType();

	public abstract boolean isGroup();

	public abstract String getDefaultRole();
}
