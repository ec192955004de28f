package com.torberel.portal.security.usermanagement;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

/**
 * IUserPersistence backed by an LDAP directory through JNDI. Principal types are indexed 0 = user,
 * 1 = group, 2 = role. The same index selects the connection pool, the attribute map and the data
 * source settings.
 */
public class UserPersistenceJNDI implements IUserPersistence
{
    private static final Logger logger = new Logger(1, "UserPersistenceJNDI");
    /**
     * JNDI initial context factory for LDAP, and "simple" authentication, meaning a bind with DN
     * and password.
     */
    public static String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
    public static String ACCESS_CTL = "simple";
    protected String name = null;
    protected NameParser parser = null;
    /**
     * One pool per principal type, indexed as above. A context taken from a pool must be released
     * to the same pool, with the destroy flag after a connection failure.
     */
    protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3];
    protected String ns_default = null;
    protected IDataSource dataSource = null;
    protected boolean[] dataSourceInitialized = null;

    private void setDataBag(WPDataBag bag, Attributes attrs, String nameSpace, int type) throws NamingException
    {
        // A null attribute set leaves the bag unchanged.
        if (attrs == null)
        {
            return;
        }

        // With an attribute map, each logical name is looked up under its mapped physical
        // attribute ID and stored under the given namespace. Logical names absent from the entry
        // are skipped.
        if (this.dataSource.getAttributeMap(type) != null)
        {
            Set logicalAttributes = this.dataSource.getAttributeMap(type).keySet();
            Iterator itLogicalAttributes = logicalAttributes.iterator();
            int attributeCounter = 0;
            while (itLogicalAttributes.hasNext())
            {
                String currentKey = (String) itLogicalAttributes.next();

                Attribute oneAttribute = attrs.get((String) this.dataSource.getAttributeMap(type).get(currentKey));

                if (oneAttribute != null)
                {
                    String[] valueArray = getAttributeValues(oneAttribute);

                    bag.addElement(nameSpace, currentKey, valueArray);
                    attributeCounter++;
                }

            }
            logger.log("ADAPTER: " + this.name + " Retrieved " + attributeCounter + " logical attributes ",
                       2, "setDataBag");
            return;
        }
        // Without a map, every physical attribute is copied under its own ID into ns_default, not
        // into the nameSpace argument.
        int attributeCounter = 0;
        NamingEnumeration ae = attrs.getAll();
        while (ae.hasMore())
        {
            Attribute oneAttribute = (Attribute) ae.next();
            String currentAttribute = oneAttribute.getID();
            if (oneAttribute != null)
            {
                String[] valueArray = getAttributeValues(oneAttribute);
                bag.addElement(this.ns_default, currentAttribute, valueArray);
                attributeCounter++;
            }

        }
        logger.log("ADAPTER: " + this.name + " No attribute map found, retrieved " + attributeCounter +
                   " physical attributes ", 2, "setDataBag");

    }

    private void setRoleDataBag(WPDataBag bag, NamingEnumeration answers) throws NamingException
    {
        String roleAttribute = null;
        int counter = 0;
        try
        {
            // A NamingException while iterating is logged and swallowed, and the roles read so far
            // stay in the bag. The enumeration is always closed.
            while (answers.hasMore())
            {
                SearchResult sr = (SearchResult) answers.next();
                Name resultDN = this.parser.parse(sr.getName());

                // The last component of the parsed result name is taken and everything up to the
                // first "=" is dropped, e.g. "cn=admins" gives "admins". A component without "="
                // is kept whole, since indexOf returns -1 and substring starts at 0.
                String foundRole = resultDN.get(resultDN.size() - 1);
                foundRole = foundRole.substring(foundRole.indexOf("=") + 1);
                // Each role becomes a key of the bag with no attribute and no values.
                bag.addElement(foundRole, null, null);
                counter++;
            }
        }
        catch (NamingException e)
        {
            logger.log("ADAPTER: " + this.name + " JNDI Exception when reading roles. " +
                       "System Msg: " + e, 0, "setRoleDataBag");
        }
        finally
        {
            if (answers != null)
                try
                {
                    answers.close();
                }
                catch (NamingException ne)
                {
                    logger.log(ne.toString(), 0, "");
                }
        }
        logger.log("ADAPTER: " + this.name + " Retrieved " + counter + " roles ", 2, "setRoleDataBag");
    }

    private void setDirectRoles(Collection directRoles, NamingEnumeration answers) throws NamingException
    {
        String roleAttribute = null;
        int counter = 0;
        try
        {
            while (answers.hasMore())
            {
                SearchResult sr = (SearchResult) answers.next();
                Name resultDN = this.parser.parse(sr.getName());

                String foundRole = resultDN.get(resultDN.size() - 1);
                foundRole = foundRole.substring(foundRole.indexOf("=") + 1);
                directRoles.add(foundRole);
                counter++;
            }
        }
        catch (NamingException e)
        {
            logger.log("ADAPTER: " + this.name + " JNDI Exception when retreiving direct roles. " +
                       "System Msg: " + e, 0, "setDirectRoles");
        }
        finally
        {
            if (answers != null)
                try
                {
                    answers.close();
                }
                catch (NamingException ne)
                {
                    logger.log(ne.toString(), 0, "");
                }
        }
        logger.log("ADAPTER: " + this.name + " Retrieved " + counter + " direct roles ", 2, "setDirectRoles");
    }

    /**
	 * This method implements the search for a user
	 */

    public String[] search(ISearchUserEx searchUser) throws UserManagementException
    {
        String[] result = null;
        InitialDirContext userContext = connectionPools[0].getConnection(this.name + 0 + ":search(user)");
        boolean destroyContext = false;
        try
        {
            Collection foundUsers = searchAttributeContext(userContext, searchUser, 0);
            if (foundUsers != null)
            {
                // Fills "displayid" in the results when the attribute map does not provide it.
                changeReturningAttributesWithId(searchUser, new String[] { "displayid" }, 0);
                result = (String[]) foundUsers.toArray(new String[0]);
            }
            else
            {
                // No match yields an empty array, never null.
                result = new String[0];
            }
        }
        catch (CommunicationException ce)
        {
            // After a CommunicationException or NoInitialContextException the context is destroyed
            // rather than returned, so a broken connection is not handed to the next caller.
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), 0, "search");
            throw new UserManagementException(ce.getMessage());
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), 0, "search");
            throw new UserManagementException(nice.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
                connectionPools[0].releaseConnection(userContext, true);
            else
                connectionPools[0].releaseConnection(userContext);

        }
        return result;
    }

    /**
	 * This method implements the search for a role
	 */

    public String[] search(ISearchRoleEx searchRole) throws UserManagementException
    {
        Collection foundPrincipals = null;
        InitialDirContext roleContext = connectionPools[2].getConnection(this.name + 2 + ":search(role)");
        boolean destroyContext = false;
        try
        {
            WPDataBag searchBag = searchRole.getNameSpaceDataBag();
            String roleID = searchRole.getId();
            // A null id becomes the wildcard "*", so the search matches every role.
            if (roleID == null) // no id given: match every role
            {
                roleID = "*";
            }
            String[] values =
                    { roleID };
            searchBag.addElement(this.ns_default, "id", values);
            // Maps the logical "id" criterion just added to the role primary key attribute, so the
            // search filter uses the directory's key attribute.
            this.dataSource.getAttributeMap(2).put("id", this.dataSource.getPrimaryKey(2));
            foundPrincipals = searchAttributeContext(roleContext, searchRole, 2);
            changeReturningAttributesWithId(searchRole, new String[] { "displayid", "displayname" }, 2);
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), 0, "search");
            throw new UserManagementException(ce.getMessage());
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), 0, "search");
            throw new UserManagementException(nice.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
                connectionPools[2].releaseConnection(roleContext, true);
            else
                connectionPools[2].releaseConnection(roleContext);

        }
        return (String[]) foundPrincipals.toArray(new String[0]);
    }

    /**
	 * This method implements the search for a group
	 */

    public String[] search(ISearchGroupEx searchGroup) throws UserManagementException
    {
        Collection foundPrincipals = null;
        InitialDirContext groupContext = connectionPools[1].getConnection(this.name + 1 + ":search(group)");
        boolean destroyContext = false;
        try
        {
            foundPrincipals = searchAttributeContext(groupContext, searchGroup, 1);
            if (searchGroup != null)
            {
                String[] returningAttributes = searchGroup.getReturningAttributes();
                if (returningAttributes != null)
                {
                    for (int i = 0; i < returningAttributes.length; i++)
                    {
                        String[] attributesToExchange =
                                { "displayid", "displayname" };
                        for (int e = 0; e < attributesToExchange.length; e++)
                        {
                            if (returningAttributes[i].equalsIgnoreCase(attributesToExchange[e]))
                            {
                                Map attributeMap = this.dataSource.getAttributeMap(1);
                                // Requested "displayid" or "displayname" values that the group
                                // attribute map does not provide are filled from the id derived
                                // from each group's DN. With no attribute map at all, nothing is
                                // filled in.
                                if ((attributeMap != null) && !attributeMap.keySet().contains(attributesToExchange[e]))
                                {
                                    WPDataBag resultBag = searchGroup.getResultDataBag();
                                    String[] foundPrincipalsToChange = resultBag.getGroupNames();
                                    for (int p = 0; p < foundPrincipalsToChange.length; p++)
                                    {
                                        String id = getIdFromDN(foundPrincipalsToChange[p]);
                                        resultBag.addElement(foundPrincipalsToChange[p], attributesToExchange[e], new String[] { id });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADPATER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), 0, "search");
            throw new UserManagementException(ce.getMessage());
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADPATER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), 0, "search");
            throw new UserManagementException(nice.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
                connectionPools[1].releaseConnection(groupContext, true);
            else
                connectionPools[1].releaseConnection(groupContext);

        }
        if (foundPrincipals != null)
        {
            return (String[]) foundPrincipals.toArray(new String[0]);
        }
        return new String[0];
    }

    /**
	 * This method implements a credential check
	 */

    public boolean checkCredentials(String login, String password)
    {
        Hashtable env = null;
        boolean result = false;
        String userDN = null;

        // A null login is never looked up and yields false.
        if (login != null)
        {
            InitialDirContext userContext = null;
            boolean destroyContext = false;
            try
            {
                userContext = connectionPools[0].getConnection(this.name + 0 + ":checkCredentials()");
                // The DN lookup runs on a pooled connection with the pool's own credentials. The
                // password itself is checked by a separate, unpooled bind made as that DN below.
                userDN = getDN(userContext, login, true, 0);
            }
            catch (CommunicationException ce)
            {
                destroyContext = true;
                logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " + ce.toString(), 0, "checkCredentials");
            }
            catch (NoInitialContextException nice)
            {
                destroyContext = true;
                logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), 0, "checkCredentials");
            }

            catch (Exception ex)
            {
                logger.log("ADAPTER " + this.name + " an exception occured getting dn of a user " + ex, 0, "checkCredentials");
            }
            finally
            {
                if (destroyContext)
                    connectionPools[0].releaseConnection(userContext, true);
                else
                    connectionPools[0].releaseConnection(userContext);
            }
        }
        if (userDN != null)
        {
            env = new Hashtable();
            env.put("java.naming.factory.initial", INITCTX);
            env.put("java.naming.security.authentication", ACCESS_CTL);
            env.put("java.naming.security.principal", userDN);
            // An empty password is rejected before binding because an LDAP simple bind with a DN
            // but no password is an unauthenticated bind, which servers may accept without
            // checking anything. Accepting it here would report any existing user as
            // authenticated.
            if ((password == null) || ("".equalsIgnoreCase(password)))
            {
                logger.log("ADAPTER: " + this.name + " user \"" + login + "\" no password was supplied", 0, "checkCredentials");
                return false;
            }
            env.put("java.naming.security.credentials", password);
            if ((this.dataSource.getServer(0) != null) && (this.dataSource.getPort(0) != null) &&
                (this.dataSource.getRoot(0) != null))
            {
            	String providerURL = "ldap://" + this.dataSource.getServer(0) + ":" +this.dataSource.getPort(0) + "/" + this.dataSource.getRoot(0);
                env.put("java.naming.provider.url", providerURL);

            }
            else
            {
                logger.log("ADAPTER: " + this.name + " no server, port provided, hostname:\"" + this.dataSource.getServer(0) + " port:\"" + this.dataSource.getPort(0) + " baseDN:\"" + this.dataSource.getRoot(0), 0, "checkCredentials");
            }
            // The socket factory and "ssl" protocol are set only when SSL is enabled and a factory
            // class is configured.
            if ((this.dataSource.getSSL(0)) && (this.dataSource.getSSLFactory(0) != null))
            {
                env.put("java.naming.ldap.factory.socket", this.dataSource.getSSLFactory(0));
                env.put("java.naming.security.protocol", "ssl");
            }
            try
            {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                InitialDirContext context = null;
                try
                {
                    // JNDI loads the factory named by INITCTX through the thread context class
                    // loader, so this class's loader is installed for the construction only. The
                    // caller's loader is restored in finally even when the bind fails.
                    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                    context = new InitialDirContext(env);
                }
                finally
                {
                    Thread.currentThread().setContextClassLoader(cl);
                }
                // Success is recorded before close(), so an exception from close() still leaves
                // the credentials counted as valid.
                result = true;
                context.close();
            }
            catch (Exception e)
            {
                logger.log("ADAPTER: " + this.name + " Could not authenticate user. JNDI Exception when creating initial check context " + "System Msg: " + e + (String) env.get("java.naming.security.principal"), 0, "checkCredentials");
            }
        }
        else
        {
            logger.log("ADAPTER: " + this.name + " user \"" + login + "\" not found, rootDN:\"" + this.dataSource.getRoot(0), 0, "checkCredentials");
        }
        return result;
    }

    /**
	 * This method maps modifications of a user to the underlying LDAP repository
	 * In case the user does not exist and is no service user, it will be created
	 */
    public void updateUser(IUserEx user) throws UserManagementException
    {
        InitialDirContext userContext = connectionPools[0].getConnection(this.name + 0 + ":updateUser(user)");
        InitialDirContext roleContext = connectionPools[2].getConnection(this.name + 2 + ":updateUser(user)");
        boolean destroyContext = false;
        // When the user source is not initialized, the entry update is skipped entirely but role
        // assignments are still written below.
        if (this.dataSource.isInitialized(0))
        {
            String dn = null;
            try
            {
                dn = getDN(userContext, user.getId(), true, 0);
                logger.log("ADAPTER: " + this.name + " Updating user " + user.getId() +
                           " on relative DN: " + dn, 2, "updateUser");
                // A missing user is created only when it is not a service user. For a missing
                // service user the null DN is passed on to updateContext.
                if ((dn == null) && (!user.isServiceUser()))
                {
                    logger.log("ADAPTER: " + this.name + " user " + user.getId() + " not found, create it ! ",
                               2, "updateUser");
                    dn = createEntry(userContext, user.getId(), 0);
                }
            }
            catch (CommunicationException ce)
            {
                // This try block has no finally, so every catch releases both contexts itself and
                // returns. The later finally then covers only the paths that fall through, and
                // each context is released exactly once on every exit. Adding a finally here would
                // release them twice.
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                logger.log("ADAPTER " + this.name + " CommunicationException, destroying used context: " +
                           ce.toString(), 0, "populate");
                return;
            }
            catch (NoInitialContextException nice)
            {
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " +
                           nice.toString(), 0, "populate");
                return;
            }
            catch (UserManagementException e)
            {
                // A failed lookup or entry creation is logged and the method returns without
                // throwing, so role assignments are not updated either. Failures during
                // updateContext below are rethrown instead.
                logger.log("ADAPTER: " + this.name + " Could not create user entry, baseDN:" + this.dataSource.getRoot(0) + " dn:" + dn + " " + "System Msg: " + e,
                           0, "createUser");
                connectionPools[0].releaseConnection(userContext);
                connectionPools[2].releaseConnection(roleContext);
                return;
            }
            try
            {
                updateContext(userContext, user.getModifiedNameSpaceDataBag(), this.ns_default, dn, 0);
            }
            catch (CommunicationException ce)
            {
                logger.log("ADAPTER " + this.name + ": CommunicationException, destroying used context: " +
                           ce.toString(), 0, "createUser");
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                throw new UserManagementException(ce.getMessage());
            }
            catch (NoInitialContextException nice)
            {
                logger.log("ADAPTER " + this.name + ": InitialContextException, destroying used context: " +
                           nice.toString(), 0, "createUser");
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
                throw new UserManagementException(nice.getMessage());
            }
            catch (UserManagementException ume)
            {
                connectionPools[0].releaseConnection(userContext);
                connectionPools[2].releaseConnection(roleContext);
                throw ume;
            }
        }
        destroyContext = false;
        try
        {
            // Role assignments are written only when the role source (index 2) is initialized.
            if (this.dataSourceInitialized[2])
                updateRoleContextForPrincipal(roleContext, user.getModifiedRoleDataBag(), user.getModifiedUnassignedRoles(), user.getId(), 0);
        }
        catch (NoInitialContextException nice)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice.toString(), 0, "createUser");
            throw new UserManagementException(nice.getMessage());
        }
        catch (CommunicationException ce)
        {
            destroyContext = true;
            logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + ce.toString(), 0, "createUser");
            throw new UserManagementException(ce.getMessage());
        }
        catch (UserManagementException ex)
        {
            throw ex;
        }
        finally
        {
            if (destroyContext)
            {
                connectionPools[0].releaseConnection(userContext, true);
                connectionPools[2].releaseConnection(roleContext, true);
            }
            else
            {
                connectionPools[0].releaseConnection(userContext);
                connectionPools[2].releaseConnection(roleContext);

            }
        }
    }
}
