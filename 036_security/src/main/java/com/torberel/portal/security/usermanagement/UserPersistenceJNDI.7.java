package com.torberel.portal.security.usermanagement;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * An LDAP persistence adapter over JNDI. It holds one connection pool per principal type and
 * caches DNs per id, type and adapter kind.
 */
public class UserPersistenceJNDI implements IUserPersistence {
    private static final Logger logger =
            new Logger(1, "UserPersistenceJNDI");

    protected String name = null;

    /**
     * connectionPools[type] holds the JndiConnectionPool
     * for each principal type
     */
    protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3];

    protected String ns_default = null;

    protected IDataSource dataSource = null;

    /**
     * Holds absolute DNs keyed by id, type and adapter kind. Entries can expire.
     */
    protected UMCache dnCache;


    /**
     * Searches the whole tree for the entry of the given id and returns its primary key value
     * @param dirContext A logged in connection to the LdapServer
     * @param id The uid to search for
     * @param type The type of principal
     * @throws CommunicationException
     * @throws NoInitialContextException
     */
    protected String getPrimaryKeyEntry(InitialDirContext dirContext, String id, int type)
            throws CommunicationException, NoInitialContextException {
        String dn = null;
        if (id == null) {
            return null;
        }
        // The search time and size limits come from the adapter settings.
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        String baseDN = null;
        // The id is matched by filter across the whole subtree below the context's base.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        baseDN = "";

        String filter = null;

            filter = buildBasicSearchFilter(id, type);


        logger.log("ADAPTER: " + name + " access filter is " + filter + " baseDN is " + baseDN, 2, "getPrimaryKeyEntry");
        NamingEnumeration answers = null;
        try {
            // only the primary key attribute is fetched
            searchControls.setReturningAttributes(new String[] { dataSource.getPrimaryKey(type) });
            answers = dirContext.search(baseDN, filter, searchControls);

            if (answers.hasMore()) {
                SearchResult sr = (SearchResult) answers.next();
                sr.setRelative(false);
                Attributes attrs = sr.getAttributes();
                // getOrdinalUid receives the still-null dn together with the fetched attributes.
                dn = getOrdinalUid(dn, attrs, type);
                // strip surrounding doublequotes, if present
                dn = removeSC(dn);
                // MS-ADS results are passed through unescTwoBackSlash after the quotes are
                // stripped.
                if (dataSource.getServerType(0) == "MS-ADS" && dn != null) {
                    dn = unescTwoBackSlash(dn);
                }
                // For non-MS-ADS servers, the first run of exactly three backslashes loses one.
                // The check skips runs of four. For example, "a\\\,b" becomes "a\\,b".
                if (dataSource.getServerType(0) != "MS-ADS" && dn != null && (dn.indexOf("\\\\\\") != -1) && (dn.indexOf("\\\\\\\\") == -1)) {
                    // if type is not a MSADS server and the entry has a \\\, this is never escaped correctly, we have to replace
                    String _my_dn = dn.substring(0, dn.indexOf("\\\\\\")) + dn.substring(dn.indexOf("\\\\\\") + 1);
                    dn = _my_dn;
                }
            }
            else {
                // at this point the entry was not found
                logger.log("ADAPTER:  " + name + " no entry found, filter :" + filter + " baseDN: " + dataSource.getRoot(0), 2, "getPrimaryKeyEntry");
            }
        }
        catch (PartialResultException prEX) {

            logger.log("ADAPTER: " + name + " Some unrecognized referrals .  System Msg: " + prEX, 2, "getPrimaryKeyEntry");
        }
        catch (NameNotFoundException e) {
            // entry couldn't be found
            logger.log("ADAPTER: " + name + " entry not found " + baseDN, 1, "getPrimaryKeyEntry");
        }
        catch (NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception searching entry. System Msg: " + nice;
            logger.log(logMessage, 0, "getPrimaryKeyEntry");
            throw nice;
        }
        catch (CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception searching entry. System Msg: " + e;
            logger.log(logMessage, 0, "getPrimaryKeyEntry");
            throw e;
        }
        catch (InvalidAttributeValueException e) {
            logger.log("ADAPTER: " + name + " InvalidAttributeValueException getting DN, searchfilter: " + filter + " System Msg: " + e + " id " + id + " " + type, 0, "getPrimaryKeyEntry");
            e.printStackTrace();
        }
        catch (NamingException e) {
            logger.log("ADAPTER: " + name + " JNDI Exception getting DN, searchfilter: " + filter + " System Msg: " + e, 0, "getPrimaryKeyEntry");

        }
        logger.log("ADAPTER: " + name + " DN =\"" + dn + "\" ", 2, "getPrimaryKeyEntry");
        return dn;
    }

    /**
     * For get methods, returns first matching entry DN relative to the <code>baseDN</code> of initialized connection pool
     * @param dirContext A logged in connection to the LdapServer
     * @param id The uid to get the DN for
     * @param returnAbsolut Shall the method return an absolute or trimmed DN?
     * @param type The type of principal
     * @throws CommunicationException
     * @throws NoInitialContextException
     */
    protected String getDN(InitialDirContext dirContext, String id, boolean returnAbsolut, int type)
            throws CommunicationException, NoInitialContextException {
        String dn = null;
        String _adapter = null;
        // must be unique for every uid
        String  entryName = "";
        DNCacheEntry _dn = null;
        // we construct a cache key unique pro type, pro user and pro adapter
        if ( id != null) {
            // The adapter kind comes from the runtime class. Any class other than the two checked
            // counts as "JNDI".
            if (this instanceof UserPersistenceWPJNDI)
                _adapter = "WPJNDI";
            else if (this instanceof UserPersistenceTTJNDI)
                _adapter = "TTJNDI";
            else
                _adapter = "JNDI";
            
            // this will construct the cache key
            StringBuffer sb = new StringBuffer(id);
            sb.append(type);
            sb.append(_adapter);

            entryName = sb.toString();

            _dn = (DNCacheEntry) dnCache.get(entryName);
        }
        // Expired entries are dropped so that the directory lookup below refreshes them.
        if (_dn != null && _dn.expired()) {
            logger.log("Adapter " + name + " : entry in dn cache has expired, trying to get a new one:" + entryName, 2, "getDN");
            dnCache.invalidate(entryName);
                _dn = null;
        }

        if (_dn != null) { // found dn in cache
            logger.log("Adapter " + name + " dn found in dn_cache:\t " + entryName + " \t " + _dn, 2, "getDN");
            // The cache always holds the absolute DN.
            if (returnAbsolut) {
                return _dn.getEntryValue();
            }
            else {
                // For type 1 the id is itself a DN. The relative form is the id trimmed by the
                // root, and the cached value is not used.
                if (type == 1) {
                    String _baseDN = null;
                    Name tmpDN = trimDN(id, dataSource.getRoot(type));
                    if (tmpDN != null) {
                        _baseDN = tmpDN.toString();
                    }
                    else {
                        _baseDN = "";
                    }
                    return _baseDN;
                }
                else {
                    // for the other types the relative DN ends at the first unescaped comma
                    String cachedDN = _dn.getEntryValue();
                    // For other types the relative DN is the cached value up to the first
                    // unescaped comma, which drops the appended root.
                    int index = cachedDN.indexOf(",");

                    boolean created = false;

                    while (!created) {
                        // A comma preceded by a backslash belongs to an attribute value, so the
                        // scan moves on to the next comma. For example, "cn=Doe\, John,ou=people"
                        // yields "cn=Doe\, John".
                        if (cachedDN.charAt(index - 1) == '\\') { //escaped comma (\,), search next
                            index = cachedDN.indexOf(",", index + 1);
                        }
                        else {
                            created = true;
                        }
                    }

                    return cachedDN.substring(0, index);
                }

            }
        }

        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        String baseDN = null;
        // For type 1 the id is a full DN, so only that single entry is read, relative to the root.
        // Slashes are escaped because a string name passed to the context is parsed as a composite
        // name, where "/" separates components. MS-ADS names also get their backslashes escaped
        // first.
        if (type == 1 && id != null) {
            // faster, search returns only one entry
            searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            // the id is a fully qualified DN
            Name tmpDN = trimDN(id, dataSource.getRoot(type));
            // If trimDN gives null, baseDN stays null, no search runs and null is returned.
            if (tmpDN != null) {
                baseDN = tmpDN.toString();
                if (dataSource.getServerType(0) == "MS-ADS" && baseDN != null) {
                    baseDN = escTwoBackSlash(baseDN);
					baseDN= escSlash(baseDN);
                }
                else
                    baseDN= escSlash(baseDN);             
            }

        }
        else {
            // Other types are searched by filter across the subtree below the context's base.
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            baseDN = "";
        }

        String filter = null;
        
            filter = buildBasicSearchFilter(id, type);
        

        logger.log("ADAPTER: " + name + " access filter is " + filter + " baseDN is " + baseDN, 2, "getDN");
        NamingEnumeration answers = null;
        if (baseDN != null) { // do a search only if the baseDN isn't null
        try {
            // only the primary key attribute is fetched
                searchControls.setReturningAttributes(new String[] { dataSource.getPrimaryKey(type) });
                answers = dirContext.search(baseDN, filter, searchControls);

            if (answers.hasMore()) {
                SearchResult sr = (SearchResult) answers.next();
                sr.setRelative(false);

                    if (type != 1) {
                        dn = sr.getName();
                    // strip surrounding doublequotes, if present
                        dn = removeSC(dn);
                    // AD escaping is not correct
                        if (dataSource.getServerType(0) == "MS-ADS" && dn != null) {
                            dn = unescTwoBackSlash(dn);
                        }
                        if (dataSource.getServerType(0) != "MS-ADS" && dn != null && (dn.indexOf("\\\\\\") != -1) && (dn.indexOf("\\\\\\\\") == -1)) {
                            // if type is not a MSADS server and the entry has a \\\, this is never escaped correctly, we have to replace
                            String _my_dn = dn.substring(0, dn.indexOf("\\\\\\")) + dn.substring(dn.indexOf("\\\\\\") + 1);
                            dn = _my_dn;
                        }
                        // entryName is empty only when id is null, so nothing is cached then.
                        if (!entryName.equals("")) { // only insert it into the cache, if there is already a valid cache key generated
                    // The cache stores the search name plus "," plus the root. For example,
                    // "uid=jdoe,ou=people" with root "o=corp" is stored as
                    // "uid=jdoe,ou=people,o=corp".
                    DNCacheEntry _cacheEntry = new DNCacheEntry(dn + "," + dataSource.getRoot(type));
                    dnCache.put(entryName, _cacheEntry);
                            logger.log("Adapater " + name + " put " + entryName + " into dn_cache", 2, "getDN");
                        }
                    // the search result is relative, append the root for an absolute DN
                    if (returnAbsolut) {
                        dn += "," + dataSource.getRoot(type);
                    }
                }
                else {
                    // the id is already the full DN of the entry
                    if (!entryName.equals("")) { // only insert it into the cache, if there is already a valid cache key generated
                        // The cache value is the id itself; a relative request returns the
                        // trimmed, escaped base DN.
                        DNCacheEntry _cacheEntry = new DNCacheEntry(id);
                        dnCache.put(entryName, _cacheEntry);
                        logger.log("Adapater :" + name + "put " + entryName + " into dn_cache", 2, "getDN");
                    }
                    if (returnAbsolut) {
                        dn = id;
                }
                else {
                        dn = baseDN;
                }
            }
            }
            else {
                // at this point the entry was not found
                logger.log("ADAPTER:  " + name + " no entry found, filter :" + filter + " baseDN: " + dataSource.getRoot(0), 2, "getDN");
            }
        }
        catch (PartialResultException prEX) {

            logger.log("ADAPTER: " + name + " Some unrecognized referrals .  System Msg: " + prEX, 2, "getDN");
        }
        catch (NameNotFoundException e) {
            // entry couldn't be found
            logger.log("ADAPTER: " + name + " entry not found " + baseDN, 1, "getDN");
        }
        catch (NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception searching entry. System Msg: " + nice;
            logger.log(logMessage, 0, "getDN");
            throw nice;
        }
        catch (CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception searching entry. System Msg: " + e;
            logger.log(logMessage, 0, "getDN");
            throw e;
        }
        catch (InvalidAttributeValueException e) {
            logger.log("ADAPTER: " + name + " InvalidAttributeValueException getting DN, searchfilter: " + filter + " System Msg: " + e + " id " + id + " " + returnAbsolut + " " + type, 0, "getDN");
            e.printStackTrace();
        }
        catch (NamingException e) {
            logger.log("ADAPTER: " + name + " JNDI Exception getting DN, searchfilter: " + filter + " System Msg: " + e, 0, "getDN");

        }
        }
        return dn;
    }

    /**
     * updates in the given tree at the position with the given DN all attributes given in the databag
     * in a given namespace
     * @param dirContext A logged in connection to the LdapServer
     * @param nsBag WPDataBag with a key, which has as value a list of attributes ( not only one )
     * @param nameSpace the namespace to go to for these attributes
     * @param dn The dn of the object to manipulate
     * @param type The type pf the object to manipulate
     * @throws CommunicationException
     * @throws NoInitialContextException
     * @throws UserManagementException
     */
    private void updateContext(InitialDirContext dirContext, WPDataBag nsBag, String nameSpace, String dn, int type)
            throws CommunicationException, NoInitialContextException, UserManagementException {
        // Without elements in this namespace nothing is modified.
        String[] attributeArray = nsBag.getElementNames(nameSpace);
        if (attributeArray == null) {
            return;
        }
        Map attributeMap = dataSource.getAttributeMap(type);
        String[] mappedAttributesArray = getMappedAttributes(attributeArray, attributeMap);
        // The naming attribute gets no slot in the modification list
        boolean containsNamingAttribute = false;
        // Finds whether any mapped key resolves, case-insensitively, to the default naming
        // attribute.
        for (int i = 0; i < mappedAttributesArray.length; i++) {
            String key = mappedAttributesArray[i];
            if (attributeMap != null) {
                String physicalKey = (String) attributeMap.get(key);
                if (physicalKey.equalsIgnoreCase(dataSource.getDefaultNamingAttribute(type))) {
                    containsNamingAttribute = true;
                }
            }
        }
        ModificationItem[] mods = null;
        if (containsNamingAttribute) {
            // The modification list is one slot shorter when a mapped attribute resolves to the
            // default naming attribute, compared case-insensitively.
            mods = new ModificationItem[mappedAttributesArray.length - 1];
        }
        else {
            mods = new ModificationItem[mappedAttributesArray.length];
        }
        String physicalKey = null;

        for (int attributeIndex = 0; attributeIndex < mappedAttributesArray.length; attributeIndex++) {
            String key = mappedAttributesArray[attributeIndex];
            if (attributeMap != null)
                physicalKey = (String) attributeMap.get(key);
            String value = dataSource.getDefaultNamingAttribute(type);
            // Every mapped key must have a physical name and a configured naming attribute. An
            // attribute equal to the naming attribute is rejected with a runtime exception rather
            // than replaced.
            if ((physicalKey == null) || (value == null) || value.equalsIgnoreCase(physicalKey))
                throw new UserManagementRuntimeException("ADAPTER: " + name + " cannot update " + physicalKey + "in updateContext");
            String[] valueArray = nsBag.getElement(nameSpace, key);
            // The guard avoids building per-attribute log strings when info logging is off.
            if (logger.isInfo())
                logger.log("ADAPTER: " + name + " Updating dn " + dn + " Attribute: " + physicalKey + "Length of attribute: " + (valueArray != null ? valueArray.length : 0), 2, "updateContext");
            boolean valueSet = false;
                {
                    BasicAttribute newAttribute = new BasicAttribute(physicalKey);
                    // the array can be null, cause nameSpace xx doesn't exists
                    if (valueArray != null) {
                        for (int valueIndex = 0; valueIndex < valueArray.length; valueIndex++) {
                            if (logger.isInfo()) {
                                logger.log("Values of attribute: " + physicalKey + "\"" + valueArray[valueIndex] + "\"", 2, "updateContext");
                            }
                            if ((valueArray[valueIndex] != null) && !(valueArray[valueIndex].equalsIgnoreCase(""))) {
                                // MS-ADS passwords are sent as the quoted value in UTF-16 bytes.
                                if (dataSource.getServerType(0) == "MS-ADS" && physicalKey.equals("unicodePwd")) {
                                    logger.log("trying to update the password for MSADS", 2);
                                    // quoted password, encoded without the two-byte byte order mark
                                    String pass = "\"" + valueArray[valueIndex] + "\"";
                                    try {
                                        // The "unicode" charset writes a two-byte byte order mark
                                        // before the UTF-16 data. The copy below keeps everything
                                        // after it. For example, the quoted value "\"ab\"" has 4
                                        // chars, which encode to 10 bytes; 8 bytes are kept.
                                        byte[] _bytes = pass.getBytes("unicode");
                                        byte[] bytes = new byte[_bytes.length - 2];
                                        for (int i = 0; i < _bytes.length - 2; i++) {
                                            bytes[i] = _bytes[i + 2];
                                        }

                                        newAttribute.add(bytes);
                                    }
                                    catch (Exception e) {
                                        logger.log("could not decode password for MSADS : " + e, 0, "updateContext");
                                        newAttribute.add(null);
                                    }
                                }
                                else {
                                    newAttribute.add(valueArray[valueIndex]);
                                }
                            }
                            else {
                                newAttribute.add(null);
                            }
                            // The item is rebuilt after each value, so the last assignment carries
                            // all values collected so far. Null or empty values are added as null.
                            // An empty value array leaves this slot unset.
                            mods[attributeIndex] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttribute);
                        }
                    }
                    else {
                        // A null value array, for example when the namespace lacks the key,
                        // replaces the attribute with a single null value.
                        newAttribute.add(null);
                        mods[attributeIndex] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttribute);
                    }
                }
        }
        try {
            // The update uses the DN trimmed by the type's root.
            dirContext.modifyAttributes(trimDN(dn, dataSource.getRoot(type)), mods);
            logger.log("ADAPTER: " + name + " Update successful for dn" + dn, 2, "updateContext");
        }
        catch (CommunicationException e) {
            String logMessage = "ADAPTER: " + name + " JNDI CommunicationException when modifying attributes, System Msg: " + e;
            logger.log(logMessage, 0, "updateContext");
            throw e;
        }
        catch (NoInitialContextException nice) {
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContextException when modifying attributes, System Msg: " + nice;
            logger.log(logMessage, 0, "updateContext");
            throw nice;
        }
        catch (NamingException e) {
            String logMessage = "ADAPTER: " + name + " JNDI Exception when modifying attributes, System Msg: " + e + " ModificationItem " + mods.toString();
            logger.log(logMessage, 0, "updateContext");
            throw new UserManagementException("updateContext() " + e);
        }
        catch (Exception e) {
            String logMessage = "ADAPTER: " + name + " Exception when modifying attributes, System Msg: " + e;
            logger.log(logMessage, 0, "updateContext");
            throw new UserManagementException("updateContext() " + e);
        }
    }

    /**
     * Update a Group in the LDAP store
     * @param group
     */
    public void updateGroup(IGroupEx group) throws UserManagementException {
        // One connection from the group pool and one from the role pool. Both are always released
        // in finally.
        InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":updateGroup(group)");
        InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":updateGroup(group)");
        boolean destroyContext = false;
        try {
            // When the source is not initialized, the update is only logged and no exception is
            // raised.
            if (dataSource.isInitialized(1)) {
                // The group id serves directly as its DN.
                String dn = (group.getId());
                logger.log("ADAPTER: " + name + " Updating group" + group.getId() + " on relative DN: " + dn, 2, "updateGroup");
                String nameSpace = ns_default;
                updateContext(groupContext, group.getModifiedNameSpaceDataBag(), nameSpace, dn, 1);
                updateRoleContextForPrincipal(roleContext, group.getModifiedRoleDataBag(), group.getModifiedUnassignedRoles(), dn, 1);
            }
            else {
                logger.log("ADAPTER: " + name + " data source not initialized", 0, "updateGroup");
            }
        }
        catch (NoInitialContextException nice) {
            // After a connection-level failure both contexts are released with destruction, not
            // returned for reuse.
            destroyContext = true;
            logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "updateGroup");
            throw new UserManagementException(nice.getMessage());
        }
        catch (CommunicationException ce) {
            destroyContext = true;
            logger.log("ADAPTER " + name + " CommunicationException, destroying used context: " + ce, 0, "updateGroup");
            throw new UserManagementException(ce.getMessage());
        }
        catch (UserManagementException ex) {
            throw ex;
        }
        finally {
            if (destroyContext) {
                connectionPools[1].releaseConnection(groupContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
            }
            else {
                connectionPools[1].releaseConnection(groupContext);
                connectionPools[2].releaseConnection(roleContext);
            }
        }
    }

}
