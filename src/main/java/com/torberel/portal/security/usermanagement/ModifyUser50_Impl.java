/*
 * Wraps one mutable user record from the com.sap.security.api user factory behind the portal's
 * IUser, IModifyUser, IModifyLogonDataBroker and IUMEPrincipal interfaces. The constructor
 * resolves a logon ID to the record's unique ID and keeps a mutable handle in userMaint, which
 * every getter and setter then reads or writes. Plain fields go to the record's typed setters,
 * while position, language, mobile, date format, PO box and description are string-array
 * attributes in the fixed usermanagement namespace. Edits stay pending until save() saves and
 * commits them, and refresh() reloads the record. Role and group checks convert portal IDs through
 * Utils, and isAdmin() caches its first answer in an int field.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.NoSuchPCDRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each method either forwards to userMaint, after casting it to IPrincipal, IPrincipalMaint, IUser
 * or Principal, or returns a fixed value, so the object that getMutableUser returns must implement
 * all of those types.
 */
public class ModifyUser50_Impl implements IUser, IModifyUser, IModifyLogonDataBroker, IUMEPrincipal {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/ModifyUser50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * One trace shared by all instances; failures are logged here at info level before being
     * rethrown as portal exceptions.
     */
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Set once by the constructor and never reassigned; all reads and writes of user data go
     * through this handle.
     */
    protected IUserMaint userMaint = null;

    /**
     * Names passed to setTransientAttribute, kept locally so getTransientAttributeNames can list
     * them without asking the user record; each set call appends, so setting one key twice lists
     * it twice.
     */
    protected Vector transientKeys = new Vector();

    private static Utils utils = new Utils();

    /**
     * The ID exactly as passed to the constructor; used in trace messages and returned first by
     * getId.
     */
    protected String logonId = null;

    /**
     * Marks the isAdmin cache as not yet computed; IS_ADMIN and IS_NOT_ADMIN are the two cached
     * outcomes.
     */
    public static final int ADMIN_NOT_INITIALIZED = -1;

    public static final int IS_ADMIN = 1;

    public static final int IS_NOT_ADMIN = 0;

    // cached result of isAdmin()
    private int isAdmin = ADMIN_NOT_INITIALIZED;

    /**
     * Two lookups are needed: the logon ID yields a read-only user whose unique ID is then used to
     * fetch the mutable copy. Any UMException, for example an unknown logon ID, is traced and
     * rethrown carrying only its message.
     */
    public ModifyUser50_Impl(String uniqueId) throws UserManagementException {
        try {
            com.sap.security.api.IUserFactory userFactory = com.sap.security.api.UMFactory.getUserFactory();
            logonId = uniqueId;
            String id = ((IPrincipal)userFactory.getUserByLogonID(uniqueId)).getUniqueID();
            userMaint = (IUserMaint)userFactory.getMutableUser(id);
        } catch (UMException sapumex) {
            mTrace.infoT("ModifyUser50_Impl", uniqueId, sapumex);
            throw new UserManagementException(sapumex.getMessage());
        }
    }

    public void setCity(String value) throws UserManagementException {
        userMaint.setCity(value);
    }

    public void setCountry(String value) throws UserManagementException {
        userMaint.setCountry(value);
    }

    public void setCurrency(String value) throws UserManagementException {
        userMaint.setCurrency(value);
    }

    public void setDepartment(String value) throws UserManagementException {
        userMaint.setDepartment(value);
    }

    public void setEmail(String value) throws UserManagementException {
        userMaint.setEmail(value);
    }

    public void setEmail(String[] value) throws UserManagementException {
        // Only the first element is stored and the rest are dropped; an empty array throws
        // ArrayIndexOutOfBoundsException before the record is touched.
        userMaint.setEmail(value[0]);
    }

    public void setFax(String value) throws UserManagementException {
        userMaint.setFax(value);
    }

