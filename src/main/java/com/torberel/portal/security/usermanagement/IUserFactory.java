package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.Map;

/**
 * A simple user factory class. This object allows retrieving IUsers and
 * ISearchUsers, IModifyUsers, and methods to work with search.
 * 
 */
public interface IUserFactory {


  /**
   * Returns a valid IUser object for a user with id 'userId'.
   * 
   * @param userId String
   * @return IUser
   * @throws UserManagementException
   */
  public IUser getUser(String userId) throws UserManagementException;

  // -------------------------------------------------------------------------------------
  // Mode flags for retrieving an object, or its DT equivalent
  public static final int FULL = 0;

  /**
   * Same numbers as the group and role factories, so one mode int works for all three. FULL is 0,
   * the value a Java int field holds before assignment, so an unset mode field means FULL. MINIMUM
   * has to be requested explicitly.
   */
  public static final int MINIMUM = 1;// IDs, displaynames, descriptions only

  /**
   * Both find methods are documented as FULL mode and slow, while findUsers and findGroups return
   * only IDs. Use the ID form together with getUser(userId, mode), with the smallest mode whose
   * fields are actually read. TRUSTED is 2, not a bit: MINIMUM | TRUSTED gives 3, which matches no
   * constant.
   */
  public static final int TRUSTED = 2;// Less information in case of call to trusted method

  // -------------------------------------------------------------------------------------

  /**
   * Returns a valid IUser object for a user with id 'userId'.
   * 
   * @param userId String
   * @param mode int FULL, MINIMUM, TRUSTED | ...
   * @return IUser
   * @throws UserManagementException
   */

  public IUser getUser(String userId, int mode) throws UserManagementException;


  /**
   * Removes a user from caches.
   * 
   * @param userId String
   */
  public void removeUserFromCache(String userId);

  /**
   * Returns a modifiable user, along the lines of java SUN best practices... In
   * this method, all contracts with IUser-method analogies apply!
   * 
   * @param userId String
   * @param caller IUser Filter users the logged user is not allowed to see
   * @return IModifyUser
   * @throws UserManagementException
   */

  public IModifyUser getModifyUser(String userId, IUser caller)
      throws UserManagementException;

  /**
   * Returns a modifyable user, along the lines of java SUN best practices...
   * 
   * @param user IUser
   * @param caller IUser Filter users the logged user is not allowed to see
   * @return IModifyUser
   * @throws UserManagementException
   */

  public IModifyUser getModifyUser(IUser user, IUser caller)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------
  /**
   * Returns all groups that match 'similar' according to mode; similar is of
   * class ISearchGroup, which in turn maps 1:1 to the repository search
   * filters. Rules: - May return any group such that ISearchGroup matches -
   * All fields in ISearchGroup set must match, specified semantics - Empty
   * result set except for catastrophic errors, in which case an Exception is
   * thrown
   * 
   * @param similar ISearchGroup
   * @param mode int
   * @return String[]
   * @throws UserManagementException
   */
  public String[] findGroups(ISearchGroup similar, int mode)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------
  /**
   * Find groups in FULL mode. This is slow.
   * 
   * @param similar ISearchGroup
   * @param mode int
   * @return Collection
   * @throws UserManagementException errors during construction or query
   * operations
   */

  public java.util.Collection find(ISearchGroup similar, int mode)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------
  /**
   * Returns all users that match 'similar' according to mode; similar is of
   * class ISearchUser, which in turn maps 1:1 to the repository search
   * filters. Rules: - May return any user id such that ISearchUser matches -
   * All fields in ISearchUser set must match, specified semantics - Empty
   * result set except for catastrophic errors, in which case an exception is
   * thrown
   * 
   * @param similar ISearchUser
   * @param mode int
   * @return String[]
   * @throws UserManagementException
   */
  public String[] findUsers(ISearchUser similar, int mode)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------
  /**
   * Find users in FULL mode. This is slow.
   * 
   * @param similar ISearchUser
   * @param mode int
   * @return Collection
   * @throws UserManagementException errors during construction or query
   * operations
   */

  public java.util.Collection find(ISearchUser similar, int mode)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------

  /**
   * Gettor for a function-object to search for users
   * 
   * @return ISearchUser
   * @throws UserManagementException
   */
  public ISearchUser getSearchUser() throws UserManagementException;

  // -------------------------------------------------------------------------------------

  /**
   * Creates a user.
   * 
   * @param userId String
   * @param password String
   * @param attributes Map
   * @throws UserManagementException if user exists
   */
  public void createUser(String userId, String password, Map attributes)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------

    public IUserMappingEntry[] findUserMapping(String[] keys, String[] values)
      throws UserManagementException;

  // -------------------------------------------------------------------------------------

  /**
   * Removes a user mapping (system) 
   * 
   * @param internalUserId
   * @param caller
   * @throws UserManagementException
   */
  public int deleteUserMapping(String internalUserId, IUser caller)
      throws UserManagementException;
  
 // -------------------------------------------------------------------------------------
  

}
