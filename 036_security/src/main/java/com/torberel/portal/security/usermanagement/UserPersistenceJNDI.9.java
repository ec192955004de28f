package com.torberel.portal.security.usermanagement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class UserPersistenceJNDI
implements IUserPersistence
{
	private static final Logger logger = new Logger(1,"UserPersistenceJNDI");
	
	protected static String LOGICAL_ROLES_ATTRIBUTE = "roles";
	protected static String DEFAULT_PHYSICAL_ROLES_ATTRIBUTE = "uniquemember";
	protected String name = null;
	protected long keepAliveTime = 0;
	protected NameParser parser = null;
	protected IDataSource dataSource = null;

	protected IGroupHierarchy groupRoleHierarchy = null;
	protected boolean[] dataSourceInitialized = null;

	public static int LDAP_COMMUNICATION_RETRY_COUNTER = 5;
	public static int LDAP_COMMUNICATION_RETRY_DELAY   = 10000;
	

	/**
	 * Adds the users of the role to its all-users collection: direct user values as they are, and
	 * group values ("gid:" prefix) expanded through the group hierarchy. Only the first search hit
	 * is read. With no hit, the collection is left unchanged.
	 */
	protected void readRoleContextForRoleAllUsers(InitialDirContext groupContext, InitialDirContext roleContext, IRoleEx role, int type)
		throws CommunicationException, NoInitialContextException, UserManagementException
	{
		SearchControls searchControls = new SearchControls();
		searchControls.setTimeLimit(getSearchTimeLimit());
		searchControls.setCountLimit(getSearchSizeLimit());
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String filter = null;
        String physicalRoleAttribute = null;
		NamingEnumeration answers = null; 
		Collection allUsers = null;
		role.getDirectUsersCollection();
		allUsers = role.getAllUsersCollection();
		role.getDirectGroupsCollection();
		role.getAllGroupsCollection();
      //look for logical to physical mapping
      //substitute logical with physical attribute names
      if ((physicalRoleAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE )) == null)
        physicalRoleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
    try
    {
      // build search filter
     	filter = buildBasicSearchFilter(role.getId(), 2);
      		logger.log (  "ADAPTER: " +  this.name + " role access filter is " + filter
      		            + " baseDN is " + dataSource.getRoot(2),
                      2, "readRoleContextForRoleAllUsers");
      answers = roleContext.search("", filter, searchControls);
      if (answers.hasMore())
			{
      	SearchResult sr = (SearchResult)answers.next();
				Attribute oneAttribute = sr.getAttributes().get(physicalRoleAttribute);
				String values[] = getAttributeValues(oneAttribute);
				for (int i =0; i<values.length; i++)
				{
					boolean isGroup = false;
					String name = values[i];
					if (values[i].startsWith("gid:"))
					{
						name = values[i].substring("gid:".length());
						isGroup = true;
					}
					if (isGroup)
					{
						if (groupRoleHierarchy != null)
						{
							Name groupDN = null;
							// Group values are full DNs, while groupContext works relative to the
							// group root, so the root is cut off first. Without a hierarchy
							// object, group values add no users.
							groupDN = trimDN(name, dataSource.getRoot(1));
							if (groupDN != null)
							{
								Collection directChildUsers = groupRoleHierarchy.getAllChildUsers(groupContext, groupDN.toString());
								allUsers.addAll(directChildUsers);
							}
						}
					}
					else
					{
						allUsers.add(name);
					}
				}
				return;
			}
		}
		catch (CommunicationException ce)
		{
			logger.log("ADAPTER: " +this.name +  " CommunicationException :"
                 + ce, 0, "readRoleContextForRoleAllUsers");
			// Connection failures are rethrown unchanged, so callers can tell them apart from
			// other naming errors, which become UserManagementException.
			throw ce;
		}
		catch (NoInitialContextException nice)
		{
			logger.log("ADAPTER: " +this.name +  " NoInitialContextException :"
                 + nice, 0, "readRoleContextForRoleAllUsers");
			throw nice;
		}
		catch (NamingException e)
		{
			logger.log("ADAPTER: " + this.name +  " JNDI Exception search filter" + filter + " System Msg: " + e, 0, "readRoleContextForRoleAllUsers");
			throw new UserManagementException("Error getting Attributes for " + role.getId());
		}
		finally
		{
		 	// Runs on the early return too, so the enumeration is always closed.
		 	if (answers != null)
			{
				try
				{
					answers.close();
				}
				catch (NamingException ne)
				{
					logger.log(ne.toString(), 0, "");
				}
			}
		}
	}

	/**
	 * Same walk as readRoleContextForRoleAllUsers, but it collects groups. Each group value is
	 * added itself and then with all its child groups. User values are ignored.
	 */
	protected void readRoleContextForRoleAllGroups(InitialDirContext groupContext, InitialDirContext roleContext, IRoleEx role, int type)
		throws CommunicationException, NoInitialContextException, UserManagementException
	{
		SearchControls searchControls = new SearchControls();
		searchControls.setTimeLimit(getSearchTimeLimit());
		searchControls.setCountLimit(getSearchSizeLimit());
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String filter = null;
        String physicalRoleAttribute = null;
		NamingEnumeration answers = null; 
		role.getDirectUsersCollection();
		role.getAllUsersCollection();
		role.getDirectGroupsCollection();
		Collection allGroups = role.getAllGroupsCollection();
    //look for logical to physical mapping
    //substitute logical with physical attribute name
    if ((physicalRoleAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE )) == null)
      physicalRoleAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
    try
    {
 			// build search filter
   		filter = buildBasicSearchFilter(role.getId(), 2);
      logger.log ("ADAPTER: " +  this.name + " role access filter is " + filter + " baseDN is " + dataSource.getRoot(2),
    		          2, "readRoleContextForRoleAllGroups");
      answers = roleContext.search("", filter, searchControls);
      if (answers.hasMore())
			{
				SearchResult sr = (SearchResult)answers.next();
				Attribute oneAttribute = sr.getAttributes().get(physicalRoleAttribute);
				String values[] = getAttributeValues(oneAttribute);
				for (int i =0; i<values.length; i++)
				{
					boolean isGroup = false;
					String name = values[i];
					if (values[i].startsWith("gid:"))
					{
						name = values[i].substring("gid:".length());
						isGroup = true;
					}
					if (isGroup)
					{
						allGroups.add(name);
						if (groupRoleHierarchy != null)
						{
							Name groupDN = null;
							groupDN = trimDN(name, dataSource.getRoot(1));
							if (groupDN != null)
							{
								Collection directChildGroups = groupRoleHierarchy.getAllChildGroups(groupContext, groupDN.toString());
								allGroups.addAll(directChildGroups);
							}
						}
					}
				}
				return; 
			}
		}
		catch (CommunicationException ce)
		{
			logger.log("ADAPTER: " +this.name +  " CommunicationException search filter" + filter + " System Msg: " + ce, 0, "readRoleContextForRoleAllGroups");
			throw ce;
		}
		catch (NoInitialContextException ce)
		{
			logger.log("ADAPTER: " +this.name +  " NoInitialContextException search filter" + filter + " System Msg: " + ce, 0, "readRoleContextForRoleAllGroups");
			throw ce;
		}
		catch (NamingException e)
		{
			logger.log("ADAPTER: " + this.name +  " JNDI Exception search filter" + filter + " System Msg: " + e, 0, "readRoleContextForRoleAllGroups");
			throw new UserManagementException("Error getting Attributes for " + role.getId());
		}
		finally
		{
		 	if (answers != null)
			{
				try
				{
					answers.close();
				}
				catch (NamingException ne)
				{
					logger.log(ne.toString(), 0, "");
				}
			}
		}
	}


