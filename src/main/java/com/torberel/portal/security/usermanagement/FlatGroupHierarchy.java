/*
 * Resolves parent and child group relationships in an LDAP directory through JNDI, for users (type
 * 0) and groups (type 1). Each node's direct relatives are stored in a time-limited cache. The
 * public parent lookups resolve the entity's DN and then call the recursive private
 * getAllParentGroups. That method either reads a configured membership attribute from the entity
 * or searches all groups whose member attribute holds the entity's DN. The public child lookups
 * call the recursive getAllChilds, which reads a group's member attribute and sorts each value
 * into user or group. Both walks share hierachyCache and a visitedGroups set holding the groups on
 * the current path; init must run first because it sets the adapter, data source, attribute names
 * and cache.
 */
package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The FlatGroupHierarchy resolves the group membership using a flat
 * schema where the objects have an attributes that lists the members (users or groups).
 */
public class FlatGroupHierarchy implements IGroupHierarchy {
	static final private Logger logger = new Logger(Logger.MSG_DEBUG, "FlatGroupHierarchy");
	/** the base adapter providing low level access to the LDAP directory */
	private UserPersistenceJNDI JNDIAdapter = null;
	/** a reference to the users Repository configuration */
	private IDataSource dataSource = null;
	/** DIRECTORY ATTRIBUTE HOLDING THE MEMBERS OF A GROUP (default) */
	private static final String DEFAULT_PHYSICAL_MEMBER_ATTRIBUTE = "uniquemember";
	/** LOGICAL ATTRIBUTE HOLDING THE MEMBERS OF A GROUP */
	private static final String LOGICAL_MEMBER_ATTRIBUTE = "members";
	/** REAL DIRECTORY ATTRIBUTE HOLDING THE MEMBERS OF A GROUP */
	private String memberAttribute = null;
	/** LOGICAL ATTRIBUTE HOLDING THE GROUP THE ENTITY IS MEMBER OF */
	private static final String LOGICAL_MEMBERSHIP_ATTRIBUTE = "membership";
	private static final String PERFORMANCE_DEFAULT_FLAG = "getEachMember";
	/** MEMBERSHIP ATTRIBUTE */
	private String membershipAttribute = null;
	/** WHETHER NESTED GROUPS ARE RESOLVED */
	private boolean _allowNestedGroup = true;
	/** the hierachy cache */
	private UMCache hierachyCache = null;