    public void setFax(String[] value) throws UserManagementException {
        userMaint.setFax(value[0]);
    }

    public void setFirstName(String value) throws UserManagementException {
        userMaint.setFirstName(value);
    }

    public void setLastName(String value) throws UserManagementException {
        userMaint.setLastName(value);
    }

    public void setPosition(String value) throws UserManagementException {
        // Stored as a one-element attribute rather than through a typed setter; getPosition reads
        // the first value back.
        String[] values = {value};
        setValuesForKey("com.sap.security.core.usermanagement", "position", values);
    }

    public void setPreferredLanguage(String value) throws UserManagementException {
        String[] values = {value};
        // Kept as a string attribute; getPreferredLanguage returns its first value or null.
        setValuesForKey("com.sap.security.core.usermanagement", "preferredlanguage", values);
    }

    public void setState(String value) throws UserManagementException {
        userMaint.setState(value);
    }

    public void setStreetAddress(String value) throws UserManagementException {
        userMaint.setStreet(value);
    }

    public void setTelephone(String value) throws UserManagementException {
        userMaint.setTelephone(value);
    }

    public void setTelephone(String[] value) throws UserManagementException {
        userMaint.setTelephone(value[0]);
    }

    public void setMobile(String value) throws UserManagementException {
        String[] values = {value};
        setValuesForKey("com.sap.security.core.usermanagement", "mobile", values);
    }

    public void setMobile(String[] value) throws UserManagementException {
        // Unlike the array overloads for email, fax and telephone, all given values are stored.
        setValuesForKey("com.sap.security.core.usermanagement", "mobile", value);
    }

    /**
     * The ID is checked against the JVM's known IDs, ignoring case, before TimeZone.getTimeZone is
     * called, because getTimeZone falls back to GMT for an unknown ID instead of failing. A null
     * value matches nothing, so it is rejected with an exception too.
     */
    public void setTimeZone(String value) throws UserManagementException {
        boolean found = false;
        String[] allZones = TimeZone.getAvailableIDs();
        for (int i = 0; i < allZones.length; i++) {
            if (allZones[i].equalsIgnoreCase(value)) {
                found = true;
                break;
            }
        }
        if (found == false) {
            String msgError = "Timezone \"" + value + " for user " + logonId + "\" not supported.";
            mTrace.infoT("setTimeZone", msgError);
            throw new UserManagementException(msgError);
        }
        TimeZone tz = TimeZone.getTimeZone(value);
        userMaint.setTimeZone(tz);
	}
    
	public void setTitle(String value) throws UserManagementException {
        userMaint.setTitle(value);
    }

    public void setZip(String value) throws UserManagementException {
        userMaint.setZip(value);
    }

    public void setLocale(Locale locale) throws UserManagementException {
        userMaint.setLocale(locale);
    }

    public void setDateFormat(String dateFormat) throws UserManagementException {
        String[] values = {dateFormat};
        // The pattern is stored unchecked; it is first parsed when getDateFormat builds a
        // SimpleDateFormat from it.
        setValuesForKey("com.sap.security.core.usermanagement", "dateformat", values);
    }

    public void setSalutation(String value) throws UserManagementException {
        userMaint.setSalutation(value);
    }

    public void setCompanyName(String value) throws UserManagementException {
        userMaint.setCompany(value);
    }

    public void setPobox(String value) throws UserManagementException {
        String[] values = {value};
        setValuesForKey("com.sap.security.core.usermanagement", "pobox", values);
    }

    /**
     * The trace logs the logon ID and the rejected value, while the thrown exception keeps only
     * the original message.
     */
    public void setAccessibilityLevel(int value) throws UserManagementException {
        try {
            userMaint.setAccessibilityLevel(value);
        } catch (UMException umex) {
            mTrace.infoT("setAccessibilityLevel", "logonId: " + logonId + " value: " + value);
            throw new UserManagementException(umex.getMessage());
        }
    }

