package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
* Generic User Factory class which is able to produce all kind of WPUser implementations.
* Following user types are support:
* {@link WPUser}
* {@link WrappedUser}  (user wraps a native implementation)
*/

public class WPUserFactory
implements IUserFactory {
  /**
   * The guest user list is parsed once, when the singleton is first created.
   */
  private static final Logger logger = new Logger(Logger.MSG_WARN, "WPUserFactory");
  private UserPersistenceManager upm = null;
  private static WPUserFactory instance = null;

  private static String[] mGuestUserList;

  // *** public functions ***

	/**
	  * Method to get a singleton instance (i.e. there's only one instance
	  * per VM/classloader).
	  *
	  * @return the user factory object
	  */
  public synchronized static WPUserFactory getInstance() {
    if (instance == null) {
      synchronized (WPUserFactory.class) {
        if (instance == null) {
          instance = new WPUserFactory();
          try {
            String gul = Parameters.getProperties().getProperty("guest_user_list");
            if (gul != null) {
              // Entries are separated by ";" and empty entries are skipped, so "a;;b" gives two
              // names.
              StringTokenizer st = new StringTokenizer(gul, ";");
              mGuestUserList = new String[st.countTokens()];
              int ii=0;
              while (st.hasMoreTokens()) {
                mGuestUserList[ii++] = st.nextToken();
              }
            }
          }
          catch (IOException e) {
            e.printStackTrace();
            // If the properties cannot be read there is no guest list, and isGuestUserName returns
            // false for every name.
            mGuestUserList = null;
          }
        }
      }
    }
    return instance;
  }

	/**
	  * removes user from cache.
	  *
	  * @param uid the user id
	  */
  public synchronized void removeUserFromCache(String uid) {
    // invalidate user in cache
    if (upm != null) {
      upm.invalidateCache(uid, CacheEntry2.USER);
    }
    return;
  }

	/**
	  * returns <code>true</code> if user is a guest user
	  * (users are defined in the property "guest_user_list")
	  *
	  * @param userName the user name
	  * @return <code>true</code> is a guest user
	  */
  public static boolean isGuestUserName(String userName) {
    // The match is case-insensitive. Before getInstance has run the list is null, so every name
    // answers false.
    if (mGuestUserList == null || userName == null) {
      return false;
    }
    for (int i=0; i < mGuestUserList.length; i++) {
      if (mGuestUserList[i].equalsIgnoreCase(userName)) {
        return true;
      }
    }
    return false;
  }


  // *** implementation of IUserFactory ***

  private WPUserFactory() {
    // If the persistence manager cannot be obtained, the error is logged and upm stays null rather
    // than the constructor failing.
    try {
      upm = UserPersistenceManager.getInstance();
    }
    catch (Exception e) {
      e.printStackTrace();
      logger.log("WPUserFactory constructor:" + e.getMessage(), Logger.MSG_ERR);
    }
  }


  /**
   * Callers get a new WrappedUser carrying only the id and the transient attributes, never the
   * cached WPUser itself.
   */
  public IUser getUser(String uid)
  throws UserManagementException {
    if ((uid == null) || (uid.equalsIgnoreCase(""))) {
    	return null;
    }
    // use configured user state
    WPUser internalUser = getUserInternal(uid, UserPersistenceManager.getUserState());
    // wrap user
    if (internalUser != null) {
      WrappedUser wUser = new WrappedUser(internalUser.getId());
      for (Enumeration en = internalUser.getTransientAttributeNames(); en.hasMoreElements();) {
        String key = (String) en.nextElement();
        wUser.setTransientAttribute(key, internalUser.getTransientAttribute(key));
      }
      return wUser;
    }
    else {
      return null;
    }
  }

  /**
   * Unlike getUser(uid), this returns the internal WPUser unwrapped.
   */
  public IUser getUser(String uid, int mode)
  throws UserManagementException {
    if ((uid == null) || (uid.equalsIgnoreCase(""))) {
    	return null;
    }
    return getUserInternal(uid, mode);
  }

  WPUser getUserInternal(String uid)
  throws UserManagementException {
    // use configured user state
    return getUserInternal(uid, UserPersistenceManager.getUserState());
  }

  /**
   * The cache is checked before the mode is looked at, so a cached user is returned whatever mode
   * is asked for.
   */
  private WPUser getUserInternal(String uid, int mode)
  throws UserManagementException {
    WPUser user = null;
    // check if user is already in cache
    user = getUserFromCache(uid);
    if (user != null) {
      return user;
    }
    // find user using its state: 0 complete, 1 minimum, 2 trusted
    switch(mode) {
      case 0:
        user = getUserFromDataStore(uid);
        break;
      case 1:
        user = getMinimumUser(uid);
        break;
      case 2:
        user = getTrustedUser(uid);
        break;
    }
    // enter user in cache
    if (user != null) {
      newUserInCache(user);
    }
    return user;
  }

  WPUser getUserFromCache(String uid) {
    // get user from cache
    WPUser cachedUser = (WPUser)upm.getPrincipalFromCache(uid, CacheEntry2.USER);
    if (cachedUser != null) {
      return cachedUser;
    }
    else {
      return null;
    }
  }

  WPUser getUserFromDataStore(String uid)
  throws UserManagementException {
    WPUser user = null;
    if (uid != null) {
      String found = upm.checkUserExistence(uid);
      // The super admin user is accepted even when the existence check finds nothing. The WPUser
      // is built from the id the check returned, or from uid when the check returned none.
      if ((found != null) || (uid.equalsIgnoreCase( upm.getSuperAdminUser() ))){
        user = new WPUser(found != null ? found : uid);
      }
    }
    return user;
  }


  private WPUser getMinimumUser(String uid)
  throws UserManagementException {
    WPUser user = null;
    if (uid != null) {
      String found = upm.checkUserExistence(uid);
      if ((found != null) || (uid.equalsIgnoreCase( upm.getSuperAdminUser() ))){
        user = new WPUser(found != null ? found : uid, IUserEx.MINIMUM_USER);
      }
    }
    return user;
  }

  private WPUser getTrustedUser(String uid)
  throws UserManagementException {
    // A trusted user is built from uid alone, with no lookup in the data store.
    return new WPUser(uid, IUserEx.TRUSTED_USER);
  }

  private void newUserInCache(WPUser newUser) {
    // enter user in cache
    if (upm.updateCache(newUser, CacheEntry2.USER)) {
      if (logger.isInfo()) {
        logger.log("Cache updated:" + newUser.toString(), Logger.MSG_INFO, "newUserInCache");
      }
    }
    return;
  }

	/**
	  * creates a service user object
	  *
	  * @param uid the user id
	  * @return the service user object
	  */
  WPUser newServiceUser(String uid) {
    // A user built here is not entered in the cache.
    WPUser serviceUser = getUserFromCache(uid);
    if (serviceUser != null) {
      return serviceUser;
    }
    serviceUser = new WPUser(uid);
    return serviceUser;
  }


  public void createUser(String userId, String password, Map attributes)
  throws UserManagementException {
    // Every key and value is type-checked before the store is touched, so one bad entry rejects
    // the whole call.
    Set keys = attributes.keySet();
    for (Iterator it = keys.iterator(); it.hasNext(); ) {
      Object key = it.next();
      if (!(key instanceof String)) {
        throw new UserManagementException("Invalid data types in map, keys have to be of type String");
      }
    }
    Collection values = attributes.values();
    for (Iterator it = values.iterator(); it.hasNext(); ) {
      Object value = it.next();
      if (!((value instanceof String) || (value instanceof String[]))) {
        throw new UserManagementException("Invalid data types in map, values have to be of type String or String[]");
      }
    }
    // check if user name exists
    if (upm.checkUser(userId) != null) {
      throw new UserAlreadyExistsException("User "+userId+" already exists");
    }
    upm.createUser(userId, password, attributes);
    return;
  }

  public void deleteUser(IUser user)
  throws UserManagementException {
    throw new UserManagementException("This feature is not implemented");
  }

  public String[] findUsers(ISearchUser searchdata, int maxcount)
  throws UserManagementException {
  	// A null search falls back to the default WPUserSearch. Any search passed in must implement
  	// ISearchUserEx.
  	if(searchdata == null) {
      // fall back to a default search
      searchdata = getSearchUser();
  	}
    String[] foundPrincipals = upm.search((ISearchUserEx)searchdata);
    // A maxcount of 0 returns the whole result. Otherwise it is cut to at most maxcount, e.g. 50
    // hits with maxcount 20 give the first 20.
    if (maxcount == 0) {
      return foundPrincipals;
    }
    int size = maxcount;
    if (foundPrincipals.length < maxcount) {
      size = foundPrincipals.length;
    }
    String results[] = new String[size];
    for (int i = 0; i < size; i++) {
      results[i] = foundPrincipals[i];
    }
    return results;
  }

  public Collection find(ISearchUser searchdata, int maxcount) throws UserManagementException {
    //TODO NOT IMPLEMENTED YET
    return null;
  }

  public String[] findGroups(ISearchGroup searchdata, int maxcount)
  throws UserManagementException {
    String[] foundPrincipals = upm.search((ISearchGroupEx)searchdata);
    // As in findUsers, a maxcount of 0 returns the whole result.
    if (maxcount == 0) {
      return foundPrincipals;
    }
    int size = maxcount;
    if (foundPrincipals.length < maxcount) {
      size = foundPrincipals.length;
    }
    String results[] = new String[size];
    for (int i = 0; i < size; i++) {
      results[i] = foundPrincipals[i];
    }
    return results;
  }

  public Collection find(ISearchGroup searchdata, int maxcount) throws UserManagementException {
    //TODO NOT IMPLEMENTED YET
    return null;
  }

  public void updateUser(IModifyUser user)
  throws UserManagementException {
    user.save();
    return;
  }

  public IModifyUser getModifyUser(String uid, IUser requestUser)
  throws UserManagementException {
    // check if valid user
    boolean isAuthorized = false;
    boolean found = false;
    // check if uid of parameter == caller
    if (uid.equals(requestUser.getId())) {
      isAuthorized = requestUser.isAuthenticated();
    }
    else {
      isAuthorized = (requestUser.isAuthenticated() && requestUser.isAdmin());
    }
    // check caller for authentication
    if (! isAuthorized) {
      // A failed authorization returns null rather than throwing. Only the anonymous user causes
      // an exception.
      logger.log("User : "+requestUser.toString()+" is not ADMIN and not allowed to modify user "+uid, Logger.MSG_ERR, "getModifyUser");
      return null;
    }
    if (uid.equalsIgnoreCase("anonymous")) {
      logger.log("cannot get modifyUser ANONYMOUS", Logger.MSG_ERR, "getModifyUser");
      throw new UserManagementException("cannot get ANONYMOUS modifyUser");
    }
    // Service users are accepted without looking them up in the store.
    if (ServiceUserFactory.isServiceUser(uid)) {
      found = true;
    }
    else {
      try {
        String dn = upm.checkUser(uid);
        if (dn != null) {
          found = true;
        }
      }
      catch(UserManagementException e) {
        logger.log("WPUserFactory.getModifyUser("+uid+"): "+e.getMessage(), Logger.MSG_ERR);
        throw e;
      }
    }
    // return value
    if (found) {
      return new WPModifyUser(uid);
    }
    else {
      return null;
    }
  }

  public IModifyUser getModifyUser(IUser user, IUser requestUser)
  throws com.torberel.portal.security.usermanagement.UserManagementException {
    // check if valid user
    boolean isAuthorized = false;
    // check if uid of parameter == caller
    if (user == null) {
      return null;
    }
    // Unlike the uid variant, there is no existence check before the modify object is built.
    if (user.getId().equals(requestUser.getId())) {
      isAuthorized = requestUser.isAuthenticated();
    }
    else {
      isAuthorized = requestUser.isAuthenticated() && requestUser.isAdmin();
    }
    // check caller for authentication
    if (! isAuthorized) {
      logger.log("User : "+requestUser.toString()+" is not ADMIN and not allowed to modify user "+user.getId(), Logger.MSG_ERR, "getModifyUser");
      return null;
    }
    if (user.getId().equalsIgnoreCase("anonymous")) {
      logger.log("cannot get modifyUser ANONYMOUS", Logger.MSG_ERR, "getModifyUser");
      throw new UserManagementException("cannot get ANONYMOUS modifyUser");
    }
    // create new modifyUser with parameter
    return new WPModifyUser(user);
  }

  public ISearchUser getSearchUser()
  throws UserManagementException {
    return new WPSearchUser();
  }

  public IUserMappingEntry[] findUserMapping(String[] userFilter, String[] systemFilter)
  throws com.torberel.portal.security.usermanagement.UserManagementException
  {
    return upm.findUserMapping(userFilter, systemFilter);
  }

  public Map findCustomUser(String namespace, String attribute, String[] value)
  throws com.torberel.portal.security.usermanagement.UserManagementException {
    return upm.findCustomUser(namespace, attribute, value);
  }

  public int deleteUserMapping(String systemId, IUser requestUser)
  throws UserManagementException {
    boolean allEntriesDeleted = false;
    IUserMappingEntry[] userMappingEntries = null;
    int deleteCount = 0;
    if(requestUser != null) {
      if(requestUser.isAuthenticated() && requestUser.isAdmin()) {
        // A search that hits the size limit hands back no entries, so nothing could be deleted
        // and the same search would only repeat: the limit goes to the caller instead.
        while(! allEntriesDeleted) {
          try {
            userMappingEntries = findUserMapping(null, new String[] {systemId});
            allEntriesDeleted = true;
          }
          catch(SearchResultSizeLimitExceededException ex) {
            throw ex;
          }
          if(userMappingEntries != null) {
            deleteCount += userMappingEntries.length;
            for(int i = 0; i < userMappingEntries.length; i++) {
              // A principal found in the user, group or role cache is changed through its modify
              // object. Only a principal in none of these caches has its mapping deleted directly
              // in the persistence layer.
              String principalId = userMappingEntries[i].getPortalUser();
              IUser cachedUser = (IUser)upm.getPrincipalFromCache(principalId, CacheEntry2.USER);
              if(cachedUser != null) {
                WPModifyUser modUser = new WPModifyUser(cachedUser);
                modUser.deleteLogonData(systemId);
                modUser.save();
              }
              else {
                IGroup cachedGroup = (IGroup)upm.getPrincipalFromCache(principalId, CacheEntry2.GROUP);
                if(cachedGroup != null) {
                  WPModifyGroup modGroup = new WPModifyGroup(cachedGroup);
                  modGroup.deleteLogonData(systemId);
                  modGroup.save();
                }
                else {
                  IRole cachedRole = (IRole)upm.getPrincipalFromCache(principalId, CacheEntry2.ROLE);
                  if(cachedRole != null) {
                    WPModifyRole modRole = new WPModifyRole(cachedRole);
                    modRole.deleteLogonData(systemId);
                    modRole.save();
                  }
                  else {
                    upm.deleteUserMapping(principalId, systemId);
                  }
                }
              }
            }
          }
        }
        return deleteCount;
      }
      else {
        throw new UserManagementException("Specified user has not enough priviliges to delete usermapping data.");
      }
    }
    else {
      throw new UserManagementException("Specified user is null! Authorization check not possible.");
    }
  }

}
