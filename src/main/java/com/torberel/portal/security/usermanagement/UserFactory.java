package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.imp.PrincipalSearchFilter;
import com.sap.security.core.util.IUMTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class UserFactory implements IUserFactory {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/UserFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	private static IUMTrace mTrace = InternalUMFactory
			.getTrace(VERSIONSTRING);

	/**
	 * Singleton
	 */
	private static UserFactory _instance = null;

	/**
	 * Singleton Instance getter.
	 */
	public static synchronized IUserFactory getInstance() {

		// getInstance is already synchronized, so this inner lock on the class object only repeats
		// the guard. It first creates the class reference lazily.
		if (_instance == null)
			synchronized (userFactoryClass == null
					? (userFactoryClass = loadClass("com.torberel.portal.security.usermanagement.UserFactory"))
					: userFactoryClass) {
				if (_instance == null)
					_instance = new UserFactory();
			}
		return _instance;
	}

	/**
	 * singleton constructor.
	 */
	private UserFactory() {
		// If UMFactory has no instance, all factories stay null and later calls fail with
		// NullPointerException.
		umFactory = com.sap.security.api.UMFactory.getInstance();
		if (umFactory != null) {
			// get the UserFactory from the UM
			// all methods will be mapped to the corresponding UM user methods
			userFactory = com.sap.security.api.UMFactory.getUserFactory();
			userAccountFactory = com.sap.security.api.UMFactory
					.getUserAccountFactory();
			serviceUserFactory = com.sap.security.api.UMFactory
					.getServiceUserFactory();
			principalFactory = com.sap.security.api.UMFactory
					.getPrincipalFactory();
			try {
				// A missing anonymous user is logged and left as null; construction goes on.
				umeAnonymousUser = com.sap.security.api.UMFactory
						.getAnonymousUserFactory().getAnonymousUser();
			} catch (UMException um) {
				mTrace.infoT("UserFactory", um);
				umeAnonymousUser = null;
			}
			getEP5AdminList();
		}
	}

	/**
	 * Retrieves an implementation of a User;
	 * 
	 * @param uid
	 *            the user name of a user
	 * @return the retrieved user, or null if not available
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public IUser getUser(String uid) throws UserManagementException {
		// The id is first tried as a portal id. Only if that fails and it parses as a UME unique
		// ID is it looked up through the UME factory. A user that cannot be found yields null, not
		// an exception.
		IUser user = null;
		if ((uid == null) || (uid.equals("")))
			return null;
		try {
			user = new User50_Impl(uid);
		} catch (UserManagementException ex) {
			if (isUMEUniqueId(uid)) {
				try {
					user = getEP5User(userFactory.getUser(uid));
				} catch (UMException umeEx) {
					mTrace
							.infoT("getUser with UME uniqueID ", uid, umeEx);
				} catch (UserManagementException e) {
					mTrace.infoT("getUser using UME uniqueID ",
							uid, e);
				}
			} else {
				mTrace.infoT("getUser", uid, ex);
			}
		}

		return user;
	}

	/**
	 * Retrieves an implementation of a User either as a regular user or as a
	 * service user;
	 * 
	 * @param uid
	 *            the user name of a user
	 * @param mode
	 *            SERVICE_USER for a service user, any other value for a
	 *            regular user
	 * @return the retrieved user, or null if not available
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public IUser getUser(String uid, int mode) throws UserManagementException {
		if ((uid == null) || (uid.equals("")))
			return null;

		IUser user = null;
		// Only SERVICE_USER (3) selects a service user; any other mode is a regular lookup.
		switch (mode) {
			case SERVICE_USER : {
				user = getServiceUser(uid);
			}
				break;
			default : {
				user = getUser(uid);
			}
		}
		return user;
	}

	private IUser getServiceUser(String uid) throws UserManagementException {
		if ((uid == null) || (uid.equals("")))
			return null;
		IUser user = null;
		try {
			user = new User50_Impl(uid, SERVICE_USER);
		} catch (UserManagementException ex) {
			mTrace.infoT("getServiceUser", uid, ex);
		}
		return user;
	}

	/**
	 * Retrieves an implementation of a User that can be used to modify the
	 * user;
	 * 
	 * @param uid
	 *            the user name of a user
	 * @param requestUser
	 *            the requesting user; not evaluated
	 * @return the retrieved user, or null if not available
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public IModifyUser getModifyUser(String uid, IUser requestUser)
			throws UserManagementException {
		if ((uid == null) || (uid.equals("")))
			return null;
		// Any case of "anonymous" is rejected with an exception rather than null, so callers can
		// tell it apart from a user that is not found.
		if (uid.equalsIgnoreCase("anonymous"))
			throw new UserManagementException("Anonymous user " + uid
					+ " cannot be modified");

		try {
			return new ModifyUser50_Impl(uid);
		} catch (UserManagementException ex) {
			mTrace.infoT("getModifyUser", uid, ex);
			return null;
		}
	}

	/**
	 * Retrieves an implementation of a User that can be used to modify the
	 * user;
	 * 
	 * @param user
	 *            a User from which the ModifyUser is derived
	 * @param requestUser
	 *            the requesting user; not evaluated
	 * @return the retrieved user, or null if not available
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public IModifyUser getModifyUser(IUser user, IUser requestUser)
			throws UserManagementException {
		if (user == null)
			return null;
		// The user must also implement IUMPrincipal, or this cast throws ClassCastException.
		if (((IUMPrincipal) user).getId().equalsIgnoreCase("anonymous"))
			throw new UserManagementException("Anonymous user "
					+ ((IUMPrincipal) user).getId() + " cannot be modified");

		try {
			return new ModifyUser50_Impl(((IUMPrincipal) user).getId());
		} catch (UserManagementException ex) {
			mTrace.infoT("getModifyUser",
					((java.security.Principal) user).toString(), ex);
			return null;
		}
	}

	/**
	 * Retrieves the Group IDs that match the search criteria specified in the
	 * SearchGroup data object
	 * 
	 * @param searchdata
	 *            The search criteria
	 * @param maxcount
	 *            The maximum number of groups that should be retrived.
	 * @return an array attribute values of found Groups
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public String[] findGroups(ISearchGroup searchdata, int maxcount)
			throws UserManagementException {
		return UMFactory.getInstance().getGroupFactory().findGroups(
				searchdata, maxcount);
	}

	/**
	 * Not supported; use findGroups instead.
	 * 
	 * @throws UserManagementException
	 *             always
	 */
	public Collection find(ISearchGroup searchdata, int maxcount)
			throws UserManagementException {
		// Always throws, whatever the arguments.
		throw new UserManagementException(
				"find not supported: use findGroups instead");
	}

	/**
	 * Retrieves the User IDs that match the search criteria specified in the
	 * SearchUser data object
	 * 
	 * @param searchUser
	 *            The search criteria
	 * @param maxCount
	 *            The maximum number of users that should be retrived; 0 for
	 *            no limit.
	 * @return an array attribute values of found Users
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */

	public synchronized String[] findUsers(ISearchUser searchUser, int maxCount)
			throws UserManagementException {
		ISearchResult sResult = null;
		ISearchResult sResultDisplayName = null;
		// These element lists are instance fields shared by the whole singleton and refilled by
		// handleSearchFilter on each call. They must be cleared first, and findUsers is
		// synchronized so that two calls cannot mix their criteria.
		groupSearchFilterElements.clear();
		Vector groupResult = new Vector();
		roleSearchFilterElements.clear();
		Vector roleResult = new Vector();
		IUserSearchFilter displayNameSearchFilter = null;
		try {

			IUserSearchFilter userSearchFilter = ((SearchUser50_Impl) searchUser)
					.getSearchFilter();
			IUserAccountSearchFilter accountSearchFilter = ((SearchUser50_Impl) searchUser)
					.getAccountSearchFilter();

			// Both filters non-empty: search users joined with their accounts. Only an account
			// filter: search accounts alone. Only a user filter: search users alone. Neither:
			// match every unique name with "*".
			if ((!((PrincipalSearchFilter) accountSearchFilter).isEmpty())
					&& (!((PrincipalSearchFilter) userSearchFilter).isEmpty())) {
				IUserSearchFilter newUserSearchFilter = handleSearchFilter(userSearchFilter);

				// Run the user search only if something other than group and role criteria is left
				// in the copied filter. A filter made only of group or role criteria would
				// otherwise search with no conditions.
				if (((IPrincipalSearchFilter) userSearchFilter)
						.getElementSize() > groupSearchFilterElements.size()
						+ roleSearchFilterElements.size()) {

					// The display name is searched on its own filter only when it is combined with
					// other criteria. Its result is merged below by the filter's search method.
					displayNameSearchFilter = handleDisplayNameSearchFilter(userSearchFilter);

					if (displayNameSearchFilter != null)
						sResultDisplayName = userFactory.searchUsers(
								displayNameSearchFilter, accountSearchFilter);

					sResult = userFactory.searchUsers(newUserSearchFilter,
							accountSearchFilter);
				}
			} else if (!((PrincipalSearchFilter) accountSearchFilter).isEmpty()) {
				sResult = userAccountFactory.search(accountSearchFilter);
			} else if (!((PrincipalSearchFilter) userSearchFilter).isEmpty()) {
				IUserSearchFilter newUserSearchFilter = handleSearchFilter(userSearchFilter);
				if (((IPrincipalSearchFilter) userSearchFilter)
						.getElementSize() > groupSearchFilterElements.size()
						+ roleSearchFilterElements.size()) {

					displayNameSearchFilter = handleDisplayNameSearchFilter(userSearchFilter);
					if (displayNameSearchFilter != null)
						sResultDisplayName = userFactory
								.searchUsers(displayNameSearchFilter);

					sResult = userFactory.searchUsers(newUserSearchFilter);
				}
			} else {
				IUserSearchFilter searchFilter = userFactory
						.getUserSearchFilter();
				// With no criteria at all, this searches every user by matching the wildcard "*"
				// on the unique name (operator 1).
				searchFilter.setUniqueName("*", 1, false);
				sResult = userFactory.searchUsers(searchFilter);
			}

			// skip the group search only if an AND search already found nothing
			if ((sResult == null)
					|| (((IPrincipalSearchFilter) userSearchFilter)
							.getSearchMethod() != 0) || (sResult.size() != 0)) {
				groupResult = handleGroupSearch(userSearchFilter);
			}

			/*
			 * to support display name field in the search
			 */

			HashSet iterResults = new HashSet();
			HashSet displayNameResults = new HashSet();
			if (sResult != null) {
				while (sResult.hasNext()) {
					iterResults.add((String) sResult.next());
				}
				if ((sResultDisplayName != null)
						&& (sResultDisplayName.size() > 0)) {
					while (sResultDisplayName.hasNext()) {
						displayNameResults
								.add((String) sResultDisplayName.next());
					}
					// Search method 0 keeps only users found by both searches (AND). Method 1 adds
					// the display-name hits (OR). Any other value leaves the main result
					// unchanged.
					switch (((IPrincipalSearchFilter) displayNameSearchFilter)
							.getSearchMethod()) {
						case 0 : {
							iterResults.retainAll(displayNameResults);
						}
							break;
						case 1 : {
							Iterator hashIter = displayNameResults.iterator();
							while (hashIter.hasNext()) {
								iterResults.add(hashIter.next());
							}
						}
					}
				}
			}

			// With method 0, if every criterion was a group or role, there is no main result to
			// intersect with, so the group members are added. Otherwise the main result is
			// narrowed to them. With method 1 they are added.
			if (!groupSearchFilterElements.isEmpty()) {
				if (((IPrincipalSearchFilter) userSearchFilter)
						.getSearchMethod() == 0) {
					if (((IPrincipalSearchFilter) userSearchFilter)
							.getElementSize() == groupSearchFilterElements
							.size()
							+ roleSearchFilterElements.size())
						iterResults.addAll(groupResult);
					else
						iterResults.retainAll(groupResult);
				} else {
					// Remove duplicates
					iterResults.removeAll(groupResult);
					// removeAll then addAll leaves each id once. On a HashSet, addAll alone would
					// give the same result.
					iterResults.addAll(groupResult);
				}
			}

			if (roleSearchFilterElements.size() > 0) {
				roleResult = handleRoleSearch(userSearchFilter);
			}

			if (!roleSearchFilterElements.isEmpty()) {

				if (((IPrincipalSearchFilter) userSearchFilter)
						.getSearchMethod() == 0) {
					// This checks only the role count, unlike the group branch. When groups and
					// roles are both present, it falls through to retainAll.
					if (((IPrincipalSearchFilter) userSearchFilter)
							.getElementSize() == roleSearchFilterElements
							.size())
						iterResults.addAll(roleResult);
					else
						iterResults.retainAll(roleResult);
				} else {
					// Remove duplicates
					iterResults.removeAll(roleResult);
					iterResults.addAll(roleResult);
				}
			}

			// A maxCount of 0 means no limit. For example, 12 hits with maxCount 5 gives an array
			// of 5. HashSet order decides which ids are kept.
			int resultSize = 0;
			if ((maxCount == 0) || (iterResults.size() <= maxCount))
				resultSize = iterResults.size();
			else
				resultSize = maxCount;

			String[] result = new String[resultSize];
			Iterator i = iterResults.iterator();
			for (int j = 0; j < resultSize; j++) {
				if (i.hasNext()) {
					result[j] = (String) (utils
							.convertUMEIDintoPortalID((String) i.next()));
				}
			}

			// Set the search result
			if (sResult != null) {
				((SearchUser50_Impl) searchUser).setSearchResultState(sResult
						.getState());
				// State 1 marks a result cut by maxCount, state 0 an empty list, and state 2 (in
				// the catch) a failed search. These are passed straight to SearchUser50_Impl.
				if ((maxCount != 0) && (iterResults.size() > maxCount))
					((SearchUser50_Impl) searchUser)
							.setSearchResultState(1);

			} else
				// this is an empty list
				((SearchUser50_Impl) searchUser)
						.setSearchResultState(0);

			((SearchUser50_Impl) searchUser).setSearchResults(result);
			if (mTrace.beInfo())
				mTrace.infoT("findUsers", searchUser.toString());
			return result;
		} catch (Exception e) {
			mTrace.infoT("findUsers", searchUser.toString(), e);
			((SearchUser50_Impl) searchUser)
					.setSearchResultState(2);
			// Any failure, including a wrong cast of searchUser or the filters, is logged and
			// rethrown as UserManagementException with only the message, not the cause.
			throw new UserManagementException(e.getMessage());
		}
	}

	/**
	 * Collects the user members of each role criterion. DIRECT_PARENT_ROLE reads direct members
	 * only; any other attribute name reads nested members too.
	 */
	private Vector handleRoleSearch(IUserSearchFilter userSearchFilter) {
		Vector roleResult = new Vector();
		if (!roleSearchFilterElements.isEmpty()) {
			try {
				// Collect the user members of each role
				Vector vec = new Vector();
				boolean deepSearch = false;

				com.sap.security.api.IRoleFactory roleFactory = com.sap.security.api.UMFactory
						.getRoleFactory();
				for (int i = 0; i < roleSearchFilterElements.size(); i++) {
					vec.clear();
					deepSearch = false;
					ISearchAttribute sa = (ISearchAttribute) roleSearchFilterElements
							.get(i);
					String attr = sa.getAttributeName();
					if (attr.equalsIgnoreCase("DIRECT_PARENT_ROLE"))
						deepSearch = false;
					else
						deepSearch = true;

					String umeRoleId = (String) (sa.getAttributeValue());
					com.sap.security.api.IRole aRole = roleFactory
							.getRole(umeRoleId);
					Iterator iter = aRole.getUserMembers(deepSearch);
					while (iter.hasNext()) {
						vec.add((String) iter.next());
					}

					int searchMethod = ((IPrincipalSearchFilter) userSearchFilter)
							.getSearchMethod();
					// For AND, the first role seeds the set and each later role intersects it. For
					// example, roles {a,b} and {b,c} give {b}; OR gives {a,b,c}.
					if (searchMethod == 0) {
						if (i == 0)
							roleResult.addAll(vec);
						else
							roleResult.retainAll(vec);
					} else {
						// Remove duplicates
						roleResult.removeAll(vec);
						roleResult.addAll(vec);
					}
				}
				return roleResult;
			} catch (com.sap.security.api.UMException ex) {
				mTrace.infoT("handleRoleSearch", userSearchFilter
						.toString(), ex);
				// UME errors here are rethrown unchecked, so findUsers' catch of Exception still
				// reports them.
				throw new UserManagementRuntimeException(ex.getMessage(), ex);
			}
		}
		return roleResult;
	}

	/**
	 * Same as handleRoleSearch, but for group criteria. DIRECT_PARENT_GROUP limits the search to
	 * direct members.
	 */
	private Vector handleGroupSearch(IUserSearchFilter userSearchFilter) {
		Vector groupResult = new Vector();
		if (!groupSearchFilterElements.isEmpty()) {
			try {
				// Handle SubGroups
				Vector vec = new Vector();
				boolean deepSearch = false;

				com.sap.security.api.IGroupFactory groupFactory = com.sap.security.api.UMFactory
						.getGroupFactory();
				for (int i = 0; i < groupSearchFilterElements.size(); i++) {
					vec.clear();
					deepSearch = false;
					ISearchAttribute sa = (ISearchAttribute) groupSearchFilterElements
							.get(i);
					String attr = sa.getAttributeName();
					if (attr.equalsIgnoreCase("DIRECT_PARENT_GROUP"))
						deepSearch = false;
					else
						deepSearch = true;

					String umeGroupId = (String) (sa.getAttributeValue());
					com.sap.security.api.IGroup aGroup = groupFactory
							.getGroup(umeGroupId);
					Iterator iter = aGroup.getUserMembers(deepSearch);
					while (iter.hasNext()) {
						vec.add((String) iter.next());
					}

					int searchMethod = ((IPrincipalSearchFilter) userSearchFilter)
							.getSearchMethod();
					if (searchMethod == 0) {
						if (i == 0)
							groupResult.addAll(vec);
						else
							groupResult.retainAll(vec);
					} else {
						// Remove duplicates
						groupResult.removeAll(vec);
						groupResult.addAll(vec);
					}
				}
				return groupResult;
			} catch (com.sap.security.api.UMException ex) {
				mTrace.infoT("handleGroupSearch", userSearchFilter
						.toString(), ex);
				throw new UserManagementRuntimeException(ex.getMessage(), ex);
			}
		}
		return groupResult;
	}

	// builds a separate filter for the display name when it is combined with
	// other search attributes
	private IUserSearchFilter handleDisplayNameSearchFilter(
			IUserSearchFilter userSearchFilter)
			throws com.sap.security.api.UMException {
		IUserSearchFilter newUserSearchFilter = null;
		// The last displayname element wins if there are several. A filter holding only the
		// display name returns null, because handleSearchFilter already put it in the main filter.
		for (int j = 0; j < ((IPrincipalSearchFilter) userSearchFilter)
				.getElementSize(); j++) {
			ISearchAttribute sa = ((IPrincipalSearchFilter) userSearchFilter)
					.getSearchElementAt(j);
			if (sa.getAttributeNameSpace().equals(
					"com.sap.security.core.usermanagement")
					&& sa.getAttributeName().equals("displayname")
					&& (((IPrincipalSearchFilter) userSearchFilter)
							.getElementSize() != 1)) {
				newUserSearchFilter = userFactory.getUserSearchFilter();
				((IPrincipalSearchFilter) newUserSearchFilter)
						.setSearchMethod(((IPrincipalSearchFilter) userSearchFilter)
								.getSearchMethod());
				((IPrincipalSearchFilter) newUserSearchFilter)
						.setDisplayName((String) sa.getAttributeValue(), sa
								.getOperator(), sa.isCaseSensitive());
			}
		}
		return newUserSearchFilter;
	}

	// copies the user filter, moving group and role criteria into separate
	// element lists
	private IUserSearchFilter handleSearchFilter(
			IUserSearchFilter userSearchFilter)
			throws com.sap.security.api.UMException {
		// The copy keeps the caller's search method. Group and role criteria are moved to the
		// element lists, and the display name is kept only when it is the sole element.
		IUserSearchFilter newUserSearchFilter = userFactory
				.getUserSearchFilter();
		((IPrincipalSearchFilter) newUserSearchFilter)
				.setSearchMethod(((IPrincipalSearchFilter) userSearchFilter)
						.getSearchMethod());
		for (int j = 0; j < ((IPrincipalSearchFilter) userSearchFilter)
				.getElementSize(); j++) {
			ISearchAttribute sa = ((IPrincipalSearchFilter) userSearchFilter)
					.getSearchElementAt(j);
			// Membership in the EVERYONE group is turned into a wildcard unique-name match instead
			// of a group lookup, and it is not counted as a group criterion.
			if (sa.getAttributeValue().equals(
					"GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")
					&& (sa.getAttributeName().equals("DIRECT_PARENT_GROUP") || sa
							.getAttributeName().equals("PARENT_GROUP"))
					&& sa.getAttributeNameSpace().equals(
							"com.sap.security.core.usermanagement")) {
				((IPrincipalSearchFilter) newUserSearchFilter)
						.setSearchAttribute(
								"com.sap.security.core.usermanagement",
								"uniquename", "*",
								1, false);
			} else if ((sa.getAttributeName().equals("DIRECT_PARENT_GROUP") || sa
					.getAttributeName().equals("PARENT_GROUP"))
					&& sa.getAttributeNameSpace().equals(
							"com.sap.security.core.usermanagement")) {
				groupSearchFilterElements.add(sa);
			} else if ((sa.getAttributeName().equals("DIRECT_PARENT_ROLE") || sa
					.getAttributeName().equals("PARENT_ROLE"))
					&& sa.getAttributeNameSpace().equals(
							"com.sap.security.core.usermanagement")) {
				roleSearchFilterElements.add(sa);
			} else if (sa.getAttributeNameSpace().equals(
					"com.sap.security.core.usermanagement")
					&& sa.getAttributeName().equals("displayname")) {
				if (((IPrincipalSearchFilter) userSearchFilter).getElementSize() == 1)
					((IPrincipalSearchFilter) newUserSearchFilter)
							.setDisplayName((String) sa.getAttributeValue(), sa
									.getOperator(), sa.isCaseSensitive());
			} else {
				((IPrincipalSearchFilter) newUserSearchFilter)
						.setSearchAttribute(sa.getAttributeNameSpace(), sa
								.getAttributeName(), (String) sa
								.getAttributeValue(), sa.getOperator(), sa
								.isCaseSensitive());
			}
		}
		return newUserSearchFilter;
	}

	/**
	 * Not supported; use findUsers instead.
	 * 
	 * @throws UserManagementException
	 *             always
	 */
	public Collection find(ISearchUser searchdata, int maxcount)
			throws UserManagementException {
		throw new UserManagementException(
				"find not supported: use findUsers instead");
	}

	/**
	 * Create a new SearchUser object
	 * 
	 * @return a new object that help to provice search criteria information to
	 *         search for Users.
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public ISearchUser getSearchUser() throws UserManagementException {
		return new SearchUser50_Impl();
	}

	/**
	 * Creates a user and its user account in the UME.
	 * 
	 * @param userId
	 *            The user name
	 * @param password
	 *            The initial password to set
	 * @param attributes
	 *            The attributes to set on the new user
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public void createUser(String userId, String password, Map attributes)
			throws UserManagementException {
		// An empty or null id, or any case of "anonymous", is refused before anything is written.
		if ((userId == null) || (userId.equals("")))
			throw new UserManagementException("Cannot create user with Id "
					+ userId);
		if (userId.equalsIgnoreCase("anonymous"))
			throw new UserManagementException("Anonymous user " + userId
					+ " cannot be created.");
		try {
			IUserMaint modUser = userFactory.newUser(userId);
			// Only String keys with String or String[] values are copied; others are skipped. A
			// null attributes map throws NullPointerException.
			Iterator it = attributes.keySet().iterator();
			while (it.hasNext()) {
				Object keyObj = it.next();
				if (keyObj instanceof String) {
					String key = (String) keyObj;
					Object valObj = attributes.get(key);
					if (valObj instanceof String) {
						String entry = (String) valObj;
						String[] arrayEntry = { entry };
						((IPrincipalMaint) modUser)
								.setAttribute(
										"com.torberel.portal.security.usermanagement",
										key, arrayEntry);
					} else if (valObj instanceof String[]) {
						String[] arrayEntry = (String[]) valObj;
						((IPrincipalMaint) modUser)
								.setAttribute(
										"com.torberel.portal.security.usermanagement",
										key, arrayEntry);
					}
				}
			}
			((IPrincipalMaint) modUser).commit();

			IUserAccount modAccount = com.sap.security.api.UMFactory
					.getUserAccountFactory().newUserAccount(userId,
							((IPrincipal) modUser).getUniqueID());
			modAccount.setPassword(password);
			((IPrincipalMaint) modAccount).commit();

		} catch (UMException ex) {
			mTrace.infoT("createUser", userId, ex);
			throw new UserManagementException(ex.getMessage());
		}
	}

	/**
	 * Retrieves an array of mapping entries which match the specified filter
	 * for users and/or systems or null if none are found.
	 * 
	 * @param userFilter
	 *            Filter for users which mapping data is to be searched for; if
	 *            <code>null</code> no user filter will be applied
	 * @param systemFilter
	 *            Filter for systems which data is to be searched for; if
	 *            <code>null</code> no system filter will be applied
	 * @see UserMappingEntry class
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public IUserMappingEntry[] findUserMapping(String[] userFilter,
			String[] systemFilter) throws UserManagementException {
		ISearchResult isr = null;
		ArrayList resultList = null;

		// get the list of systems (objects) to be used for the search and for
		// getting the
		// mapping data.
		ArrayList system = null;

		/*
		 * if systemFilter is supplied, use those systems for searceh
		 */
		if (systemFilter != null) {
			system = getSystems(systemFilter);
		} else {
			system = getDefaultSystems();
		}
		// If no systems are known, this returns null instead of an empty array.
		if ((system == null) || (system.size() == 0))
			return null;

		// we have the systems now, define a userSearchFilter
		IUserSearchFilter iusf = defineUserSearchfilter(system);

		// users, that have a mapping in any of the systems
		try {
			isr = userFactory.searchUsers(iusf);
		} catch (com.sap.security.api.UMException ex) {
			mTrace.infoT("findUserMapping", ex);
			throw new UserManagementException(ex.getMessage());
		}

		if ((isr == null) || (isr.size() == 0))
			return null;

		// if userFilter is supplied, use that search filter
		ArrayList searchUsers = getUserSearchFilter(userFilter);

		// list of uids that have mapping data in any of the syetms supplied
		resultList = new ArrayList(isr.size());
		while (isr.hasNext()) {
			resultList.add((String) isr.next());
		}

		/*
		 * if userFilter is already supplied, retain only those users from the
		 * user filter.
		 */
		if ((searchUsers != null) && (searchUsers.size() > 0)) {
			resultList.retainAll(searchUsers);
		}

		if ((resultList == null) || (resultList.size() == 0))
			return null;

		return getMappingEntries(resultList, system);
	}

	private ArrayList getUserSearchFilter(String[] userFilter) {
		/*
		 * post filtering of the results if required.
		 */
		ArrayList searchUsers = null;

		if ((userFilter != null) && (userFilter.length > 0)) {
			searchUsers = new ArrayList(userFilter.length);

			for (int i = 0; i < userFilter.length; i++) {
				String umeId = utils.convertPortalIDintoUMEID(userFilter[i],
						0);
				if (umeId != null)
					searchUsers.add(umeId);
			}
		} else
			searchUsers = null;
		return searchUsers;
	}

	private IUserMappingEntry[] getMappingEntries(ArrayList resultList,
			ArrayList system) throws UserManagementException {
		IUserMapping ium = com.sap.security.api.UMFactory.getUserMapping();
		ArrayList result = new ArrayList();
		for (int i = 0; i < resultList.size(); i++) {
			// go through all users and create user mapping entries.
			// get the mapping data for the users in the current system
			try {

				IPrincipalFactory princFactory = com.sap.security.api.UMFactory
						.getPrincipalFactory();
				IPrincipal princ = princFactory.getPrincipal((String) resultList
						.get(i));

				for (int j = 0; j < system.size(); j++) {
					ISystemLandscapeObject islo = (ISystemLandscapeObject) system
							.get(j);
					IUserMappingData iumdata = ium.getUserMappingData(islo,
							princ);

					// Only mappings that have both a system id and a principal, plus a "user"
					// entry after enrich, become entries.
					if ((iumdata.getSystemId() != null)
							&& (iumdata.getPrincipal() != null)) {
						HashMap map = new HashMap();
						iumdata.enrich(map);
						String mappedUser = ((String) map.get("user"));
						String portalUser = utils
								.convertUMEIDintoPortalID((princ
										.getUniqueID()));
						if ((mappedUser != null) && (portalUser != null)) {
							result.add(new UserMappingEntry(portalUser, islo
										.getAlias(), mappedUser));
						}
					}
				}
			} catch (Exception ex) {
				mTrace.infoT("getMappingEntries", ex);
				throw new UserManagementException(ex.getMessage());
			}
		}
		return (IUserMappingEntry[]) result
				.toArray(new IUserMappingEntry[result.size()]);
	}

	/*
	 * Define a group search filter using the supplied object types and
	 * searchFilter type
	 */
	private IGroupSearchFilter defineGroupSearchfilter(ArrayList systemFilter)
			throws UserManagementException {
		IGroupSearchFilter igsf = null;
		try {
			igsf = com.sap.security.api.UMFactory.getGroupFactory()
					.getGroupSearchFilter();
		} catch (com.sap.security.api.UMException ex) {
			mTrace.infoT("defineGroupSearchfilter", ex);
			throw new UserManagementException(ex.getMessage());
		}

		return (IGroupSearchFilter) getPrincipalSearchFilter(systemFilter, igsf);
	}

	/*
	 * Define a role search filter using the supplied object types and
	 * searchFilter type
	 */
	private IRoleSearchFilter defineRoleSearchfilter(ArrayList systemFilter)
			throws UserManagementException {
		IRoleSearchFilter irsf = null;
		try {
			irsf = com.sap.security.api.UMFactory.getRoleFactory()
					.getRoleSearchFilter();
		} catch (com.sap.security.api.UMException ex) {
			mTrace.infoT("defineRoleSearchfilter", ex);
			throw new UserManagementException(ex.getMessage());
		}

		return (IRoleSearchFilter) getPrincipalSearchFilter(systemFilter, irsf);
	}

	/*
	 * Define a principal search filter using the supplied object types and
	 * searchFilter type
	 */
	private IPrincipalSearchFilter getPrincipalSearchFilter(ArrayList system,
			IPrincipalSearchFilter principalSearchFilter)
			throws UserManagementException {
		// With no systems, the filter is returned with no conditions, so it matches without
		// restriction.
		if ((system == null) || (system.size() <= 0))
			return principalSearchFilter;
		// we have the systems now, define a searchFilter

		// all results should have a mapping in any of the systems
		// we will find principals that has either a logon data or
		// logon alias in any of the systems supplied.

		// get the system type from the 1st element of list
		String system_type_prefix = ((ISystemLandscapeObject) system.get(0))
				.getStorageKeyPrefix();

		// Search method 1 (OR) finds principals that have a mapping in any of the listed systems.
		principalSearchFilter
				.setSearchMethod(1);
		for (int i = 0; i < system.size(); i++) {
			principalSearchFilter
					.setSearchAttribute(
							"$inverse_usermapping$",
							new StringBuffer().append(system_type_prefix).append(":")
									.append(
											((ISystemLandscapeObject) system
													.get(i))
									.getUniqueKey()).toString(),
							"*",
							1, false);
		}

		return principalSearchFilter;
	}

	/*
	 * Define a user search filter using the supplied object types and
	 * searchFilter type
	 */
	private IUserSearchFilter defineUserSearchfilter(ArrayList systemFilter)
			throws UserManagementException {
		IUserSearchFilter iusf = null;
		try {
			iusf = userFactory.getUserSearchFilter();
		} catch (com.sap.security.api.UMException ex) {
			mTrace.infoT("defineUserSearchfilter", ex);
			throw new UserManagementException(ex.getMessage());
		}
		return (IUserSearchFilter) getPrincipalSearchFilter(systemFilter, iusf);
	}

	/*
	 * get system objects for all system aliases supplied
	 */
	private ArrayList getSystems(String[] systemFilter)
			throws UserManagementException {
		ArrayList definedSystems = null;
		if ((systemFilter != null) && (systemFilter.length > 0)) {
			ArrayList al = com.sap.security.api.UMFactory
					.getSystemLandscapeWrappers();
			if ((al == null) || (al.size() == 0))
				return null;
			definedSystems = new ArrayList();
			// Only the first landscape wrapper is consulted.
			ISystemLandscapeWrapper islw = (ISystemLandscapeWrapper) al.get(0);
			for (int i = 0; i < systemFilter.length; i++) {
				try {
					// An alias that is not found may add null to the list rather than fail,
					// depending on the wrapper.
					definedSystems.add(islw.getSystemByAlias(systemFilter[i]));
				} catch (Exception ex) {
					mTrace.infoT("getSystems", ex);
					throw new UserManagementException(
							"Problem when looking for system with alias "
									+ systemFilter[i] + ".");
				}
			}
		}
		return definedSystems;
	}

	/*
	 * get system objects for all the systems defined in UME.
	 */
	private ArrayList getDefaultSystems() throws UserManagementException {
		ArrayList definedSystems = null;
		ArrayList al = com.sap.security.api.UMFactory
				.getSystemLandscapeWrappers();
		if ((al == null) || (al.size() == 0))
			return null;

		definedSystems = new ArrayList();
		ISystemLandscapeWrapper islw = (ISystemLandscapeWrapper) al.get(0);
		try {
			Enumeration allAliases = islw.getAllAliases();
			while ((allAliases != null) && allAliases.hasMoreElements()) {
				definedSystems.add(islw.getSystemByAlias((String) allAliases
						.nextElement()));
			}
		} catch (Exception ex) {
			mTrace.infoT("getDefaultSystems", ex);
			throw new UserManagementException(
					"Error n getting system aliases.");
		}
		return definedSystems;
	}

	/**
	 * Deletes the user mapping data of users, groups and roles for a given
	 * system alias. Returns the number of principals whose mapping data was
	 * deleted.
	 * 
	 * @param systemId
	 *            The alias id of a backend connection provided by the portal
	 *            component
	 * @param requestUser
	 *            The management user (performer); not evaluated
	 * @throws UserManagementException
	 *             if an underlying error occurs
	 */
	public int deleteUserMapping(String systemId, IUser requestUser)
			throws UserManagementException {
		int rc = 0;
		// A null systemId deletes nothing and returns 0.
		if (systemId != null) {
			String[] systems = { systemId };

			/*
			 * the output of the delete usermapping should be specific to users
			 * in the particular system. The output should not contain
			 * users/groups that have mapping in other systems.
			 */
			ArrayList systemFilter = getSystems(systems);
			IUserSearchFilter iusf = defineUserSearchfilter(systemFilter);
			try {
				ISearchResult isr = userFactory.searchUsers(iusf);
				IUserMapping ium = com.sap.security.api.UMFactory
						.getUserMapping();
				while (isr.hasNext()) {
					String umeId = (String) isr.next();
					IUserMappingData iumData = ium.getUserMappingData(
							systemId, userFactory.getUser(umeId), null);
					// Saving null logon data removes the mapping. The count covers users, groups
					// and roles together, and earlier deletions stay in place if a later step
					// fails.
					iumData.saveLogonData(null);
					rc++;
				}

				// delete all groups mapping data for the group searchved
				IGroupSearchFilter igsf = defineGroupSearchfilter(systemFilter);
				com.sap.security.api.IGroupFactory igf = com.sap.security.api.UMFactory
						.getGroupFactory();
				isr = igf.searchGroups(igsf);

				while (isr.hasNext()) {
					String umeId = (String) isr.next();
					IUserMappingData iumData = ium.getUserMappingData(systemId,
							igf.getGroup(umeId), null);
					iumData.saveLogonData(null);
					rc++;
				}

				// delete all roles mapping data for the role searched
				IRoleSearchFilter irsf = defineRoleSearchfilter(systemFilter);
				com.sap.security.api.IRoleFactory irf = com.sap.security.api.UMFactory
						.getRoleFactory();
				isr = irf.searchRoles(irsf);

				while (isr.hasNext()) {
					String umeId = (String) isr.next();
					IUserMappingData iumData = ium.getUserMappingData(systemId,
							irf.getRole(umeId), null);
					iumData.saveLogonData(null);
					rc++;
				}
				return rc;
			} catch (com.sap.security.api.UMException ex) {
				mTrace.infoT("deleteUserMapping", systemId, ex);
				throw new UserManagementException(ex.getMessage());
			}
		}
		return rc;
	}

	/**
	 * This factory keeps no users of its own (the user-management API holds them), so there is
	 * nothing to remove.
	 */
	public void removeUserFromCache(String userId) {
	}

	/**
	 * getUMEUser is called on the given object, so a null input returns null instead of throwing.
	 */
	public com.sap.security.api.IUser getUMEUser(IUser ep5User)
			throws NoSuchUserException {
		if (ep5User == null)
			return null;
		return ep5User instanceof ModifyUser50_Impl ? ((ModifyUser50_Impl) ep5User).getUMEUser() : ((User50_Impl) ep5User).getUMEUser();
	}

	/**
	 * convert a UME user object to the equivalent portal User object
	 */
	public IUser getEP5User(com.sap.security.api.IUser umeUser)
			throws UserManagementException {
		if (umeUser == null)
			return null;
		IUser user = null;
		try {
			user = new User50_Impl(umeUser);
		} catch (UserManagementException ex) {
			mTrace.infoT("getEP5User", umeUser.toString(), ex);
			throw new UserManagementException(ex.getMessage());
		}
		return user;
	}

	/**
	 * Wraps the UME principal with the given unique ID.
	 * 
	 * @throws NoSuchPrincipalException
	 *             if the principal could not be found.
	 */
	public IUMEPrincipal getEP5Principal(String umeUniqueId)
			throws NoSuchPrincipalException, UserManagementException {
		IPrincipal principal = null;
		try {
			principal = principalFactory.getPrincipal(umeUniqueId);
			return new UMEPrincipal(principal);
		} catch (com.sap.security.api.NoSuchPrincipalException ex) {
			mTrace.infoT("getEP5Principal", umeUniqueId, ex);
			throw ex;
		} catch (com.sap.security.api.UMException ex) {
			mTrace.infoT("getEP5Principal", umeUniqueId, ex);
			throw new UserManagementException(ex.getMessage());
		}
	}

	// reads the portal admin roles from the UME properties and stores them in
	// an ArrayList for fast access.
	private void getEP5AdminList() {
		// adminList is static but is reassigned by each constructor run. Every failure is only
		// logged, leaving the list empty or partly filled.
		try {
			adminList = new ArrayList();
			String portalAdminRole = com.sap.security.api.UMFactory
					.getProperties().get(PORTAL_ADMIN_ROLES,
							PORTAL_ADMIN_DEFAULT_ROLES);

			if (portalAdminRole != null) {
				// The property is a comma-separated list of role ids. Each token is trimmed, and
				// empty tokens are never returned by the tokenizer.
				StringTokenizer strt = new StringTokenizer(portalAdminRole, ",",
						false);
				while (strt.hasMoreTokens()) {
					adminList.add(strt.nextToken().trim());
				}
			}
		} catch (RuntimeException ex) {
			mTrace.infoT("getEP5AdminList", ex);
		} catch (Exception ex) {
			mTrace.infoT("getEP5AdminList", ex);
		} catch (Throwable ex) {
			mTrace.infoT("getEP5AdminList", ex);
		}
		if (mTrace.beInfo()) {
			StringBuffer buf = new StringBuffer();
			if (!adminList.isEmpty()) {
				for (int i = 0; i < adminList.size(); i++) {
					buf.append((String) adminList.get(i)).append(" ");
				}
			}
			mTrace.infoT("getEP5AdminList", buf.toString());
		}
	}	public ArrayList getAdminList() {
		return adminList;
	}
	/**
	 * Checks if the passed string is valid UME uniqueId
	 * 
	 * @param idString
	 *            uniqueId
	 * @return true if the string is UME uniqueID otherwise false
	 */

	public boolean isUMEUniqueId(String idString) throws UserManagementException {
		// An id counts as a UME unique ID when the principal factory can split it into parts. A
		// parse UMException means false, and a runtime error is rethrown.
		boolean rc = false;
		try {
			((PrincipalFactory) (principalFactory))
					.getPrincipalIdParts(idString);
			rc = true;
		} catch (com.sap.security.api.UMException ex) {
			mTrace.infoT("isUMEUniqueId", idString, ex);
			rc = false;
		} catch (com.sap.security.api.UMRuntimeException ex) {
			mTrace.infoT("isUMEUniqueId", idString, ex);
			throw new UserManagementException(ex.getMessage());
		}
		return rc;
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private com.sap.security.api.UMFactory umFactory = null;
	private com.sap.security.api.IUserFactory userFactory = null;
	private IUserAccountFactory userAccountFactory = null;
	private com.sap.security.api.srvUser.IServiceUserFactory serviceUserFactory = null;
	private com.sap.security.api.IUser umeAnonymousUser = null;
	private IPrincipalFactory principalFactory = null;
	final static int SERVICE_USER = 3;
	private static final Utils utils = new Utils();

	/**
	 * Groups elements of the search Filter
	 */
	private Vector groupSearchFilterElements = new Vector();
	private Vector roleSearchFilterElements = new Vector();

	private static final String PORTAL_ADMIN_ROLES = "ume.portal_admin.role";
	private static final String PORTAL_ADMIN_DEFAULT_ROLES = "pcd:portal_content/administrator/super_admin/super_admin_role,"
			+ "pcd:portal_content/administrator/content_admin/content_admin_role,"
			+ "pcd:portal_content/administrator/system_admin/system_admin_role,"
			+ "pcd:portal_content/administrator/user_admin/user_admin_role";

	private static ArrayList adminList = null;

	/**
	 * Holds the class used as the lock in getInstance. It is set on first use.
	 */
	static Class userFactoryClass;
}
