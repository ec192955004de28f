/*
 * Answers group hierarchy queries against a directory. Parent groups are derived purely from a
 * DN's structure by walking its prefixes back to the configured group root, while child users and
 * child groups come from LDAP searches under the group DN with the root components cut off. init
 * must run first, because every query reads the adapter and data source it stores.
 * CommunicationException and NoInitialContextException are logged and rethrown, while other
 * NamingExceptions are logged and swallowed, leaving a null, empty or partly filled result.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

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

public class GroupRoleHierarchy implements IGroupHierarchy
{
	private static final Logger logger = new Logger(Logger.MSG_WARN, "GroupRoleHierarchy");
	private UserPersistenceJNDI JNDIAdapter = null;
	private String server = null;
	private String portNumber = null;
	private String baseDN = null;
	private String login = null;
	private String password = null;
	private String primaryKey = null;
	private String searchFilter = null;
	private String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	private String ACCESS_CTL = "simple";
	private Hashtable env = null;
	private String providerURL = null;
	private IDataSource dataSource = null;

	public GroupRoleHierarchy()
	{
	}

	/**
	 * The parent-group methods read the root from the adapter's own dataSource field, not from the
	 * data source stored here.
	 */
	public void init(UserPersistenceJNDI JNDIadapter, IDataSource dataSource) throws UserManagementException
	{
		JNDIAdapter = JNDIadapter;
		this.dataSource = dataSource;
	}

	/**
	 * For type 1 the id is itself a DN; for other types the adapter looks it up in
	 * principalContext[type]. A null id, a missing parser or a DN outside the group root returns
	 * null, while a DN or root that failed to parse gives an empty set.
	 */
	public Collection getAllParentGroups(
		InitialDirContext[] principalContext,
		String id,
		int type) 
		throws CommunicationException, NoInitialContextException
	{
		Name dn = null;
		NameParser parser = null;
		try
		{
			parser = principalContext[type].getNameParser("");
		}
		catch (NamingException e)
		{
			logger.log("JNDI Exception getting NameParser: " + id + " System Msg: " + e, Logger.MSG_ERR, "getAllParentGroups");
			return null;
		}
		Name rootDN =null;
		HashSet result = null;
		if (id != null)
		{
			try
			{
				if (type == 1)
				    dn = parser.parse(id);
				else
				{
					String userDN = JNDIAdapter.getDN(principalContext[type],id,true,type);		
					if (userDN != null)
					   dn = parser.parse(userDN);
				}
			}
			catch (CommunicationException ce)
			{
				logger.log("ADPATER GroupRoleHierachy: CommunicationException, destroying used context: "  + ce, Logger.MSG_ERR, "getAllParentGroups");
				throw ce;
			}
			catch (NoInitialContextException nice)
			{
				logger.log("ADPATER GroupRoleHierachy: NoInitialContextException, destroying used context: "  + nice, Logger.MSG_ERR, "getAllParentGroups");
				throw nice;
			}
			catch (NamingException e)
			{
				logger.log("JNDI Exception parsing dn: " + id + " System Msg: " + e, Logger.MSG_ERR, "getAllParentGroups");
			}

     		String rootDNString = JNDIAdapter.dataSource.getRoot( 1 );

			try
			{
				rootDNString = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(rootDNString);
				rootDN = parser.parse(rootDNString);
			}
			catch (CommunicationException ce)
			{
				logger.log("ADAPTER GroupRoleHierachy: CommunicationException, destroying used context: "  + ce, Logger.MSG_ERR, "getAllParentGroups");
				throw ce;
			}
			catch (NoInitialContextException nice)
			{
				logger.log("ADAPTER GroupRoleHierachy: NoInitialContextException, destroying used context: "  + nice, Logger.MSG_ERR, "getAllParentGroups");
				throw nice;
			}
			catch (NamingException ex)
			{
				logger.log("JNDI Exception parsing dn: " + rootDNString + " System Msg: " + ex, Logger.MSG_ERR, "getAllParentGroups");
			}
			result = new HashSet();
		}

		if (dn != null 
			&& rootDN != null
			&& dn.size() > 0)
		{ 
			// startsWith on parsed names compares the rightmost components, so this checks that
			// the DN lies under the root.
			if (dn.startsWith(rootDN))
			{
				// walk up the DN towards the group root, collecting every ancestor
				while (dn.size() > rootDN.size())
				{
					// getPrefix drops the leftmost RDN, and the root itself is added on the last
					// pass: with root ou=groups,o=corp (size 2) and dn
					// cn=u1,ou=sub,ou=groups,o=corp (size 4), the loop adds
					// ou=sub,ou=groups,o=corp and then ou=groups,o=corp.
					dn = dn.getPrefix(dn.size() - 1);
					result.add(UserPersistenceManager.getInstance().convertGroupDNToInternalForm(dn.toString()));

				}
			}
			else
			{
				logger.log("DN for principal " + dn.toString() + " does not match Group root " + rootDN.toString(), Logger.MSG_ERR, "getAllParentGroups");
				return null;
			}
		}
		return result;
	}
	/**
	 * retrieves the direct parent groups for a given id
	 */
	public Collection getDirectParentGroups(
		InitialDirContext[] principalContext,
		String id,
		int type) 
		throws CommunicationException, NoInitialContextException
	{
		// Same resolution and error handling as getAllParentGroups, but the size test below needs
		// the DN to be strictly longer than the root, so a DN no longer than the root yields an
		// empty set rather than a mismatch error.
		Name dn = null;
		Name rootDN = null;
		NameParser parser = null;
		try
		{
			parser = principalContext[type].getNameParser("");
		}
		catch (NamingException e)
		{
			logger.log("JNDI Exception getting NameParser: " + id + " System Msg: " + e, Logger.MSG_ERR, "getDirectParentGroups");
			return null;
		}
		HashSet result =null;
		if (id != null)
		{
			try
			{
				if (type == 1)
				    dn = parser.parse(id);
				else
				{
					String userDN = JNDIAdapter.getDN(principalContext[type],id,true,type);		
					if (userDN != null)
					   dn = parser.parse(userDN);
				}
			}
			catch (CommunicationException ce)
			{
				logger.log("ADAPTER GroupRoleHierachy: CommunicationException, destroying used context: "  + ce, Logger.MSG_ERR, "getDirectParentGroups");
				throw ce;
			}
			catch (NoInitialContextException nice)
			{
				logger.log("ADAPTER GroupRoleHierachy: NoInitialCintextException, destroying used context: "  + nice, Logger.MSG_ERR, "getDirectParentGroups");
				throw nice;
			}
			catch (NamingException e)
			{
				logger.log("JNDI Exception parsing dn: " + id + " System Msg: " + e, Logger.MSG_ERR, "getAllParentGroups");
			}

     		String rootDNString = JNDIAdapter.dataSource.getRoot( 1 );

			try
			{
				rootDNString = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(rootDNString);
				rootDN = parser.parse(rootDNString);
			}
			catch (CommunicationException ce)
			{
				logger.log("ADAPTER GroupRoleHierachy: CommunicationException, destroying used context: "  + ce, Logger.MSG_ERR, "getDirectParentGroups");
				throw ce;
			}
			catch (NoInitialContextException nice)
			{
				logger.log("ADAPTER GroupRoleHierachy: NoInitialCintextException, destroying used context: "  + nice, Logger.MSG_ERR, "getDirectParentGroups");
				throw nice;
			}
			catch (NamingException ex)
			{
				logger.log("JNDI Exception parsing dn: " + rootDNString + " System Msg: " + ex, Logger.MSG_ERR, "getAllParentGroups");
			}
			result = new HashSet();
		}

		if (dn != null 
			&& rootDN != null
			&& dn.size() > rootDN.size())
		{ 
			if (dn.startsWith(rootDN))
			{
				// One dropped RDN gives the direct parent, e.g. cn=u1,ou=sub,ou=groups,o=corp
				// becomes ou=sub,ou=groups,o=corp.
				dn = dn.getPrefix(dn.size() - 1);
				result.add(UserPersistenceManager.getInstance().convertGroupDNToInternalForm(dn.toString()));
			}
			else
			{
				logger.log("DN for principal " + dn.toString() + " does not match Group root " + rootDN.toString(), Logger.MSG_ERR, "getDirectParentGroups");
				return null;
			}
		}
		return result;
	}
	/**
	 * retrieves the direct and indirect child users for a given id
	*/
	public Collection getAllChildUsers(InitialDirContext groupContext, String gid) throws CommunicationException, NoInitialContextException
	{
		return getChildUsers(groupContext, gid, SearchControls.SUBTREE_SCOPE);
	}
	
	/**
	 * Searches below the group with the index-0 filter and collects the index-0 primary-key value
	 * of each hit, not its DN. A missing parser gives null; a malformed gid or a failed search
	 * leaves the values collected so far, possibly none.
	 */
	public Collection getChildUsers(InitialDirContext groupContext, String gid, int scope) throws CommunicationException, NoInitialContextException
	{
		NameParser parser = null;
		try
		{
			parser = groupContext.getNameParser("");
		}
		catch (NamingException e)
		{
			logger.log("JNDI Exception getting NameParser: " + gid + " System Msg: " + e, Logger.MSG_ERR, "getChildUsers");
			return null;
		}

		String filter = dataSource.getSearchFilter( 0 );

		// SearchControls for deep read for all groups 
		SearchControls searchControls = new SearchControls();   
		searchControls.setTimeLimit(JNDIAdapter.getSearchTimeLimit());
 		searchControls.setCountLimit(JNDIAdapter.getSearchSizeLimit());
			
		searchControls.setSearchScope(scope);
		searchControls.setReturningAttributes(new String[]{dataSource.getPrimaryKey(0)});
		HashSet result = new HashSet();
		try
		{
			// The parsed name is discarded; this parse only makes a malformed gid throw into the
			// NamingException catch, which returns the empty set.
			parser.parse(gid);
			// for MS-ADS every '\' not followed by a comma has to be escaped
			if ("MS-ADS".equals(dataSource.getServerType(0))  &&
			    gid != null)
			{
				gid = escOneBackSlash(gid);
			}
			
     		// Holds gid with the group root's components cut out (see trimDN) and serves as the
     		// search base; a null skips the search.
     		Name rootDN = trimDN(groupContext, gid, dataSource.getRoot(1));
     		if (rootDN != null)
     		{
				NamingEnumeration answers = groupContext.search(rootDN, filter, searchControls);
				try
				{
					while (answers.hasMore())
					{
						SearchResult searchResult = (SearchResult) answers.next();
						searchResult.setRelative(false);
						String tmpName = searchResult.getName();
						if (tmpName != null
							&& tmpName.charAt(0) == '"'
							&& tmpName.charAt(tmpName.length() - 1) == '"')
						{
							tmpName = tmpName.substring(1, tmpName.length() - 1);
						}
						// Result discarded; a hit whose name fails to parse throws, ending the
						// loop with the values already added.
						parser.parse(tmpName);
						Attribute _attribute =
							searchResult.getAttributes().get(dataSource.getPrimaryKey( 0 ));
						result.add((String) _attribute.get());
					}
				}
				finally
				{
					try
					{
						// Closing in finally releases the enumeration even when iteration throws,
						// and a close failure is ignored so it cannot replace the original
						// exception.
						answers.close();
					}
					catch (Exception ignore)
					{
					}
				}
     		}
		}
		catch (CommunicationException ce)
		{
			logger.log("ADAPTER GroupRoleHierachy: CommunicationException for GID: " + gid + " scope " + scope + " System Msg: " + ce.toString(), Logger.MSG_ERR, "getChildUsers");
			throw ce;
		}
		catch (NoInitialContextException nice)
		{
			logger.log("ADAPTER GroupRoleHierachy: NoInitialContextException for GID: " + gid + " scope " + scope + " System Msg: " + nice.toString(), Logger.MSG_ERR, "getChildUsers");
			throw nice;
		}
		catch (NamingException e)
		{
			logger.log("NamingException for GID: " + gid + " scope " + scope + " System Msg: " + e.toString(), Logger.MSG_ERR, "getChildUsers");
		}
		return result;
	}
	
	/**
	 * retrieves the direct child users for a given id
	*/
	public Collection getDirectChildUsers(InitialDirContext groupContext, String gid) throws CommunicationException, NoInitialContextException
	{
		return getChildUsers(groupContext, gid, SearchControls.ONELEVEL_SCOPE);
	}
	
	/**
	 * retrieves the all nested child groups for a given id
	*/
	public Collection getAllChildGroups(InitialDirContext groupContext,	String id) 
	throws CommunicationException, NoInitialContextException
	{
		return getChildGroups(groupContext, id, SearchControls.SUBTREE_SCOPE);
	}

	/**
	 * retrieves the direct child groups for a given id
	 */
	public Collection getDirectChildGroups(InitialDirContext groupContext,	String id)throws CommunicationException, NoInitialContextException	
	{
		return getChildGroups(groupContext, id, SearchControls.ONELEVEL_SCOPE); 
	}
	
	/**
	 * retrieves the direct or all nested child groups for a given id
	*/
	public Collection getChildGroups(InitialDirContext groupContext,	String id, int scope) throws CommunicationException, NoInitialContextException	
	{
		// Rebuilds a full DN for each hit of the index-1 filter from the hit's name, the trimmed
		// group DN and the group root. Only DNs whose first attribute type matches the index-1
		// primary key are kept, in internal group form.
		HashSet result = new HashSet();
		try
		{
			// SearchControls for deep read for all groups 
			SearchControls searchControls = new SearchControls();   
			searchControls.setTimeLimit(JNDIAdapter.getSearchTimeLimit());
			searchControls.setCountLimit(JNDIAdapter.getSearchSizeLimit());
			
			searchControls.setSearchScope(scope);
			// for MS-ADS every '\' not followed by a comma has to be escaped
			if ("MS-ADS".equals(dataSource.getServerType(0)) &&
			    id != null)
			{
				id = escOneBackSlash(id);
			}

     		Name relDN = trimDN(groupContext, id, dataSource.getRoot( 1 ));
     		if (relDN != null)
     		{
				String filter = dataSource.getSearchFilter( 1 );
				NamingEnumeration answers =
					groupContext.search(relDN, filter, searchControls);
				try
				{
					NameParser parser = groupContext.getNameParser("");
					while (answers.hasMore())
					{
						SearchResult searchResult = (SearchResult) answers.next();
						searchResult.setRelative(false);
						String tmpName = searchResult.getName();
						Name resultElement = null;
						// An empty name skips the unwrap, parses to an empty Name and is dropped
						// by the size check below.
						if (tmpName.length() > 0
							&& tmpName.charAt(0) == '"'
							&& tmpName.charAt(tmpName.length() - 1) == '"')
						{
							tmpName = tmpName.substring(1, tmpName.length() - 1);
						}
						// for MS-ADS escape '/' and collapse triple backslashes before parsing
						if ("MS-ADS".equals(dataSource.getServerType(0)) &&
						    tmpName != null)
						{
						    // A backslash is put before each '/' here, and unescOneSlash removes
						    // it again once the full DN is assembled.
						    tmpName = escOneSlash(tmpName);
							StringBuffer sb = new StringBuffer(tmpName);
							for (int i = 0; i < sb.length(); i++)
							{
								// Three backslashes in a row lose one, and the extra i++ skips the
								// pair that remains; the trio needs at least one character after
								// it, so x, three backslashes, comma, y becomes x, two
								// backslashes, comma, y.
								if ((i + 3) < sb.length() &&
									sb.charAt(i) == '\\' &&
									sb.charAt(i+1) == '\\' &&
									sb.charAt(i+2) == '\\')
								{
									sb.deleteCharAt(i + 1);
									i++;
								}
							}
							resultElement = parser.parse(sb.toString());
						}
						else
						{
							resultElement = parser.parse(tmpName);
						}
						// In LDAP name ordering index 0 is the rightmost RDN, so each insert at 0
						// appends to the right end: hit cn=sub, trimmed base cn=team and root
						// ou=groups,o=corp give cn=sub,cn=team,ou=groups,o=corp.
						if (resultElement.size() > 0)
						{
							// add the child GID name
							resultElement.addAll(0, relDN);
							// prefix with the group root to get the full DN
							resultElement.addAll(0, parser.parse(dataSource.getRoot(1)));
							String groupDN = resultElement.toString();
							// for MS-ADS unescape '/' and '\' again
							if ("MS-ADS".equals(dataSource.getServerType(0)) && groupDN != null)
							{
								groupDN = unescOneSlash(groupDN);
								groupDN = unescOneBackSlash(groupDN);
							}
							// validate primary key
							if (groupDN.substring(0,groupDN.indexOf("=")).equalsIgnoreCase(dataSource.getPrimaryKey(1)))
							{
								// The check above compares the text before the first '=' with the
								// index-1 primary key, ignoring case, so with key cn a DN starting
								// CN=sub is kept and one starting ou=x is dropped.
								groupDN = UserPersistenceManager.getInstance().convertGroupDNToInternalForm(groupDN);
								result.add(groupDN);
							}
						}
					} // while (answers.hasMore()
				}
				finally
				{
					try
					{
						answers.close();
					}
					catch (Exception ignore)
					{
					}
				}
     		}
		}		
		catch (CommunicationException ce)
		{
			logger.log("ADAPTER GroupRoleHierachy: CommunicationException for GID: " + id + " scope " + scope + " System Msg: " + ce.toString(), Logger.MSG_ERR, "getChildGroups");
			throw ce;
		}
		catch (NoInitialContextException nice)
		{
			logger.log("ADAPTER GroupRoleHierarchy: NoInitialContextException for GID: " + id + " scope " + scope + " System Msg: " + nice.toString(), Logger.MSG_ERR, "getChildGroups");
			throw nice;
		}
		catch (NamingException e)
		{
			logger.log("NamingException for GID: " + id + " scope " + scope + " System Msg: " + e.toString(), Logger.MSG_ERR, "getChildGroups");
		}
		return result;
	}
	
	private String getDNPart(Name dn, int level, String baseDN)
	{
		String partDN = null;
		if (baseDN != null)
		   partDN = baseDN;
		if (level > (dn.size() - 1))
			return null;
		for (int i = 0; i <= level; i++)
		{
			if (partDN != null)
			{
				partDN = (dn.get(i) + "," + partDN);
			}
			else
			{
				partDN = dn.get(i);
			}
		}
		return partDN;
	}

	/**
	 * Removes from dn each component equal, ignoring case, to any component of dnToCut, whatever
	 * its position. For dn cn=team,ou=groups,o=corp and dnToCut ou=groups,o=corp, o=corp and then
	 * ou=groups are removed at index 0, leaving cn=team. A failed parse of dn returns null, and a
	 * failed parse of dnToCut returns dn uncut.
	 */
	private Name trimDN(InitialDirContext dirContext, String dn, String dnToCut)
	{
		Name groupDN = null;
		NameParser parser = null;
		try
		{
			parser = dirContext.getNameParser("");
		}
		catch (NamingException e)
		{
			logger.log("JNDI Exception getting NameParser: " + dn + " System Msg: " + e, Logger.MSG_ERR, "trimDN");
			return null;
		}
		try
		{
			groupDN = parser.parse(dn);
			Name baseDN = parser.parse(dnToCut);
			for (int i = 0; i < groupDN.size(); i++)
			{
				for (int y = 0; y < baseDN.size(); y++)
				{
					if (groupDN.get(i).equalsIgnoreCase(baseDN.get(y)))
					{
						groupDN.remove(i);
					}
				}
			}
		}
		catch (NamingException e)
		{
			logger.log("NamingException for dn: " + dn + " dnToCut " + dnToCut + " System Msg: " + e.toString(), Logger.MSG_ERR, "trimDN");
		}
		return groupDN;
	}

	/**
	 * A trailing backslash is doubled too, and the extra i++ steps past the inserted one so the
	 * original is not seen again: a\b\,c becomes a\\b\,c and ab\ becomes ab\\.
	 */
	private String escOneBackSlash(String text)
	{
		// adding '\\' to any '\' not followed by a comma
		StringBuffer sb = new StringBuffer(text);
		int i = 0;
		while (i < sb.length())
		{
			if (sb.charAt(i) == '\\')
			{
				if (i < sb.length() - 1)
				{
					if (sb.charAt(i + 1) != ',')
					{
						sb.insert(i, '\\');
						i++;
					}
				}
				else if (i == sb.length() - 1)
				{
					sb.insert(i, '\\');
					i++;
				}
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Puts a backslash before every '/', so a/b becomes a\/b; the i++ skips the slash that was
	 * shifted right.
	 */
	private String escOneSlash(String text)
	{
		StringBuffer sb = new StringBuffer(text);
		for (int i = 0; i < sb.length(); i++)
		{
			if (sb.charAt(i) == '/')
			{
				sb.insert(i, '\\');
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Removes a backslash that directly precedes '/', so a\/b becomes a/b; i-- makes the next pass
	 * look at the slash now at position i.
	 */
	private String unescOneSlash(String text)
	{
		StringBuffer sb = new StringBuffer(text);
		for (int i = 0; i < sb.length()-1; i++)
		{
			if (sb.charAt(i) == '\\')
			{
				if (sb.charAt(i+1) == '/')
				{
				   sb.deleteCharAt(i);
				   i--;
				}	
			}
		}
		return sb.toString();
	}

	/**
	 * Collapses each pair of backslashes into one while scanning left to right: four backslashes
	 * become two, and a\\b becomes a\b.
	 */
	private String unescOneBackSlash(String text)
	{
		StringBuffer sb = new StringBuffer(text);
		for (int i = 0; i < sb.length()-1; i++)
		{
			if (sb.charAt(i) == '\\')
			{
				if (sb.charAt(i+1) == '\\')
				{
				   sb.deleteCharAt(i+1);
				}	
			}
		}
		return sb.toString();
	}

}
