/*
 * Resolves group ids into group objects through one lazily created instance that fronts the
 * UserPersistenceManager, which holds the principal cache and does the backend existence checks.
 * Lookups convert a DN to the manager's internal form, try the cache, and only on a miss ask the
 * backend whether the group exists, caching a new WPGroup when it does. The id "everybody",
 * compared ignoring case, counts as existing without any backend check and is never handed out for
 * modification. Searches go to the manager and their results are cut to a requested maximum.
 */
package com.torberel.portal.security.usermanagement;

/**
 * Factory object for groups. Implements and maintains group caches.
 * 
 * Singleton pattern
 */
public class WPGroupFactory implements com.torberel.portal.security.usermanagement.IGroupFactory {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "WPGroupFactory");

    /**
     * Set once in the constructor; it stays null if the manager could not be obtained, and every
     * instance method that dereferences it would then throw NullPointerException.
     */
    private UserPersistenceManager upm = null;

    /**
     * Written only inside the class lock in getInstance, and only while it is still null.
     */
    private static WPGroupFactory _instance = null;

    /**
     * A failure to get the manager is printed and logged but not rethrown, so the singleton is
     * still created, with upm left null.
     */
    private WPGroupFactory() {
        try {
            upm = UserPersistenceManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log("WPGroupFactory constructor:" + e.getMessage(), Logger.MSG_ERR);
        }
    }

    public static WPGroupFactory getInstance() {
        // The outer test skips locking once the instance exists; the inner test under the lock
        // stops two racing threads from both constructing one. The lock is this factory's Class
        // object, loaded by name through class$ and kept in wpGroupFactoryClass.
        if (_instance == null) {
            synchronized (wpGroupFactoryClass == null ? (wpGroupFactoryClass = class$("com.torberel.portal.security.usermanagement.WPGroupFactory")) : wpGroupFactoryClass) {
                if (_instance == null) {
                    _instance = new WPGroupFactory();
                }
            }
        }
        return _instance;
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#createGroup
     */
    public void createGroup(IGroup group) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("This feature is not implemented");
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#deleteGroup
     */
    public void deleteGroup(IGroup group) throws UserManagementException {
        // TODO Implement method
        throw new UserManagementException("This feature is not implemented");
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#getGroup
     * 
     * @param gid CUID or DN of requested group.
     * @param mode GETMODE_DEFAULT, GETMODE_MIN, GETMODE_TRUSTED.
     */
    public IGroup getGroup(String gid, int mode) throws UserManagementException {
        // Unlike getGroup(String), the mode variant returns the raw WPGroup from getGroupInternal,
        // not a WrappedGroup.
        gid = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(gid);
        return getGroupInternal(gid, mode);
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#getGroup
     */
    public IGroup getGroup(String gid) throws UserManagementException {
        gid = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(gid);
        // The cache is keyed by the internal-form id together with the GROUP kind.
        IGroup group = (IGroup) upm.getPrincipalFromCache(gid, CacheEntry2.GROUP);
        if (group != null) {
            if (logger.isInfo()) {
                String msg = "group " + group.toString() + " found in cache";
                logger.log(msg, Logger.MSG_INFO, "WPGroupFactory.getGroup()");
            }
        } else {
            group = getGroupFromDataStore(gid);
        }
        // Wrap group
        if (group != null) {
            // When the group is found in cache or backend, the caller gets a new WrappedGroup
            // built from the id rather than the found object; null means the backend reported no
            // such group.
            return new WrappedGroup(gid);
        }
        return null;
    }

    /**
     * Returns null when the backend says the group does not exist and rethrows backend errors
     * after logging them; a group that is found is also put into the cache.
     */
    IGroup getGroupFromDataStore(String gid) throws UserManagementException {
        boolean found = false;
        if (!gid.equalsIgnoreCase("everybody")) {
            try {
                found = upm.checkGroup(gid);
            } catch (UserManagementException e) {
                logger.log("WPGroupFactory.getGroupFromDataStore(" + gid + "): " + e.getMessage(), Logger.MSG_ERR);
                throw e;
            }
        } else {
            found = true;
        }
        if (found) {
            return newGroupInCache(gid);
        } else {
            return null;
        }
    }

    /**
     * Builds a full WPGroup from the id and offers it to the cache; the new group is returned
     * whether or not updateCache reports true, which only affects logging.
     */
    private IGroup newGroupInCache(String gid) {
        // create a new group
        IGroup newGroup = new WPGroup(gid);
        // and put it in the cache
        if (upm.updateCache(newGroup, CacheEntry2.GROUP)) {
            if (logger.isInfo()) {
                logger.log("Cache updated:" + newGroup.toString(), Logger.MSG_INFO, "newGroupInCache");
            }
        }
        return newGroup;
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#getModifyGroup
     */
    public IModifyGroup getModifyGroup(String gid) throws UserManagementException {
        //TODO Check privileges here !
        gid = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(gid);
        // The id is checked after DN conversion, so a DN that converts to "everybody" is also
        // refused.
        if (gid.equalsIgnoreCase("everybody")) {
            logger.log("cannot get modifyGroup EVERYBODY", Logger.MSG_ERR, "getModifyGroup");
            throw new UserManagementException("cannot modify EVERYBODY modifyGroup");
        }
        return new WPModifyGroup(gid);
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#getModifyGroup
     */
    public IModifyGroup getModifyGroup(IGroup group) throws UserManagementException {
        //TODO Check privileges here !
        if (group.getId().equalsIgnoreCase("everybody")) {
            logger.log("cannot get modifyGroup EVERYBODY", Logger.MSG_ERR, "getModifyGroup");
            throw new UserManagementException("cannot modify EVERYBODY modifyGroup");
        }
        return new WPModifyGroup(group);
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#findGroups
     */
    public String[] findGroups(ISearchGroup searchdata, int maxcount) throws UserManagementException {
        String parentGroupCriteria = null;
        String directParentGroupCriteria = null;
        if (searchdata != null) {
            parentGroupCriteria = searchdata.getParentGroup();
            directParentGroupCriteria = searchdata.getDirectParentGroup();
        }
        // A search limited to descendants of "everybody" returns null rather than an empty array,
        // without asking the manager.
        if (parentGroupCriteria != null && parentGroupCriteria.equalsIgnoreCase("everybody")) {
            return null;
        } else if (directParentGroupCriteria != null && directParentGroupCriteria.equalsIgnoreCase("everybody")) {
            return null;
        }
        // searchdata must be an ISearchGroupEx or null, or this cast throws ClassCastException.
        String[] foundPrincipals = upm.search((ISearchGroupEx) searchdata);
        // A maxcount of 0 means no limit: the manager's full result array is returned as is.
        if (maxcount == 0) {
            return foundPrincipals;
        }
        // Takes the smaller of maxcount and the match count, e.g. 10 matches with maxcount 3 copy
        // the first 3, while 2 matches with maxcount 5 copy both.
        int size = maxcount;
        if (foundPrincipals.length < maxcount) {
            size = foundPrincipals.length;
        }
        String[] results = new String[size];
        for (int i = 0; i < size; i++) {
            results[i] = foundPrincipals[i];
        }
        return results;
    }

    /**
     * @see com.torberel.portal.security.usermanagement.IGroupFactory#getSearchGroup
     */
    public ISearchGroup getSearchGroup() throws UserManagementException {
        // Each call returns a new, independent search object.
        return new WPSearchGroup();
    }

    /**
     * Pendant of getGroup(String, int) for internal use.
     */
    private WPGroup getGroupInternal(String gid, int mode) throws UserManagementException {
        // A cache hit is returned whatever the mode, so a cached full group can satisfy a minimum
        // or trusted request.
        WPGroup group = (WPGroup) upm.getPrincipalFromCache(gid, CacheEntry2.GROUP);
        if (group != null) {
            return group;
        }
        if (!(gid.equalsIgnoreCase("everybody"))) {
            // Mode 0 checks the backend and caches a full group, mode 1 checks existence and
            // builds a minimum group, and mode 2 builds a trusted group without any backend check;
            // any other value leaves group null.
            switch (mode) {
            case 0:
                group = (WPGroup) getGroupFromDataStore(gid);
                break;
            case 1:
                group = getMinimumGroup(gid);
                break;
            case 2:
                // get the group without checking the existence of the group in backend
                group = getTrustedGroup(gid);
                break;
            }
            // put the new built group in cache
            if (group != null && mode != 2) {
                newGroupInCache(gid);
            }
        } else {
            // "everybody" is built and cached without any backend check, whatever the mode.
            group = (WPGroup) newGroupInCache(gid);
        }
        return group;
    }

    /**
     * Backend errors are logged and give null here, whereas getGroupFromDataStore rethrows them.
     */
    private WPGroup getMinimumGroup(String gid) {
        WPGroup group = null;
        gid = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(gid);
        try {
            if (gid != null && upm.checkGroup(gid)) {
                group = new WPGroup(gid, IGroupEx.MINIMUM_GROUP);
            }
        } catch (UserManagementException exception) {
            logger.log("WPGroupFactory a group with the id = " + gid + " does not exist", Logger.MSG_ERR, "getMinimumGroup");
        }
        return group;
    }

    /**
     * Builds a TRUSTED_GROUP straight from the converted id without touching the backend; only a
     * null id gives null.
     */
    private WPGroup getTrustedGroup(String gid) {
        gid = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(gid);
        WPGroup group = null;
        if (gid != null) {
            group = new WPGroup(gid, IGroupEx.TRUSTED_GROUP);
        }
        return group;
    }

    /**
     * Package-visible lookup that skips DN conversion and wrapping; a null id yields null and a
     * cache miss goes to the backend.
     */
    IGroup getGroupInternal(String gid) throws UserManagementException {
        IGroup group = null;
        if (gid != null) {
            group = (IGroup) upm.getPrincipalFromCache(gid, CacheEntry2.GROUP);
            if (group != null) {
                if (logger.isInfo()) {
                    String msg = "group " + group.toString() + " found in cache";
                    logger.log(msg, Logger.MSG_INFO, "WPGroupFactory.getGroup()");
                }
                return group;
            } else {
                return getGroupFromDataStore(gid);
            }
        }
        return group;
    }

    static Class wpGroupFactoryClass;

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so callers
     * need not handle a checked exception.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
