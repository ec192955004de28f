/*
 * Coordinates a set of user-persistence adapters behind a lazily created singleton. The
 * constructor reads registry values first, then the repository configuration, then builds one
 * adapter per configured data source, and finally reads cache, role and user-state properties.
 * Create, update, populate, check and membership calls loop over the adapter set; populate calls
 * feed each adapter's returned object into the next adapter. Searches gather one result list per
 * adapter or criterion, intersect the lists, and then append built-in principals such as
 * anonymous, everybody or portal_user when the criteria match them. A principal cache, fetched
 * lazily from the login handler, is read with per-type lifetimes and is patched or invalidated
 * after membership changes.
 */
package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implements the methods to manage a user's life cycle.
 */
public class UserPersistenceManager {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "UserPersistenceManager");
    public static final String PORTAL_LDAP_NAMESPACE = "com.torberel.portal.security.usermanagement";
    
    /**
     * Property name tried first by readAndInitConfiguration for the repository configuration path;
     * the next constant is only consulted when this one is not set.
     */
    private static final String REPOSITORY_CONFIGURATION_FILE_ALIAS_NEW = "repository_configuration_file";
    /**
     * Fallback property name for the repository configuration path, read only when the newer
     * property returns null.
     */
    private static final String REPOSITORY_CONFIGURATION_FILE_ALIAS_OLD = "configuration_file";
    /**
     * Default lifetime of non-user cache entries in milliseconds: 600000 / 1000 / 60 = 10 minutes.
     * It is used when cacheLifeTime is absent or parses to a negative value.
     */
    private static final long DEFAULT_CACHETIME = 600000L;
    
    /**
     * Static, and set only inside readRegistry from a registry value. It stays null when registry
     * synchronisation is off or when that read throws, so getDatabaseVendor can return null.
     */
    private static String mDatabaseVendor ;

    /**
     * Holds the adapter set, which initAdapters replaces with a HashSet before anything else can
     * run. Iteration order over that set is unspecified, so "first adapter" in the methods below
     * means first in hash order, not first in configuration order.
     */
    private Collection _persistenceAdapters = null;

    /**
     * Parsed repository configuration. It stays null when neither configuration property is set or
     * when the path cannot be resolved; in that case initAdapters builds an empty adapter set.
     */
    private Configuration _configData = null;
    /**
     * Set by populateGroupHierarchy to the hierarchy object of the first adapter that supplies
     * one.
     */
    private IGroupHierarchy _groupHierarchy = null;
    /**
     * Number of data sources whose adapter was instantiated, initialised and added. A value of
     * zero makes checkUser accept only the super admin account.
     */
    private int repositoriesCount = 0;
    /**
     * Role name read from the default_role property, with portal_user as the fallback.
     */
    protected String _defaultRole = null;
    /**
     * Namespace key under which the logical attributes (displayname, lastname, firstname,
     * displayid, id) are read and written in every WPDataBag here. It comes from the ns_default
     * property and stays null when that property is missing.
     */
    protected String property_mapper = null;
    /**
     * Maximum age in milliseconds of cached group and role entries, checked in
     * getPrincipalFromCache.
     */
    protected long _cacheLifeTime = 0;
    /**
     * Maximum age in milliseconds of cached user entries. Zero turns the age check for users off,
     * so only the trusted-flag check can evict a cached user on read.
     */
    protected long _userCacheLifeTime = 0;


    /**
     * Created once by getInstance under a lock on the class object.
     */
    private static UserPersistenceManager _instance = null;
    /**
     * User state value in the range 0 to 2. Any value outside that range is reset to 0, both when
     * it comes from the properties and when it comes from the um.UserState system property.
     */
    private static int _userState = 0;
    /**
     * Package-visible flag that the constructor sets to true when the um.disableBufferingTicket
     * system property is present, whatever its value.
     */
    static boolean RUN_EP5_MIGRATION = false;

    /**
     * Super admin user name from the registry. checkUserExistence and checkInitialUser compare it
     * ignoring case, and it stays null when the registry is not read.
     */
    private String superAdminUser = null;
    private String superAdminPassword = null;
    /**
     * Role that deleteRole refuses to delete. readRegistry sets it to portal_admin when the
     * registry gives no value, so it is non-null after construction.
     */
    private String superAdminRole = null;
    /**
     * Turned off when the cache_disabled property is present with any value. The cache methods
     * then return null or false without touching _mCache.
     */
    private boolean _cacheEnabled = true;
    /**
     * Registry reader created in readRegistry when registry sync is on, and later passed to
     * Configuration.init. It stays null otherwise.
     */
    private ConfigurationExport configurationExport = null;
    /**
     * Shared principal cache. Each cache method fetches it from PortalLoginHandler on first use
     * instead of the constructor doing so.
     */
    private UMCache _mCache = null;

    /**
     * Public static configuration file name, set in readAndInitConfiguration from whichever of the
     * two properties is found first.
     */
    public static String REPFILE;

    /**
     * Constructor creates the persistence adapters for the user management
     * modules.
     */
    private UserPersistenceManager() {
        // The order is required: readRegistry creates configurationExport, which
        // readAndInitConfiguration passes to Configuration.init, and initAdapters needs the
        // _configData that step produces.
        readRegistry();
        readAndInitConfiguration();
        initAdapters();

        try {
            // Parameters.getProperties can throw IOException. The field then stays null and is
            // replaced by the default just below.
            _defaultRole = Parameters.getProperties().getProperty("default_role");
        } catch (IOException e) {
            logger.log("IOException: could not read default_role", Logger.MSG_WARN);
        }
        if (_defaultRole == null)
            _defaultRole = "portal_user";

        try {
            // No fallback is applied here, so property_mapper is null when ns_default is absent.
            property_mapper = Parameters.getProperties().getProperty("ns_default");
        } catch (IOException e) {
            logger.log("IOException: could not read ns_default", Logger.MSG_WARN);
        }

        try {
            String strVal = Parameters.getProperties().getProperty("cacheLifeTime");
            // The property is given in minutes; for example "30" becomes 30 * 60 * 1000 = 1800000
            // ms. A non-numeric value throws, is logged by the catch, and leaves the field at its
            // initial 0.
            if (strVal != null)
                _cacheLifeTime = Integer.parseInt(strVal) * 60 * 1000; //incoming
            // is in
            // mins
            else
                _cacheLifeTime = UserPersistenceManager.DEFAULT_CACHETIME;
        }catch(Exception e) {
            logger.log("Exception: could not read cacheLifeTime" + e, Logger.MSG_WARN);
        }
        // Only negative results are replaced by the default; zero is kept.
        if (_cacheLifeTime < 0)
            _cacheLifeTime = UserPersistenceManager.DEFAULT_CACHETIME;
        try {
            // An absent UserCacheLifeTime gives 0, which getPrincipalFromCache treats as no age
            // limit for users. The value is in minutes, converted the same way as cacheLifeTime.
            String strVal = Parameters.getProperties().getProperty("UserCacheLifeTime");
            if (strVal != null)
                _userCacheLifeTime = Integer.parseInt(strVal) * 60 * 1000; //incoming
            // is in
            // mins
            else
                _userCacheLifeTime = 0;
        } catch (Exception e) {
            logger.log("Exception: could not read cacheLifeTime" + e, Logger.MSG_WARN);
        }
        
        try {
            // The property only replaces the static value when present. For example "5" parses and
            // is then reset to 0 by the range check below.
            String state = Parameters.getProperties().getProperty("UserState");
            if (state != null) {
                _userState = Integer.parseInt(state);
            }
            if (_userState < 0 || _userState > 2) {
                _userState = 0;
            }
        } catch (IOException e) {
            logger.log("Could not read userState" + e, Logger.MSG_WARN);
        } catch (NumberFormatException e) {
            logger.log("Invalid userState" + e, Logger.MSG_WARN);
        } catch (Exception e) {
            logger.log("Exception: could not read userState" + e, Logger.MSG_WARN);
        }
        
        //overrule UserState configuration by System arguments
        String uState = System.getProperty("um.UserState");
        try {
            if (uState != null) {
                if (uState != null) {
                    _userState = Integer.parseInt(uState);
                }
                if (_userState < 0 || _userState > 2) {
                    _userState = 0;
                }
                logger.log("userState set via System parameter um.UserState", Logger.MSG_WARN);
            }
        } catch (NumberFormatException e) {
            logger.log("Could not read correct userState from System property, using default or property file", Logger.MSG_WARN);
        }
        
        // Only the presence of this system property matters; its value is never read.
        String disableBuffering = System.getProperty("um.disableBufferingTicket");
        if (disableBuffering != null) {
            UserPersistenceManager.RUN_EP5_MIGRATION = true;
            logger.log("BufferingTicket disabled via System parameter um.disableBufferingTicket", Logger.MSG_WARN);

        }

    }

    /**
     * Get the singleton instance of this manager
     */
    public static UserPersistenceManager getInstance() {
        // Double-checked creation. The second null check inside the lock keeps two threads that
        // both passed the first check from constructing two managers.
        if (null == _instance) {
            // The lock object is the Class loaded by name through classForName and cached in the
            // static userPersistenceManagerClass field, so all callers synchronise on the same
            // object.
            synchronized (userPersistenceManagerClass == null ? (userPersistenceManagerClass = UserPersistenceManager.classForName("com.torberel.portal.security.usermanagement.UserPersistenceManager")) : userPersistenceManagerClass) {
                if (null == _instance) {
                    _instance = new UserPersistenceManager();
                }
            }
        }
        return _instance;
    }
    
    public String getDatabaseVendor(){
        return mDatabaseVendor;    
        
    }

    /**
     * This function converts the given group-dn to the internal used form. E.g.
     * from CN=Administrator , DC=example, DC=com to
     * CN=Administrator,DC=example,DC=com. Spaces around attribute names and
     * values are removed.
     * 
     *  @param dn the group which should be converted. For details see description.
     * @return the converted group string
     */
    public String convertGroupDNToInternalForm(String dn) {

        // Splits on every comma, so a comma inside a value is also treated as a separator.
        // StringTokenizer skips empty tokens, so "a,,b" yields two tokens and the output has no
        // empty part.
        StringTokenizer strt = new java.util.StringTokenizer(dn, ",", false);

        String[] tokens = new String[strt.countTokens()];
        StringBuffer result = new StringBuffer();

        // at first we have to tokenize the dn-string

        int counter = 0;
        while (strt.hasMoreTokens()) {

            tokens[counter] = strt.nextToken();
            counter++;
        }

        // Holds the position of the first "=" in each token. For "CN=a=b" the attribute is "CN"
        // and the value is "a=b".
        int indexOfEqualsSign = -1;
        boolean firstSet = false;
        for (int i = 0; i < tokens.length; i++) {

            indexOfEqualsSign = tokens[i].indexOf("=");

            // Puts a comma in front of every token except the first, so the output has no leading
            // or trailing comma.
            if (firstSet)
                result.append(",");

            // A token without "=" keeps any leading spaces and only loses trailing ones; for
            // example " DC " becomes " DC".
            if (indexOfEqualsSign == -1) {

                // add the plain token, because we found no = comparison

                String token = tokens[i];
                boolean checked = false;
                while (!checked) {
                    // dns may end with a space (e.g. dc=com ,dc=it ),
                    // so trailing spaces are stripped
                    if (token.endsWith(" ")) {
                        token = token.substring(0, token.length() - 1);
                        checked = false;
                    } else
                        checked = true;
                }
                result.append(token);
            } else {

                // Both sides of "=" are trimmed. For example " CN = Admin " becomes "CN=Admin", so
                // "CN = Admin , DC=ex" turns into "CN=Admin,DC=ex".
                String attribute = tokens[i].substring(0, indexOfEqualsSign).trim();
                String value = tokens[i].substring(indexOfEqualsSign + 1, tokens[i].length()).trim();
                result.append(attribute);
                result.append("=");
                result.append(value);

            }
            if (!firstSet)
                firstSet = true;
        }
        return result.toString();
    }

    /**
     * Get the persistence adapters.
     * @return an iterator over the persistence adapters, or null if none are set
     */
    public Iterator getPersistenceAdapters() {
        // Returns null only while the set has not yet been created, which is before initAdapters
        // runs in the constructor.
        if (_persistenceAdapters != null) {
            return _persistenceAdapters.iterator();
        }
        return null;
    }

    public void populateGroupHierarchy() {
        // Walks every adapter and keeps the first non-null hierarchy object. Any later one is only
        // reported as a configuration error; _groupHierarchy is not replaced by it.
        Iterator it = getPersistenceAdapters();
        boolean found = false;
        while (it.hasNext()) {
            IGroupHierarchy groupHierarchyTemp = ((IUserPersistence) it.next()).getGroupHierarchyObject();
            if (groupHierarchyTemp != null) {
                if (found) {
                    logger.log("Found more than one adapter, which specifies the grouphierarchyclass. Only one is allowed to do that. Please change your configuration.",
                            Logger.MSG_ERR, "populateGroupHierarchy");
                } else {
                    found = true;
                    _groupHierarchy = groupHierarchyTemp;
                }
            }
        }
    }

    /**
     * Adds a new adapter.
     * @param adapter persistence class
     */
    private void addAdapter(IUserPersistence adapter) throws UserManagementException {
        // Skips an adapter that equals one already in the set. The loop does not stop at the first
        // non-matching adapter, so every existing adapter is compared before the add.
        Iterator it = null;
        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                if (up.equals(adapter))
                    return;
            }
            _persistenceAdapters.add(adapter);
        } else {
            _persistenceAdapters.add(adapter);
        }
    }

    /**
     * Removes an adapter from the collection.
     * @param adapter persistence class
     */
    public void removeAdapter(IUserPersistence adapter) {
        try {
            // Removal uses the set's equals-based lookup. A ClassCastException is printed and not
            // rethrown.
            _persistenceAdapters.remove(adapter);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the user and stores him to the underlying persistence.
     * @param userId account of the user
     * @param password password of the user
     * @param attributes standard attributes of the user
     */
    public void createUser(String userId, String password, Map attributes) throws UserManagementException {
        // Every adapter must be initialised for users (type 0). The first one that is not raises
        // an exception, and adapters visited before it have already received createUser.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                if (up.isInitialized(0))
                    up.createUser(userId, password, attributes);
                else
                    throw new UserManagementException("ADAPTER: " + up.getDataSourceId() + " Create User failed. Adapter not initialized");
            }
        }

        ((UMEventHandler) UMEventHandler.getInstance()).raiseEvent("didCreateUser", userId);
        logger.log("Raised event \" didCreateUser for user " + userId, Logger.MSG_INFO, "createUser");

    }
    /**
     * Searches users with the given custom attribute values in the first JNDI
     * adapter.
     * @param namespace the namespace of the attribute
     * @param attribute the attribute name
     * @param value the attribute values
     * @return the found users, or null if no JNDI adapter exists
     * @throws UserManagementException
     */
    public java.util.HashMap findCustomUser(java.lang.String namespace, java.lang.String attribute, String[] value) throws UserManagementException {
        // Only the first adapter that is a UserPersistenceWPJNDI is asked. The loop breaks after
        // it, and null is returned when no such adapter exists.
        Iterator it = getPersistenceAdapters();
        HashMap users = null;
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                if (up instanceof UserPersistenceWPJNDI) {
                    users = ((UserPersistenceWPJNDI)up).findCustomUser(namespace, attribute, value);
                    logger.log("ADAPTER: " + up.getDataSourceId() + " findCustomAttributeValues " + namespace, Logger.MSG_INFO, "findCustomAttributeValues");
                    break;
                }
            }
        }
        return users;
    }
    /**
     * Creates a role and stores him to the underlying persistence
     * @param roleId the role id
     */
    public void createRole(String roleId) throws UserManagementException {
        // Unlike createUser, an adapter that is not initialised for roles (type 2) is logged and
        // skipped. The didCreateRole event is raised whatever the adapters did.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                if (up.isInitialized(2))
                    up.createRole(roleId);
                else
                    logger.log("ADAPTER: " + up.getDataSourceId() + " Create Role failed. Adapter not initialized", Logger.MSG_ERR, "CreateRole");

            }
        }
        ((UMEventHandler) UMEventHandler.getInstance()).raiseEvent("didCreateRole", roleId);
        logger.log("Raised event \"didCreateRole for role " + roleId, Logger.MSG_INFO, " createRole");
    }

    /**
     * Updates the user account.
     * @param user to be updated
     */
    public void updateUser(IUserEx user) throws UserManagementException {
        // Every adapter updates the user. On success the cache entry for the delegate is
        // refreshed, which also resets its age. On a UserManagementException the cached user is
        // dropped and the exception is rethrown.
        try {
            Iterator it = getPersistenceAdapters();
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                up.updateUser(user);
            }
            // The cache is only touched when the user has a delegate. The delegate object, not the
            // wrapper, is what gets stored, keyed by its own id.
            if (user.getDelegate() != null) {
                updateCache(user.getDelegate(), CacheEntry2.USER);
            }
        } catch (UserManagementException ex) {
            // invalidate the user from the cache
            if (user.getDelegate() != null) {
                invalidateCache(user.getId(), CacheEntry2.USER);
            }
            throw ex;
        } finally {
            ((UMEventHandler) UMEventHandler.getInstance()).raiseEvent("didUpdateUser", user.getId());
            logger.log("Raised event \"didUpdateUser for user " + user.getId(), Logger.MSG_INFO, "updateUser");

        }
    }

    /**
     * Updates the group.
     * @param group to be updated
     */
    public void updateGroup(IGroupEx group) throws UserManagementException {
        // Passes the group to every adapter. The cache is not touched here, and didUpdateGroup is
        // raised from the finally block even on failure.
        try {
            Iterator it = getPersistenceAdapters();
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                up.updateGroup(group);
            }
        } finally {
            ((UMEventHandler) UMEventHandler.getInstance()).raiseEvent("didUpdateGroup", group.getId());
            logger.log("Raised event \"didUpdateGroup for group " + group.getId(), Logger.MSG_INFO, "updateGroup");
        }
    }

    /**
     * Updates the role.
     * @param role to be updated
     */
    public void updateRole(IRoleEx role) throws UserManagementException {
        // Passes the role to every adapter. The didUpdateRole event is raised from the finally
        // block even when an adapter throws.
        try {
            Iterator it = getPersistenceAdapters();
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                up.updateRole(role);
            }
        } finally {
            ((UMEventHandler) UMEventHandler.getInstance()).raiseEvent("didUpdateRole", role.getId());
            logger.log("Raised event \"didUpdateRole for role " + role.getId(), Logger.MSG_INFO, "updateRole");
        }
    }

    /**
     * Deleting users is not supported.
     * @param user to be deleted
     */
    public void deleteUser(IUserEx user) throws UserManagementException {
        // Every call throws, so no user is removed through this manager.
        throw new UserManagementException("deleteUser not implemented yet.");
    }

    /**
     * Deletes the role.
     * @param roleId role id
     */
    public void deleteRole(String roleId) throws UserManagementException {
        // The super admin role is compared ignoring case. For it the method logs a warning and
        // returns normally, without calling any adapter and without raising an event.
        if (roleId.equalsIgnoreCase(superAdminRole)) {
            logger.log("Cannot delete \"" + roleId + "\" superAdminRole.", Logger.MSG_WARN, "deleteRole");
            return;
        }
        // Every adapter deletes the role. An adapter exception stops the loop and skips the
        // didDeleteRole event.
        Iterator it = getPersistenceAdapters();
        if (it != null) {

            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                up.deleteRole(roleId);
            }
        }

        ((UMEventHandler) UMEventHandler.getInstance()).raiseEvent("didDeleteRole", roleId);
        logger.log("Raised event \"didDeleteRole for role " + roleId, Logger.MSG_INFO, "deleteRole");
    }

    /**
     * Renaming roles is not implemented; this method does nothing.
     * @param oldRoleId existing role id
     * @param newRoleId new role id
     */
    public void renameRole(String oldRoleId, String newRoleId) throws UserManagementException {

    }

    /**
     * Populate the whole user including its attributes, roles etc.
     * @param user to be populated
     */
    public IUserEx populateUser(IUserEx user) throws UserManagementException {
        // Each adapter's populate result becomes the input of the next adapter, so the last
        // adapter's return value is what the caller gets.
        Iterator it = null;
        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                user = up.populate(user);
            }
        }
        WPDataBag nsBag = user.getNameSpaceDataBag();
        // A display name is built only when no data source maps displayname for users. It needs
        // both lastname and firstname; only their first values are used. For example "Doe" and
        // "John" give "Doe, John".
        if (!attributeMappingExists("displayname", 0)) {
            String[] lastNames = nsBag.getElement(property_mapper, "lastname");
            String lastName = null;
            String firstName = null;

            if (lastNames != null) {
                lastName = lastNames[0];
                String[] firstNames = nsBag.getElement(property_mapper, "firstname");
                if (firstNames != null) {
                    firstName = firstNames[0];
                    StringBuffer buf = new StringBuffer();
                    buf.append(lastName).append(", ").append(firstName);
                    nsBag.addElement(property_mapper, "displayname", new String[]{buf.toString()});
                }
            }
        }
        return user;
    }

    /**
     * Populate the whole group.
     * @param group to be populated
     */

    public IGroupEx populateGroup(IGroupEx group) throws UserManagementException {
        // Chains populate through every adapter, like populateUser.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                group = up.populate(group);
            }
        }
        String displayName = null;
        String[] displayNames = null;
        WPDataBag nsBag = group.getNameSpaceDataBag();
        // When no data source maps displayname for groups, the group's display id is written as
        // its displayname.
        if (!attributeMappingExists("displayname", 1)) {
            // no data source maps the displayname, so the display id
            // is used as displayname
            nsBag.addElement(property_mapper, "displayname", new String[]{group.getDisplayId()});
        }
        return group;
    }

    /**
     * Populates the groups that are directly assigned to the group.
     * @param group to be populated
     * @return the populated group
     */

    public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException {
        // Chains populateDirectChildGroups through every adapter and returns the last result. The
        // input group is returned unchanged when the adapter set does not exist.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                group = up.populateDirectChildGroups(group);
            }
        } else
            return group;

        return group;

    }

    /**
     * Populates the users that are directly assigned to the group.
     * @param group to be populated
     * @return the populated group
     */

    public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException {
        // Same chaining for directly assigned users; each adapter receives the group returned by
        // the previous one.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                group = up.populateDirectChildUsers(group);
            }
        } else
            return group;

        return group;

    }

    /**
     * Populates all groups that are directly or indirectly assigned to the group.
     * @param group to be populated
     * @return the populated group
     */

    public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException {
        // Same chaining for direct and indirect child groups.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                group = up.populateAllChildGroups(group);
            }
        } else
            return group;

        return group;

    }

    /**
     * Populates all users that are directly or indirectly assigned to the group.
     * @param group to be populated
     * @return the populated group
     */

    public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException {
        // Same chaining for direct and indirect child users.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                group = up.populateAllChildUsers(group);
            }
        } else
            return group;

        return group;

    }

    /**
     * Populate the role.
     * @param role to be populated
     */
    public IRoleEx populateRole(IRoleEx role) throws UserManagementException {
        // Chains populate through every adapter. It then falls back to the role's display id as
        // displayname when no data source maps displayname for roles (type 2).
        Iterator it = null;
        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                role = up.populate(role);
            }
        }
        WPDataBag nsBag = role.getNameSpaceDataBag();
        if (!attributeMappingExists("displayname", 2))
            nsBag.addElement(property_mapper, "displayname", new String[]{role.getDisplayId()});
        return role;
    }

    /**
     * Populates the groups that are directly assigned to the role.
     * @param role which memberships should be populated.
     * @return the populated role
     */
    public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException {

        // Role counterpart of the group chaining: each adapter adds its directly assigned groups
        // to the role returned by the previous adapter.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                role = up.populateDirectChildGroups(role);
            }
        } else
            return role;

        return role;
    }

    /**
     * Populates the users that are directly assigned to the role.
     * @param role which memberships should be populated.
     * @return the populated role
     */
    public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException {

        // Chains the direct user membership of the role through every adapter.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                role = up.populateDirectChildUsers(role);
            }
        } else
            return role;

        return role;

    }

    /**
     * Populates all groups that are directly or indirectly assigned to the role.
     * @param role which memberships should be populated.
     * @return the populated role
     */
    public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException {

        // Chains the direct and indirect group membership of the role through every adapter.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                role = up.populateAllChildGroups(role);
            }
        } else
            return role;

        return role;

    }

    /**
     * Populates all users that are directly or indirectly assigned to the role.
     * @param role which memberships should be populated.
     * @return the populated role
     */
    public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException {

        // Chains the direct and indirect user membership of the role through every adapter.
        Iterator it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                role = up.populateAllChildUsers(role);
            }
        } else
            return role;

        return role;
    }

    /**
     * Gets the configured user state (0 to 2).
     */
    
    public static int getUserState() {
        // Returns the value fixed by the constructor from the properties and the um.UserState
        // system property.
        return _userState;
    }

 
    /**
     * Checks the account of the specified user id. Service users, the super
     * admin user and the anonymous user are accepted without repository lookup.
     * @param uid user id
     */
    public String checkUserExistence(String uid) throws UserManagementException {
        // Service users, the super admin and "anonymous" (both compared ignoring case) are
        // returned as given, without any repository call. Other ids go to checkUser, which can
        // return null; its exceptions are logged and rethrown.
        String found = null;
        if (!ServiceUserFactory.isServiceUser(uid) && !uid.equalsIgnoreCase(getSuperAdminUser())) {
            if (!(uid.equalsIgnoreCase("anonymous"))) {
                try {
                    found = checkUser(uid);
                } catch (UserManagementException e) {
                    logger.log("checkUserExistence(" + uid + "): " + e, Logger.MSG_ERR, "checkUserExistence");
                    throw e;
                }
            } else
                found = uid;
        } else //it is an ServiceUser
        {
            found = uid;
            if (logger.isInfo())
                logger.log("Get Service user " + uid + " from datastore ", Logger.MSG_INFO, "checkUserExistence");
        }

        return found;

    }

    /**
     * Checks the account of the specified user id against the underlying
     * repositories.
     * @param id user id
     */
    public String checkUser(String id) throws UserManagementException {
        Iterator it = null;
        String found = null;
        // With no working repository only the super admin name matches; it is returned as passed
        // in, and any other id gives null.
        if (repositoriesCount == 0) {
            // if no repositories are available, we are checking the admin user.
            return checkInitialUser(id);
        }
        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                // An adapter is asked only when its data source is initialised for users. Because
                // the method returns as soon as a match appears, found is still null whenever the
                // next adapter is reached.
                if (up.getDataSource().isInitialized(0))
                    found = up.checkUser(id);
                if (found != null) {
                    // strip uid from returned dn. we assume the
                    // returned dn syntax with out quotes or spaces to be:
                    // uid=dn
                    int index = found.indexOf('=');
                    if (index != -1) {
                        found = found.substring(index + 1, found.length());
                    }
                    logger.log("checkUser: \"" + id + "\" found \"" + found + "\"in: \"" + up.getDataSourceId() + "\".", Logger.MSG_INFO);
                    return found;

                }
                logger.log("checkUser:" + id + " not found in Adapter" + up.getDataSourceId(), Logger.MSG_INFO);

            }
        } else {
            logger.log("cannot check user. No repositories available. STOPPING...", Logger.MSG_ERR);
            throw new UserManagementException();
        }

        return found;
    }

    /**
     * Checks if the principal is in the cache.
     * @param id the principal id
     * @param principalType the principal type
     * @return rc true if the principal is in the cache
     */
    boolean isPrincipalInCache(String id, int principalType) {
        // Goes through getPrincipalFromCache, so an expired or trusted entry counts as absent and
        // is also evicted as a side effect of this check.
        IUMPrincipal princ = null;
        princ = getPrincipalFromCache(id, principalType);
        if (null == princ)
            return false;
        else
            return true;
    }

    /**
     * Retrieves the cached principal, or null if it is missing, modifiable,
     * trusted or expired.
     * @param id the principal id
     * @param principalType the principal type
     * @return the fetched item
     */
    synchronized IUMPrincipal getPrincipalFromCache(String id, int principalType) {
        // The key is the pair of id and type, so a user and a group with the same id are separate
        // entries. The method is synchronized; the inner synchronized(this) re-enters the same
        // lock.
        IUMPrincipal princ = null;
        String msg = "";
        if (!_cacheEnabled)
            return null;
        try {
            CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
            cacheKey.uid = id;
            cacheKey.type = principalType;
            synchronized (this) {
                if (null == _mCache) {
                    _mCache = PortalLoginHandler.getInstance().getUserCache();
                }
            }
            CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
            if (null != cacheItem) {
                princ = (IUMPrincipal) cacheItem.principal;
                // Modifiable principals are never handed out from the cache. Their entry is left
                // in place; only the returned value becomes null.
                if (princ instanceof IModifyUMPrincipal)
                    princ = null;
                // Groups and roles expire by _cacheLifeTime. With the default 600000 ms, an entry
                // stored 700000 ms ago is invalidated and null is returned.
                if (principalType != CacheEntry2.USER) {
                    long milliDiffs = System.currentTimeMillis() - cacheItem.timeStamp;
                    if (milliDiffs > _cacheLifeTime) {
                        _mCache.invalidate(cacheKey);

                        if (logger.isInfo()) {
                            msg = "Cache entry " + id + " Type " + principalType + " invalidated: " + milliDiffs + " ms passed ";
                            logger.log(msg, Logger.MSG_INFO, "getPrincipalFromCache");
                        }
                        princ = null;
                    }
                } else {
                    // A cached user marked trusted is evicted on every read, so trusted users are
                    // always fetched again rather than served from the cache.
                    if (princ instanceof WPPrincipal) {
                        if (((WPPrincipal) princ).getTrusted()) {
                            _mCache.invalidate(cacheKey);

                            if (logger.isInfo()) {
                                msg = "Trusted User cache entry " + id + " Type " + principalType + " invalidated: ";
                                logger.log(msg, Logger.MSG_INFO, "getPrincipalFromCache");
                            }
                            princ = null;
                        }
                    }

                    // The user age check runs only for a non-null principal and a non-zero
                    // lifetime. With UserCacheLifeTime set to 5, a user cached 400000 ms ago
                    // exceeds 300000 ms and is evicted.
                    if (null != princ && 0 != _userCacheLifeTime) {
                        long milliDiffs = System.currentTimeMillis() - cacheItem.timeStamp;
                        if (milliDiffs > _userCacheLifeTime) {
                            _mCache.invalidate(cacheKey);

                            if (logger.isInfo()) {
                                msg = "Cache entry " + id + " Type " + principalType + " invalidated: " + milliDiffs + " ms passed ";
                                logger.log(msg, Logger.MSG_INFO, "getPrincipalFromCache");
                            }
                            princ = null;
                        }
                    }

                }
            }

        } catch (Exception ex) {
            msg = "Exception " + ex + " occured while trying to fetch uid " + id + " from cache. ";
            logger.log(msg, Logger.MSG_ERR, "getPrincipalFromCache");
            princ = null;
        }
        return princ;
    }

    /**
     * Removes the principal from the cache.
     * @param principalId the principal id
     * @param principalType the principal type
     * @return boolean
     */
    synchronized boolean invalidateCache(String principalId, int principalType) {
        // Returns the cache's own invalidate result. It returns false without touching the cache
        // when caching is disabled, and the outcome is logged either way.
        boolean rc = false;
        String msg = "";
        if (!_cacheEnabled)
            return false;

        synchronized (this) {
            if (null == _mCache) {
                _mCache = PortalLoginHandler.getInstance().getUserCache();
            }
        }

        CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
        cacheKey.uid = principalId;
        cacheKey.type = principalType;
        rc = _mCache.invalidate(cacheKey);
        if (rc)
            msg = "Cache entry " + principalId + " invalidated.";
        else
            msg = "Cache entry " + principalId + " NOT invalidated.";

        logger.log(msg, Logger.MSG_INFO, "invalidateCache");

        return rc;
    }

    /**
     * Places the principal in the cache.
     * @param princ the principal
     * @param principalType the principal type
     * @return boolean
     */
    synchronized boolean updateCache(IUMPrincipal princ, int principalType) {
        // Stores the principal with a fresh timestamp, which restarts its lifetime. It returns
        // true only when the put completed and false when caching is off or an exception was
        // logged.
        CacheEntry2.CachedItem cacheItem;
        boolean rc = false;
        String msg = "";
        if (!_cacheEnabled)
            return rc;

        synchronized (this) {
            if (null == _mCache) {
                _mCache = PortalLoginHandler.getInstance().getUserCache();
            }
        }
        try {
            CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
            cacheKey.uid = princ.getId();
            cacheKey.type = principalType;
            cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
            if (null == cacheItem) {
                cacheItem = new CacheEntry2.CachedItem();
            } else if (principalType == CacheEntry2.USER) {
                if (cacheItem.principal instanceof WPUser) {
                    if (((WPUser) cacheItem.principal).isAuthenticated()) {
                        ((WPUser) princ).setAuthenticated(true);
                    }
                }
            }
            // Reuses an existing CachedItem when one is present and overwrites its principal and
            // timestamp before putting it back under the same key.
            cacheItem.principal = princ;
            cacheItem.timeStamp = System.currentTimeMillis();
            _mCache.put(cacheKey, cacheItem);

            msg = "Update cache with " + princ.toString() + " type: " + principalType;
            logger.log(msg, Logger.MSG_INFO, "updateCache");
            rc = true;

        } catch (Exception ex) {
            msg = "Exception " + ex + " occured while trying to update id " + princ.getId() + " type: " + principalType + " in cache. ";
            logger.log(msg, Logger.MSG_ERR, "updateCache");
        }

        return rc;
    }

    /**
     * Applies a role change of one principal to the cached role entries. Roles that were removed
     * are dropped from the cache; for roles that were added, a group principal drops the role
     * entry, while a user principal is appended to the role's cached user lists.
     */
    synchronized void updateRolesOfPrincipalInCache(String principalId, WPDataBag assignedRoles, Collection unassignedRoles, int principalType) {
        String msg = "";

        synchronized (this) {
            if (null == _mCache) {
                _mCache = PortalLoginHandler.getInstance().getUserCache();
            }
        }
        try {
            CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
            // One key object is reused for every role. Its uid is changed before each get or
            // invalidate, and all of them use the role type.
            cacheKey.type = CacheEntry2.ROLE;

            //removed the role whose direct and all users is cleared
            Iterator uRolesIter = unassignedRoles.iterator();
            while (uRolesIter.hasNext()) {
                cacheKey.uid = (String) uRolesIter.next();
                CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
                if (cacheItem != null && cacheItem.principal != null && cacheItem.principal instanceof IUMPrincipalEx) {
                    _mCache.invalidate(cacheKey);
                }
            }
            // The group names of the assigned-roles bag are the role ids that were added.
            String[] aRoles = assignedRoles.getGroupNames();
            for (int i = 0; i < aRoles.length; i++) {
                cacheKey.uid = aRoles[i];
                CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
                if (cacheItem != null && cacheItem.principal != null) {
                    if (principalType == CacheEntry2.GROUP) {
                        _mCache.invalidate(cacheKey);
                    } else if (principalType == CacheEntry2.USER && cacheItem.principal instanceof IRoleEx) {
                        IRoleEx role = (IRoleEx) cacheItem.principal;
                        if (role.getDirectUsersCollection() != null) {
                            role.getDirectUsersCollection().add(principalId);
                        }
                        if (role.getAllUsersCollection() != null) {
                            role.getAllUsersCollection().add(principalId);
                        }

                        msg = "Update cached item " + principalType + " " + role.getId() + " add user " + principalId;
                        logger.log(msg, Logger.MSG_INFO, "updateRolesOfPrincipalInCache");
                    }
                }
            }

        } catch (Exception ex) {
            msg = "Exception " + ex + " occured while trying to update cache with " + principalId + " type: " + principalType;
            logger.log(msg, Logger.MSG_ERR, "updateRolesOfPrincipalInCache");
        }

    }

    /**
     * Applies a role change on a principal to its cached children. Removing roles evicts all child
     * users and groups. Adding roles evicts child groups, merges the new roles into cached direct
     * users, and evicts indirect users.
     */
    synchronized void updateChildrenInCache(String principalId, WPDataBag assignedRoles, Collection unassignedRoles, int principalType, String[] allChildUsers, Collection directUsers, String[] allChildGroups) {

        synchronized (this) {
            if (null == _mCache) {
                _mCache = PortalLoginHandler.getInstance().getUserCache();
            }
        }

        try {
            CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
            // allChildUsers and allChildGroups must be non-null whenever either role collection is
            // non-empty. A null array raises an exception, which the catch below logs and which
            // ends the update.
            if (unassignedRoles != null && !unassignedRoles.isEmpty()) {
                for (int i = 0; i < allChildUsers.length; i++) {
                    invalidateCache(allChildUsers[i], CacheEntry2.USER);
                }

                for (int j = 0; j < allChildGroups.length; j++) {
                    invalidateCache(allChildGroups[j], CacheEntry2.GROUP);
                }
            }
            if (assignedRoles != null && assignedRoles.getGroupNames().length > 0) {

                for (int i = 0; i < allChildGroups.length; i++) {
                    invalidateCache(allChildGroups[i], CacheEntry2.GROUP);
                }

                cacheKey.type = CacheEntry2.USER;
                for (int i = 0; i < allChildUsers.length; i++) {
                    cacheKey.uid = allChildUsers[i];
                    // Only users found in directUsers get their cached role bag filled with the
                    // new roles in place; every other child user is evicted and reloaded on next
                    // use.
                    if (directUsers.contains(allChildUsers[i])) {
                        CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
                        if (cacheItem != null && cacheItem.principal != null && cacheItem.principal instanceof IUserEx) {
                            IUserEx user = (IUserEx) cacheItem.principal;
                            if (user.getRoleDataBag() != null && assignedRoles != null) {
                                user.getRoleDataBag().fill(assignedRoles);
                            }
                            logger.log("Update cached item " + CacheEntry2.USER + " " + cacheKey.uid + " add role " + assignedRoles, Logger.MSG_INFO, "updateChildrenInCache");
                        }
                    } else {
                        invalidateCache(allChildUsers[i], CacheEntry2.USER);
                    }
                }
            }

        } catch (Exception ex) {
            logger.log("Exception " + ex + " occured while trying to update cache with " + principalId + " type: " + principalType, Logger.MSG_ERR, "updateRolesOfPrincipalInCache");

        }

    }

    /**
     * Applies a role's membership change to the cached principals of one type. It returns false
     * when caching is off or an exception was logged, and true otherwise.
     */
    synchronized boolean updatePrincipalsRoleInCache(String roleId, Collection assignedPrincipals, Collection unassignedPrincipals, int principalType) {
        if (!_cacheEnabled)
            return false;

        synchronized (this) {
            if (null == _mCache) {
                _mCache = PortalLoginHandler.getInstance().getUserCache();
            }
        }
        try {

            CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
            cacheKey.type = principalType;

            //delete the cache of the removed principals
            Iterator unAssignIter = unassignedPrincipals.iterator();
            while (unAssignIter.hasNext()) {
                cacheKey.uid = (String) unAssignIter.next();
                CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
                if (cacheItem != null && cacheItem.principal != null && cacheItem.principal instanceof IUMPrincipalEx) {
                    // When a group loses the role, its cached child groups and child users are
                    // evicted before the group itself, because their inherited roles change with
                    // it.
                    if (principalType == CacheEntry2.GROUP && cacheItem.principal instanceof IGroupEx) {
                        IGroupEx princ = (IGroupEx) cacheItem.principal;
                        Collection childGroup = princ.getAllChildGroupsCollection();
                        if (childGroup != null) {
                            Iterator childGroupIter = childGroup.iterator();
                            while (childGroupIter.hasNext()) {
                                invalidateCache((String) childGroupIter.next(), CacheEntry2.GROUP);
                            }
                        }
                        Collection childUser = princ.getAllChildUsersCollection();
                        if (childUser != null) {
                            Iterator childUserIter = childUser.iterator();
                            while (childUserIter.hasNext()) {
                                invalidateCache((String) childUserIter.next(), CacheEntry2.USER);
                            }
                        }
                    }
                    _mCache.invalidate(cacheKey);
                }
            }
            //update with the new role
            Iterator assignIter = assignedPrincipals.iterator();
            while (assignIter.hasNext()) {
                cacheKey.uid = (String) assignIter.next();
                CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);
                if (cacheItem != null && cacheItem.principal instanceof IUMPrincipalEx) {
                    // Cached principals are patched in place only when nothing was unassigned in
                    // the same call. A mixed change invalidates the assigned principals instead.
                    if (unassignedPrincipals.isEmpty()) {
                        IUMPrincipalEx princ = (IUMPrincipalEx) cacheItem.principal;
                        if (princ.getRoleDataBag() != null) {
                            // The role id is added to the role bag and, when present, to the
                            // direct roles collection of the cached principal.
                            princ.getRoleDataBag().addElement(roleId, null);
                        }
                        if (princ.getDirectRolesCollection() != null) {
                            princ.getDirectRolesCollection().add(roleId);
                        }

                        logger.log("Update cached item " + principalType + " " + princ.toString() + " add Role " + roleId, Logger.MSG_INFO, "updatePrincipalRoleCache");

                        // A group that gains the role passes it on to each of its cached child
                        // users through updateSingleRoleForPrincipal.
                        if (principalType == CacheEntry2.GROUP && cacheItem.principal instanceof IGroupEx) {

                            Iterator childUserIter = ((IGroupEx) princ).getAllChildUsersCollection().iterator();
                            while (childUserIter.hasNext()) {
                                updateSingleRoleForPrincipal((String) childUserIter.next(), CacheEntry2.USER, roleId);
                            }
                        }
                    } else {
                        invalidateCache(cacheKey.uid, principalType);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log("Exception " + ex + " occured while trying to update cache with " + roleId + " type: " + principalType, Logger.MSG_ERR, "updatePrincipalRoleCache");
            return false;
        }
        return true;
    }

    /**
     * Adds one role to the role bag of a cached principal. Nothing happens when the principal is
     * not cached.
     */
    synchronized void updateSingleRoleForPrincipal(String pid, int cacheType, String roleId) {
        synchronized (this) {
            if (null == _mCache) {
                _mCache = PortalLoginHandler.getInstance().getUserCache();
            }
        }

        CacheEntry2.CacheKey cacheKey = new CacheEntry2.CacheKey();
        cacheKey.uid = pid;
        cacheKey.type = cacheType;
        CacheEntry2.CachedItem cacheItem = (CacheEntry2.CachedItem) _mCache.get(cacheKey);

        if (cacheItem != null && cacheItem.principal instanceof IUMPrincipalEx) {
            IUMPrincipalEx princ = (IUMPrincipalEx) cacheItem.principal;
            princ.getRoleDataBag().addElement(roleId, null, null);
        }
    }

    /**
     * Checks the account of the specified group id against the underlying
     * repositories
     * @param id Group id
     */
    public boolean checkGroup(String id) throws UserManagementException {
        // The first adapter initialised for groups (type 1) that finds the id wins. Adapters that
        // are not initialised are skipped silently.
        Iterator it = null;
        boolean found = false;
        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                if (up.getDataSource().isInitialized(1))
                    found = up.checkGroup(id);
                if (found) {
                    logger.log("checkGroup: \"" + id + "\" found in: \"" + up.getDataSourceId() + "\".", Logger.MSG_INFO);
                    return found;
                }
                logger.log("checkGroup:" + id + " not found in Adapter" + up.getDataSourceId(), Logger.MSG_INFO);

            }
        }

        return found;
    }

    /**
     * check for attribute in the adapters config file...
     */
    public boolean checkDataSourcesForAttribute(int principalType, String attr) {
        // Looks at the configured data sources rather than the adapters. It returns true as soon
        // as one attribute map for the type contains the key.
        IDataSource dataSource;
        Iterator sourceIter;
        boolean found = false;
        sourceIter = _configData.getDataSources().iterator();
        while (sourceIter.hasNext()) {
            dataSource = (IDataSource) sourceIter.next();
            if (dataSource.getAttributeMap(principalType).containsKey(attr)) {
                found = true;
                break;
            }

        }
        return found;

    }

    /**
     * Checks the account of the specified role id against the underlying
     * repositories.
     * @param id Role id
     */
    public boolean checkRole(String id) throws UserManagementException {
        Iterator it = null;
        boolean found = false;

        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                // Uninitialised adapters are logged and skipped. The first adapter that reports
                // the role ends the loop with true.
                if (up.isInitialized(2)) {
                    found = up.checkRole(id);
                } else
                    logger.log("ADAPTER: " + up.getDataSourceId() + " Check Role failed. Adapter not initialized", Logger.MSG_ERR, "CreateRole");
                if (found) // the first adapter that knows the role wins
                    return found;

            }
        }

        return found;
    }

    /**
     * Search users in the list of repositories.
     * @param search_principal the search pattern for user search
     * @return string array of users found
     */
    public String[] search(ISearchUserEx search_principal) throws UserManagementException {
        List observersFoundUsers;
        boolean drillDownSearch = false;
        WPDataBag displayNameCriteriaBag = null;
        WPDataBag restCriteriaBag = null;
        if (search_principal != null) {
            // The caller's result bag is cleared first, so repeated searches with the same search
            // object do not mix results.
            if (search_principal.getResultDataBag() != null)
                search_principal.getResultDataBag().clear();
            WPDataBag currentCriteriaBag = search_principal.getNameSpaceDataBag();
            // When displayname is searched but no data source maps it for users, the criteria are
            // split into a lastname/firstname bag and a bag of all other criteria, which
            // attributeSearch runs one after the other.
            if (currentCriteriaBag.getElement(property_mapper, "displayname") != null && !attributeMappingExists("displayname", 0)) {
                displayNameCriteriaBag = createDisplayNameCriteriaBag(search_principal);
                restCriteriaBag = createRestCriteriaBag(search_principal);
            }
            // Adds lastname and firstname to the returning attributes when displayname is
            // requested and unmapped, so that convertSearchUserReturningAttributes can build it
            // later.
            splitDisplayNameReturningAttributes(search_principal);
        }
        observersFoundUsers = searchAdapters(search_principal, displayNameCriteriaBag, restCriteriaBag, 0);
        // A user is kept only when it appears in every list collected from the adapters and
        // criteria.
        List intersectedList = intersectionList(observersFoundUsers);
        // handling the anonymous user
        intersectedList = checkAndAppendNonRepositoryPrincipals(search_principal, intersectedList, "anonymous");
        // handling all the service users
	    Set serviceUserSet = ServiceUserFactory.getServiceUsers();
        if (serviceUserSet != null) {
			Iterator itSrvUser = serviceUserSet.iterator();
			while (itSrvUser.hasNext()) {
				String serviceUid = (String) itSrvUser.next();
				intersectedList = checkAndAppendNonRepositoryPrincipals(search_principal, intersectedList, serviceUid);
				logger.log("add service user " + serviceUid + " to search result ", Logger.MSG_INFO, "search");
			}
		}
        // Builds displaynames in the result bag from the lastname and firstname values fetched for
        // each hit.
        convertSearchUserReturningAttributes(search_principal);
        if (intersectedList != null) {
            // Null is returned only when no list was collected and no built-in principal matched.
            return (String[]) intersectedList.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Search groups in the list of repositories.
     * @param search_principal the search pattern for group search
     * @return string array of groups found
     */
    public String[] search(ISearchGroupEx search_principal) throws UserManagementException {
        List observersFoundUsers;
        boolean drillDownSearch = false;
        WPDataBag displayNameCriteriaBag = null;
        WPDataBag restCriteriaBag = null;
        if (search_principal != null) {
            if (search_principal.getResultDataBag() != null)
                search_principal.getResultDataBag().clear();
            // The caller's criteria bag is changed in place: when no data source maps displayname
            // for groups, the displayname value is moved to displayid.
            WPDataBag criteriaBag = search_principal.getNameSpaceDataBag();
            String[] searchDisplayNames = criteriaBag.getElement(property_mapper, "displayname");
            if (searchDisplayNames != null) {
                String searchDisplayName = searchDisplayNames[0];
                if (!attributeMappingExists("displayname", 1)) {
                    criteriaBag.removeElement(property_mapper, "displayname");
                    criteriaBag.addElement(property_mapper, "displayid", searchDisplayNames);
                }
            }
        }

        // Both split bags stay null for groups, so attributeSearch runs one plain search per
        // adapter.
        observersFoundUsers = searchAdapters(search_principal, displayNameCriteriaBag, restCriteriaBag, 1);

        List intersectedList = intersectionList(observersFoundUsers);

        // Runs before everybody is appended, so only repository hits have their usermapping
        // entries re-keyed.
        convertGroupUsermappingReturningAttributes(search_principal, intersectedList);

        // handling the everybody group
        intersectedList = checkAndAppendNonRepositoryPrincipals(search_principal, intersectedList, "everybody");

        if (intersectedList != null) {
            return (String[]) intersectedList.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Search groups in the list of repositories.
     * @param search_group the search pattern for group search
     * @param searchtype
     * @return string array of groups found
     */
    public String[] search(ISearchGroupEx search_group, int searchtype) throws UserManagementException {
        String[] foundUsersCorp;
        String directParentGroup;
        String parentGroup;
        if (search_group != null) {
            if (search_group.getResultDataBag() != null)
                search_group.getResultDataBag().clear();
            WPDataBag criteriaBag = search_group.getNameSpaceDataBag();
            String[] searchDisplayNames = criteriaBag.getElement(property_mapper, "displayname");
            if (searchDisplayNames != null) {
                String searchDisplayName = searchDisplayNames[0];
                if (!attributeMappingExists("displayname", 1)) {
                    criteriaBag.removeElement(property_mapper, "displayname");
                    criteriaBag.addElement(property_mapper, "displayid", searchDisplayNames);
                }
            }
        }
        Iterator it = getPersistenceAdapters();
        // One list per adapter and criterion is collected here and intersected further down.
        List observersFoundUsers = new LinkedList();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                if (up.getGroupHierarchyObject() != null && search_group != null) {
                    synchronized (this) {
                        if (search_group.getDirectParentGroup() != null) {
                            directParentGroup = search_group.getDirectParentGroup();
                            foundUsersCorp = (String[]) up.getDirectChildGroups(directParentGroup).toArray(new String[0]);
                            // An empty child list from the hierarchy adds an empty list and breaks
                            // out of the adapter loop, so the intersection is empty and no further
                            // adapter is searched.
                            if (foundUsersCorp.length == 0) {
                                observersFoundUsers.add(new ArrayList());
                                break;
                            }

                            if (foundUsersCorp != null) {
                                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                                observersFoundUsers.add(col);
                            }
                        } else if ((search_group.getParentGroup() != null)) {
                            parentGroup = search_group.getParentGroup();
                            foundUsersCorp = (String[]) up.getAllChildGroups(parentGroup).toArray(new String[0]);
                            if (foundUsersCorp.length == 0) {
                                observersFoundUsers.add(new ArrayList());
                                break;
                            }
                            //take the childs and make a list which has to be intersect
                            if (foundUsersCorp != null && foundUsersCorp.length != 0) {
                                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                                observersFoundUsers.add(col);
                            }
                        }
                    }
                }
                // Unlike attributeSearch, an adapter result that is null or empty is not added
                // here, so it does not empty the intersection.
                foundUsersCorp = up.search(search_group);
                if (foundUsersCorp != null && foundUsersCorp.length != 0) {
                    ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                    observersFoundUsers.add(col);
                }
            }
        }

        Iterator itList = observersFoundUsers.iterator();
        List baseCol = null;
        if (itList.hasNext()) {
            baseCol = (List) itList.next();
        }
        while (itList.hasNext()) {
            // retainAll changes the first list in place; that list object becomes the result.
            baseCol.retainAll((Collection) itList.next());
        }

        /* handling the usermapping attribute */
        if (search_group != null && baseCol != null) {
            String[] returningAttributes = search_group.getReturningAttributes();
            boolean found = false;
            if (returningAttributes != null) {
                int i = 0;
                while (i < returningAttributes.length && !found) {
                    found = ("usermapping".equals(returningAttributes[i]));
                    i++;
                }
                if (found) {
                    WPDataBag resultBag = search_group.getResultDataBag();
                    Iterator itBaseCol = baseCol.iterator();
                    while (itBaseCol.hasNext()) {
                        String dn = (String) itBaseCol.next();
                        String id = null;
                        String[] resultValue;
                        try {
                            // The id is the text between the first character with code 61 and the
                            // first with code 44. When either character is missing, or the second
                            // comes first, the IndexOutOfBoundsException is logged and id stays
                            // null.
                            id = dn.substring(dn.indexOf(61) + 1, dn.indexOf(44));
                            logger.log("parsed id " + id + " from dn " + dn, Logger.MSG_DEBUG, "searchGroup");
                        } catch (IndexOutOfBoundsException ex) {
                            logger.log("failed to parse dn: " + ex, Logger.MSG_ERR, "searchGroup");
                        }
                        if (id != null) {
                            resultValue = (String[]) resultBag.getElement(id, "usermapping");
                            if (resultValue != null) {
                                // Values stored under the short id are moved to a key equal to the
                                // full returned name, so callers can look them up by the names in
                                // the result array.
                                resultBag.removeElement(id);
                                resultBag.addElement(dn, "usermapping", resultValue);
                            }
                        }
                    }
                }
            }
        }

        // handling the everybody group
        baseCol = checkAndAppendNonRepositoryPrincipals(search_group, baseCol, "everybody");

        if (baseCol != null) {
            return (String[]) baseCol.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Search roles in the list of repositories.
     * @param search_principal the search pattern for role search
     * @return string array of roles found
     */
    public String[] search(ISearchRoleEx search_principal) throws UserManagementException {
        List adapterResultLists;
        WPDataBag displayNameCriteriaBag = null;
        WPDataBag restCriteriaBag = null;

        if (search_principal != null) {
            if (search_principal.getResultDataBag() != null)
                search_principal.getResultDataBag().clear();
            // For roles (type 2) an unmapped displayname criterion is moved to displayid in the
            // caller's bag, as for groups.
            WPDataBag criteriaBag = search_principal.getNameSpaceDataBag();
            String[] searchDisplayNames = criteriaBag.getElement(property_mapper, "displayname");
            if (searchDisplayNames != null) {
                String searchDisplayName = searchDisplayNames[0];
                if (!attributeMappingExists("displayname", 2)) {
                    criteriaBag.removeElement(property_mapper, "displayname");
                    criteriaBag.addElement(property_mapper, "displayid", searchDisplayNames);
                }
            }
        }

        adapterResultLists = searchAdapters(search_principal, displayNameCriteriaBag, restCriteriaBag, 2);

        List intersectedList = intersectionList(adapterResultLists);

        // handling the portal_user role
        intersectedList = checkAndAppendNonRepositoryPrincipals(search_principal, intersectedList, "portal_user");

        if (intersectedList != null) {
            return (String[]) intersectedList.toArray(new String[0]);
        }
        return null;

    }

    /**
     * check for attribute in the adapters config file...
     */
    public boolean checkUpdateAttributes(int dataSourceType, String key) {
        IDataSource dataSource;
        Iterator sourceIter;
        boolean found = false;
        boolean isChangeAble = false;

        // Only the first data source mapping the key decides: the attribute counts as changeable
        // when that source's access value for the type is 1, and later sources are not looked at.
        sourceIter = _configData.getDataSources().iterator();
        while (sourceIter.hasNext()) {
            dataSource = (IDataSource) sourceIter.next();
            if (dataSource.getAttributeMap(dataSourceType).containsKey(key)) {
                found = true;
                if (dataSource.getAccess(dataSourceType) == 1) {
                    isChangeAble = true;
                }
                break;
            }
        }
        return isChangeAble;
    }

    /**
     * check credentials in adapter.
     */
    public boolean checkCredentials(String adapterName, String login, String password) {
        boolean result = false;
        boolean adapterFound = false;
        Iterator it = null;

        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                String currentName = up.getDataSourceId();
                // Adapters are matched by data source id ignoring case. If several match, each is
                // asked and the last answer is returned; false is returned when none match.
                if (adapterName.equalsIgnoreCase(currentName)) {
                    logger.log("CheckCredentials: authorization adapter is " + currentName, Logger.MSG_INFO);
                    adapterFound = true;
                    result = up.checkCredentials(login, password);
                    if (!result)
						logger.log("CheckCredentials: authorization for user \n" + login + "\" on " + currentName + " failed", Logger.MSG_ERR);
					else
						logger.log("CheckCredentials: authorization for user \n" + login + "\" on " + currentName + " successful", Logger.MSG_INFO);
                }
            }
            if (!adapterFound) {
                logger.log("CheckCredentials: authorization adapter " + adapterName + " not found", Logger.MSG_ERR, "checkCredentials");
            }
        }

        return result;
    }

    /**
     * checks all data source attribute mappings and decides if an mapping of
     * the logical attribute exists in at least one data source.
     */
    private boolean attributeMappingExists(String logicalAttribute, int type) {
        // True when at least one data source has a non-null mapping for the logical attribute and
        // type. Sources without an attribute map for the type are skipped.
        IDataSource dataSource;
        Map attributeMap;
        Iterator sourceIter;
        boolean result = false;

        sourceIter = _configData.getDataSources().iterator();
        while (sourceIter.hasNext()) {
            dataSource = (IDataSource) sourceIter.next();
            attributeMap = dataSource.getAttributeMap(type);
            if (attributeMap != null) {
                if (attributeMap.get(logicalAttribute) != null) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks against the super admin account.
     */
    private String checkInitialUser(String id) {
        // Matches the super admin name ignoring case and returns the id as passed in, or null.
        String user = null;
        if (id != null) {
            if (id.equalsIgnoreCase(superAdminUser)) {
                user = id;
            }
        }
        return user;
    }

    /**
     * Gets the super admin user name.
     */
    public String getSuperAdminUser() {
        return superAdminUser;
    }

    /**
     * Gets the administration role.
     */
    public String getSuperAdminRole() {
        return superAdminRole;
    }

    /**
     * Replaces the display name criteria of the search user data bag by last
     * name and first name criteria. The part before a comma is taken as last
     * name and the part after it as first name.
     */

    private WPDataBag createCompleteCriteriaBag(ISearchUserEx search_user) {
        // Rewrites the caller's own criteria bag. "Doe, John" becomes lastname "Doe" and firstname
        // "John"; "Doe" becomes lastname "Doe" only; "Doe," gives an empty firstname.
        WPDataBag criteriaBag = search_user.getNameSpaceDataBag();

        String[] searchDisplayNames = criteriaBag.getElement(property_mapper, "displayname");
        if (searchDisplayNames != null) {
            String searchDisplayName = searchDisplayNames[0];
            int commaIndex = searchDisplayName.indexOf(",");
            String searchLastName = null;
            String searchFirstName = null;

            if (commaIndex != -1) {
                searchLastName = searchDisplayName.substring(0, commaIndex).trim();
                searchFirstName = searchDisplayName.substring(commaIndex + 1).trim();

                criteriaBag.removeElement(property_mapper, "displayname");
                criteriaBag.addElement(property_mapper, "lastname", new String[]{searchLastName});
                criteriaBag.addElement(property_mapper, "firstname", new String[]{searchFirstName});
            } else {
                searchLastName = searchDisplayName;

                criteriaBag.removeElement(property_mapper, "displayname");
                criteriaBag.addElement(property_mapper, "lastname", new String[]{searchLastName});
            }
        }

        return criteriaBag;
    }

    /*
     * Creates a new WPDataBag containing displayname dependant attributes
     * returned by the search user data bag.
     */

    private WPDataBag createDisplayNameCriteriaBag(ISearchUserEx search_user) {
        // Builds a separate bag with the same split and leaves the original criteria untouched.
        // For example ", John" gives an empty lastname and firstname "John".
        WPDataBag returnCriteriaBag = new WPDataBag();
        WPDataBag criteriaBag = search_user.getNameSpaceDataBag();

        String[] searchDisplayNames = criteriaBag.getElement(property_mapper, "displayname");
        if (searchDisplayNames != null) {
            String searchDisplayName = searchDisplayNames[0];
            int commaIndex = searchDisplayName.indexOf(",");
            String searchLastName = null;
            String searchFirstName = null;

            if (commaIndex != -1) {
                searchLastName = searchDisplayName.substring(0, commaIndex).trim();
                searchFirstName = searchDisplayName.substring(commaIndex + 1).trim();

                returnCriteriaBag.addElement(property_mapper, "lastname", new String[]{searchLastName});
                returnCriteriaBag.addElement(property_mapper, "firstname", new String[]{searchFirstName});
            } else {
                searchLastName = searchDisplayName;

                returnCriteriaBag.addElement(property_mapper, "lastname", new String[]{searchLastName});
            }
        }

        return returnCriteriaBag;
    }

    /*
     * Creates a new WPDataBag containing all attributes returned by the search
     * user data bag except displayname
     */

    private WPDataBag createRestCriteriaBag(ISearchUserEx search_user) {
        // Copies all criteria and removes displayname, so this bag carries every condition except
        // the name.
        WPDataBag returnCriteriaBag = new WPDataBag();
        WPDataBag criteriaBag = search_user.getNameSpaceDataBag();

        returnCriteriaBag.fill(criteriaBag);
        returnCriteriaBag.removeElement(property_mapper, "displayname");

        return returnCriteriaBag;
    }

    /*
     * If the returning attributes contain displayname and no data source maps
     * it, lastname and firstname are added to the returning attributes so that
     * the displayname can be built from them after the search.
     */

    private void splitDisplayNameReturningAttributes(ISearchUserEx search_user) {
        // For example ["displayname","email"] becomes
        // ["lastname","firstname","displayname","email"]. The new array is set through the
        // ISearchUser setter.
        String[] returningAttributes = search_user.getReturningAttributes();
        if (returningAttributes != null) {
            ArrayList newReturningAttributes = new ArrayList();

            for (int i = 0; i < returningAttributes.length; i++) {
                if (returningAttributes[i].equalsIgnoreCase("displayname") && !attributeMappingExists(returningAttributes[i], 0)) {
                    newReturningAttributes.add("lastname");
                    newReturningAttributes.add("firstname");
                }
                newReturningAttributes.add(returningAttributes[i]);
            }

            ((ISearchUser) search_user).setReturningAttributes((String[]) newReturningAttributes.toArray(new String[0]));
        }
    }

    /*
     * If displayname is requested as returning attribute and no data source
     * maps it, the displayname of each found user is built from its lastname
     * and firstname and added to the result bag.
     */

    private void convertSearchUserReturningAttributes(ISearchUserEx search_user) {
        // For example lastname "Doe" and firstname "John" in the result bag give displayname "Doe,
        // John", and lastname "Doe" alone gives "Doe". The values are written under the same
        // principal key.
        if (search_user != null) {
            String[] returningAttributes = search_user.getReturningAttributes();
            if (returningAttributes != null) {
                for (int i = 0; i < returningAttributes.length; i++) {
                    if (returningAttributes[i].equalsIgnoreCase("displayname") && !attributeMappingExists(returningAttributes[i], 0)) {
                        WPDataBag resultBag = search_user.getResultDataBag();
                        String foundPrincipals[] = resultBag.getGroupNames();

                        for (int p = 0; p < foundPrincipals.length; p++) {
                            String[] lastNames = resultBag.getElement(foundPrincipals[p], "lastname");
                            String[] firstNames = resultBag.getElement(foundPrincipals[p], "firstname");
                            String displayName = null;

                            if (lastNames != null)
                                displayName = lastNames[0];

                            if (firstNames != null)
                                displayName = displayName + ", " + firstNames[0];

                            if (displayName != null)
                                resultBag.addElement(foundPrincipals[p], "displayname", new String[]{displayName});
                        }

                    }
                }
            }
        }
    }

    /**
     * Calls the disconnect method of each adapter to close open connections.
     */

    protected void finalize() {
        // On garbage collection every adapter is asked to disconnect.
        System.out.println("Entering UserPersistencemanager finalize");

        Iterator it = null;
        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                IUserPersistence up = (IUserPersistence) it.next();
                up.disconnect();
            }
        }
    }

    /**
     * Returns true when the namespace holds no criteria, has no id criterion, or the id is "*". It
     * returns false for an explicit id such as "jdoe", and also when the search object or its bag
     * is null.
     */
    private boolean isDrillDownSearch(ISearchUMPrincipalEx search_user) {
        boolean drillDownSearch = false;
        if (search_user != null) {
            WPDataBag currentCriteriaBag = search_user.getNameSpaceDataBag();
            if (currentCriteriaBag != null) {
                String[] searchCriterias = currentCriteriaBag.getElementNames(property_mapper);
                if (searchCriterias != null) {
                    String[] searchCriteria = currentCriteriaBag.getElement(property_mapper, "id");
                    if (searchCriteria != null) {
                        if (searchCriteria[0].equalsIgnoreCase("*"))
                            drillDownSearch = true;
                    } else
                        drillDownSearch = true;
                } else
                    drillDownSearch = true;
            }
        }
        return drillDownSearch;
    }

    /**
     * Per adapter, a parent-group restriction is resolved through the hierarchy first. Then either
     * a normal attribute search runs, or, for a drill-down, returning attributes are fetched for
     * the hierarchy children only.
     */
    private List searchAdapters(ISearchUMPrincipalEx search_user, WPDataBag displayNameCriteriaBag, WPDataBag restCriteriaBag, int type) throws UserManagementException {
        String[] foundUsersCorp = null;
        IUserPersistence up;
        Iterator it = getPersistenceAdapters();
        List observersFoundUsers = new LinkedList();

        boolean assignedRoleSearchDone = false;
        if (it != null) {
            while (it.hasNext()) {
                up = (IUserPersistence) it.next();
                boolean parentGroupSearch = false;
                if (up.getGroupHierarchyObject() != null && search_user != null) {
                    synchronized (this) {
                        // The connection is opened only for the hierarchy calls and closed
                        // afterwards, under the manager's lock.
                        up.openConnection();
                        // GroupHierarchy exists and the search group or role contains parent groups
                        if (search_user.getDirectParentGroup() != null || search_user.getParentGroup() != null) {
                            parentGroupSearch = true;
                            foundUsersCorp = parentGroupSearch(up, search_user, observersFoundUsers, type);

                            // An empty, non-null child list ends the whole search early; the empty
                            // list already collected makes the intersection empty.
                            if (foundUsersCorp != null && foundUsersCorp.length == 0) {
                                up.disconnect();
                                return observersFoundUsers;
                            }
                        }
                        up.disconnect();
                    }
                }
                boolean drillDownSearch = false;
                // Drill-down applies only when a parent-group search ran for this adapter;
                // otherwise the attribute search is used even for an id of "*".
                if (parentGroupSearch)
                    drillDownSearch = isDrillDownSearch(search_user);

                if (!drillDownSearch) {
                    attributeSearch(up, search_user, displayNameCriteriaBag, restCriteriaBag, observersFoundUsers, type);

                    if (search_user != null) {
                        // The flag makes the role membership list be added at most once, since
                        // that list does not depend on the adapter.
                        if (!assignedRoleSearchDone && (search_user.getDirectRole() != null || search_user.getRole() != null)) {
                            assignedRoleSearch(search_user, observersFoundUsers, type);
                            assignedRoleSearchDone = true;
                        }
                    }
                } else {
                    fillReturningAttributes(up, search_user, foundUsersCorp, type);
                }
            }
        }
        return observersFoundUsers;
    }
    
    /**
     * Types 0, 1 and 2 pick a temporary user, group or role search. Each hierarchy child is looked
     * up by id with the caller's returning attributes, and its attribute map is copied into the
     * caller's result bag under that id.
     */
    private void fillReturningAttributes (IUserPersistence up, ISearchUMPrincipalEx search_user, String[] foundUsersCorp, int type) throws UserManagementException {
        ISearchUMPrincipalEx tmpSearchPrincipal = null;
        if (search_user != null) {
            switch (type) {
            case 0:
                tmpSearchPrincipal = new WPSearchUser();
                break;
            case 1:
                tmpSearchPrincipal = new WPSearchGroup();
                break;
            case 2:
                tmpSearchPrincipal = new WPSearchRole();
                break;
            } 
            tmpSearchPrincipal.setReturningAttributes( search_user.getReturningAttributes());
            String[] tmpFoundUsersCorp = null;
            if (foundUsersCorp != null) {
                for (int i = 0; i < foundUsersCorp.length; i++) {
                    tmpSearchPrincipal.setId(foundUsersCorp[i]);
                    switch (type) {
                    case 0:
                        tmpFoundUsersCorp = up.search((ISearchUserEx)tmpSearchPrincipal);
                        break;
                    case 1:
                        tmpFoundUsersCorp = up.search((ISearchGroupEx)tmpSearchPrincipal);
                        break;
                    case 2:
                        tmpFoundUsersCorp = up.search((ISearchRoleEx)tmpSearchPrincipal);
                        break;
                    } 
                    if (tmpFoundUsersCorp != null && tmpFoundUsersCorp.length > 0 ) {
                        WPDataBag resultBag = tmpSearchPrincipal.getResultDataBag();
                        Map tmpResultMap = resultBag.getElementMap(foundUsersCorp[i]);
                        search_user.getResultDataBag().addElement(foundUsersCorp[i], tmpResultMap);
                    }
                }
            }
        }
    }

    /**
     * With no search object the principal is always added. When any parent-group or role criterion
     * is set it is never added. Otherwise id and displayid patterns decide, and a search with
     * neither adds nothing.
     */
    private List checkAndAppendNonRepositoryPrincipals(ISearchUMPrincipalEx searchUser, List baseCol, String principalName) {
        List tmpBaseCol = baseCol;
        boolean addPrincipal = false;
        if (null == searchUser)
            addPrincipal = true;
        else if (searchUser.getDirectParentGroup() == null && searchUser.getParentGroup() == null && searchUser.getDirectRole() == null && searchUser.getRole() == null) {
            if (searchUser.getId() != null) {
                addPrincipal = matchWildcardPattern(principalName, searchUser.getId());
            }
            String displayId = null;
            String[] displayIdArray = searchUser.getNameSpaceDataBag().getElement(property_mapper, "displayid");
            if (displayIdArray != null && displayIdArray.length > 0) {
                displayId = displayIdArray[0];
            }
            if (displayId != null) {
                if (searchUser.getId() == null) {
                    addPrincipal = matchWildcardPattern(principalName, displayId);
                } else if (searchUser.getSearchMethod() == 0) {
                    addPrincipal = (addPrincipal && matchWildcardPattern(principalName, displayId));
                } else {
                    addPrincipal = (addPrincipal || matchWildcardPattern(principalName, displayId));
                }
            }
        }
        if (addPrincipal) {
            if (tmpBaseCol == null) {
                tmpBaseCol = new LinkedList();
            }
            // The built-in principal also gets displayid and displayname entries equal to its name
            // in the result bag; the list is created when it was null.
            tmpBaseCol.add(principalName);
            if (searchUser != null) {
                WPDataBag resultBag = searchUser.getResultDataBag();
                if (resultBag != null) {
                    resultBag.addElement(principalName, "displayid", new String[]{principalName});
                    resultBag.addElement(principalName, "displayname", new String[]{principalName});
                }
            }
        }
        return tmpBaseCol;
    }

    /**
     * Case-insensitive match where "*" stands for any run of characters. The segments must appear
     * in order, the first at the start unless the pattern begins with "*", and the last at the end
     * unless it ends with "*".
     */
    private boolean matchWildcardPattern(String str, String pattern) {
        if (pattern == null || str == null)
            return false;
        else {
            String wcChar = "*";
            String lStr = str.toLowerCase();
            String lPattern = pattern.toLowerCase();
            if (lPattern.indexOf(wcChar) == -1) {
                // Without "*" this is plain equality ignoring case, so "Anonymous" matches
                // "anonymous".
                return (str.equalsIgnoreCase(pattern));
            } else {
                StringTokenizer st = new StringTokenizer(lPattern, wcChar);
                String token = null;
                int pos = 0;
                if (st.hasMoreTokens()) {
                    token = st.nextToken();
                    pos = lStr.indexOf(token);
                    if (pos == -1 || (!pattern.startsWith(wcChar) && pos > 0))
                        return false;
                    pos = pos + token.length();
                }
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    pos = lStr.indexOf(token, pos);
                    if (pos == -1)
                        return false;
                    pos = pos + token.length();
                }
                // For "an*us" against "anonymous", "an" is found at 0 and "us" at 7, and the
                // string ends with "us", so it matches. A lone "*" has no segments and matches
                // anything.
                return (pattern.endsWith(wcChar) || lStr.endsWith(token));
            }
        }
    }

    /**
     * With both split bags, the name part is searched with method 0 and the remaining criteria
     * with the caller's method; the two sets are then intersected for method 0 and united for
     * method 1. The search object keeps restCriteriaBag afterwards.
     */
    private void attributeSearch(IUserPersistence up, ISearchUMPrincipalEx search_principal, WPDataBag displayNameCriteriaBag, WPDataBag restCriteriaBag, List observersFoundUsers, int type) throws UserManagementException {
        String[] foundUsersCorp = null;

        int originalSearchMethod = search_principal.getSearchMethod();

        if (displayNameCriteriaBag != null && restCriteriaBag != null) {
            search_principal.setNameSpaceDataBag(displayNameCriteriaBag);
            search_principal.setSearchMethod(0);

            HashSet foundPrincipals = null;
            foundUsersCorp = searchAdapter(up, search_principal, type);
            if (foundUsersCorp != null) {
                foundPrincipals = new HashSet(foundUsersCorp.length * 2);
                for (int i = 0; i < foundUsersCorp.length; i++) {
                    foundPrincipals.add(foundUsersCorp[i]);
                }
            }

            search_principal.setNameSpaceDataBag(restCriteriaBag);
            search_principal.setSearchMethod(originalSearchMethod);
            foundUsersCorp = searchAdapter(up, search_principal, type);

            // When the second search finds nothing, the switch is skipped and the name search's
            // set is kept as it is.
            if (foundUsersCorp != null && foundUsersCorp.length > 0) {
                HashSet foundPrincipalsFromRest = new HashSet(foundUsersCorp.length);
                for (int i = 0; i < foundUsersCorp.length; i++) {
                    foundPrincipalsFromRest.add(foundUsersCorp[i]);
                }
                if (foundPrincipals == null)
                    foundPrincipals = new HashSet(foundUsersCorp.length);
                switch (originalSearchMethod) {
                case 0:
                    foundPrincipals.retainAll(foundPrincipalsFromRest);
                    break;
                case 1:
                    foundPrincipals.addAll(foundPrincipalsFromRest);
                    break;
                default:
                    break;
                }
            }
            if (foundPrincipals != null) {
                ArrayList col = new ArrayList(foundPrincipals);
                observersFoundUsers.add(col);
            }
        } else {
            // A non-null result is added even when empty, so an adapter that finds nothing empties
            // the intersection.
            foundUsersCorp = searchAdapter(up, search_principal, type);
            if (foundUsersCorp != null) {
                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                observersFoundUsers.add(col);
            }
        }
    }

    /**
     * Direct parent takes priority over transitive parent. Only users (0) and groups (1) are
     * resolved, so for roles the result is null and no list is added.
     */
    private String[] parentGroupSearch(IUserPersistence up, ISearchUMPrincipalEx search_user, List observersFoundUsers, int type) {
        String[] foundUsersCorp = null;
        if (search_user.getDirectParentGroup() != null) {
            String directParentGroup = search_user.getDirectParentGroup();
            if (type == 0) {
                foundUsersCorp = (String[]) up.getDirectChildUsers(directParentGroup).toArray(new String[0]);
            }
            if (type == 1) {
                foundUsersCorp = (String[]) up.getDirectChildGroups(directParentGroup).toArray(new String[0]);
            }
            if (foundUsersCorp != null) {
                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                observersFoundUsers.add(col);
            }
        } else if ((search_user.getParentGroup() != null)) {
            String parentGroup = search_user.getParentGroup();
            if (type == 0) {
                foundUsersCorp = (String[]) up.getAllChildUsers(parentGroup).toArray(new String[0]);
            }
            if (type == 1) {
                foundUsersCorp = (String[]) up.getAllChildGroups(parentGroup).toArray(new String[0]);
            }

            if (foundUsersCorp != null) {
                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                observersFoundUsers.add(col);
            }
        }
        return foundUsersCorp;
    }

    /**
     * Reads membership through a WPRole built from the criterion. A direct-role criterion wins
     * over a transitive one, and the return value is the number of ids found, or 0.
     */
    private int assignedRoleSearch(ISearchUMPrincipalEx search_user, List observersFoundUsers, int type) {
        String[] foundUsersCorp = null;
        //For the direct role search, load all the directly mapped principals of
        // the specified role
        String directRoleCriteria = search_user.getDirectRole();
        String roleCriteria = search_user.getRole();
        if (directRoleCriteria != null) {
            WPRole tmpRole = new WPRole(directRoleCriteria);
            if (type == 0)
                foundUsersCorp = tmpRole.getDirectUsers();
            else if (type == 1)
                foundUsersCorp = tmpRole.getDirectGroups();
            if (foundUsersCorp != null) {
                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                observersFoundUsers.add(col);
            }
        } else if (roleCriteria != null) {
            WPRole tmpRole = new WPRole(roleCriteria);
            if (type == 0)
                foundUsersCorp = tmpRole.getAllUsers();
            else if (type == 1)
                foundUsersCorp = tmpRole.getAllGroups();
            if (foundUsersCorp != null) {
                ArrayList col = new ArrayList(Arrays.asList(foundUsersCorp));
                observersFoundUsers.add(col);
            }
        }
        return (foundUsersCorp != null) ? foundUsersCorp.length : 0;
    }

    /**
     * For [a,b,c], [b,c,d] and [c] the result is [c], keeping the order of the first list. That
     * first list is changed in place, and null is returned when there are no lists.
     */
    private List intersectionList(Collection observersFoundUsers) {
        Iterator itList = observersFoundUsers.iterator();
        List baseCol = null;
        if (itList.hasNext()) {
            baseCol = (List) itList.next();
        }
        while (itList.hasNext()) {
            baseCol.retainAll((List) itList.next());
        }
        return baseCol;
    }

    /**
     * Re-keys usermapping results from the parsed short id to the full returned name, using the
     * same parsing as the group search with a search type.
     */
    private void convertGroupUsermappingReturningAttributes(ISearchUMPrincipalEx search_group, List intersectedList) {
        if (search_group != null && intersectedList != null) {
            String[] returningAttributes = search_group.getReturningAttributes();
            boolean found = false;
            if (returningAttributes != null) {
                int i = 0;
                while (i < returningAttributes.length && !found) {
                    found = ("usermapping".equals(returningAttributes[i]));
                    i++;
                }
                if (found) {
                    WPDataBag resultBag = search_group.getResultDataBag();
                    Iterator itIntersectedList = intersectedList.iterator();
                    while (itIntersectedList.hasNext()) {
                        String dn = (String) itIntersectedList.next();
                        String id = null;
                        String[] resultValue;
                        try {
                            id = dn.substring(dn.indexOf(61) + 1, dn.indexOf(44));
                            logger.log("parsed id " + id + " from dn " + dn, Logger.MSG_DEBUG, "searchGroup");
                        } catch (IndexOutOfBoundsException ex) {
                            logger.log("failed to parse dn: " + ex, Logger.MSG_ERR, "searchGroup");
                        }
                        if (id != null) {
                            resultValue = (String[]) resultBag.getElement(id, "usermapping");
                            if (resultValue != null) {
                                resultBag.removeElement(id);
                                resultBag.addElement(dn, "usermapping", resultValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Casts the search object to the interface matching the type. Any type other than 0, 1 or 2
     * yields null.
     */
    private String[] searchAdapter(IUserPersistence up, ISearchUMPrincipalEx search_principal, int type) throws UserManagementException {
        String[] foundPrincipals = null;
        if (type == 0)
            foundPrincipals = up.search((ISearchUserEx) search_principal);
        if (type == 1)
            foundPrincipals = up.search((ISearchGroupEx) search_principal);
        if (type == 2)
            foundPrincipals = up.search((ISearchRoleEx) search_principal);

        return foundPrincipals;
    }

    /*
     * Initializes the list of persistence adapters out of values specified at
     * the found DataSource entries.
     */
    private void initAdapters() {
        IDataSource dataSource;
        IUserPersistence up;
        Iterator sourceIter;
        String driverClassName;

        // The set is created even without configuration, so the adapter iterator is non-null after
        // construction.
        _persistenceAdapters = new HashSet();
        if (_configData == null) {
            repositoriesCount = 0;
            return;
        }
        sourceIter = _configData.getDataSources().iterator();
        int repositoriesInitialized = 0;
        while (sourceIter.hasNext()) {
            try {
                dataSource = (IDataSource) sourceIter.next();
                if ((driverClassName = dataSource.getAdapterClass()) != null) {
                    // Each adapter is created through its public no-argument constructor, by the
                    // class name given in the data source.
                    up = (IUserPersistence) Class.forName(driverClassName.trim()).newInstance();
                    if (up != null) {
                        up.init(dataSource);
                        addAdapter(up);
                        repositoriesInitialized++;
                    } else {
                        logger.log("Persistence adapter class " + driverClassName + " could not be loaded.", Logger.MSG_ERR);
                    }
                } else {
                    logger.log("Persistence adapter driver not found for datasource " + dataSource.toString(), Logger.MSG_ERR);
                }
            } catch (ClassNotFoundException e) {
                logger.log("ClassNotFoundException: " + e.getMessage(), Logger.MSG_ERR);
            } catch (IllegalAccessException e) {
                logger.log("IllegalAccessException: " + e.getMessage(), Logger.MSG_ERR);
            } catch (InstantiationException e) {
                logger.log("InstantiationException: " + e.getMessage(), Logger.MSG_ERR);
            } catch (UserManagementException e) {
                logger.log("UserManagementException: " + e.getMessage(), Logger.MSG_ERR);
            }
        }
        // Counts every adapter that reached addAdapter, including one that was skipped there
        // because an equal adapter was already present.
        repositoriesCount = repositoriesInitialized;
    }

    /*
     * Read components needed from registry
     */
    private void readRegistry() {
        String strRegistrySync;
        String cacheDisabled;

        boolean registry_sync = false;
        try {
            // Registry sync is on when registry_sync is absent and off when it is present with any
            // value. An IOException here leaves it off.
            strRegistrySync = Parameters.getProperties().getProperty("registry_sync");
            if (strRegistrySync == null)
                registry_sync = true;

            cacheDisabled = Parameters.getProperties().getProperty("cache_disabled");
            if (cacheDisabled != null)
                _cacheEnabled = false;
        } catch (IOException e) {
            logger.log("IOException: could not read registry_sync", Logger.MSG_WARN);
        }
        //overrule registry sync configuration by System arguments
        String regSync = System.getProperty("um.registry_sync");
        // The system property turns sync off regardless of its value.
        if (regSync != null) {
            registry_sync = false;
            logger.log("registry_sync turned off via System parameter um.registry", Logger.MSG_WARN);
        }
        if (registry_sync) {
            System.out.println("Synchronizing with registry...");
            try {

                configurationExport = new ConfigurationExport();

                if (configurationExport != null) {

                    superAdminUser = configurationExport.getStringValue("Super Admin User");
                    superAdminPassword = configurationExport.getStringValue("Super Admin Password");
                    superAdminRole = configurationExport.getStringValue("Administrator Role");

                    //saving the passPhrase on the registry is optional
                    try {
						// The passphrase parameter is always set, to the registry value or to an
						// empty string when the value is missing, empty or the read throws.
						String passPhrase = configurationExport.getRegValue("SOFTWARE\\SAPPortals\\User Management", "EncryptionPassword", "Local");
                        if (passPhrase != null && !passPhrase.equals("")){
                            Parameters.updateParameter("crypt.passphrase",passPhrase);
                        }
                        else {
                            Parameters.updateParameter("crypt.passphrase","");
                         }
                    } catch (Exception ex) {
                        Parameters.updateParameter("crypt.passphrase","");
                        logger.log("crypt.passphrase not found in registry key", Logger.MSG_INFO, "UserPersistenceManager");
                    }
                    
                    try {
	                    // Failure to read this value is ignored, leaving mDatabaseVendor
	                    // unchanged.
	                    mDatabaseVendor = configurationExport.getRegValue("SOFTWARE\\SAPPortals\\EIP", "DBStringFile", "Local"); 
	                    
                    } catch (Exception ex) {
                        
                    }
					// The login.ticket_lifetime parameter gets "8" when the registry value is
					// missing.
					String ticket_lifetime = configurationExport.getStringValue("Cookie expiration time");
					if (ticket_lifetime == null)
						ticket_lifetime = "8";
					Parameters.updateParameter("login.ticket_lifetime", ticket_lifetime);

					// The guest settings are read under a key built from the name of the current
					// configuration.
					String key = "SOFTWARE\\SAPPortals\\User Management\\Configurations\\" + configurationExport.getCurrentConfig();
					logger.log("Getting guest users from registry key " + key, Logger.MSG_INFO, "UserPersistenceManager");
                    String guestUsersActive = "false";
                    
					try {
						guestUsersActive = configurationExport.getRegValue(key, "Guest Users Active", "Local");

						// The guest list is copied only when the active flag equals "true"
						// ignoring case; otherwise guest_user_list is left untouched.
						if ("true".equalsIgnoreCase(guestUsersActive)) {
							String guestUsers = configurationExport.getRegValue(key, "Guest Users List", "Local");
							Parameters.updateParameter("guest_user_list", guestUsers);
						}
					} catch (Exception ex) {
						logger.log("\"Guest Users Active\" or \"Guest Users List\" not found in current configuration. Using default: Guest Users Active = false " + key, Logger.MSG_WARN, "UserPersistenceManager");

					}
                } else
					logger.log("registry access dll could not be instantiated.", Logger.MSG_ERR, "UserPersistenceManager");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log("registry access could not be instantiated.", Logger.MSG_ERR, "UserPersistenceManager");
            }
        }
        // Runs after the registry step, so the super admin role has a value even when the registry
        // was not read.
        if (superAdminRole == null)
            superAdminRole = "portal_admin";
    }

    /*
     * Reads the repository configuration and initializes the configuration
     * data.
     */
    private void readAndInitConfiguration() {
        // The new property name is tried first and the old one second. The "STOPPING" messages are
        // only logged and construction goes on. _configData stays null when neither property is
        // set or the path cannot be resolved. A UserManagementException from init is logged as well.
        String completePath;
        try {
            boolean configFileSet = false;
            // at first try the new configuration file parameter; the old one is only for backward compatibility
            REPFILE = Parameters.getProperties().getProperty(this.REPOSITORY_CONFIGURATION_FILE_ALIAS_NEW);
            if (REPFILE != null)
                configFileSet = true;
            else {
                logger.log("property " + this.REPOSITORY_CONFIGURATION_FILE_ALIAS_NEW + " not set. Cannot configure repositories. STOPPING...", Logger.MSG_ERR, "UserPersistenceManager");

                REPFILE = Parameters.getProperties().getProperty(this.REPOSITORY_CONFIGURATION_FILE_ALIAS_OLD);
                if (REPFILE != null)
                    configFileSet = true;
                else
                    logger.log("property " + this.REPOSITORY_CONFIGURATION_FILE_ALIAS_OLD + " not set. Cannot configure repositories. STOPPING...", Logger.MSG_ERR, "UserPersistenceManager");
            }

            if (configFileSet) {
                if ((completePath = Parameters.getCompletePath(REPFILE)) != null) {
                    _configData = new Configuration();
                    // configurationExport is null here when registry sync was off.
                    _configData.init(completePath, this.configurationExport);
                } else
                    logger.log("configuration_file " + REPFILE + " not found. Cannot configure repositories. STOPPING...", Logger.MSG_ERR, "UserPersistenceManager");
            }
        } catch (IOException e) {
            logger.log("IOException: " + e.getMessage(), Logger.MSG_ERR);
        } catch (UserManagementException e) {
            logger.log("UserManagementException: " + e.getMessage(), Logger.MSG_ERR);
        }
    }

    /**
     * Returns the union of the searchable attributes of every adapter initialised for the type. It
     * returns null rather than an empty set when no adapter contributes.
     */
    public Set getSearchableAttributes(int type) {
        IUserPersistence up;
        Iterator it = null;
        HashSet resultAttributes = null;

        it = getPersistenceAdapters();
        if (it != null) {
            while (it.hasNext()) {
                up = (IUserPersistence) it.next();
                if (up.isInitialized(type)) {
                    Set adapterSearchableAttributes = up.getSearchableAttributes(type);
                    if (adapterSearchableAttributes != null) {
                        if (resultAttributes == null) {
                            resultAttributes = new HashSet(adapterSearchableAttributes.size());
                        }
                        resultAttributes.addAll(adapterSearchableAttributes);
                        logger.log("ADAPTER: " + up.getDataSourceId() + " has " + adapterSearchableAttributes.size() + " searchable attributes", Logger.MSG_INFO, "getSearchableAttributes");
                    }
                }
            }
        }
        return resultAttributes;
    }

    /*
     * finds usermapping as an attribute from the user persistence layer
     */
    public IUserMappingEntry[] findUserMapping(String[] userFilter, String[] systemFilter) throws UserManagementException {
        // Uses the first adapter, in set order, that also implements IUserMappingPersistence, and
        // throws when there is none.
        IUserMappingPersistence userMappingAdapter = null;        
        Iterator it = getPersistenceAdapters();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof IUserMappingPersistence) {
                userMappingAdapter = (IUserMappingPersistence) o;
                break;
            }
        }
        if (userMappingAdapter == null)
            throw new UserManagementException("Failed to find usermapping entries: no usermapping persistence adapter found");
        return userMappingAdapter.findUserMapping(userFilter, systemFilter);

    }

    /**
     * Picks the usermapping adapter the same way as findUserMapping and passes the deletion to it.
     */
    public void deleteUserMapping(String principalId, String systemId) throws UserManagementException {
        IUserMappingPersistence userMappingAdapter = null;

        Iterator it = getPersistenceAdapters();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof IUserMappingPersistence) {
                userMappingAdapter = (IUserMappingPersistence) o;
                break;
            }
        }
        if (userMappingAdapter == null)
            throw new UserManagementException("Failed to delete usermapping entry: no usermapping persistence adapter found");
        userMappingAdapter.deleteUserMapping(principalId, systemId);
    }
    
    /**
     * Here we will call the trimName Method from the adapters.
     * Remark, that the first trimName-Method will win.
     * @param name
     * @return the trimmed string
     */
    public String trimDN(String name) {
        // Asks adapters until one returns a non-null trimmed name. The name is returned unchanged
        // when every adapter returns null.
        Iterator it = getPersistenceAdapters();
        String trimmed = null;
        while (it.hasNext() && trimmed == null) {
            IUserPersistence up = (IUserPersistence) it.next();
            trimmed = up.trimName(name);
        }
        if (trimmed != null)
            return trimmed;
        else
            return name;
    }

    /**
     * Cached class object that getInstance locks on; it is filled on first use.
     */
    static Class userPersistenceManagerClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError with the same message, so callers
     * need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
