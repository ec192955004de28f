package com.torberel.portal.security.usermanagement;

import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * JNDI user persistence that keeps namespace data of users in wpnamespace sub entries.
 */
public class UserPersistenceWPJNDI extends UserPersistenceJNDI implements IUserPersistence {

	private static final Logger logger = new Logger(Logger.MSG_WARN, "UserPersistenceWPJNDI");
	private String SUBSEARCHFILTER = "(&(objectclass=WPNamespace))";
	private String SUBPRIMARYKEY = "cn";
	private String WPNAMESPACE = "wpnamespace";
	
	UserPersistenceWPJNDI() {
		super();
	}
	/**
	 * Not supported by this adapter; does nothing.
	 */	
	public void createUser(String userID, String password, Map attributes) throws UserManagementException {
	}
	
	public boolean isOK() {
		return false;
	}
	/**
	 * Always returns <code>false</code>.
	 */
	public boolean equals(Object adapter) {
		return false;
	}
	/**
	 * Updates the namespace data of a user.
	 * @param user the user to be updated.
	 */	
	public void updateUser(IUserEx user) throws UserManagementException {
		
		InitialDirContext userContext = 
		  (InitialDirContext) connectionPools[0].getConnection(name + 0 + ":updateUser()");
		boolean destroyContext = false;
		try {
			boolean userExists = checkUserLocal(userContext, user.getId());
			if (userExists) {
				WPDataBag updateDataBag = new WPDataBag();
				updateDataBag.fill(user.getNameSpaceDataBag());
				updateDataBag.fill(user.getModifiedNameSpaceDataBag());
				updateContext(userContext, updateDataBag, user.getId(), 0);
			}
			else if (dataSourceInitialized[0]) {
				// the user entry is missing and could not be created: the namespace data is not saved
				throw new UserManagementException("Could not create the entry of user " + user.getId() + " on adapter " + name);
			}
		}
		catch (NoInitialContextException nice) {
			destroyContext = true;
			logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " +
			  nice, Logger.MSG_ERR, "updateUser");
			throw new UserManagementException(nice.getMessage());
		}		
		catch (CommunicationException ce) {
			destroyContext = true;
			logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " +
			  ce, Logger.MSG_ERR, "updateUser");
			throw new UserManagementException(ce.getMessage());
		}
		catch(UserManagementException ex) {
			logger.log("ADAPTER " + name + ": UsermanagementException when updating user: " +
			  ex, Logger.MSG_ERR, "updateUser");
			throw ex;
		}
		finally {
			if (destroyContext) {
				connectionPools[0].releaseConnection(userContext, true);
			}
			else {
				connectionPools[0].releaseConnection(userContext);
			}
		}		
	}

	public void updateGroup(IGroupEx group) throws UserManagementException {
	}

	public void updateRole(IRoleEx role) throws UserManagementException {
	}

	public void deleteRole(String roleID) throws UserManagementException {
	}
	/**
	 * Not supported by this adapter; always throws.
	 * @param user the user to be deleted.
	 */		
	public void deleteUser(IUserEx user) throws UserManagementException {
		throw new UserManagementException("This feature is not implemented for this adapter");
	}
	/**
	 * Populates the namespace data of a given user.
	 * @param user the user to be populated.
	 * @return populated user
	 */			
	public IUserEx populate(IUserEx user) throws UserManagementException {
		
		logger.log("ADAPTER: " + name + " Populating user " + user.getId(), Logger.MSG_INFO, "populate(IUserEx)");
		InitialDirContext userContext = 
		  (InitialDirContext) connectionPools[0].getConnection(name + 0 + ":populate(user)");
		boolean destroyContext = false;
		try {
			boolean userExists = checkUserLocal(userContext, user.getId());
			if (userExists) {			
				readSubContext(userContext, user.getNameSpaceDataBag(), escBackSlash(user.getId()), 0);
			}
		}
		catch (NoInitialContextException nice) {
			logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " +
			  nice, Logger.MSG_ERR, "populate");
			destroyContext = true;
			throw new UserManagementException(nice.getMessage());
		}		
		catch (CommunicationException ce) {
			logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " +
			  ce, Logger.MSG_ERR, "populate");
			destroyContext = true;
			throw new UserManagementException(ce.getMessage());
		}
		catch(UserManagementException ex) {
			logger.log("ADAPTER " + name + ": UserManagementException when populating user " +
			  ex, Logger.MSG_ERR, "populate");
			throw ex;
		}				
		finally {
			if (destroyContext) {
				connectionPools[0].releaseConnection(userContext, true);
			}
			else {
				connectionPools[0].releaseConnection(userContext);
			}
		}		
		return user;
	}
	
	public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException {
		return group;
	}

	public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException {
		return group;
	}

	public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException {
		return group;
	}

	public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException {
		return group;
	}

	public IGroupEx populate(IGroupEx group) throws UserManagementException {
		return group;
	}

	public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException {
		return role;
	}

	public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException {
		return role;
	}

	public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException {
		return role;
	}

	public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException {
		return role;
	}

	public IRoleEx populate(IRoleEx role) throws UserManagementException {
		return role;
	}	

	public String[] search(ISearchUserEx searchUser) throws UserManagementException {
		return null;
	}

	public String[] search(ISearchGroupEx searchGroup) throws UserManagementException {
		return null;
	}

	public String[] search(ISearchRoleEx searchRole) throws UserManagementException {
		return null;
	}

	public void createRole(String roleID) throws UserManagementException {
	}

	public boolean checkRole(String id) {
		return false;
	}	

	public String checkUser(String id) {
		return null;
	}

	public boolean checkGroup(String id) {
		return false;
	}

	public Set getSearchableAttributes(int type) {
		return null;
	}
	
	/**
	 * Returns the namespace DN relative this cn.
	 */
	protected String getNamespaceDN(InitialDirContext dirContext, String namespace, String user, int type) 
	  throws CommunicationException, NoInitialContextException{
		
		SearchControls ctls = new SearchControls();
	    ctls.setTimeLimit(getSearchTimeLimit());
	    ctls.setCountLimit(getSearchSizeLimit());
	    ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	    String filter = null;
		String dn = null;
		NamingEnumeration answers = null;	
		try {
			filter = buildBasicNamespaceSearchFilter(namespace, user, type);
			
			logger.log("on adapter " + name + " NAMESPACE access filter is " + 
			  filter + " baseDN is " + dataSource.getRoot(type), Logger.MSG_INFO, "getNamespaceDN");	    
		
			// setting baseDN to user dn	   
			String userDN = getDN(dirContext, user, false, type);
			
			// don't return any attribute for better performance
			ctls.setReturningAttributes(new String[0]);
			answers = dirContext.search(escBackSlash(userDN), filter, ctls);
			
			if (answers.hasMore()) {
				SearchResult next = (SearchResult) answers.next();
				next.setRelative(false);						
				dn = next.getName();
			}
			else {
				logger.log("ADAPTER " + name + "no entry found, filter: " + filter + " baseDN is " +
				  dataSource.getRoot(0), Logger.MSG_INFO, "getNamespaceDN");  
			}			
		}
		catch(NoInitialContextException e) {        		
			String logMessage = "ADAPTER: " + name 
			  + " JNDI NoInitialContext Exception in " + 
			  " searching namespace entry.";
			logMessage += " System Msg: " + e;			
			logger.log(logMessage, Logger.MSG_ERR, "getNamepspaceDN");
			throw e;
		}
    	catch (CommunicationException e) {		
			String logMessage = "ADAPTER: " + name 
			 + " JNDI Communication Exception in " + 
			  " searching namespace entry.";
			logMessage += " System Msg: " + e;			
			logger.log(logMessage, Logger.MSG_ERR, "getNamepspaceDN");
			throw e;
		}
		catch (NamingException e) {			
			logger.log("ADAPTER " + name + "JNDI Exception, Error getting NAMESPACE DN on filter: " + filter +
			  " System Msg: " + e, Logger.MSG_ERR, "getNamespaceDN");
		}
		finally {
			if (answers != null) {
				try {
					answers.close();
				}
				catch (NamingException ne) {
					logger.log(ne.toString(), Logger.MSG_ERR, "");
				}
			}
		}
		return dn;							
	}
	private String buildBasicNamespaceSearchFilter(String namespace,
			String user, int type) {
		
		String givenFilter = SUBSEARCHFILTER;
		String condition = null;
		
		if (namespace != null) {
			condition = "(" + SUBPRIMARYKEY + "=" + escParentheses(namespace) + ")";
		} else {
			condition = "";
		}

		int insertIndex = givenFilter.lastIndexOf(")");

		
		String staticPart = givenFilter.substring(0, insertIndex - 1);
		return staticPart + ")" + condition + ")";
	}
	
	protected void updateContext(InitialDirContext dirContext, WPDataBag nsBag, String cn, int type)
	  throws CommunicationException, NoInitialContextException, UserManagementException { 
		
		String baseDN = null;
		baseDN = getDN(dirContext, cn, false, type);
		logger.log("Adapter: " + name + " user" + cn + " DN: " +
		  baseDN, Logger.MSG_INFO, "updateContext");
		
		// create NAMESPACE dn		
		String[] nsArray = nsBag.getGroupNames();
		String namespaceDN;
		for(int i=0; i < nsArray.length; i++) {
			if (!(nsArray[i].equalsIgnoreCase(ns_default) )) {
				String nameSpace = nsArray[i];
										
				logger.log(name + ": calling get DN with " + nameSpace + " and " + cn , Logger.MSG_INFO, 
					"updateContext");
				String nsPath = getNamespaceDN(dirContext, nameSpace, cn, type);
				
				if(nsPath == null) {
					logger.log(name + ": calling create sub entry with " + escBackSlash(baseDN) + 
						" and " + nameSpace , Logger.MSG_INFO, "updateContext");
					namespaceDN = createSubEntry(dirContext, escBackSlash(baseDN), nameSpace, WPNAMESPACE, "cn", type);
				} else {
					namespaceDN = nsPath + "," + escBackSlash(baseDN);
				}
				logger.log(name + ": calling create sub context with " + nameSpace + " and " + namespaceDN ,
					Logger.MSG_INFO, "updateContext");

				updateSubContext(dirContext, nsBag, nameSpace, namespaceDN ,type);					
			}
		}	
	}
	
	private String buildNamespaceSearchFilter(String namespace, String attribute, String[] value){
	
		StringBuffer buf = new StringBuffer();
		if (namespace == null) {
			 // find all namespace entries
			 buf.append("(objectclass=wpnamespace)");
		} else if (attribute == null) {
			// find by namespace
			 buf.append("(&(objectclass=wpnamespace)(cn=")
			.append(escFilterValue(namespace))
			.append("))");
		} else if ((value == null) || (value.length==0)) {
			// find by namespace and any value of an attribute
			buf.append("(&(objectclass=wpnamespace)(cn=")
			.append(escFilterValue(namespace))
			.append(")")
			.append("(wpproperty=")
			.append(escFilterValue(attribute))
			.append(":*))");
		} else {
			 //most detail search
			 buf.append("(&(objectclass=wpnamespace)(cn=")
			 .append(escFilterValue(namespace)).append(")")		
			 .append("(wpproperty=").append(escFilterValue(attribute)).append(":");
		  for (int i = 0; i < value.length; i++) {
			 buf.append(escFilterValue(value[i]));
			 if (i != value.length - 1) {
				buf.append(",");
			 }
		  }
		  buf.append("))");
		}
	    return buf.toString();
	}
	
	private static String escFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	public HashMap findCustomUser(String namespace, String attribute, String[] value) throws UserManagementException {
	
		HashMap result = null;
		String searchFilter = buildNamespaceSearchFilter(namespace, attribute, value);
		InitialDirContext userContext = 
		  (InitialDirContext) connectionPools[0].getConnection(name + 0 + ":findCustomUser()");
		boolean destroyContext = false;
		try {
			result = searchCustomAttributeContext(userContext, searchFilter, 0);
		}
		catch (NoInitialContextException nice) {
			destroyContext = true;
			logger.log("ADAPTER UserPersistenceWPJNDI: NoInitialContextException, destroying used context", 
			  Logger.MSG_ERR, "findCustomUser");
			throw new UserManagementException(nice.getMessage());		
		}				
		catch (CommunicationException ce) {
			destroyContext = true;
			logger.log("ADAPTER UserPersistenceWPJNDI: CommunicationException, destroying used context", 
			  Logger.MSG_ERR, "findCustomUser");
			throw new UserManagementException(ce.getMessage());
		}	
		catch (UserManagementException ex) {
			throw ex;
		}
		finally {
			if (destroyContext) {
				connectionPools[0].releaseConnection(userContext, true);
			}
			else {
				connectionPools[0].releaseConnection(userContext);
			}
		}
		return result;
	}
	
	
	
	private HashMap searchCustomAttributeContext(InitialDirContext dirContext, String searchFilter, int type)
	  throws CommunicationException, NoInitialContextException, UserManagementException {

		HashMap matchedUsers = new HashMap();
		WPDataBag nsDataBag = null;

		NamingEnumeration answer = null;

		// specify the ldap search controls here
		SearchControls ctls = new SearchControls();
		ctls.setTimeLimit(getSearchTimeLimit());
		ctls.setCountLimit(getSearchSizeLimit());
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

	try {
		logger.log("searchContext: search filter is " + searchFilter + " baseDN is " +
		  dataSource.getRoot(type), Logger.MSG_INFO);
		  
	    long startTime = System.currentTimeMillis();
		answer = dirContext.search("", searchFilter, ctls);
	 	long milliDiffs = System.currentTimeMillis() - startTime;
        logger.log("searchContext consumed: " + milliDiffs + " ms. ", Logger.MSG_INFO);

		while (answer.hasMore()) {
			boolean newlyFoundUser = false; 
			SearchResult sr = (SearchResult) answer.next();
			String srName = sr.getName();
			if(srName != null) {
				if (srName.charAt(0) == '"' &&
					srName.charAt(srName.length() -1) == '"'){
			   	srName = srName.substring(1, srName.length() -1);
			   	srName = unescBackSlash(srName);
				}
			    if ("MS-ADS".equals(dataSource.getServerType(2)))
			   	srName = unescTwoBackSlash(srName); 	
			}
			Name resultDN = parser.parse(srName);
			if(resultDN.size() > 0) {
				String foundUser = (String) resultDN.get(0);
				foundUser = foundUser.substring(foundUser.indexOf("=")+1);
				if(matchedUsers.containsKey(foundUser)) {
					nsDataBag = (WPDataBag) matchedUsers.get(foundUser);
				} else {
					nsDataBag = new WPDataBag();
					newlyFoundUser = true;
				}
				String foundNamespace = (String) resultDN.get(resultDN.size() -1);
				foundNamespace = foundNamespace.substring(foundNamespace.indexOf("=")+1);	
			
				Attributes attrs = sr.getAttributes();
				if (attrs != null && attrs.get("wpproperty") != null) {													
					Attribute attr = attrs.get("wpproperty");				
					// walk through each attribute value pair
					Enumeration vals = attr.getAll(); 							
					while (vals.hasMoreElements()) {
						String attrValueString = (String) vals.nextElement();
						int attrValueDelim = attrValueString.indexOf(":");
						String attribute = attrValueString.substring(0,attrValueDelim);					
						String valString = attrValueString.substring(attrValueDelim+1);
						StringTokenizer tok = new StringTokenizer(valString,",");					
						String[] values = new String[tok.countTokens()];
						int i=0;
						while(true){
							if (tok.hasMoreTokens()){
								values[i++]=tok.nextToken();
							}
							else{
								break;
							}
						}				
						nsDataBag.addElement(foundNamespace, attribute, values);																	
					}					
				}
				if(newlyFoundUser) {
					matchedUsers.put(foundUser,nsDataBag);				
				}
			}
		  }
		} catch(NoInitialContextException nice ) {
			String logMessage = "ADAPTER: " + name + 
			  " JNDI NoInitialContext Exception when searching usermapping context.";
			logMessage += " System Msg: " + nice;			
			logger.log(logMessage, Logger.MSG_ERR, "searchCustomAttributeContext");
			throw nice;     
		}
    	catch (CommunicationException e) {        		
			String logMessage = "ADAPTER: " + name 
			  + " JNDI Communication Exception when searching usermapping context.";
			logMessage += " System Msg: " + e;			
			logger.log(logMessage, Logger.MSG_ERR, "searchCustomAttributeContext");
			throw e;
		}
		catch (NamingException e) {
			logger.log("ADAPTER: " + name + ". searchContext Error in searchCustomAttributeContext. System Msg: " + e, Logger.MSG_ERR);
		}
		finally {
			if (answer != null) {
				try {
					answer.close();
				}
				catch (NamingException ne) {
					logger.log(ne.toString(), Logger.MSG_ERR,"");
				}
			}
		}
		return matchedUsers;
	}

	private void readSubContext(InitialDirContext dirContext, WPDataBag nsBag, String cn, int type)
	  throws CommunicationException, NoInitialContextException, UserManagementException {

		SearchControls ctls = new SearchControls();
		ctls.setTimeLimit(getSearchTimeLimit());
		ctls.setCountLimit(getSearchSizeLimit());
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ctls.setReturningObjFlag(true);
		ctls.setDerefLinkFlag(false);
		ctls.setReturningAttributes(new String[] {"wpproperty"});
		String filter = null;
		String baseDN = null;
		IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
		monitor.startComponent("EP:UM:readSubContext");
		try {
			logger.log("adapter: " + name + " filter " + SUBSEARCHFILTER + " baseDN: " +
			  dataSource.getRoot(0), Logger.MSG_INFO, "readSubContext");
			// search below the user entry
			baseDN = dataSource.getPrimaryKey(type) + "=" + escParentheses(cn);
			NamingEnumeration answers = dirContext.search(baseDN, SUBSEARCHFILTER, ctls);
			setSubDataBag(nsBag, answers);
		}
		catch (NoInitialContextException e) {
			String logMessage = "ADAPTER: " + name
			  + " JNDI NoInitialContext Exception when reading subcontext.";
			logMessage += " System Msg: " + e;
			logger.log(logMessage, Logger.MSG_ERR, "readSubContext");
			throw e;
		}
		catch (CommunicationException e) {
			String logMessage = "ADAPTER: " + name
			  + " JNDI Communication Exception when reading subcontext.";
			logMessage += " System Msg: " + e;
			logger.log(logMessage, Logger.MSG_ERR, "readSubContext");
			throw e;
		}
		catch (NamingException e) {
			logger.log("Adapter: " + name + " JNDI Exception getting attributes, DN:" + baseDN +
			  " System Msg: " + e, Logger.MSG_ERR, "readSubContext");
			return;
		}
		finally {
			monitor.endComponent("EP:UM:readSubContext");
			monitor.endRequest("EP:UM");
		}
	}

	/**
	 * Fills the bag with the "property:value1,value2" entries of the wpproperty attribute
	 * of each found namespace entry.
	 */
	private void setSubDataBag(WPDataBag bag, NamingEnumeration answers) throws NamingException {
		int i = 0;
		NamingEnumeration ae = null;
		try {
			while (answers.hasMore()) {
				SearchResult sr = (SearchResult) answers.next();
				String nameSpace = sr.getName().substring(sr.getName().indexOf("=") + 1);
				Attributes attrs = sr.getAttributes();
				try {
					ae = attrs.getAll();
					while (ae.hasMore()) {
						Attribute oneAttribute = (Attribute) ae.next();
						oneAttribute.getID();
						if (oneAttribute != null) {
							String[] valueArray = getAttributeValues(oneAttribute);
							for (int z = 0; z < valueArray.length; z++) {
								if (valueArray[z] != null) {
									String currentProperty = valueArray[z].substring(0, valueArray[z].indexOf(":"));
									StringTokenizer valueTokenizer =
									  new StringTokenizer(valueArray[z].substring(valueArray[z].indexOf(":") + 1), ",");
									String[] newValueArray = new String[valueTokenizer.countTokens()];
									int y = 0;
									while (valueTokenizer.hasMoreTokens()) {
										newValueArray[y++] = valueTokenizer.nextToken().trim();
									}
									bag.addElement(nameSpace, currentProperty, newValueArray);
								}
							}
						}
					}
				}
				finally {
					if (ae != null) {
						try {
							ae.close();
						}
						catch (NamingException ne) {
							logger.log(ne.toString(), Logger.MSG_ERR, "");
						}
					}
					logger.log("adapter " + name + " end processing all attributes of one search result", Logger.MSG_INFO);
				}
			}
		}
		finally {
			if (answers != null) {
				try {
					answers.close();
				}
				catch (NamingException ne) {
					logger.log(ne.toString(), Logger.MSG_ERR, "");
				}
			}
			logger.log("adapter " + name + " end processing the search results", Logger.MSG_INFO);
		}
	}

	protected void setReturningAttributes(SearchControls searchControls) {
		String[] attributesToReturn = 
		  new String[] {"wpproperty"
		  };		
		searchControls.setReturningAttributes(attributesToReturn);
	}
	
	private boolean checkUserLocal(InitialDirContext userContext, String id)
	  throws CommunicationException, NoInitialContextException {		
		boolean rc = false;
	   
		// checks whether the user entry exists on this adapter and creates it if not
		if (dataSourceInitialized[0]){
			logger.log(name + ": calling get DN with " + id , Logger.MSG_INFO, "checkUserLocal");
			if (getDN(userContext, id, false, 0) != null) {				
				rc = true;
			} else {
				String dn = null;
				
				try{   	
					// create the user entry in JNDI
					String primaryKey = dataSource.getPrimaryKey(0);
					if (primaryKey == null)
						primaryKey = "cn";
					logger.log(name + ": create subentry with id = " + id, Logger.MSG_INFO , "checkUserLocal");

					dn = createSubEntry(userContext, "", id, "wpuser", primaryKey, 0);		
					rc = true;
				}
				catch (UserManagementException e) {
					logger.log("Could not create user entry on adapter:" + name + " baseDN:" + dataSource.getRoot(0) +
					  " dn:" + dn +
					  " System Msg: " + e, Logger.MSG_ERR, "checkUser");
				}
			}
		}		
		return rc;
	}

	protected void updateSubContext(InitialDirContext dirContext, WPDataBag nsBag, String nameSpace, String dn, int type)
	  throws  CommunicationException, NoInitialContextException, UserManagementException {
		
		String[] attributeArray = nsBag.getElementNames(nameSpace);
	   if (attributeArray == null)
		   return;
		ModificationItem[] mods = new ModificationItem[1];
		String physicalKey = null;

		BasicAttribute newAttribute = new BasicAttribute("wpproperty");
		for( int j=0; j<attributeArray.length; j++) {  
			String key = attributeArray[j];
			String[] valueArray = nsBag.getElement(nameSpace, key);
			int num = valueArray.length;

			String value = attributeArray[j] + ":";
					
			for (int i=0; i< num; i++) {
				value += valueArray[i];
				if(i < num-1)
					value +=",";				 
			}
					
			newAttribute.add(value);
			logger.log("adapter:" + name + " DN: " + dn + " Attribute: " + key + " Value: " + value,
			  Logger.MSG_INFO, "updateUser");								
		} 	
				
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttribute);
		
		try{
			dirContext.modifyAttributes(dn, mods);
			logger.log("NAMESPACE Update successful for adapter:" + name +
				" DN:" + dn, Logger.MSG_INFO, "updateContext");
		}
		catch (NoInitialContextException nice) {        		
			String logMessage = "ADAPTER: " + name 
			  + " NoInitialContextException when updating context."; 
 			logMessage += " System Msg: " + nice;			
   		logger.log(logMessage, Logger.MSG_ERR, "updateSubContext");
   		throw nice;
		}		     	
   	catch (CommunicationException e) {        		
			String logMessage = "ADAPTER: " + name 
			  + " JNDI Communication Exception when updating context.";
			logMessage += " System Msg: " + e;			
			logger.log(logMessage, Logger.MSG_ERR, "updateSubContext");
			throw e;
		}
		catch (Exception e) {		
			logger.log("Error modifying NAMESPACE attributes on adapter:" + name + " DN: " + dn + 
			  " root cause: " + e, Logger.MSG_ERR, "updateContext");					
			throw new UserManagementException("Could not modify NAMESPACE attributes");
		}		
	}
} // END class UserPersistenceWPJNDI
