package com.torberel.portal.security.usermanagement;

import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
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
import javax.naming.ldap.Rdn;

public class UserPersistenceJNDI implements IUserPersistence {
    private static final Logger logger =
            new Logger(1, "UserPersistenceJNDI");
    protected static String LOGICAL_ROLES_ATTRIBUTE = "roles";
    protected static String DEFAULT_PHYSICAL_ROLES_ATTRIBUTE = "uniquemember";
    protected String name = null;
    /**
     * Slot 1 holds the pool used for group lookups.
     */
    protected JndiConnectionPool connectionPools[] = new JndiConnectionPool[3];
    protected String ns_default = null;
    protected IDataSource dataSource = null;
    protected IGroupHierarchy groupRoleHierarchy = null;

    /**
     * Returns the direct child groups of id, using a connection from pool slot 1. Returns null
     * when no connection can be had or when the connection breaks. The connection always goes back
     * to the pool, and is discarded if it broke.
     */
    public Collection getDirectChildGroups(String id)
    {
        InitialDirContext groupContext = null;
        Collection tempCollection = null;
        boolean destroyContext = false;

        // get connection from pool
        try
        {
            // The label joins name, the digit 1 and the call: name "ldap" and id "g1" give
            // "ldap1:getDirectChildGroups(g1)".
            groupContext = connectionPools[1]
                    .getConnection(name + 1 + ":getDirectChildGroups(" + id + ")");
        }
        catch (UserManagementException umex)
        {
            logger.log("ADAPTER: " + name + id + umex, 2, "getDirectChildGroups()");
            // groupContext is still null here, because getConnection threw before assigning it.
            connectionPools[1].releaseConnection(groupContext);
            return null;
        }
        try
        {
            // delegate call
            tempCollection = getGroupHierarchyObject().getDirectChildGroups(groupContext, id);
        }
        catch (javax.naming.CommunicationException ce)
        {
            // the context is broken, destroy it on release
            destroyContext = true;
            logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce,
                    0,
                    "getDirectChildGroups");
        }
        catch (javax.naming.NoInitialContextException nice)
        {
            // the context is broken, destroy it on release
            destroyContext = true;
            logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice,
                    0,
                    "getDirectChildGroups");
        }
        finally
        {
            // release the context;
            if (destroyContext)
            {
                connectionPools[1].releaseConnection(groupContext, true);
            }
            else
            {
                connectionPools[1].releaseConnection(groupContext);
            }
        }
        // Null unless the delegate call completed.
        return tempCollection;
    }

    //-------------------------------------------------------------------------------
    // helper functions
    //-------------------------------------------------------------------------------

    /**
     * Builds an array of String from the given attribute
     */
    protected String[] getAttributeValues(Attribute oneAttribute)
            throws NamingException
    {
        int count = 0;
        if (oneAttribute != null)
        {
            count = oneAttribute.size();
            String valueArray[] = new String[count];
            int i = 0;
            String oneValue;
            NamingEnumeration attributeValues;
            try
            {
                attributeValues = oneAttribute.getAll();
                while (attributeValues.hasMoreElements())
                {
                    // Values are converted with toString(), so a byte[] value gives its identity
                    // string, not its content.
                    Object wert = attributeValues.nextElement();
                    oneValue = wert.toString();
                    valueArray[i] = oneValue;
                    i++;
                }
                return valueArray;
            }
            catch (NamingException e)
            {
                // The original exception survives only as text in the message; its type and stack
                // trace are not attached.
                throw new javax.naming.NamingException("getAttribute: Error getting Attribute values. System Msg: " + e);
            }
        }
        // A null attribute yields an empty array, never null.
        return new String[0];
    }

    /**
     * Builds a search String to get the data from the LDAP
     */
    private String buildSearchFilterFromCriterias(WPDataBag nsBag, String ns, int searchOperationType, int type)
    {
        String givenFilter = dataSource.getSearchFilter(type);
        String operatorChar; // this value is either & or |
        String[] operatorCharsArray = new String[]{"&", "|"};
        // searchOperationType selects the operator: 0 gives "&", 1 gives "|". Any other value
        // throws ArrayIndexOutOfBoundsException.
        operatorChar = operatorCharsArray[searchOperationType];
        String filter = "(" + operatorChar;
        String attributeArray[] = nsBag.getElementNames(ns);
        // With no criteria for ns, a wildcard id criterion is added under ns_default and the names
        // for ns are read again.
        if (attributeArray == null)
        {
            //since no criteria are defined in search customizing must be
            // set to id
            nsBag.addElement(ns_default, "id", new String[]{"*"});
            attributeArray = nsBag.getElementNames(ns);      // get the elements
        }
        for (int attributeIndex = 0; attributeIndex < attributeArray.length; attributeIndex++)
        {
            String logicalAttribute = attributeArray[attributeIndex];  // get attribute from
            // WPDataBag
            String physicalAttribute = null;
            String supplKeys = null;
            // mapping attribute -> physical attribute.
            if (logicalAttribute.equalsIgnoreCase("id"))
            {
                physicalAttribute = dataSource.getPrimaryKey(type);
                // a search for ID is special: we search for additional keys given in the customizing parameters
                supplKeys = dataSource.getSupplementaryPrimaryKey(type);
            }
            else
            {
                // If a map exists but has no entry for this name, physicalAttribute stays null and
                // the criterion is skipped below. Only a missing map falls back to the logical
                // name.
                if (dataSource.getAttributeMap(type) != null)
                {
                    // mapping available?
                    physicalAttribute = (String)dataSource.getAttributeMap(type).get(logicalAttribute);
                }
                else
                {
                    physicalAttribute = logicalAttribute;   // take attribute name
                    logger.log("ADAPTER: " + name + " no mapping found for attribute: " + logicalAttribute + " using " + logicalAttribute, 2, "buildSearchFilterFromCriterias");
                }
            }
            // With supplementary keys configured, an id criterion becomes an OR over the primary
            // key and every listed key. For example, keys "mail,cn" with primary key "uid" give
            // "(|(uid=v)(mail=v)(cn=v))", where v is the escaped first value. Without such keys
            // the id falls through to the plain branch below.
            if (logicalAttribute.equalsIgnoreCase("id") && supplKeys != null && !supplKeys.equalsIgnoreCase(""))
            {
                StringBuffer condition = new StringBuffer();
                String attributeValues[] = nsBag.getElement(ns,
                        logicalAttribute); // Target value
                String value = escForSearchFilter(attributeValues[0]);
                // for ID we add a condition for the primary key and for each supplementary key
                condition.append("(|(" + physicalAttribute + "=" + escParentheses(value) + ")");
                // Tokens are not trimmed, so "mail, cn" yields the attribute name " cn".
                StringTokenizer strt = new StringTokenizer(supplKeys, ",", false);
                String currentKey = null;
                while (strt.hasMoreTokens())
                {
                    currentKey = strt.nextToken();
                    // avoid duplicate entries in search!
                    if (!physicalAttribute.equalsIgnoreCase(currentKey))
                    {
                        condition.append("(" + currentKey + "=" + escParentheses(value) + ")");
                    }
                }
                condition.append(")");
                filter = filter + condition.toString();
            }
            else
            {
                if (physicalAttribute != null)
                {
                    String attributeValues[] = nsBag.getElement(ns,
                            logicalAttribute); // Target value
                    // Only the first value of each criterion is used, and every condition is
                    // followed by a space inside the operator group.
                    filter = filter + "(" + physicalAttribute + "=" + escForSearchFilter(attributeValues[0]) + ") ";
                }
            }
        }
        filter = filter + ")";
        // add filter to filter from customize parameters
        int insertIndex = givenFilter.lastIndexOf(")");
        // givenFilter must end in at least two closing parentheses. The character before its last
        // ")" is dropped and a ")" put back, and the criteria group goes inside the outer group.
        // For "(&(objectclass=person))" and filter "(&(uid=a) )" the result is
        // "(&(objectclass=person)(&(uid=a) ))". A givenFilter with no ")" makes this substring
        // throw.
        String staticPart = givenFilter.substring(0, insertIndex - 1);
        String returnFilter = staticPart + ")" + filter + ")";
        return returnFilter;
    }

    //-------------------------------------------------------------------------------
    // User Management specific methods
    //-------------------------------------------------------------------------------
    public void setServerId(String id)
            throws UserManagementException
    {
        throw new UserManagementException("This feature is not implemented");
    }

    /**
     * Uses the primary key of the type as the naming attribute.
     */
    protected String createEntry(InitialDirContext dirContext, String uid, int type)
            throws UserManagementException,
            CommunicationException,
            NoInitialContextException
    {
        return createEntry(dirContext, uid, type, dataSource.getPrimaryKey(type));
    }

    /**
     * Creates an entry modeled on a reference DN found by getDN. Its object classes come from the
     * schema of that DN, and the reference's first RDN is replaced by the primary key and uid.
     * Communication and no-initial-context failures are logged and rethrown; other failures are
     * only logged. Returns the DN it tried, or null when getDN found no reference.
     */
    protected String createEntry(InitialDirContext dirContext, String uid, int type, String pk)
            throws UserManagementException,
            CommunicationException,
            NoInitialContextException
    {
        String dn = null;
        NamingEnumeration schemaDefinition = null;
        // Initialize DN
        try
        {
            dn = getDN(dirContext, (String)null, false, type);
        }
        catch (javax.naming.CommunicationException ce)
        {
            logger.log("ADAPTER " + name + ": Communication Exception when creating entry: " + ce,
                    0,
                    "createEntry");
            throw ce;
        }
        catch (javax.naming.NoInitialContextException nice)
        {
            logger.log("ADAPTER " + name + ": NoIntialContect Exception when creating entry: " + nice,
                    0,
                    "createEntry");
            throw nice;
        }
        if (dn != null)
        {
            BasicAttribute objectclassAttribute = new BasicAttribute("objectclass");
            try
            {
                if (dataSource.getServerType(0) == "MS-ADS")
                {
                    if (dn != null)
                    {
                        dn = escTwoBackSlash(dn);
                    }
                }
                // Each schema class definition found for the reference DN contributes its name as
                // an objectclass value. Other naming errors here are only logged, so the add is
                // still attempted with whatever classes were gathered.
                DirContext schemaContext = dirContext.getSchemaClassDefinition(dn);
                schemaDefinition = schemaContext.search("", null);
                while (schemaDefinition.hasMore())
                {
                    SearchResult sr = (SearchResult)schemaDefinition.next();
                    String attributeValue = sr.getName();
                    objectclassAttribute.add(attributeValue);
                }
            }
            catch (javax.naming.CommunicationException e)
            {
                StringBuffer logMessage = new StringBuffer();
                logMessage.append("ADAPTER ").append(name);
                logMessage.append(": JNDI Communication Exception in  create Entry. System Msg: ");
                logMessage.append(e);
                logger.log(logMessage.toString(), 0, "createEntry");
                throw e;
            }
            catch (javax.naming.NoInitialContextException nice)
            {
                StringBuffer logMessage = new StringBuffer();
                logMessage.append("ADAPTER ").append(name);
                logMessage.append(": JNDI NoInitialContext Exception in  create Entry. System Msg: ");
                logMessage.append(nice);
                logger.log(logMessage.toString(), 0, "createEntry");
                throw nice;
            }
            catch (NamingException e)
            {
                logger.log("ADAPTER: " + name + "JNDI Exception getting Schema information in DN " + dn +
                        " System Msg:" + e, 0, "createLDAPEntry");
            }
            // !!!don't change this to identity attribute!!!
            BasicAttribute pkAttribute = new BasicAttribute(pk);
            pkAttribute.add(uid);
            Attributes attrs = new BasicAttributes();
            attrs.put(objectclassAttribute);
            attrs.put(pkAttribute);
            // build DN: create entry as subtree
            String rdnValue = Rdn.escapeValue(uid);
            int index = dn.indexOf(",");
            if (index != -1)
            {
                // Swaps the first RDN: reference "cn=ref,ou=users,o=corp" and uid "jdoe" give
                // "<primary key>=jdoe,ou=users,o=corp". This branch takes the RDN attribute from
                // getPrimaryKey(type), the one below from pk; they match when called through the
                // three-argument overload.
                dn = dn.substring(dn.indexOf(",") + 1);
                dn = dataSource.getPrimaryKey(type) + "=" + rdnValue + "," + dn;
            }
            else
            {
                dn = pk + "=" + rdnValue;
            }
            try
            {
                logger.log(name + ": createEntry: create subentry with id = " + dn, 2, "createEntry");
                DirContext c = dirContext.createSubcontext(dn, attrs);
                if (c != null)
                {
                    try
                    {
                        // Only the created entry matters, so the returned context is closed at
                        // once; a failure to close is only logged.
                        c.close();
                    }
                    catch (NamingException ne)
                    {
                        logger.log(ne.toString(), 0, "");
                    }
                }
            }
            catch (javax.naming.CommunicationException e)
            {
                String logMessage = "ADAPTER: " + name +
                        " JNDI Communication Exception in  create Entry. System Msg: " + e;
                logger.log(logMessage, 0, "createEntry");
                throw e;
            }
            catch (javax.naming.NoInitialContextException nice)
            {
                String logMessage = "ADAPTER: " + name +
                        " JNDI NoInitialContext Exception in  create Entry. System Msg: " + nice;
                logger.log(logMessage, 0, "createEntry");
                throw nice;
            }
            catch (Exception e)
            {
                logger.log("ADAPTER: " + name + "JNDI Exception creating LDAP entry, DN " + dn + " System Msg: " + e,
                        0,
                        "createEntry");
            }
            finally
            {
                // Closes the schema enumeration opened in the earlier try, whether or not the add
                // succeeded.
                if (schemaDefinition != null)
                {
                    try
                    {
                        schemaDefinition.close();
                    }
                    catch (NamingException ne)
                    {
                        logger.log(ne.toString(), 0, "");
                    }
                }
            }
            logger.log("ADAPTER: " + name + " LDAP entry created on, DN " + dn, 2, "createEntry");
        }
        else
        {
            // DN is not correct
            logger.log("ADAPTER: " + name + " Error creating LDAP entry, no object class as reference found (dn is null) ",
                    0,
                    "createEntry");
        }
        return dn;
    }

    /**
     * Adds every parent group of id found by groupRoleHierarchy to nsBag, as an element with no
     * values, and to hashset in lower case.
     */
    private void readGroupContext(InitialDirContext[] contextArray,
                                  WPDataBag nsBag,
                                  HashSet hashset,
                                  String id,
                                  int typePrincipal
    )
            throws CommunicationException,
            UserManagementException,
            NoInitialContextException
    {
        // monitoring
        IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readGroupContext");

        try
        {
            // get all parent groups of the passed id and add them to the bag and the set
            Collection parents = groupRoleHierarchy.getAllParentGroups(contextArray, id, typePrincipal);
            if (parents != null)
            {
                Iterator tempIterator = parents.iterator();
                while (tempIterator.hasNext())
                {
                    String _id = (String)tempIterator.next();
                    nsBag.addElement(_id, null, null);
                    // make all groups lower case (id's are not case sensitive, searches work case insensitive)
                    hashset.add(_id.toLowerCase());
                }
            }
        } // end try
        finally
        {
            // monitoring
            monitor.endComponent("EP:UM:readGroupContext");
            // The monitoring request is ended as well as the component, even when the lookup
            // throws.
            monitor.endRequest("EP:UM");
        }
    }

    /**
     * Builds the role search filters for a principal and its groups, based on the customized
     * search filter of type 2. Returns one filter per chunk when a maximum length is configured,
     * otherwise at most one.
     */
    private Vector buildRoleSearchFilters(String uid, String[] groups, int type)
    {
        Vector filters = new Vector();
        String givenFilter = dataSource.getSearchFilter(2);
        String condition = null;
        // An attribute map for type 2 is required; when it has no "roles" mapping, uniquemember is
        // used.
        String roleAttribute = ((String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE));
        if (roleAttribute == null)
        {
            roleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        }
        // escape backslashes in the id
        uid = this.escBackSlash(uid);
        if (uid != null)
        {
            uid = escParentheses(uid);   // escape parentheses meta characters *  ( )
            if (type == 1)                 // group principal type
            {
                // Group principals are matched with a "gid:" prefix, as are the groups added
                // below.
                condition = "(" + roleAttribute + "=gid:" + uid + ")";
            }
            else                                // user principal type
            {
                condition = "(" + roleAttribute + "=" + uid + ")";
            }
        }
        else
        {
            condition = "";
        }
        StringBuffer roleFilter = new StringBuffer();
        roleFilter.append(condition);
        String roleFilterLength = null;
        // get max. role search filter length
        try
        {
            roleFilterLength = Parameters.getProperties().getProperty("role.search_filter.length");
        }
        catch (IOException e)
        {
            logger.log("ADAPTER: " + name + " error when getting property role.search_filter.length", 2, "buildRoleSearchFilters");
        }
        int size = 0;
        if (roleFilterLength != null)
        {
            try
            {
                size = Integer.parseInt(roleFilterLength.trim());
                logger.log("ADAPTER " + name + " size defined for role search filter " + size, 2, "buildRoleSearchFilters");
            }
            catch (Exception e)
            {
                logger.log("ADAPTER:" + name + ": Problem when parsing maximum role search filter length", 1, "buildRoleSearchFilters");
                roleFilterLength = null;
            }
        }
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++)
            {
                String group = groups[i];
                if (group != null)
                {
                    StringBuffer sb = new StringBuffer(group);
                    // A backslash before a comma gets a second backslash, so "a\,b" becomes
                    // "a\\,b". The j++ steps past the inserted character; without it the loop
                    // would meet the same backslash-comma pair again and keep inserting.
                    for (int j = 0; j < sb.length() - 1; j++)
                    {
                        if (sb.charAt(j) == '\\' && sb.charAt(j + 1) == ',')
                        {
                            sb.insert(j, '\\');
                            j++;
                        }
                    }
                    group = sb.toString();
                }
                // build role filters with length limitation
                if (roleFilterLength != null && roleFilter.length() > size)
                {
                    // close roleFilter and init new one
                    // insert condition to given filter
                    // insert condition
                    String _roleFilter = "(| )";
                    int insertIndex = _roleFilter.lastIndexOf(")");
                    // "(| )" has its last ")" at index 3, so this keeps "(|". The result is "(|" +
                    // conditions + ")", e.g. "(|(uniquemember=jdoe)(uniquemember=gid:g1))".
                    String staticPart = _roleFilter.substring(0, insertIndex - 1);
                    _roleFilter = staticPart + roleFilter.toString() + ")";
                    // add filter result to filter from customize parameters
                    insertIndex = givenFilter.lastIndexOf(")");
                    // Everything up to the last ")" is kept here, so the role group becomes one
                    // more operand of the customized filter. For example,
                    // "(&(objectclass=groupOfNames))" gives "(&(objectclass=groupOfNames)(|...))".
                    staticPart = givenFilter.substring(0, insertIndex);
                    String returnFilter = staticPart + _roleFilter + ")";
                    logger.log("ADAPTER " + name + " added filter is " + returnFilter, 2, "buildRoleSearchFilters");
                    filters.add(returnFilter);
                    // init next buffer
                    roleFilter = new StringBuffer();
                } // if roleFilterLength
                roleFilter.append("(").append(roleAttribute).append("=gid:");
                roleFilter.append(escParentheses(group)).append(")");
            }
        }
        // insert role condition to given filter
        if (roleFilter.length() > 0)
        {
            String _roleFilter = "(| )";
            int insertIndex = _roleFilter.lastIndexOf(")");
            String staticPart = _roleFilter.substring(0, insertIndex - 1);
            _roleFilter = staticPart + roleFilter.toString() + ")";
            // add filter result to filter from customize parameters
            insertIndex = givenFilter.lastIndexOf(")");
            staticPart = givenFilter.substring(0, insertIndex);
            String returnFilter = staticPart + _roleFilter + ")";
            logger.log("ADAPTER " + name + " added filter is " + returnFilter, 2, "buildRoleSearchFilters");
            filters.add(returnFilter);
        }
        return filters;
    }

    /**
     * Runs two role searches. The first finds all roles of the principal and its groups and merges
     * them into allRolesBag; the second finds the direct roles of the principal alone and puts
     * them into directRoles. CommunicationException and NoInitialContextException are rethrown
     * unchanged; other naming errors become UserManagementException.
     */
    private void readRoleContextForPrincipal(InitialDirContext roleContext,
                                             Collection directRoles,
                                             WPDataBag allRolesBag,
                                             String uid,
                                             String[] groups,
                                             int type)
            throws UserManagementException,
            CommunicationException,
            NoInitialContextException
    {
        // search the whole subtree, return no attributes
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only entry names are needed, so no attributes are requested.
        searchControls.setReturningAttributes(new String[0]);
        Vector filters = null;
        String filter = null;
        // monitoring
        IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readRoleContextForPrincipal");
        try
        {
            // read role information: read all roles the principal and its groups belong to
            try
            {
                // escape backslash characters in group and user name for ms-ads connectivity
                if (dataSource.getServerType(0) == "MS-ADS" && filters != null)
                {
                    uid = escBackSlash(uid);
                    if (groups != null)
                    {
                        for (int i = 0; i < groups.length; i++)
                        {
                            groups[i] = escBackSlash(groups[i]);
                        }
                    }
                }

                filters = buildRoleSearchFilters(uid, groups, type);
                for (int i = 0; filters != null && i < filters.size(); i++)
                {
                    filter = (String)filters.elementAt(i);
                    logger.log("ADAPTER: " + name + " role access filter for all roles is " + filter +
                                    " baseDN is " +
                                    dataSource.getRoot(2),
                            2, "readRoleContextForPrincipal");
                    // Results from every chunk are added to the same bag.
                    NamingEnumeration answers = roleContext.search("", filter, searchControls);
                    setRoleDataBag(allRolesBag, answers);
                } // for
            }
            catch (NoInitialContextException nice)
            {
                logger.log("ADAPTER: " + name + ": NoInitialContext Exception in Search. Search Filter: " + filter +
                                " System Msg: " + nice,
                        0,
                        "readRoleContextForPrincipal");
                throw nice;
            }
            catch (javax.naming.CommunicationException ce)
            {
                logger.log("ADAPTER: " + name + ": Communication Exception in Search. Search Filter: " + filter +
                                " System Msg: " + ce, 0,
                        "readRoleContextForPrincipal");
                throw ce;
            }
            catch (NamingException e)
            {
                logger.log("ADAPTER: " + name + ": JNDI Exception in Search. Search Filter: " + filter +
                                " System Msg: " + e,
                        0,
                        "readRoleContextForPrincipal");
                throw new UserManagementException("Error getting Roles for " + uid);
            }
            // read role information: read direct roles of the principal
            try
            {
                // escape backslash characters in user name for ms-ads connectivity
                if (dataSource.getServerType(0) == "MS-ADS" && filter != null)
                {
                    uid = escBackSlash(uid);
                }
                // Passing null groups leaves only the principal's own condition.
                filter = buildRoleSearchFilter(uid, null, type);  // no group for direct roles
                logger.log("ADAPTER: " + name + " role access filter for direct roles is " + filter +
                                " baseDN is " +
                                dataSource.getRoot(2),
                        2, "readRoleContextForPrincipal");
                NamingEnumeration answers = roleContext.search("", filter, searchControls);
                setDirectRoles(directRoles, answers);
            }
            catch (NoInitialContextException nice)
            {
                logger.log("ADAPTER: " + name +
                                "NoInitialContextException Exception in search for direct roles Search Filter: " +
                                filter + " System Msg: " + nice,
                        0,
                        "readRoleContextForPrincipal");
                throw nice;
            }
            catch (javax.naming.CommunicationException ce)
            {
                logger.log("ADAPTER: " + name +
                                ": Communication Exception in search for direct roles Search Filter: " + filter +
                                " System Msg: " + ce, 0,
                        "readRoleContextForPrincipal");
                throw ce;
            }
            catch (NamingException e)
            {
                logger.log("ADAPTER: " + name + "JNDI Exception in search for direct roles Search Filter: " + filter +
                                " System Msg: " + e,
                        0,
                        "readRoleContextForPrincipal");
                throw new UserManagementException("Error getting roles for " + uid);
            }

        } // end try
        finally
        {
            // monitoring
            monitor.endComponent("EP:UM:readRoleContextForPrincipal");
            monitor.endRequest("EP:UM");
        }
    }
}
