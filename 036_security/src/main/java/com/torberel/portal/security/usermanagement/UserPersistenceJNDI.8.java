package com.torberel.portal.security.usermanagement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class UserPersistenceJNDI implements IUserPersistence {

    private static final Logger logger = new Logger(1, "UserPersistenceJNDI");

    protected static String LOGICAL_ROLES_ATTRIBUTE = "roles";
    protected static String DEFAULT_PHYSICAL_ROLES_ATTRIBUTE = "uniquemember";

    protected String name = null;

    protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3];
    protected String ns_default = null;
    protected IDataSource dataSource = null;

    protected boolean[] dataSourceComplete = new boolean[3];

    public void updateRole(IRoleEx role) throws UserManagementException {
        // Groups are read through pool 1 and roles through pool 2. The connection labels are the
        // adapter name followed by the pool index.
        InitialDirContext groupContext = connectionPools[1]
                .getConnection(name + 1 + ":updateRole(role)");
        InitialDirContext roleContext = connectionPools[2]
                .getConnection(name + 2 + ":updateRole(role)");
        boolean destroyContext = false;

        try {

            // Only access level 1 permits writing. A refused or uninitialized source is logged and
            // the method returns without an error.
            if (dataSource.getAccess(2) != 1) {
                logger.log("ADAPTER: " + name + " Write access not allowed", 0, "updateRole");
            } else if (!isInitialized(2)) {
                logger.log("ADAPTER: " + name + " data source not initialized", 0, "updateRole");

            } else {
                logger.log("ADAPTER: " + name + " Updating role " + role.getId(), 2, "updateRole");

                String dn = getDN(roleContext, role.getId(), false, 2);
                if (dn != null)
                    updateContext(roleContext, role.getModifiedNameSpaceDataBag(), ns_default, dn, 2);

                Collection assignedUsers = role.getAssignedUsers();
                Collection unassignedUsers = role.getUnassignedUsers();
                Collection assignedGroups = role.getAssignedGroups();
                Collection unassignedGroups = role.getUnassignedGroups();

                String[] _names = role.getModifiedNameSpaceDataBag().getElementNames(ns_default);
                boolean newDescription = false;
                if (_names != null) {
                    for (int i = 0; i < _names.length; i++) {
                        if (_names[i].equalsIgnoreCase("description"))
                            newDescription = true;
                    }
                }
                String _description = null;
                // A description in the modified bag takes precedence, and an empty value list
                // leaves it null. Otherwise the current description is read from the role, which
                // must then be a WPModifyRole.
                if (newDescription) {
                    String[] descriptionValues = role.getModifiedNameSpaceDataBag().getElement(ns_default, "description");
                    if (descriptionValues.length > 0) {
                        _description = descriptionValues[0];
                    }
                } else {
                    _description = ((WPModifyRole) role).getDescription();
                }
                updateRoleContextForRole(groupContext, roleContext, role.getId(), assignedUsers, unassignedUsers, assignedGroups, unassignedGroups, _description);
            }

        } catch(NoInitialContextException nice) {
            destroyContext = true;
            logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "updateGroup");
            throw new UserManagementException(nice.getMessage());
        } catch(CommunicationException ce) {
            destroyContext = true;
            logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "updateGroup");
            throw new UserManagementException(ce.getMessage());
        } catch(UserManagementException ex) {
            throw ex;
        } finally {
            // After a connection failure both contexts are released for destruction, so the pools
            // do not hand out broken connections. Otherwise both are returned for reuse.
            if (destroyContext) {
                connectionPools[1].releaseConnection(groupContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
            } else {
                connectionPools[1].releaseConnection(groupContext);
                connectionPools[2].releaseConnection(roleContext);
            }
        }

    }
    
    private String buildRoleSearchFilter(String id, String[] groups, int type) {
        String givenFilter = dataSource.getSearchFilter(2);
        String condition = null;
        String roleAttribute = (String) dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);

        if (roleAttribute == null)
            roleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;

        //convert  backslash (\) to (\5C)
        id = escBackSlash(id);

        if (id != null) {
            id = escParentheses(escAsterisk(id));
            // Type 1 stores the value with a "gid:" prefix, which
            // readRoleContextForRoleDirectUsersAndGroups uses to tell group members from user
            // members. For example, id "g*1" with the default attribute gives
            // "(uniquemember=gid:g\2a1)".
            if (type == 1)
                condition = "(" + roleAttribute + "=gid:" + id + ")";
            else
                condition = "(" + roleAttribute + "=" + id + ")";
        } else {
            condition = "";
        }

        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                String group = groups[i];
                // double a backslash that precedes a comma
                if (group != null) {
                    StringBuffer sb = new StringBuffer(group);
                    // A backslash that precedes a comma is doubled, so "cn=a\,b" becomes
                    // "cn=a\\,b". After the insert, j is advanced so the loop resumes at the
                    // comma. Without that step the same pair would match again and the insert
                    // would repeat without end.
                    for (int j = 0; j < sb.length() - 1; j++) {
                        if ((sb.charAt(j) == '\\') && (sb.charAt(j + 1) == ',')) {
                            sb.insert(j, '\\');
                            j++;
                        }

                    }
                    group = sb.toString();
                }
                condition = condition + "(" + roleAttribute + "=gid:" + escParentheses(escAsterisk(group)) + ")";
            }
        }

        String roleFilter = "(| )";
        String returnFilter = null;

        // Cutting "(| )" before its trailing space and final ")" leaves "(|", so roleFilter
        // becomes "(|" + condition + ")". With a null id and no groups it is "(|)".
        int insertIndex = roleFilter.lastIndexOf(")");
        String staticPart = roleFilter.substring(0, insertIndex - 1);
        roleFilter = staticPart + condition + ")";

        // The role clause is spliced in before the last ")" of the configured filter, so that
        // filter must be a composite whose final character closes it. For example,
        // "(&(objectclass=x))" plus "(|(a=b))" gives "(&(objectclass=x)(|(a=b)))". A filter with
        // no ")" makes substring throw.
        insertIndex = givenFilter.lastIndexOf(")");
        staticPart = givenFilter.substring(0, insertIndex);
        returnFilter = staticPart + roleFilter + ")";
        return returnFilter;
    }

    /**
     * Replaces '*' and NUL with their LDAP filter escapes so they match literally instead of
     * acting as a wildcard. Null passes through as null.
     */
    private static String escAsterisk(String value) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*')
                sb.append("\\2a");
            else if (c == '\0')
                sb.append("\\00");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private String buildRoleSearchFilterFromAssignment(WPDataBag roleBag, Collection unassignedRoles, String uid, int type) {
        String givenFilter = dataSource.getSearchFilter(2);
        String condition = null;
        String roleAttribute = (String) dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if (roleAttribute == null)
            roleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;

        String[] assignedRoles = roleBag.getGroupNames();

        String roleFilter = null;
        String returnFilter = null;

        // Returns null when there is nothing to match. The filter ORs primary-key matches for both
        // assigned and unassigned roles, so one search finds every affected role entry.
        if (assignedRoles == null && unassignedRoles == null) {
            return null;
        }

        roleFilter = "(|";
        if (assignedRoles.length == 0 && unassignedRoles.size() == 0) {
            return null;
        }
        for (int i = 0; i < assignedRoles.length; i++) {
            // Backslash escaping runs first so the escapes added by escAsterisk are not escaped
            // again.
            condition = "(" + dataSource.getPrimaryKey(2) + "=" + escParentheses(escAsterisk(escBackSlash(assignedRoles[i]))) + ")";
            roleFilter = roleFilter + condition;
        }

        Iterator itUnassignedRoles = unassignedRoles.iterator();
        while (itUnassignedRoles.hasNext()) {
            condition = "(" + dataSource.getPrimaryKey(2) + "=" + escParentheses(escAsterisk(escBackSlash((String) itUnassignedRoles.next()))) + ")";
            roleFilter = roleFilter + condition;
        }

        roleFilter = roleFilter + ")";

        int insertIndex = givenFilter.lastIndexOf(")");
        String staticPart = givenFilter.substring(0, insertIndex);
        returnFilter = staticPart + roleFilter + ")";
        return returnFilter;
    }

    protected Collection searchAttributeContext(InitialDirContext dirContext, ISearchUMPrincipalEx searchPrincipal, int type)
            throws CommunicationException, NoInitialContextException, UserManagementException {
        WPDataBag nsBag = null;
        int searchOperationType = 0;
        String[] returningAttributes = null;
        WPDataBag resultBag = null;

        HashSet matchedUsers = null;
        if (searchPrincipal != null) {
            nsBag = searchPrincipal.getNameSpaceDataBag();
            searchOperationType = searchPrincipal.getSearchMethod();
            returningAttributes = searchPrincipal.getReturningAttributes();
            resultBag = searchPrincipal.getResultDataBag();
        }
        // With no criteria, every entry is matched by id "*". The logical "id" is also mapped to
        // the primary key in the data source's attribute map, and that mapping stays in place for
        // later calls.
        if (nsBag == null) {
            nsBag = new WPDataBag();
            String[] values = { "*" };
            nsBag.addElement(ns_default, "id", values);
            dataSource.getAttributeMap(type).put("id", dataSource.getPrimaryKey(type));
        }

        transformSearchDisplayId(nsBag, type);
        String[] physicalReturningAttributes = getPhysicalReturningAttributes(returningAttributes, type);
        String searchBagFilter = null;
        try {
            SearchControls ctls = new SearchControls();
            ctls.setTimeLimit(getSearchTimeLimit());
            ctls.setCountLimit(getSearchSizeLimit());
            ctls.setReturningAttributes(physicalReturningAttributes);
            boolean exactGroupSearch = false;
            //check is it exact group search
            if (type == 1 && searchPrincipal != null && searchPrincipal.getSearchMethod() == 0 && searchPrincipal.getId() != null) {
                String groupDN = searchPrincipal.getId();
                //convert strings with  backslashes  
                if (dataSource.getServerType(0) == "MS-ADS" && groupDN != null)
                    groupDN = escBackSlash(groupDN);
                Name baseDNName = trimDN(groupDN, dataSource.getRoot(type));
                if (baseDNName != null) {
                    searchBagFilter = dataSource.getSearchFilter(type);
                    exactGroupSearch = true;
                    ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
                    NamingEnumeration answer = dirContext.search(baseDNName, searchBagFilter, ctls);
                    if (answer.hasMore()) {
                        //convert strings with  backslashes  
                        if (dataSource.getServerType(0) == "MS-ADS" && groupDN != null)
                            groupDN = unescBackSlash(groupDN);
                        matchedUsers = new HashSet();
                        matchedUsers.add(groupDN);
                        SearchResult sr = (SearchResult) answer.next();
                        Vector gdn = new Vector();
                        gdn.add(groupDN);
                        setReturningAttributes(sr, resultBag, returningAttributes, physicalReturningAttributes, gdn, type);
                    }
                }
            }
            if (!exactGroupSearch) {
                searchBagFilter = buildSearchFilterFromCriterias(nsBag, ns_default, searchOperationType, type);
                logger.log("ADAPTER: " + name + " attribute search filter is " + searchBagFilter + " baseDN is " + dataSource.getRoot(type), 2, "searchAttributeContext");
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration answer = dirContext.search("", searchBagFilter, ctls);
                matchedUsers = setAttributeSearchResult(searchPrincipal, answer, resultBag, returningAttributes, physicalReturningAttributes, type);
            }
        }

        catch(CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception in  Search. System Msg: " + e;
            logger.log(logMessage, 0, "searchAttributeContext");
            throw e;
        } catch(NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception in  Search. System Msg: " + nice;
            logger.log(logMessage, 0, "searchAttributeContext");
            throw nice;

        } catch(NamingException e) {
            logger.log("ADAPTER: " + name + " JNDI Exception in  Search. System Msg: " + e, 0, "searchAttributeContext");
        }
        return matchedUsers;
    }

    protected void checkRepository() {
        // Types 0 to 2 are checked, one per connection pool. A type is marked complete only when
        // host, port, login and password are all set. A flag once set is never cleared here.
        for (int i = 0; i < 3; i++) {

            boolean result = true;
            if (dataSource.getServer(i) == null) {
                logger.log("ADAPTER: " + name + " Type: " + i + " Host not set", 0, "checkRepository");
                result = false;
            }
            if (dataSource.getPort(i) == null) {
                logger.log("ADAPTER: " + name + " Type: " + i + " Port not set", 0, "checkRepository");
                result = false;
            }
            if (dataSource.getLogin(i) == null) {
                logger.log("ADAPTER: " + name + " Type: " + i + " Login not set", 1, "checkRepository");
                result = false;
            }
            if (dataSource.getPassword(i) == null) {
                logger.log("adapter: " + name + " Type: " + i + " Password not set", 1, "checkRepository");
                result = false;
            }
            if (result) {
                dataSourceComplete[i] = result;
            }
        }
    }

    protected String createSubEntry(InitialDirContext dirContext, String baseDN, String uid, String objectClass, String pk, int type)
            throws UserManagementException, NoInitialContextException, CommunicationException {
        return createSubEntry(dirContext, baseDN, uid, objectClass, pk, null, type);
    }

    protected String createSubEntry(InitialDirContext dirContext, String baseDN, String uid, String objectClass, String pk, Map initialAttributes, int type)
            throws UserManagementException, CommunicationException, NoInitialContextException {
        String dn = null;
        BasicAttribute newAttribute = new BasicAttribute("objectclass");
        newAttribute.add(objectClass);
        BasicAttribute pkAttribute = new BasicAttribute(pk);
        pkAttribute.add(uid);

        Attributes attrs = new BasicAttributes();
        attrs.put(newAttribute);
        attrs.put(pkAttribute);
        // Only the DN is escaped; the primary-key attribute keeps the raw uid. An empty baseDN
        // leaves a single-component DN.
        dn = pk + "=" + escBackSlash(uid);
        if (!baseDN.equalsIgnoreCase(""))
            dn += "," + baseDN;
        try {

            if (initialAttributes != null) {
                Set keys = initialAttributes.keySet();
                Iterator itKeys = keys.iterator();
                while (itKeys.hasNext()) {
                    String logicalKey = (String) itKeys.next();
                    // Logical keys without a physical mapping for this type are skipped without
                    // notice.
                    String physicalKey = (String) getDataSource().getAttributeMap(type).get(logicalKey);
                    if (physicalKey != null) {
                        BasicAttribute mappedAttribute = new BasicAttribute(physicalKey);
                        mappedAttribute.add(initialAttributes.get(logicalKey));
                        attrs.put(mappedAttribute);
                    }
                }

            }
            logger.log(name + ": createSubEntry: create subentry with id = " + dn, 2, "createSubEntry");

            DirContext dc = dirContext.createSubcontext(dn, attrs);
            // A failure to enable the account is only logged. The entry has already been created
            // and stays in place.
            if (type == 0 && dataSource.getServerType(type).equals("MS-ADS") && objectClass.equalsIgnoreCase("user")) {
                // for AD the account must be enabled
                BasicAttribute msAttribute = new BasicAttribute("userAccountControl");
                msAttribute.add("512"); // enabled
                Attributes msAttrs = new BasicAttributes();
                msAttrs.put(msAttribute);
              
    			try {
                    dirContext.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, msAttrs);
    			} catch (Exception e) {
                    logger.log("Adapter: UserPersistenceManagerJNDI: user account "+ dn +" not enabled "+e, 1, "createSubEntry");
    			}
            }
            if (dc != null) {
                try {
                    // The returned subcontext is closed at once, since only the DN is handed back.
                    // Close errors are logged, not thrown.
                    dc.close();
                } catch (NamingException ne) {
                    logger.log(ne.toString(), 0, "");
                }
            }

        } catch(NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception when creating Entry. System Msg: " + nice;
            logger.log(logMessage, 0, "createSubEntry");
            throw nice;
        } catch(CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when creating Entry. System Msg: " + e;
            logger.log(logMessage, 0, "createSubEntry");
            throw e;
        } catch(Exception e) {
            logger.log("ADAPTER: " + name + "JNDI Exception creating entry on adapter: " + name + " in DN " + dn + "Exception:" + e, 0, "createSubEntry");
            throw new UserManagementException("JNDI Exception when trying to create user. Adapter: " + name + ". " + e.toString());
        }
        if (dn != null) {
            logger.log("ADAPTER: " + name + "LDAP entry created, DN: " + dn, 2, "createSubEntry");
        }
        return dn;
    }
    
    
    protected void readRoleContextForRoleDirectUsersAndGroups(InitialDirContext roleContext, IRoleEx role, int type) throws UserManagementException,
            CommunicationException, NoInitialContextException {
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String filter = null;
        String physicalRoleAttribute = null;
        NamingEnumeration answers = null;

        Collection directUsers = role.getDirectUsersCollection();
        role.getAllUsersCollection();
        Collection directGroups = role.getDirectGroupsCollection();
        role.getAllGroupsCollection();

        physicalRoleAttribute = (String) dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if (physicalRoleAttribute == null) {
            physicalRoleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        }

        try {

            filter = buildBasicSearchFilter(role.getId(), 2);
            logger.log("ADAPTER: " + this.name + " role access filter is " + filter + " baseDN is " + dataSource.getRoot(2), 2,
                    "readRoleContextForRoleDirectUsersAndGroups");
            answers = roleContext.search("", filter, searchControls);

            // Only the first matching entry is read. Values starting with "gid:" are groups with
            // the prefix stripped, so "gid:cn=g" adds "cn=g" to the direct groups. All other
            // values are added as users.
            if (answers.hasMore()) {
                SearchResult sr = (SearchResult) answers.next();

                Attribute oneAttribute = sr.getAttributes().get(physicalRoleAttribute);
                String[] values = getAttributeValues(oneAttribute);

                for (int i = 0; i < values.length; i++) {
                    boolean isGroup = false;
                    // This local shadows the field, which is why the log calls use this.name.
                    String name = values[i];
                    if (values[i].startsWith("gid:")) {
                        name = values[i].substring("gid:".length());
                        isGroup = true;
                    }
                    if (isGroup) {
                        directGroups.add(name);
                    } else {
                        directUsers.add(name);
                    }
                }
            }

        }
        catch(CommunicationException ce) {
            logger.log("ADAPTER: " + this.name + " JNDI CommunicationException: " + ce, 0, "readRoleContextForRoleDirectUsersAndGroups");
            throw ce;

        } catch(NoInitialContextException nice) {
            logger.log("ADAPTER: " + this.name + " JNDI NoInitialContextException: " + nice, 0, "readRoleContextForRoleDirectUsersAndGroups");
            throw nice;

        }

        catch(NamingException e) {
            logger.log("ADAPTER: " + this.name + " JNDI Exception search filter" + filter + " System Msg: " + e, 0,
                    "readRoleContextForRoleDirectUsersAndGroups");
            throw new UserManagementException("Error getting Attributes for " + role.getId());
        } finally {
            // The enumeration is closed on every path, including the exception paths. A close
            // failure is only logged, so it cannot mask the original exception.
            if (answers != null) {
                try {
                    answers.close();
                } catch (NamingException ne) {
                    logger.log(ne.toString(), 0, "");
                }
            }
        }
    }

}