    /**
     * True while setter changes are pending, i.e. not yet written by save().
     */
    public boolean isModified() {
        return ((IPrincipalMaint)userMaint).isModified();
    }

    /**
     * Same as the three-argument overload with the usermanagement namespace filled in.
     */
    public void setValuesForKey(String key, String value[]) throws UserManagementException {
        ((IPrincipalMaint)userMaint).setAttribute("com.sap.security.core.usermanagement", key, value);
    }

    public void setValuesForKey(String namespace, String key, String value[]) throws UserManagementException {
        ((IPrincipalMaint)userMaint).setAttribute(namespace, key, value);
    }

    /**
     * Save and commit run in this order, so edits reach the store only when both succeed; a
     * failure in either is traced and rethrown as UserManagementException.
     */
    public void save() throws UserManagementException {		
        try {
            ((IPrincipalMaint)userMaint).save();
			((IPrincipalMaint)userMaint).commit();
        } catch (UMException umex) {
            mTrace.infoT("save", logonId, umex);
            throw new UserManagementException(umex.getMessage());
        }
    }

    /**
     * This class implements IModifyLogonDataBroker itself, so the modifier is the same object.
     */
    public IModifyLogonDataBroker getMappingInfoModifier() {
        return this;
    }

    public void assignRole(String rid) throws UserManagementException {
        try {
            // The portal role ID is converted with the same Utils call and argument 2 that
            // isInRole and the role listings use.
            userMaint.addToRole(utils.convertPortalIDintoUMEID(rid, 2));
        } catch (UMException umex) {
            mTrace.infoT("assignRole", "logonId: " + logonId + " role: " + rid, umex);
            throw new UserManagementException(umex.getMessage());
        }
    }

    public void unassignRole(String rid) throws UserManagementException {
        try {
            userMaint.removeFromRole(utils.convertPortalIDintoUMEID(rid, 2));
        } catch (UMException umex) {
            mTrace.infoT("unassignRole", "logonId: " + logonId + " role: " + rid, umex);
            throw new UserManagementException(umex.getMessage());
        }
    }

    public void setDisplayName(String displayName) throws UserManagementException {
        userMaint.setDisplayName(displayName);
    }

    public void setDescription(String description) throws UserManagementException {
        setValuesForKey("com.sap.security.core.usermanagement", "description", new String[] { description });
    }

    public void refresh() throws UserManagementException {
        try {
            ((IPrincipal)userMaint).refresh();
        } catch (UMException sapumex) {
            mTrace.infoT("refresh", logonId, sapumex);
            throw new UserManagementException(sapumex.getMessage());
        }
    }

    /**
     * The logon-screen and request-based logon-data operations always throw; only the HashMap
     * overload of saveLogonData is implemented.
     */
    public void sendLogonScreen(AbstractBackendConnection abc, HttpServletRequest request, HttpServletResponse response) throws IOException {
        throw new UnsupportedOperationException("not supported");
    }

    public void sendLogonScreen(AbstractBackendConnection abc, HttpServletRequest request, PrintWriter out) {
        throw new UnsupportedOperationException("not supported");
    }