	/**
	 * Initialization of this component. Retrieve the group member attribute from the configuration parameters.
	 * We need the member attribute to search groups that contain a given member.
	 */
	public void init(UserPersistenceJNDI adapter, IDataSource dataSource) throws UserManagementException {
		// A new cache is created on each init call, so initialising again discards every
		// remembered hierarchy entry.
		hierachyCache = new UMCache(logger);
		JNDIAdapter = adapter;
		this.dataSource = dataSource;
		// Attribute map 1 is the group mapping: the logical name "members" maps to the physical
		// attribute that lists a group's members. Both the child lookup and the reverse parent
		// search use that attribute.
		memberAttribute = (String) dataSource.getAttributeMap(1)
			.get(LOGICAL_MEMBER_ATTRIBUTE);
		if (memberAttribute == null) {
			logger.log(
				"This javaclass "
					+ this.getClass().getName()
					+ " is according to configuration file responsible for the processing of the group hierarchy. Additionally to this specification "
					+ "the attribute of the group, which contains the members, should be indicated. You do that by mapping the logical attribute "
					+ LOGICAL_MEMBER_ATTRIBUTE
					+ " to the physical attribute. Please add this mapping to the configuration. For now it is assumed that the physical attribute "
					+ "has the default value " 
					+ DEFAULT_PHYSICAL_MEMBER_ATTRIBUTE
					+ ".",
				Logger.MSG_WARN,
				"init");	
			memberAttribute = DEFAULT_PHYSICAL_MEMBER_ATTRIBUTE;
		}
		// This may stay null. A null membershipAttribute makes the parent lookup search all groups
		// for the member's DN instead of reading a membership attribute off the entity.
		membershipAttribute = (String) dataSource.getAttributeMap(1)
			.get(LOGICAL_MEMBERSHIP_ATTRIBUTE);
			
		try
		{
			// nested_group 0 : not allowed
			// nested_group 1(default) : allowed 
			Parameters.getInstance();
			String nestedGroup = Parameters.getProperties().getProperty("nested_group");
			// Any integer above zero enables nesting, and zero or a negative value disables it,
			// e.g. "2" gives true and "0" gives false. A missing property or an unparsable value
			// (the latter is logged) leaves the current setting unchanged.
			if (nestedGroup != null) {
				if (Integer.parseInt(nestedGroup) > 0)
					_allowNestedGroup = true;
				else
					_allowNestedGroup = false;			}
		}	
		catch (IOException ex)
		{
			logger.log("Cannot read nested_group parameter " + ex.toString(), Logger.MSG_WARN, "init");
		}
		catch (NumberFormatException ex)
		{
			logger.log("Bad format of nested_group parameter " + ex.toString(), Logger.MSG_WARN, "init");
		}
	}
	/**
	 * Retrieves all parent groups of the group/user,
	 * Takes information from the cache if it has been added by a previous call.
	 * Note : if nested groups are not allowed, only the direct parent groups are looked up.
	 */
	private void getAllParentGroups(InitialDirContext[] principalContext, String id, int type, HashSet returnHashSet, boolean getAll, HashSet visitedGroups, String distinguishedName)
		throws CommunicationException, NoInitialContextException {
		HierachyCacheEntry entry = null;
		String _cacheEntryName = null;

		// Disabling nesting overrides the caller's getAll, so even the public full lookup returns
		// only direct parents and no recursion happens below.
		if (!_allowNestedGroup) {
			getAll = false;
			logger.log("FLatGroupHierachy: allowNestedGroup is set to false, we look only for direct parent groups", Logger.MSG_INFO, "getAllParentGroups");
		}		

		if (id != null) {
			// The cache key is id, type and "parent" joined, e.g. id "cn=admins,o=x" with type 1
			// gives "cn=admins,o=x1parent". The suffix keeps parent entries apart from child
			// entries for the same id in the shared cache.
			StringBuffer _sb = new StringBuffer(id);
			_sb.append(type).append("parent");
			_cacheEntryName = _sb.toString();
			entry = (HierachyCacheEntry) hierachyCache.get(_cacheEntryName);
		}
		if (entry != null) {
			// An expired entry is removed and treated as a miss, so the directory is queried again
			// and a new entry replaces it.
			if (entry.expired()) {
				logger.log("HIERACHY CACHE: cache entry has expired " + _cacheEntryName, Logger.MSG_INFO, "getAllParentGroups");
				hierachyCache.invalidate(_cacheEntryName);
				entry = null;
			}
		}
		if (entry != null) {
			logger.log("HIERACHY CACHE: Found entry in HierachyCache belonging to " + _cacheEntryName, Logger.MSG_INFO, "getAllParentGroups");
			// The cache holds only direct parents, so a direct lookup just copies them into the
			// result.
			if (!getAll) {
				for (Iterator entryIterator = entry.getEntry().iterator(); entryIterator.hasNext();) {
					String _tmpEntry = (String) entryIterator.next();
					returnHashSet.add(_tmpEntry);
				}
				return;
			} else {
				// For a full lookup, each cached parent is added and then expanded recursively as
				// a group (type 1), which consults its own cache entry. A parent sits in
				// visitedGroups only while its subtree is walked. So a cycle back into the current
				// path is logged and cut, while a group reached along two separate branches is
				// still expanded.
				for (Iterator entryIterator = entry.getEntry().iterator(); entryIterator.hasNext();) {
					String _nextGroup = (String) entryIterator.next();
					//we know that group is of type 1 (group), this is not necessary to check
					if (visitedGroups != null && visitedGroups.contains(_nextGroup)) {
						logger.log("FLATGROUPHIERACHY: Please check the hierarchy of your groups. Detect a infinite loop in the group hierarchy!", Logger.MSG_WARN, "getAllParentGroups");
					} else {
						visitedGroups.add(_nextGroup);
						returnHashSet.add(_nextGroup);
						// For type 1 the id itself serves as the DN, so the group name also goes
						// in as distinguishedName.
						getAllParentGroups(principalContext, _nextGroup, 1, returnHashSet, true, visitedGroups, _nextGroup);
						visitedGroups.remove(_nextGroup);
					}
				}
				return;
			}
		} else {
			// On a cache miss, _entry collects only the direct parents found by this query,
			// whatever getAll is, so one cached value serves both direct and full lookups.
			HierachyCacheEntry _cacheEntry = new HierachyCacheEntry();
			HashSet _entry = new HashSet();
			String dn = null;

			// Users are located by the DN the caller resolved; groups are located by their id,
			// which is already a DN.
			if (type == 0) {
				dn = distinguishedName;
			} else {
				dn = id;
			}
			if (dn != null) {
				String filter = "";
				String baseDN = "";

				//get the baseDN
				Name trimedDN = JNDIAdapter.trimDN(dn, dataSource.getRoot(type));
				// trimDN makes the DN relative to the configured root for this type. A null result
				// means nothing remains after trimming; then no search runs, but an empty entry is
				// still cached below.
				if (trimedDN != null)
					baseDN = JNDIAdapter.trimDN(dn, dataSource.getRoot(type)).toString();
				else
					baseDN = null;

				SearchControls searchControls = new SearchControls();
				searchControls.setTimeLimit(JNDIAdapter.getSearchTimeLimit());
				searchControls.setCountLimit(JNDIAdapter.getSearchSizeLimit());

				try {
					// baseDN is null if no name is left after trimming the dn
					if (baseDN != null)
					{
						// Strategy one reads the entity's own membership attribute with an
						// OBJECT_SCOPE search at its DN. The only possible result is the entity
						// itself, and each value of that attribute names a parent group.
						if (membershipAttribute != null) {
							filter = dataSource.getSearchFilter(type);
							//create a search filter only with the searchfilter in the cfg-file.
							//Instead of calling the method getFilter, which will produced a
							//filter with adjusted wildcards etc.

							String[] returnValues = { membershipAttribute };

							searchControls.setReturningAttributes(returnValues);
							searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

							/* set for MS */
							if (dataSource.getServerType(type).equals("MS-ADS")) {
								baseDN = JNDIAdapter.escTwoBackSlash(baseDN);
							} else {
								baseDN = JNDIAdapter.escBackSlash(baseDN);
							}

							baseDN = escSlash(baseDN);
							logger.log("FlatGroupHierachy: searchfilter : " + filter + " OBJECT_SCOPE " + baseDN, Logger.MSG_INFO, "getAllParentGroups");
							// The context array is indexed by type, so users are searched in
							// context 0 and groups in context 1.
							NamingEnumeration answers = principalContext[type].search(baseDN, filter, searchControls);

							try {
								while (answers.hasMore()) {
									SearchResult searchResult = (SearchResult) answers.next();
									searchResult.setRelative(false);
									Attribute searchAttribute = searchResult.getAttributes().get(membershipAttribute);

									if (searchAttribute != null) {
										NamingEnumeration attributeResults = searchResult.getAttributes().get(membershipAttribute).getAll();

										try {
											while (attributeResults.hasMore()) {
												String resultElement = (String) attributeResults.next();
												// Each value is converted to the internal group
												// form, stripped of surrounding double quotes and
												// has doubled backslashes collapsed. This gives one
												// string form for the visited check, the result and
												// the cache entry.
												resultElement = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(resultElement);
												resultElement = removeSC(resultElement);
												resultElement = unescBackSlash(resultElement);
												// visitedGroups can be null.
												if (visitedGroups != null && visitedGroups.contains(resultElement)) {
													if (logger.isInfo()) {
														StringBuffer message = new StringBuffer("ADAPTER: ").append(JNDIAdapter.name).append(" Please check the hierarchy of your groups. Detect a infinite loop in the group hierarchy, e.g. group a is member of group b and group b is member of a. Error occured, when trying to add the object with the ID").append(resultElement.toString()).append(" to the already visited parent groups with the IDs ").append(visitedGroups.toString());
														StringBuffer method = new StringBuffer("getAllParentGroups(String id, int type, HashSet returnHashSet, boolean getAll)");
														logger.log(message.toString(), Logger.MSG_INFO, method.toString());
													}
												} else {
													returnHashSet.add(resultElement);
													_entry.add(resultElement);
													//expensive
													visitedGroups.add(resultElement);
													// Recursion needs the parent's full DN, looked up
													// through the group context. Afterwards the group is
													// removed from visitedGroups, so only the current
													// path stays tracked.
													if (getAll) {
														getAllParentGroups(principalContext, resultElement, 1, returnHashSet, true, visitedGroups, JNDIAdapter.getDN(principalContext[1], resultElement, true, 1));
													}
													visitedGroups.remove(resultElement);
												}
											}
										}
										finally {
											try {
												attributeResults.close();
											}
											catch (Exception ignore) {
											}
										}
									}
								}
							}
							finally {
								try {
									answers.close();
								}
								catch (Exception ignore) {
								}
							}
						} else {
							//the distinguishedname of the entry is built with the given id
							filter = dataSource.getSearchFilter(1);
							//create a search filter only with the searchfilter in the cfg-file.
							//Instead of calling the method getFilter, which will produced a
							//filter with adjusted wildcards etc.
							dn = JNDIAdapter.escBackSlash(dn);
							// Strategy two matches every group whose member attribute equals the
							// entity's DN. For example, group filter
							// "(objectclass=groupOfUniqueNames)", member attribute uniquemember
							// and DN "uid=jo,o=x" give
							// "(&(objectclass=groupOfUniqueNames)(uniquemember=uid=jo,o=x))".
							// Backslashes and parentheses in the DN are escaped first.
							filter = "(&" + filter + "(" + memberAttribute + "=" + escParentheses(dn) + "))";
							Object newMemberAttribute = null;

							try {
								Parameters.getInstance();
								// Only entry names are needed here. Unless this property names an
								// attribute to request, an empty array asks the server for no
								// attributes at all.
								newMemberAttribute = Parameters.getProperties().get("setExplicitMemberAttributeAsReturningAttribute");
							} catch (Exception ignore) { }
							if (newMemberAttribute != null) {
								String[] returnValues = { (String) newMemberAttribute };
								searchControls.setReturningAttributes(returnValues);
							} else {
								searchControls.setReturningAttributes(new String[0]);
							}
							// A subtree search from the group context's own base (the empty name)
							// covers every group beneath it.
							searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
							logger.log("FlatGroupHierachy: searchfilter: " + filter + " SUBTREE_SCOPE baseDN=\"\" ", Logger.MSG_INFO, "getAllParentGroups");
							//base dn is here set to an emtpy string because all group are searched
							NamingEnumeration answers = principalContext[1].search("", filter, searchControls);

							try {
								while (answers.hasMore()) {
									SearchResult searchResult = (SearchResult) answers.next();
									searchResult.setRelative(false);
									// Result names are relative to the group context, so the
									// configured group root is appended after a comma. For
									// example, name "cn=admins" with root "o=x" gives
									// "cn=admins,o=x"; an empty root adds nothing.
									String _root = dataSource.getRoot(1);
									if (!_root.equalsIgnoreCase("")) {
										_root = "," + _root;
									}
									String resultElement = removeSC(searchResult.getName()) + _root;
									logger.log("Adapter FlatGroupHierachy: found results for filter : " + filter + " filter " + resultElement, Logger.MSG_WARN, "getAllParentGroups");
									// An empty name is skipped; a non-empty one is converted to
									// the internal group form before the cycle check.
									if (resultElement.length() > 0) {
										resultElement = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(resultElement);
										// visitedGroups can be null.
										if (visitedGroups != null && visitedGroups.contains(resultElement)) {
											if (logger.isInfo()) {
												StringBuffer message = new StringBuffer("ADAPTER: ").append(JNDIAdapter.name).append(" Please check the hierarchy of your groups. Detect a infinite loop in the group hierarchy, e.g. group a is member of group b and group b is member of a. Error occured, when trying to add the object with the ID ").append(resultElement.toString()).append(" to the already vistited parent groups with the IDs ").append(visitedGroups.toString());
												StringBuffer method = new StringBuffer("getAllParentGroups(String id, int type, HashSet returnHashSet, boolean getAll)");
												logger.log(message.toString(), Logger.MSG_INFO, method.toString());
											}
										} else {
											returnHashSet.add(resultElement);
											_entry.add(resultElement);
											//expensive
											visitedGroups.add(resultElement);
											if (getAll) {
												getAllParentGroups(principalContext, resultElement, 1, returnHashSet, true, visitedGroups, JNDIAdapter.getDN(principalContext[1], resultElement, true, 1));
											}
											visitedGroups.remove(resultElement);
										}
									}
								}
							}
							finally {
								try {
									answers.close();
								}
								catch (Exception ignore) {
								}
							}
						}
					}
				} catch (CommunicationException ce) {
					// Connection failures are logged and rethrown so the caller can discard the
					// context; the cache put below is then not reached.
					logger.log("ADAPTER: " + JNDIAdapter.name + ". Communication Exception, closing unusable connection: " + ce, Logger.MSG_ERR, "getAllParentGroups())");
					throw ce;
				} catch (NoInitialContextException nice) {
					logger.log("ADAPTER: " + JNDIAdapter.name + ". NoInitialContext Exception, closing unusable connection: " + nice, Logger.MSG_ERR, "getAllParentGroups())");
					throw nice;
				} catch (NameNotFoundException e) {
					// A group outside the visible tree, or any other naming error, is only logged.
					// The parents gathered so far are still cached as this entity's entry until it
					// expires.
					logger.log("ADAPTER: " + JNDIAdapter.name + " group not visilble for portal; filter " + filter + ", base " + baseDN + " excepton message : " + e, Logger.MSG_WARN, "getAllParentGroups");
				} catch (NamingException e) {
					logger.log("ADAPTER: " + JNDIAdapter.name + ". JNDI Exception in search ignoring this entry, filter " + filter + ", base DN: " + baseDN + ", System Msg: " + e, Logger.MSG_WARN, "getAllParentGroups(String id, int type, HashSet returnHashSet)");
				}
			}
			//insert entry in hierachy cache:
			_cacheEntry.setEntry(_entry);
			logger.log("HIERACHY CACHE: found parent entries for " + id + "\n" + _entry.toString(), Logger.MSG_INFO, "getAllParentGroups");
			// Caching happens even when nothing was found, so an entity without parents is not
			// queried again until its entry expires.
			hierachyCache.put(_cacheEntryName, _cacheEntry);
			logger.log("HIERACHY CACHE: added an entry to hierachy cache " + _cacheEntryName, Logger.MSG_INFO, "getAllParentGroups");
		}
	}
	/**
	 * Return all groups (direct and recursive) the user or group is member of.
	 */
	public Collection getAllParentGroups(InitialDirContext[] principalContext, String id, int type)
		throws CommunicationException, NoInitialContextException {
		// getAll is true for this walk, so the set ends up holding direct and nested parents.
		HashSet result = new HashSet();
		Name dn = null;
		NameParser parser = null;
		try {
			// Without a name parser the method returns null rather than an empty collection.
			parser = principalContext[type].getNameParser("");
		} catch (NamingException e) {
			logger.log("JNDI Exception getting NameParser: " + dn + " System Msg: " + e, Logger.MSG_ERR, "getAllParentGroups");
			return null;
		}
		// getDN resolves the id to a full DN within the context of its type. An unresolved DN or a
		// parse failure yields an empty set.
		String dnToParse = JNDIAdapter.getDN(principalContext[type], id, true, type);
		if (dnToParse != null) {
			try {
				dn = parser.parse(dnToParse);
			} catch (NamingException e) {
				logger.log("JNDI Exception when parsing dn: " + dnToParse + " Error: " + e, Logger.MSG_ERR, "init");
			}
			if (dn != null) {
				// The DN is passed in its parsed and re-rendered form; the walk uses it only when
				// type is 0.
				getAllParentGroups(principalContext, id, type, result, true, new HashSet(), dn.toString());
			}
		} else {
			logger.log("Method getDN of the JNDI-adapter returns null. Trying to call the getDN-method with the value " + dnToParse, Logger.MSG_INFO, "getDirectParentGroups");
		}
		return result;
	}
	/**
	 * Return all groups (direct) the user or group is member of.
	 */
	public Collection getDirectParentGroups(InitialDirContext[] principalContext, String id, int type)
		throws CommunicationException, NoInitialContextException {
		HashSet result = new HashSet();
		Name dn = null;
		NameParser parser = null;
		try {
			parser = principalContext[type].getNameParser("");
		} catch (NamingException e) {
			logger.log("JNDI Exception getting NameParser: " + id + " System Msg: " + e, Logger.MSG_ERR, "getDirectParentGroups");
			return null;
		}
		String dnToParse = JNDIAdapter.getDN(principalContext[type], id, true, type);
		if (dnToParse != null) {
			try {
				dn = parser.parse(dnToParse);
			} catch (NamingException e) {
				logger.log("JNDI Exception when parsing dn: " + dnToParse + " Error: " + e, Logger.MSG_ERR, "init");
			}
			if (dn != null) {
				// This works like the full lookup but with getAll false and the unparsed DN
				// string. Parsing here only checks that the DN is valid before the search.
				getAllParentGroups(principalContext, id, type, result, false, new HashSet(), dnToParse);
			}
		} else {
			logger.log("Method getDN of the JNDI-adapter returns null. Trying to call the getDN-method with the value " + dnToParse, Logger.MSG_INFO, "getDirectParentGroups");
		}
		return result;
	}
	/**
	 * Returns a collection of all users (direct and recursive) which are the children of a given group (indicated by gid)
	 */
	public Collection getAllChildUsers(InitialDirContext groupContext, String gid)
		throws CommunicationException, NoInitialContextException {
		HashSet result = new HashSet();
		// Type 0 with getAll collects the users of the group and of all its nested groups; each
		// call starts with a fresh visited set.
		getAllChilds(groupContext, result, gid, 0, true, new HashSet());
		return result;
	}
	/**
	 * Customize the filter. We change the existing filter. Replace the primary key with the name of the group.
	 */
	private String adjustSearchFilter(String filter, String groupName, int princType) {
		StringBuffer buf = new StringBuffer();
		int insertIndex = filter.lastIndexOf(")");
		buf.append(filter.substring(0, insertIndex));
		buf.append("(&(" + dataSource.getPrimaryKey(princType) + "=").append(groupName).append(")) )");
		return buf.toString();
	}
	/**
	 * Collects the children of group gid into result: type 0 asks for users, type 1 for groups,
	 * and getAll adds members of nested groups. Direct children found by a directory query are
	 * cached per gid and type, so user and group lookups on one group keep separate entries.
	 */
	private void getAllChilds(InitialDirContext groupContext, HashSet result, String gid, int type, boolean getAll, HashSet visitedGroups)
		throws CommunicationException, NoInitialContextException {

		if (!_allowNestedGroup) {
			getAll = false;
			logger.log("FLatGroupHierachy: allowNestedGroup is set to false, we look only for direct childs", Logger.MSG_INFO, "getAllChilds");
		}		

		String entryName = null;
		HierachyCacheEntry cacheEntry = null;

		if (gid != null) {
			StringBuffer sbEntryName = new StringBuffer(gid);
			// The key is gid, type and "child" joined, e.g. "cn=admins,o=x0child" for users and
			// "cn=admins,o=x1child" for groups.
			sbEntryName.append(type).append("child");
			entryName = sbEntryName.toString();
			cacheEntry = (HierachyCacheEntry) hierachyCache.get(entryName);
		}

		if (cacheEntry != null) {
			if (cacheEntry.expired()) {
				logger.log("HIERACHY CACHE: Entry in hierachy cache has expired: " + entryName, Logger.MSG_INFO, "getAllChilds");
				//cache has expired: invalidate
				hierachyCache.invalidate(entryName);
				cacheEntry = null;
			}
		}

		if (cacheEntry != null) {
			logger.log("HIERACHY CACHE: entry in hierachy cache found " + entryName, Logger.MSG_INFO, "getAllChilds");
			// The cached set holds exactly the direct children of the requested type, so a direct
			// lookup is served from it alone.
			if (!getAll) {
				Iterator _entries = cacheEntry.getEntry().iterator();
				while (_entries.hasNext()) {
					String _tmpEntryName = (String) _entries.next();
					result.add(_tmpEntryName);
					logger.log("HIERACHY CACHE: direct entries are of type " + type + " and " + _tmpEntryName, Logger.MSG_INFO, "getAllChilds");
				}
			} else {
				//we use cache
				Iterator directEntries = cacheEntry.getEntry().iterator();
				logger.log("HIERACHY CACHE: a part of the hierachy is found in hierachy cache direct childs of " + gid + " and of type " + type, Logger.MSG_INFO, "getAllChilds");
				//get all child groups: in this case we get the nested indirect groups from the cache
				if (type == 1) {
					while (directEntries.hasNext()) {
						String directGroupEntry = (String) directEntries.next();
						result.add(directGroupEntry);
						if (visitedGroups != null && visitedGroups.contains(directGroupEntry)) {
							logger.log("FLATGROUPHIERACHY: Please check the hierarchy of your groups. Detect a infinite loop in the group hierarchy!", Logger.MSG_WARN, "getAllChilds");
						} else {
							visitedGroups.add(directGroupEntry);
							getAllChilds(groupContext, result, directGroupEntry, type, true, visitedGroups);
							visitedGroups.remove(directGroupEntry);
						}
					}
				}
				//get all child users, in this case we have to query for the indirect users of the direct child groups:
				if (type == 0) {
					//get all direct users from cache into the result set
					while (directEntries.hasNext()) {
						String directUserEntry = (String) directEntries.next();
						result.add(directUserEntry);
					}
					//we have to get the indirect users of the indirect childgroups: so look for the child-groups and
					//get the direct users of each of them
					HashSet _tmpDirectChildGroups = new HashSet();
					// The user entry holds no groups, so the nested groups come from a separate
					// type 1 full walk of gid. Only the direct users of each of those groups are
					// then added; the group walk fills its own cache entries along the way.
					getAllChilds(groupContext, _tmpDirectChildGroups, gid, 1, true, visitedGroups);
					Iterator _tmpIterator = _tmpDirectChildGroups.iterator();
					while (_tmpIterator.hasNext()) {
						String _tmpGroupName = (String) _tmpIterator.next();
						visitedGroups.add(_tmpGroupName);
						getAllChilds(groupContext, result, _tmpGroupName, 0, false, visitedGroups);
						visitedGroups.remove(_tmpGroupName);
					}
				}
			}
		} else { // cacheEntry is null: search the group and its members in the repository and  insert the entries into the cache 
			// The search uses the group filter for gid with OBJECT_SCOPE at the group's own DN. So
			// it returns at most that group, carrying only the member attribute.
			String filter = JNDIAdapter.buildBasicSearchFilter(gid, 1);

			SearchControls searchControls = new SearchControls();
			searchControls.setTimeLimit(JNDIAdapter.getSearchTimeLimit());
			searchControls.setCountLimit(JNDIAdapter.getSearchSizeLimit());
			searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);

			String[] returnValues = { memberAttribute };
			searchControls.setReturningAttributes(returnValues);
			// The group DN is made relative to the group root and escaped as in the parent search.
			// If nothing remains after trimming, the method returns without querying or caching.
			Name trimedDN = JNDIAdapter.trimDN(gid, dataSource.getRoot(1));
			String baseDN = (trimedDN != null) ? trimedDN.toString() : null;

			if (baseDN != null) {
				/* set for MS */
				if (dataSource.getServerType(1).equals("MS-ADS")) {
					baseDN = JNDIAdapter.escTwoBackSlash(baseDN);
				} else {
					baseDN = JNDIAdapter.escBackSlash(baseDN);
				}
				baseDN = escSlash(baseDN);
			} else {
				return;
			}
			try {
				logger.log("FlatGroupHierachy: searchfilter : " + filter + " OBJECT_SCOPE " + baseDN, Logger.MSG_INFO, "getAllChilds");
				NamingEnumeration answers = groupContext.search(baseDN, filter, searchControls);
				//create the new entry for the hierachy cache
				HierachyCacheEntry _cacheEntry = new HierachyCacheEntry();
				HashSet _entry = new HashSet();

				try {
					while (answers.hasMore()) {
						SearchResult searchResult = (SearchResult) answers.next();
						Attribute memberAttr = searchResult.getAttributes().get(memberAttribute);
						if (memberAttr != null) {
							NamingEnumeration memberAttributeAll = memberAttr.getAll();

							try {
								Object currentMember = null;
								while (memberAttributeAll.hasMoreElements()) {
									currentMember = memberAttributeAll.nextElement();
									String currentMemberString = (String) currentMember;
									//we need to check if the member is a user or a group
									boolean isGroup = JNDIAdapter.checkGroup(currentMemberString.toLowerCase());
									if (isGroup) {
										// Only in group mode is the DN converted to the internal
										// form. In user mode, a nested group's raw value is passed
										// on as gid for the recursive lookup.
										if (type == 1) {
											currentMemberString = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(currentMemberString);
										}
										if (visitedGroups.contains(currentMemberString)) {
											if (logger.isInfo()) {
												StringBuffer message = new StringBuffer("ADAPTER: ").append(JNDIAdapter.name).append(" Please check the hierarchy of your groups. Detect a infinite loop in the group hierarchy, e.g. group a is member of group b and group b is member of a. Error occured, when trying to add the object with the ID ").append(currentMemberString.toString()).append(" to the already visited child groups with the IDs").append(visitedGroups.toString());
												StringBuffer method = new StringBuffer("getAllChilds(HashSet result, String gid, int type, boolean getAll, HashSet visitedGroups)");
												logger.log(message.toString(), Logger.MSG_INFO, method.toString());
											}
										} else {
											visitedGroups.add(currentMemberString);
											// Nested groups count as results only in group mode.
											// In user mode a group member is only a route to more
											// users, followed when getAll is set, and it stays out
											// of the cache entry.
											if (type == 1) {
												result.add(currentMemberString);
												//in this case always child groups were requested
												_entry.add(currentMemberString);
												logger.log("HIERACHY CACHE : Added a direct group to hierachy cache :" + currentMemberString + " to " + gid, Logger.MSG_INFO, "getAllChilds");
											}
											if (getAll) {
												getAllChilds(groupContext, result, currentMemberString, type, true, visitedGroups);
											}
											visitedGroups.remove(currentMemberString);
										}
									} else { //if not a group, it will be a user
										//users are only added if child users were requested
										if (type == 0) {
											currentMemberString = JNDIAdapter.getID(groupContext, currentMemberString, type);
											currentMemberString = JNDIAdapter.unescComma(currentMemberString);
											result.add(currentMemberString);
											_entry.add(currentMemberString);
											logger.log("HIERACHY CACHE: Added a user " + currentMemberString + " to " + gid, Logger.MSG_INFO, "getAllChilds");
										}
									}
								}
							} finally {
								try {
									memberAttributeAll.close();
								} catch (Exception ignore) {}
							}
						}
					}
					// The entry is cached only after all answers were read. A naming error skips
					// the put, so the next call queries the directory again.
					_cacheEntry.setEntry(_entry);
					logger.log("HIERACHY CACHE: child entries found for :" + gid + "\n" + _entry.toString(), Logger.MSG_INFO, " getAllChilds");
					hierachyCache.put(entryName, _cacheEntry);
					logger.log("HIERACHY CACHE: added an entry to hierachy cache " + entryName, Logger.MSG_INFO, "getAllChilds");
				} finally {
					try {
						answers.close();
					} catch (Exception ignore) {}
				}
			} catch (CommunicationException ce) {
				logger.log("ADAPTER FlatGroupHierachy: CommunicationException, destroying used context " + ce, Logger.MSG_ERR, "getAllChilds");
				// Connection failures propagate to the caller; other naming errors are logged and
				// leave result holding whatever was gathered.
				throw ce;
			} catch (NoInitialContextException nice) {
				logger.log("ADAPTER FlatGroupHierachy: NoInitialContextException, destroying used context: " + nice, Logger.MSG_ERR, "getAllChilds");
				throw nice;
			} catch (NamingException e) {
				logger.log(
					"ADAPTER: "
						+ JNDIAdapter.name
						+ ". JNDI Exception in search, filter "
						+ filter
						+ ", base DN: "
						+ baseDN
						+ ", System Msg: "
						+ e,
					Logger.MSG_ERR,
					"getAllChilds(HashSet result, String gid, int type, boolean getAll, HashSet visitedGroups)");
			}
		}
	}
	/**
	 * Returns a collection of all direct users of a given group (indicated by gid)
	 */
	public Collection getDirectChildUsers(InitialDirContext groupContext, String gid)
		throws CommunicationException, NoInitialContextException {
		HashSet result = new HashSet();
		// With getAll false in user mode, group members of the list are neither added nor
		// followed, so only the directly listed users come back.
		getAllChilds(groupContext, result, gid, 0, false, new HashSet());
		return result;
	}
	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupHierarchy#getAllChildGroups(javax.naming.directory.InitialDirContext, java.lang.String)
	 */
	public Collection getAllChildGroups(InitialDirContext groupContext, String id)
		throws CommunicationException, NoInitialContextException {
		HashSet result = new HashSet();
		// Type 1 with getAll returns every nested group below id, with cycles cut by
		// visitedGroups.
		getAllChilds(groupContext, result, id, 1, true, new HashSet());
		return result;
	}
	/* (non-Javadoc)
	 * @see com.torberel.portal.security.usermanagement.IGroupHierarchy#getDirectChildGroups(javax.naming.directory.InitialDirContext, java.lang.String)
	 */
	public Collection getDirectChildGroups(InitialDirContext groupContext, String id)
		throws CommunicationException, NoInitialContextException {
		HashSet result = new HashSet();
		getAllChilds(groupContext, result, id, 1, false, new HashSet());
		return result;
	}
	public void invaldiateHierachyCache() {
		// Replacing the cache object drops every parent and child entry at once instead of waiting
		// for them to expire.
		hierachyCache = new UMCache(logger);
	}

	/*
	  Works only on /
	*/
	private String escSlash(String id) {
		StringBuffer sb = new StringBuffer(id);
		int i = 0;

		// A backslash is inserted before each slash, and the index steps past the shifted slash so
		// it is not escaped twice, e.g. "ou=a/b" becomes "ou=a\/b".
		for (i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '/') {
				sb.insert(i, '\\');
				i++;
			}
		}

		return (sb.toString());
	} //escSlash

	/* remove surounding "" from uid */
	private String removeSC(String uid) {
		// One pair of enclosing double quotes is removed; a value quoted on only one side is
		// returned unchanged.
		if (uid.charAt(0) == '"' && uid.charAt(uid.length() - 1) == '"') {
			uid = uid.substring(1, uid.length() - 1);
		}
		return uid;
	} //removeSC

	/* escape parentheses with a back slash */
	private String escParentheses(String id) {
		if (id != null) {
			StringBuffer sb = new StringBuffer(id);
			int i = 0;

			for (i = 0; i < sb.length(); i++) {
				// Each ( or ) gets a backslash and the index skips past it, e.g. "cn=a(1)" becomes
				// "cn=a\(1\)".
				if (sb.charAt(i) == '(' || sb.charAt(i) == ')') {
					sb.insert(i, '\\');
					i++;
				}
			}
			return sb.toString();
		}
		return null;
	} //escParentheses


	/* Remove any time back slashes within the DN */
	private String unescBackSlash(String uid) {
		StringBuffer sb = new StringBuffer(uid);
		for (int i = 0; i < sb.length() - 1; i++) {
			// Deleting the first of two adjacent backslashes shifts the rest left, so one pair
			// becomes a single backslash, e.g. a\\b becomes a\b.
			if (sb.charAt(i) == '\\' && sb.charAt(i + 1) == '\\') {
				sb.deleteCharAt(i);
			}
		}
		return sb.toString();
	}

	/**
	 * Implements an item in the hierachy cache.
	 */
	private class HierachyCacheEntry {

		/**
		 * Time of creation or of the last setEntry, in milliseconds since the epoch.
		 */
		private long timeStamp = 0;
		private long expirationTime = 0;
		/**
		 * Lifetime in milliseconds, used when the cacheEntryLifeTime property is absent or the
		 * parameters cannot be read.
		 */
		private long CACHE_DEFAULT_TIME = 300000; //5*60*1000 defaultvalue = 5min;
		private String CACHE_ENTRY_LIFE_TIME = "cacheEntryLifeTime";

		private HashSet entry = null;

		HierachyCacheEntry() {
			timeStamp = new Date().getTime();
			try {
				String _tmpCacheLifeTime = Parameters.getProperties().getProperty(CACHE_ENTRY_LIFE_TIME);
				if (_tmpCacheLifeTime != null) {
					// The property is read for every new entry, so a changed lifetime applies to
					// entries created afterwards.
					expirationTime = Integer.parseInt(_tmpCacheLifeTime);
				} else {
					expirationTime = CACHE_DEFAULT_TIME;
				}
			} catch (IOException ioEx) {
				expirationTime = CACHE_DEFAULT_TIME;
			}
			entry = new HashSet();
		}

		private boolean expired() {
			// An entry stays valid while fewer than expirationTime milliseconds have passed since
			// timeStamp. For example, stored at 1,000,000 with the default 300,000, it counts as
			// expired from 1,300,000 on.
			if (timeStamp > System.currentTimeMillis() - expirationTime) {
				return false;
			} else {
				return true;
			}
		}

		private void setEntry(HashSet entryValue) {
			entry = entryValue;
			// Storing the set restarts the lifetime, so expiry counts from when the query finished
			// rather than from construction.
			timeStamp = System.currentTimeMillis();
		}

		private Collection getEntry() {
			return entry;
		}
	}
}