/**
 * Turns names into DNs for storage in a role attribute. Null names are skipped and the set drops
 * duplicates. Type 1 (groups) get the "gid:" prefix that the role readers strip again to tell
 * group members from user members.
 */
private Collection convertNamesToDNs(InitialDirContext  dirContext, Collection nameList, int type)
		throws CommunicationException, NoInitialContextException
	{
		HashSet resultSet = new HashSet();
	  Iterator itNameList = nameList.iterator();
	  while (itNameList.hasNext())
	  {
		   String name = (String)itNameList.next();
		   if (name != null)
		   {
				   String absDN = getDN(dirContext, name, true, type);
				   if (type == 1)
					absDN = "gid:" + absDN;
				if (absDN != null) resultSet.add (absDN);
		   }
	  }
	  return resultSet;
	}

	/**
	 * Returns the parsed dn relative to dnToCut. Example: "cn=g1,ou=groups,o=corp" with root
	 * "ou=groups,o=corp" becomes "cn=g1" when the parser orders it as a prefix. If the root
	 * matches neither end, the full parsed name comes back. Returns null for a null dn or a parse
	 * error.
	 */
	protected Name trimDN(String dn, String dnToCut)
	{
		Name groupDN = null;
		if (dn != null)
		{
			try
			{
				groupDN = parser.parse(dn);
				Name baseDN = parser.parse(dnToCut);
				if (groupDN.startsWith(baseDN))
				{
					groupDN = groupDN.getSuffix(baseDN.size());
				}
				else if (groupDN.endsWith(baseDN))
				{
					groupDN = groupDN.getSuffix (groupDN.size() - baseDN.size());
				}
			}
			catch (NamingException e) 
			{
				logger.log("Adapter " + name + " : naming exception when parsing " + dn, 1, "trimDN");
			}
		}
		return groupDN;
	}

	// returns the group Role cache and Hierarchy lookup object to enable caching of
	// group to role assignments within the adapter
	public IGroupHierarchy getGroupHierarchyObject()
	{
		return groupRoleHierarchy;
	}

	/**
	 * Backslashes are escaped before parsing and unescaped afterwards, together with commas, so
	 * the returned id is the plain value. Returns null if the dn cannot be parsed.
	 */
	protected String getIdFromDN(String dn)
	{
		Name parsedGroupDN = null;
		String id = null;

      dn = escBackSlash(dn);
		try
		{
			parsedGroupDN = parser.parse(dn);
			id = getIdFromDN(parsedGroupDN);
		}
		catch (NamingException e)
		{
			logger.log("ADAPTER: " + name + " JNDI Exception parsing dn " + dn + " System Msg: " + e, 1, "getIdFromDn");
		}
      if (id != null)
      {
         id = unescBackSlash (id);
         id = unescComma (id);
      }

		return id;
   }
	protected String getIdFromDN(Name dn)
	{
		String id = null;

		// Takes the last component of the parsed name and keeps what follows the first "=".
		// Example: "cn=admins" gives "admins". Without "=", indexOf is -1 and the whole component
		// is kept.
		id = dn.get(dn.size()-1);
		id = id.substring(id.indexOf("=")+1);

		return id;
	}

	
	protected boolean deleteEntry(InitialDirContext  dirContext, String id, int type)
	throws UserManagementException, CommunicationException, NoInitialContextException
	{
		String dn = null;

		// Group ids are already DNs; other ids are looked up first.
		if (type == 1)
			dn = id;
		else
			dn = getDN(dirContext, id, true, type);

		Name relDN = trimDN(dn, dataSource.getRoot(type));
		// Matches every entry, so deleteTree removes the entry together with everything below it.
		String filter = "(&(objectclass=*))";
		boolean result = deleteTree ( dirContext, relDN.toString(), filter,type);
		if (result) logger.log("ADAPTER: " + name + " LDAP entry deleted on, DN " + dn, 2, "deleteEntry");
		else logger.log("ADAPTER: " + name + " Error deleting LDAP entry, DN " + dn, 0, "deleteEntry");
		return result;
	}

	public boolean isInitialized(int type)
	{
		// type indexes the per-source flag array; an index outside it throws.
		return this.dataSourceInitialized[type];
	}

	/**
	 * Makes up to LDAP_COMMUNICATION_RETRY_COUNTER attempts, each after waiting
	 * LDAP_COMMUNICATION_RETRY_DELAY ms. With 5 and 10000 that is up to 50 s of waiting. Stops
	 * early once the source for type is initialized. Failures are only logged, never thrown.
	 */
	protected void retryConnections(String logMessage, String logMethod, int type)
	{
    logger.log (logMessage, 0, logMethod);
		for (int retryCounter = 0; retryCounter < LDAP_COMMUNICATION_RETRY_COUNTER; retryCounter++)
		{
			// busy-wait for the retry delay before the next attempt
			long begin = System.currentTimeMillis();
			for (long now = begin; now < begin + LDAP_COMMUNICATION_RETRY_DELAY; now = System.currentTimeMillis());
			try
			{
				this.init(this.dataSource);
				if (dataSourceInitialized[type]) break;
			}
			catch (UserManagementException e)
			{
					logger.log("ADAPTER: " +  this.name +  " Reeconnect attempt No: " + retryCounter + " failed: " +e, 0, "retryConnections");
			}
		}
	}

  public synchronized void disconnect() {}

	// class LDAP Terrorizer keeps the connection to LDAP open by periodically sending a search
	// to the base of the context
	public static class LDAPTerrorizer extends Thread implements Runnable
	{
		InitialDirContext context;
		private long keepAliveTime;
		private boolean contextOK;
		private final UserPersistenceJNDI persistence;
		
		LDAPTerrorizer(UserPersistenceJNDI persistence, InitialDirContext context, long keepAliveTime)
		{
			this.persistence = persistence;
			this.context = null;
			this.keepAliveTime = 0;
			contextOK = false;
			if (context != null)
			{
				this.context = context;
				this.contextOK = true;
			}
			else
			{
				contextOK = false;
			}
			this.keepAliveTime = keepAliveTime;
		}

		public void run()
		{
			try
			{
				logger.log ("Started thread " + Thread.currentThread().getName() + " sleep time: " + keepAliveTime, 2, "run()");
				// Runs until the thread is interrupted, a connection error clears contextOK, or
				// keepAliveTime is not positive. The context is closed on each of these exits.
				while (!Thread.interrupted() && contextOK && keepAliveTime > 0)
				{
						queryLDAP();
						Thread.sleep(keepAliveTime);
				}
        try
        {
          context.close();
        }
        catch (NamingException e)
        {
          logger.log ("Thread " + Thread.currentThread().getName() + "JNDI Exception when closing connection " + e, 2, "run()");
        }
			}
			catch (InterruptedException ex)
			{
        try
        {
          context.close();
        }
        catch (NamingException e)
        {
          logger.log ("Thread " + Thread.currentThread().getName() + "JNDI Exception when closing connection " + e, 2, "run()");
        }

			}
		}
		
		private void queryLDAP()
		{
			try
			{
				SearchControls ctls = new SearchControls();
				// Searches only the base entry, which keeps each keep-alive request small.
				ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
				if (context != null)
				{
					context.search("","(&(objectclass=SAPPortals))", ctls);
				}
			}
			catch (CommunicationException e)
			{
				logger.log("JNDI Exception System Msg: " + e, 0, "queryLDAP");
				contextOK = false;
			}
			catch (NoInitialContextException e)
			{
				logger.log("JNDI NoInitialContextException System Msg: " + e, 0, "queryLDAP");
				contextOK = false;
			}
			catch (NamingException e)
			{
				logger.log("JNDI Exception in  Search. System Msg: " + e, 0, "queryLDAP");
			}
		}
	}

  /*
    * requested returning attributes from attributesToExchange that have no
    * physical mapping do not appear in the search result; for them every
    * found principal gets its own id as the attribute value
   */
  private void changeReturningAttributesWithId(ISearchUMPrincipalEx searchPrincipal, String[] attributesToExchange, int type)
  {
    if(searchPrincipal != null){
      String returningAttributes[] = searchPrincipal.getReturningAttributes();
      if(returningAttributes != null){
        for(int i = 0,size = returningAttributes.length;i < size;i++) {
          for(int e = 0,varSize = attributesToExchange.length;e < varSize;e++) {
            if(returningAttributes[i].equalsIgnoreCase(attributesToExchange[e])){
              Map attributeMap = dataSource.getAttributeMap(type);
              // Only logical names with no key in the attribute map are filled. The key lookup is
              // case-sensitive, while the match above ignores case.
              if(attributeMap != null && ! attributeMap.keySet().contains(attributesToExchange[e])){
                WPDataBag resultBag = searchPrincipal.getResultDataBag();
                String foundPrincipalsToChange[] = resultBag.getGroupNames();
                for(int p = 0,pSize = foundPrincipalsToChange.length;p < pSize;p++) {
                  // Each found principal gets its own name as the value of this attribute.
                  resultBag.addElement(foundPrincipalsToChange[p],attributesToExchange[e],new String[]{foundPrincipalsToChange[p]});
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * @param returningAttributes logical attribute list
   * @param type
   *        determines the corresponding attribute map to retrieve physical
   *        attributes for logical ones
   * @return physical attribute list (unmapped names kept as they are, the
   *         primary key always included), or null if there is no attribute
   *         list or no attribute map
   */
  private String[] getPhysicalReturningAttributes(String[] returningAttributes, int type) {
    String[] physicalReturningAttributes = null;
    String physicalReturningAttribute = null;
    if(returningAttributes != null && dataSource.getAttributeMap(type) != null){
      ArrayList physicalReturningAttributesList = new ArrayList(returningAttributes.length); //coresponding physical
      for(int i = 0, size = returningAttributes.length;i < size;i++) {
        // "displayid" always maps to the primary key. Unmapped names pass through unchanged.
        if(returningAttributes[i].equalsIgnoreCase("displayid")){
          physicalReturningAttribute = dataSource.getPrimaryKey(type);
        }else{
          physicalReturningAttribute = (String)dataSource.getAttributeMap(type).get(returningAttributes[i]);
          if(physicalReturningAttribute == null){
            physicalReturningAttribute = returningAttributes[i];
          }
        }
        physicalReturningAttributesList.add(physicalReturningAttribute);
      }
      // The primary key is always requested so each result can be tied to its principal. Example:
      // ["displayid","email"], with email->mail and key uid, gives ["uid","mail"].
      if(!physicalReturningAttributesList.contains(dataSource.getPrimaryKey(type))){
        physicalReturningAttributesList.add(dataSource.getPrimaryKey(type));
      }
      physicalReturningAttributes = (String[])physicalReturningAttributesList.toArray(new String[]{});
      return physicalReturningAttributes;
    }
    return physicalReturningAttributes;
  }

}