    public void saveLogonData(AbstractBackendConnection abc, HttpServletRequest request) throws UserManagementException {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * This method saves the logon data for a user 
     * @param        abc  the AbstractBackendConnection of the user
     * @param        logonData  the logon data
     */
    public void saveLogonData(AbstractBackendConnection abc, HashMap logonData) throws UserManagementException {
        // Mapping data is looked up for the connection's remote application and this user; only
        // the save itself is guarded, and its error text uses toString, so it keeps the exception
        // class name that the other methods drop.
        IUserMappingData iumd = null;
        IUserMapping ium = com.sap.security.api.UMFactory.getUserMapping();
        iumd = ium.getUserMappingData(abc.getRemoteApplication(), userMaint, null);
        try {        	
            iumd.saveLogonData(logonData);
        } catch (UMException e) {
            mTrace.infoT("saveLogonData", logonId, e);
            throw new UserManagementException(e.toString());
        }
    }

    public void deleteLogonData(String applicationname) throws UserManagementException {
        throw new UnsupportedOperationException("Not supported.");
    }

    public String getFirstName() {
        return ((com.sap.security.api.IUser)userMaint).getFirstName();
    }

    public String getLastName() {
        return ((com.sap.security.api.IUser)userMaint).getLastName();
    }

    public String getSalutation() {
        return ((com.sap.security.api.IUser)userMaint).getSalutation();
    }

    public String getTitle() {
        return ((com.sap.security.api.IUser)userMaint).getTitle();
    }

    public String getPreferredLanguage() {
        String[] result = getValuesForKey("com.sap.security.core.usermanagement", "preferredlanguage");
        if (result != null && result.length > 0)
            return result[0];
        return null;
    }

    public String getCurrency() {
        return ((com.sap.security.api.IUser)userMaint).getCurrency();
    }

    public String[] getEmail() {
        // Always a one-element array wrapping the record's single email, whose element may be
        // null.
        return new String[] { ((com.sap.security.api.IUser)userMaint).getEmail()};
    }

    public String[] getTelephone() {
        return new String[] { ((com.sap.security.api.IUser)userMaint).getTelephone()};
    }

    public String[] getMobile() {
        // Read from the record's cell-phone field.
        return new String[] { ((com.sap.security.api.IUser)userMaint).getCellPhone()};
    }

    public String[] getFax() {
        return new String[] { ((com.sap.security.api.IUser)userMaint).getFax()};
    }

    public String getPosition() {
        String[] strArr  = ((IPrincipal)userMaint).getAttribute("com.sap.security.core.usermanagement", "position");
        if (strArr != null && strArr.length>0) return strArr[0];
        return null;
    }

    public String getDepartment() {
        return ((com.sap.security.api.IUser)userMaint).getDepartment();
    }

    public String getStreetAddress() {
        return ((com.sap.security.api.IUser)userMaint).getStreet();
    }

    public String getCity() {
        return ((com.sap.security.api.IUser)userMaint).getCity();
    }

    public String getZip() {
        return ((com.sap.security.api.IUser)userMaint).getZip();
    }

    public String getCountry() {
        return ((com.sap.security.api.IUser)userMaint).getCountry();
    }

    public String getState() {
        return ((com.sap.security.api.IUser)userMaint).getState();
    }

    public String[] getNamespaces() {
        return ((IPrincipal)userMaint).getAttributeNamespaces();
    }

    public String getDefaultNamespace() {
        return "com.sap.security.core.usermanagement";
    }

    public String[] getKeys(String namespace) {
        return ((IPrincipal)userMaint).getAttributeNames(namespace);
    }

    /**
     * Branches on the attribute's declared type: a "Byte" type, compared ignoring case, is read as
     * binary and encoded by Utils into one string, and any other or missing type reads the string
     * values directly. A Byte attribute with no stored blob, or whose encoding yields null,
     * returns null rather than an empty array.
     */
    public String[] getValuesForKey(String namespace, String datakey) {
        String[] result = null;
        String type = ((IPrincipal)userMaint).getAttributeType(namespace, datakey);
        if (type != null) {
            if (type.equalsIgnoreCase("Byte")) {
                byte[] blob = ((IPrincipal)userMaint).getBinaryAttribute(namespace, datakey);
                if (blob != null) {
                    String encStr = utils.encode(blob);
                    if (encStr != null) {
                        result = new String[] { encStr };
                    }
                }
            } else {
                result = ((IPrincipal)userMaint).getAttribute(namespace, datakey);
            }
        } else {
            result = ((IPrincipal)userMaint).getAttribute(namespace, datakey);
        }
        return result;
    }

    /**
     * isAuthenticated in this class always returns false, so this always returns null.
     */
    public ILogonDataBroker getMappingInfo() {
        if (this.isAuthenticated())
            return (ILogonDataBroker)this;
        return null;
    }
    
    public Locale getLocale() {
        return ((com.sap.security.api.IUser)userMaint).getLocale();
    }

    /**
     * The first stored value is used as a SimpleDateFormat pattern, and a pattern SimpleDateFormat
     * cannot parse makes its constructor throw IllegalArgumentException. A missing or empty
     * attribute gives null, and each call builds a new formatter.
     */
    public DateFormat getDateFormat() {
		String pattern = null;
		String[] values = getValuesForKey("com.sap.security.core.usermanagement", "dateformat");
        if (values != null && values.length != 0) {
            //get DateFormat from attribute value
            pattern = values[0];
            return new SimpleDateFormat(pattern);
        }
        return null;
    }

    public TimeZone getTimeZoneObject() {
        return ((com.sap.security.api.IUser)userMaint).getTimeZone();
    }
    
    public boolean isAuthenticated() {
        return false;
    }

    /**
     * The first call computes the answer and later calls return the cached value, so role changes
     * made afterwards do not change the result for this instance. The admin role list comes from
     * the factory cast to UserFactory; each non-null name is tested with isInRole and the loop
     * stops at the first match.
     */
    public boolean isAdmin() {
        boolean rc = false;
        switch(isAdmin) {
            case IS_ADMIN    : rc = true;
                               break;
            case IS_NOT_ADMIN: rc = false;
                               break;
            default:
                try {
                    UserFactory usf = (UserFactory)com.sap.security.api.UMFactory.getUserFactory();
                    ArrayList adminList = usf.getAdminList();
                    String name;
                    if (adminList != null && !adminList.isEmpty()) {
                        for (int i = 0; i < adminList.size(); i++) {
                            name = (String)adminList.get(i);
                            if (name != null) {
                                try {
                                    // isInRole turns an unknown role into a RuntimeException;
                                    // catching it here logs it and moves on to the next listed
                                    // role instead of aborting the check.
                                    if (this.isInRole(name)) {
                                        rc = true;
                                        break;
                                    }
                                } catch (RuntimeException ex) {
                                    mTrace.infoT("isAdmin", ((Principal)userMaint).toString(), ex);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    mTrace.infoT("isAdmin", ((Principal)userMaint).toString(), ex);
                } catch (Throwable ex) {
                    mTrace.infoT("isAdmin", ((Principal)userMaint).toString(), ex);
                }
                // Only the write of the cached value is synchronized.
                synchronized(this) {
                    if (rc == true) {
                        isAdmin = IS_ADMIN;        
                    }  else {
                        isAdmin = IS_NOT_ADMIN;
                    }
                }
                break;
        }
        // Checking beInfo first skips building the message string when info tracing is off.
        if (mTrace.beInfo() == true) {
            mTrace.infoT("isAdmin", "user: " + logonId + " " +  rc);
        }
        return rc;        
    }

	public boolean isExternal() {
		// True only when the first value equals "true" ignoring case: "TRUE" gives true, "yes"
		// gives false, and a missing attribute gives false.
		String[] values = getValuesForKey("com.sap.security.core.usermanagement", "USER_ISEXTERNAL_ATTRIBUTE");

		if (values != null && values.length > 0) {
            return values[0].equalsIgnoreCase("true");
        }
        return false;
    }
    
    public Object getTransientAttribute(String key) {
        // Read from the user record, not from transientKeys.
        return ((com.sap.security.api.IUser)userMaint).getTransientAttribute("com.sap.security.core.usermanagement", key);
    }

    public void setTransientAttribute(String key, Object value) {
        // The key is recorded even when userMaint is null and nothing is stored.
        if (userMaint != null) ((com.sap.security.api.IUser)userMaint).setTransientAttribute("com.sap.security.core.usermanagement", key, value);
        transientKeys.add(key);
    }

    public void removeTransientAttribute(String key) {
        // Clearing sets the record's value to null; Vector.remove drops only the first recorded
        // occurrence of the key.
        if (userMaint != null)((com.sap.security.api.IUser)userMaint).setTransientAttribute("com.sap.security.core.usermanagement", key, null);
        if (transientKeys.contains(key)) transientKeys.remove(key);    
    }

    public Enumeration getTransientAttributeNames() {
        return transientKeys.elements();
    }

    public String getCompanyName() {
       return ((com.sap.security.api.IUser)userMaint).getCompany();
    }

    public String getPobox() {
        String[] values = getValuesForKey("com.sap.security.core.usermanagement", "pobox");
        if(values != null && values.length > 0) {
            return values[0];
        }
        return null;
    }
    
    /**
     * A role unknown to the portal arrives as NoSuchPCDRoleException and is rethrown as an
     * unchecked RuntimeException, which callers such as isAdmin must catch themselves.
     */
    public boolean isInRole(String roleID) {
        try {
            String uniqueIDOfRole = utils.convertPortalIDintoUMEID(roleID, 2);
            return ((com.sap.security.api.IUser)userMaint).isMemberOfRole(uniqueIDOfRole, true);
        } catch (NoSuchPCDRoleException umex) {
            mTrace.infoT("isInRole", "logonId: " + logonId + " role: " + roleID, umex);
            throw new RuntimeException(umex.getMessage());
        }
    }

    public int getAccessibilityLevel() {
        return ((com.sap.security.api.IUser)userMaint).getAccessibilityLevel();
    }

    public com.sap.security.api.IUser getUMEUser() {
        return (com.sap.security.api.IUser)userMaint;
    }
    
    /**
     * Built from the unique ID, the same value that equals compares.
     */
    public int hashCode(){
        return ((IPrincipal)userMaint).getUniqueID().hashCode();
    }
    
    /**
     * Compares this IUser with that IUser based on the ume unique id 
     */
    
    public boolean equals(IUMPrincipal principal) {
        // True only when both unique IDs are non-null and equal ignoring case; a null principal
        // gives false. The argument is cast to IUMEPrincipal to reach getUMEId.
        boolean rc = false;
        if (principal != null) {
            if (((IUMEPrincipal) principal).getUMEId() != null && ((IPrincipal)userMaint).getUniqueID() != null) {
                if (((IUMEPrincipal) principal).getUMEId().equalsIgnoreCase(((IPrincipal)userMaint).getUniqueID())) {
                    rc = true;
                }
            } else {
                rc = false;
            }
        }
        return rc;
    }

    public String[] getAllParentGroups() {
        String[] result;
        try {
            // Passes true, where getDirectParentGroups passes false; any exception, checked or
            // not, is rethrown unchecked as UserManagementRuntimeException with the cause
            // attached.
            java.util.Iterator uniqueIDs = ((com.sap.security.api.IUser)userMaint).getParentGroups(true);
            result = utils.convertUniqueIDsToGroupNames(uniqueIDs);
        } catch (Exception umex) {
            mTrace.infoT("getAllParentGroups", logonId, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        return result;
    }

    public String[] getDirectParentGroups() {
        String[] result;
        try {
            java.util.Iterator uniqueIDs = ((com.sap.security.api.IUser)userMaint).getParentGroups(false);
            result = utils.convertUniqueIDsToGroupNames(uniqueIDs);
        } catch (Exception umex) {
            mTrace.infoT("getDirectParentGroups", logonId, umex);
            throw new UserManagementRuntimeException(umex.getMessage(), umex);
        }
        return result;
    }

    public String getDefaultRole() {
        // Reads the attribute named "portal_user" and falls back to that same string when it is
        // absent or empty.
        String[] values = ((IPrincipal)userMaint).getAttribute("com.sap.security.core.usermanagement", "portal_user");
        if (values != null && values.length > 0) {
            return values[0];
        } else {
            return "portal_user";
        }
    }

    public String[] getRoles() {
        // Passes true, where getDirectRoles passes false; the unique IDs are mapped back to names
        // with argument 2, and nothing here catches conversion errors.
        java.util.Iterator uniqueIDs = ((com.sap.security.api.IUser)userMaint).getRoles(true);
        return utils.convertUniqueIDsToUniqueNames(uniqueIDs, 2);
    }

    /**
     * gets only those roles the user is explicitly member of
    */ 
    public String[] getDirectRoles() {
        java.util.Iterator uniqueIDs = ((com.sap.security.api.IUser)userMaint).getRoles(false);
        return utils.convertUniqueIDsToUniqueNames(uniqueIDs, 2);
    }

    public String[] getRoleAttributes(String userRoleName) {
        // Role attributes are not provided here; both role-attribute lookups return null for any
        // input.
        return null;
    }

    public String[] getValuesForRoleAttribute(String userRoleName, String attributeName) {
        return null;
    }

    /**
     * Gets the entirety of all groups the user is member of. Same as getAllparentGroups
     */
    public String[] getGroups() {
        return getAllParentGroups();
    }

	public String[] getValuesForKey(String datakey) throws UserManagementException {
        // Unlike the two-argument version, there is no Byte-type handling; raw string values are
        // returned.
        return ((IPrincipal)userMaint).getAttribute("com.sap.security.core.usermanagement", datakey);
    }

	public String[] getKeys() {
        return ((IPrincipal)userMaint).getAttributeNames("com.sap.security.core.usermanagement");
    }

	public boolean isInGroup(String id) {
		// Group IDs are converted with argument 1, where role IDs use 2.
		String umeGroupId = utils.convertPortalIDintoUMEID(id,1);
		return ((com.sap.security.api.IUser)userMaint).isMemberOfGroup(umeGroupId, true);
    }

	public boolean isGroup() {
        return false;
    }

	public int getType() {
        return 0;
    }

	public String getId() {
        // logonId is set before the lookups in the constructor, so it is non-null whenever the
        // constructor received a non-null ID; the unique name serves only as a fallback.
        if (logonId != null) {
            return logonId;
        } else {
            return ((com.sap.security.api.IUser)userMaint).getUniqueName();
        }
    }

	public HashMap getRawUserMappingData(String application) {
        IUserMappingData iumd = null;
        IUserMapping ium = com.sap.security.api.UMFactory.getUserMapping();

        // enrich fills the new map in place; when no logon data exists the method returns null
        // instead of an empty map, so callers can tell the two cases apart.
        iumd = ium.getUserMappingData(application, userMaint, null);
        HashMap logonData = new HashMap();
        try {
            iumd.enrich(logonData);
        } catch (NoLogonDataAvailableException e) {
            mTrace.infoT("getRawUserMappingData", "logonId: " + logonId + " application: " + application, e);
            logonData = null;
        }
        return logonData;
    }

	public String getDescription() {
        String[] result = getValuesForKey("com.sap.security.core.usermanagement", "description");
        if (result != null && result.length > 0) {
            return result[0];
        }
        return null;
    }

	public String getDisplayName() {
        return ((IPrincipal)userMaint).getDisplayName();
    }

	public String getDisplayId() {
        // Returns the display name, the same value as getDisplayName.
        return ((IPrincipal)userMaint).getDisplayName(); 
    }

    public boolean equals(Object another) {
        boolean rc = false;
        // null and any object that is not an IUser fail the instanceof test, so they compare
        // unequal.
        if (another instanceof IUser) {
            rc = this.equals((IUser)another);
        }
        return rc;
    }

    public String getName() {
        return ((Principal)userMaint).getName();
    }
    
   /**
    * This methods gets the uniqueid in UME
    */
   public String getUMEId() {
    // The unique ID used by equals and hashCode.
    return ((IPrincipal) userMaint).getUniqueID();
	}
}
