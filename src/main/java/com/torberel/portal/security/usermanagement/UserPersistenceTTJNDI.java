/*
 * Stores per-principal user mapping data in a directory reached through JNDI: under each
 * "usergroupmap" principal entry sits one "applicationmap" child entry per application namespace.
 * Users, groups and roles use indexes 0, 1 and 2 into the pools, attribute maps, primary keys,
 * server types and notificators. A read goes from populate to a check that creates a missing
 * principal entry, then to a one-level search whose results are copied into the bag by namespace.
 * An update deletes removed mappings, writes each modified namespace, then notifies. init must run
 * first, because it builds the notificators and the per-type naming attributes.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * One instance serves all three principal types. An int type argument of 0, 1 or 2 selects the
 * user, group or role configuration throughout, and the arrays sized 3 below follow the same
 * order.
 */
public class UserPersistenceTTJNDI extends UserPersistenceJNDI implements IUserPersistence, IUserMappingPersistence {


    private static final Logger logger = new Logger(Logger.MSG_WARN, "UserPersistenceTTJNDI");
    /**
     * Matches only entries of object class "applicationmap". readSubContext uses it whole, while
     * buildUserMappingSearchFilter drops its final ')' so it can append more conditions inside the
     * AND.
     */
    private static final String SUBSEARCHFILTER = "(&(objectclass=applicationmap))";
    /**
     * Logical attribute whose values each hold one extra logon parameter as a "key=value" string,
     * split at the first ADDITIONALLOGONDATA_DELIM.
     */
    private static final String ADDITIONALLOGONDATA = "additionallogondata";
    private static final String ADDITIONALLOGONDATA_DELIM = "=";
    private static final String APPLICATIONMAP = "applicationmap";
    private static final String APPLICATIONNAME = "applicationname";

    /**
     * Object class given to principal entries created by createSubEntry. Only entries of this
     * class also receive the prefixed uid attribute.
     */
    private static final String USERGROUPMAP = "usergroupmap";
    /**
     * Prefix for the uid value written on new principal entries; for example, id "jdoe" gives
     * "UGM_jdoe".
     */
    private static final String UIDPREFIX = "UGM_";

    /**
     * One notificator per type, indexed like the pools. It stays null until init runs, so the
     * update methods need init to have been called first.
     */
    private HttpUpdateNotificator[] updateNotificators = null;
    /**
     * Attribute that receives the prefixed uid on new principal entries. It stays "uid" unless
     * init reads a non-empty override while the user server type is "MS-ADS".
     */
    private String _uidAttribute = "uid";
    
    // Parameters to read user mapping data for Active Directory from directory
    private static final String MSADS_NAMINGATTRIBUTE="cn";
    
    /**
     * Key looked up in Parameters.getProperties() for the uid attribute override.
     */
    private static final String ADS_UID_ATTRIBUTE = "MS-ADS.usergroupmap.uidAttribute";
    /**
     * Set once the notificators exist, so a second init call reuses them instead of creating a new
     * set.
     */
    boolean initNotifier = false;
    /**
     * Naming attribute of the "applicationmap" children, one per type. Child DNs are built as
     * name=namespace,principalDN, and the system part of the mapping filter uses index 0.
     */
    private String[] applicationNameAttributeName = new String[3];
    

    /**
     * Package-private constructor. The object has no notificators and no naming attributes until
     * init has been called.
     */
    UserPersistenceTTJNDI() {
    }


    /**
     * Synchronized, so two concurrent init calls on the same instance cannot both see initNotifier
     * as false and build two notificator sets. super.init runs before this method reads
     * this.dataSource.
     */
    public synchronized void init(IDataSource dataSource) throws UserManagementException{
    	super.init(dataSource);
    	
    	// Init Notificators
    	if(initNotifier == false) {
      		// Notificator i is bound to principal type i of the same data source.
      		this.updateNotificators = new HttpUpdateNotificator[3];
      		for(int i = 0; i < 3; i++) {
      			updateNotificators[i] = new HttpUpdateNotificator(dataSource, i);
      		}
      		initNotifier = true;
      	}
    	
    	// Get adapter specific setup parameter
    	for(int i = 0; i < 3; i++) {
    		// An "MS-ADS" server (compared case-insensitively) names children by "cn". Other
    		// servers use the attribute map entry for "applicationname", falling back to the
    		// literal "applicationname". For example, a type 1 map with applicationname→"appName"
    		// gives "appName".
    		if(this.dataSource.getServerType(i) != null && this.dataSource.getServerType(i).equalsIgnoreCase("MS-ADS")) {
    			applicationNameAttributeName[i] = MSADS_NAMINGATTRIBUTE;	
    		}else {
    			applicationNameAttributeName[i] = (String)dataSource.getAttributeMap(i).get(APPLICATIONNAME);	
    			if(applicationNameAttributeName[i]==null){
    				applicationNameAttributeName[i] = APPLICATIONNAME;
    			}
    		}
    	}
    	// Get parameter which defines attribute for UID 
    	if(this.dataSource.getServerType(0).equals("MS-ADS")){
            try {
    			String uidAttr = Parameters.getProperties().getProperty(ADS_UID_ATTRIBUTE);
    			// A null or empty property keeps the "uid" default; any other value is trimmed, so
    			// " myUid " becomes "myUid".
    			if ((uidAttr!=null) && (!uidAttr.equalsIgnoreCase(""))) {
    				_uidAttribute = uidAttr.trim();
                    logger.log("Object class UserGroupMap uses " + ADS_UID_ATTRIBUTE + " \"" + _uidAttribute + "\"", Logger.MSG_INFO, "UserPersistenceTTJNDI.init()");
                }
            } catch (IOException e) {
                // A failure to read the properties is only logged, and the "uid" default stays in
                // force.
                logger.log("Could not read parameter " + ADS_UID_ATTRIBUTE + ": " + e, Logger.MSG_WARN, "UserPersistenceTTJNDI.init()");
            }
    	}
    	
    }


    /**
     * Makes sure the user's principal entry exists. Only when it already existed are its
     * application mapping children read into the user's mapping bag, because a newly created entry
     * has no children. On a connection failure the error is logged, the context is destroyed and
     * the user is returned without mapping data. A UserManagementException from the read is logged
     * and rethrown.
     */
    public IUserEx populate(IUserEx user) throws UserManagementException{
    	final String methodName = "populate(IUserEx)";
    
    	logger.log("ADAPTER: " + name + " Populating user " + user.getId(), Logger.MSG_INFO, methodName);
       	// The label passed to the pool is the adapter name, the type digit and the operation, for
       	// example name followed by "0:populate(user)".
       	InitialDirContext userContext = connectionPools[0].getConnection(name + 0 + ":populate(user)");
       	boolean destroyContext = false;
       	try{
       		// checkUserLocal returns false both after creating the entry and after a failed
       		// creation, so the read is skipped in either case.
       		boolean userExists = checkUserLocal(userContext, user.getId());

       		if(userExists ) {
       			readSubContext(userContext, user.getUserMappingDataBag(), user.getId(), 0);
       		}
        }catch( CommunicationException ce){
        	logger.log("Adapter " + name + ": Communication Exception when reading user data: " + ce, Logger.MSG_ERR, "populateUser");
        	destroyContext = true;
        }catch( NoInitialContextException nice){
        	logger.log("Adapter " + name + ": NoInitialContext Exception when reading user data: " + nice, Logger.MSG_ERR, "populateUser");
        	destroyContext = true;
        }catch( UserManagementException ex){
        	logger.log("Adapter " + name + ": UserManagement Excpetion when reading user data: " + ex, Logger.MSG_ERR, "populateUser");
        	throw ex;
        }finally{
        	// The true flag marks the context for destruction. Only the two connection failures
        	// above set it; every other path returns the context normally.
        	if(destroyContext == true){
        		connectionPools[0].releaseConnection(userContext, true);
        	}else{
        		connectionPools[0].releaseConnection(userContext);
        	}
        }
		return(user);
    }


    /**
     * Method not implemented.
     */
    public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException {
        return group;
    }


    /**
     * Method not implemented.
     */
    public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException {
        return group;
    }


    /**
     * Method not implemented.
     */
    public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException {
        return group;
    }


    /**
     * Method not implemented.
     */
    public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException {
        return group;
    }


    /**
     * Reads the user mapping data of the group, creating the group entry locally if missing.
     */
    public IGroupEx populate(IGroupEx group) throws UserManagementException {

    	   // Same flow as the user variant but on pool 1. The group id arrives as a DN, is reduced
    	   // by getIdFromDN and passed through escComma before the read, matching how
    	   // checkGroupLocal forms its lookup key.
    	   final String methodName = "populate(group)";
    	   InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":" + methodName);
    	        	
           boolean destroyContext = false;
           try {
           	boolean userExists = checkGroupLocal(groupContext, group.getId());
           	if(userExists ){
           		String groupId = getIdFromDN(group.getId());
           		groupId = UserPersistenceTTJNDI.escComma(groupId);
           		this.readSubContext(groupContext, group.getUserMappingDataBag(), groupId, 1);
           	}
           }catch(CommunicationException ce){
           	logger.log("Adapter " + name + ": Communication Exception when reading group data: " + ce, Logger.MSG_ERR, "populateGroup");
           	destroyContext = true;
           }catch(NoInitialContextException nice){
           	logger.log("Adapter " + name + ": NoIntialContext Exception when reading group data: " + nice, Logger.MSG_ERR, "populateGroup");
           	destroyContext = true;
           }catch(UserManagementException ex){
           	logger.log("Adapter " + name + ": UserManagement Exception when reading group data: " + ex, Logger.MSG_ERR, "populateGroup");
           	throw ex;
           }finally{
           	if(destroyContext == true){
           		connectionPools[1].releaseConnection(groupContext, true);
           	}else{
           		connectionPools[1].releaseConnection(groupContext);
           	}
           }
           return group;
    }


    /**
     * Method not implemented.
     */
    public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException {
        return role;
    }


    /**
     * Method not implemented.
     */
    public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException {
        return role;
    }


    /**
     * Method not implemented.
     */
    public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException {
        return role;
    }


    /**
     * Method not implemented.
     */
    public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException {
        return role;
    }


    /**
     * Reads the user mapping data of the role, creating the role entry locally if missing.
     */
    public IRoleEx populate(IRoleEx role) throws UserManagementException {
    	  // Same flow on pool 2. The role id is checked and read exactly as given, with no
    	  // reduction or escaping here.
    	  final String methodName = "populate(role)";
     	  InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":" + methodName);
     	        	
           boolean destroyContext = false;
           try{
           	boolean exists = checkRoleLocal(roleContext, role.getId());

           	if(exists) {
           		String mappingRoleId = role.getId();
           		this.readSubContext(roleContext, role.getUserMappingDataBag(), mappingRoleId, 2);
           	}
           }catch(CommunicationException ce){
           	logger.log("Adapter " + name + ": Communication Exception when reading role data: " + ce, Logger.MSG_ERR, "populateRole");
           	destroyContext = true;
           }catch(NoInitialContextException nice){
           	logger.log("Adapter " + name + ": NoInitialContext Exception when reading role data: " + nice, Logger.MSG_ERR, "populateRole");
           	destroyContext = true;
           }catch(UserManagementException ex){
           	logger.log("Adapter " + name + ": UserManagement Exception when reading role data: " + ex, Logger.MSG_ERR, "populateRole");
           	throw ex;
           }finally{
           	if(destroyContext == true){
           		connectionPools[2].releaseConnection(roleContext, true);
           	}else{
           		connectionPools[2].releaseConnection(roleContext);
           	}
           }
           return role;
    }


    /**
     * Reads subcontext from portal context and sets the found data in the result bag.
     *
     * @param dirContext Portal (sub)context connnection made by JNDI.
     * @param nsBag Result bag of data.
     * @param uid Primary key id for identification of entry.
     * @param type Type of data that is managed.
     * @exception CommunicationException Catched communication exception from JNDI interface method.
     * @exception NoInitialContextException Catched NoInitialContext exception from JNDI interface method.
     */
    private void readSubContext(InitialDirContext dirContext, WPDataBag nsBag, String uid, int type) throws CommunicationException, NoInitialContextException, UserManagementException{

        // Searches only the direct children (one level) of the entry pk=uid relative to the pooled
        // context. Bound objects are returned and links are not followed. The time and count
        // limits come from the adapter's search settings.
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(this.getSearchTimeLimit());
	    searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        searchControls.setReturningObjFlag(true);
        searchControls.setDerefLinkFlag(false);


        // Build search base and filter from object
        // escape '/' && '\'
	    if (("MS-ADS".equals(dataSource.getServerType(2))) && (uid != null)){
	    	    uid = UserPersistenceTTJNDI.escTwoBackSlash(uid);  	
		    	  uid = UserPersistenceTTJNDI.escSlash(uid); 	    
    			}else {   	
	    	    uid = UserPersistenceTTJNDI.escSlash(uid); 
		    	  uid = UserPersistenceTTJNDI.escBackSlash(uid);
			 }   	
    	    
        // Each call opens a JARM component and, in finally, closes both the component and the
        // "EP:UM" request, whether or not the search succeeded.
        IMonitor monitor = TaskMonitor.getRequestMonitor(null,PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readSubContext");
        try{
      
        // For example, type 0 with primary key "cn" and uid "jdoe" searches base "cn=jdoe" for
        // "applicationmap" children.
        NamingEnumeration answers = dirContext.search(dataSource.getPrimaryKey(type) + "=" + uid, SUBSEARCHFILTER, searchControls);
        logger.log("Adapter: " + name + " searching in DN " + dataSource.getPrimaryKey(0) + "=" + uid + " Filter: " + SUBSEARCHFILTER + " searchScope " + SearchControls.ONELEVEL_SCOPE, Logger.MSG_INFO, "readSubContext");

        this.setSubDataBag(nsBag, answers);

        }catch(NoInitialContextException nice){
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when reading sub entry. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR,"readSubEntry");
            throw nice;
        }catch(CommunicationException e){
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when reading sub entry. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR,"readSubEntry");
            throw e;
        } catch(NamingException e) {
            logger.log("UserPersistenceTTJNDI::readSubContext Error in search dn:" + dataSource.getPrimaryKey(type) + "=" + uid + " System Msg: " + e, Logger.MSG_ERR);
        }
        finally{
				monitor.endComponent("EP:UM:readSubContext");
        	monitor.endRequest("EP:UM");
        }
    }



    /**
     * Copies each search result into the bag under a namespace taken from the result's name: the
     * text after its first '='. For example, "applicationname=crm" gives namespace "crm". With a
     * user attribute map, each logical key whose physical attribute is present is stored under
     * that logical key. Without a map, every attribute is stored under its own ID. In both modes
     * the additionallogondata values are split into separate elements instead.
     */
    private void setSubDataBag(WPDataBag bag, NamingEnumeration answers) throws NamingException{
          int i=0;
          String nameSpace = null;

          while (answers.hasMore()) {

              SearchResult sr = (SearchResult) answers.next();
              // A name without '=' gives indexOf -1, so the start index is 0 and the whole name
              // becomes the namespace.
              nameSpace = sr.getName().substring(sr.getName().indexOf("=") + 1);

              Attributes attrs = sr.getAttributes();
              NamingEnumeration ae = null;
              // The user attribute map (index 0) is used whatever type the caller is reading.
              if(dataSource.getAttributeMap(0) != null){

            	Set logicalAttributes = this.dataSource.getAttributeMap(0).keySet();

                Iterator itLogicalAttributes = logicalAttributes.iterator();

                while ( itLogicalAttributes.hasNext() ) {
                  String currentKey = (String) itLogicalAttributes.next();
                  // The map goes from logical name to physical attribute. For example, logical
                  // "user" mapped to "mappedUser" reads attribute "mappedUser" and stores its
                  // values under "user". Logical keys whose attribute is absent from the result
                  // are skipped.
                  Attribute oneAttribute = attrs.get( (String) dataSource.getAttributeMap(0).get(currentKey));
                  if (oneAttribute != null) {
					  String[] valueArray = this.getAttributeValues(oneAttribute);
                    // additionallogondata holds key=value pairs stored as separate elements
                    if (ADDITIONALLOGONDATA.equalsIgnoreCase(currentKey)) {
                      this.resolveAdditionalLogondata(bag, nameSpace, valueArray);
                    } else {
                      bag.addElement(nameSpace, currentKey, valueArray );
                      logger.log("UserPersistenceTTJNDI::setSubDataBag for nameSpace:"+nameSpace+ " attribute:"+currentKey+" value:"+ valueArray[0], Logger.MSG_INFO);
                    }
                 }
          }

      }else{
    	  // Without a map, every returned attribute is walked. ae is assigned only on this path,
    	  // so it is closed only here.
    	  ae = attrs.getAll();
    	  while (ae.hasMore()) {
    		  Attribute oneAttribute = (Attribute)ae.next();
    		  if(oneAttribute != null){
    			  String currentAttribute = oneAttribute.getID();
    			  String[] valueArray = this.getAttributeValues(oneAttribute);
    			  if(ADDITIONALLOGONDATA.equalsIgnoreCase(currentAttribute)){
    				  this.resolveAdditionalLogondata(bag, nameSpace, valueArray);
    			  }else{
    				  bag.addElement(nameSpace, currentAttribute, valueArray  );
        			  logger.log("UserPersistenceTTJNDI::setSubDataBag for nameSpace:"+nameSpace+ " attribute:"+currentAttribute+" value:"+ valueArray[0], Logger.MSG_INFO);
    			  }
    		  }
    	  }
    	  // A failure to close is logged and does not stop processing of further results.
    	  if (ae != null) {
              try {
                ae.close();
              } catch (NamingException ne) {
                logger.log("Exception when closing result: " + ne.toString(), Logger.MSG_ERR, "");
              }
         }

      }

          }
          // The outer enumeration is closed once all results have been consumed; a failure to
          // close it is only logged.
          if (answers != null) {
              try{
                  answers.close();
                } catch (NamingException ne) {
                    logger.log("Exception when closing result " + ne.toString(), Logger.MSG_ERR, "");
                }
          }
    }

    /**
     * Not supported.
     *
     * @param groupId Not used.
     * @return Always false.
     */
    public boolean checkGroup(String groupId) {
        return false;
    }

    /**
     * Not supported.
     *
     * @param userId Not used.
     * @return Always null.
     */
    public String checkUser(String userId) {
        return null;
    }

    /**
     * Not supported.
     *
     * @param roleId Not used.
     * @return Always false.
     */
    public boolean checkRole(String roleId) {
        return false;
    }

    /**
     * Returns true only when the group's entry is already found. Otherwise it tries to create a
     * "usergroupmap" entry directly under the context root and returns false whether the creation
     * succeeded or failed. Creation failures are logged, while connection failures propagate to
     * the caller.
     */
    public boolean checkGroupLocal(InitialDirContext groupContext, String groupDN) throws CommunicationException, NoInitialContextException{

      String id = getIdFromDN(groupDN);
    	
      // The lookup key is the group primary key, '=' and the id after escComma. createSubEntry
      // below receives the raw id and applies escComma itself.
      String partDN = dataSource.getPrimaryKey(1) + "=" + UserPersistenceTTJNDI.escComma(id);
      String dn = null;
      // the lookup uses the group context; a missing entry is created with an empty base DN
      if(this.getDN(groupContext, partDN, false, 1) != null) {
    	  return true;
      }
      try{
    	  dn = this.createSubEntry(groupContext, "", id, USERGROUPMAP, dataSource.getPrimaryKey(1),1);
    	  return false;
      }catch( UserManagementException e){
    	  logger.log("Could not create group entry on adapter:" + name + " baseDN:" + dataSource.getRoot(0) + " dn:" + dn + " System Msg: " + e, Logger.MSG_ERR, "checkGroupLocal");
    	  return false;
      }
    }


    /**
     * Same contract as checkGroupLocal but for the user type. Here the plain id is passed to getDN
     * rather than a pk=value string.
     */
    public boolean checkUserLocal(InitialDirContext userContext, String id) throws CommunicationException, NoInitialContextException{


      //check if the user resolved by name already exists.
      logger.log(name + ": checking user local with " + id, Logger.MSG_INFO, " checkUserLocal");
      if(this.getDN(userContext, id, false, 0) != null) {
          return true;
      }
      String dn = null;
      try{
          logger.log(name +": create subentry with id = "+ id, Logger.MSG_INFO, "checkUserLocal");
          dn = this.createSubEntry(userContext,"", id, USERGROUPMAP, dataSource.getPrimaryKey(0),0);
          return false;
      }catch( UserManagementException e){
          logger.log("Could not create user entry on adapter:" + name + " baseDN:" + dataSource.getRoot(0) + " dn:" + dn + " System Msg: " + e, Logger.MSG_ERR, "checkUserLocal");
          return false;
      }
    }

    /**
     * Same contract for roles, again looking up the plain id.
     */
    public boolean checkRoleLocal(InitialDirContext roleContext, String id) throws CommunicationException, NoInitialContextException{


      if(this.getDN(roleContext, id, false, 2) != null) {
        return true;
      }
      String dn = null;
      try{
        dn = this.createSubEntry(roleContext, "", id, USERGROUPMAP, dataSource.getPrimaryKey(2), 2);
        return false;
      }catch( UserManagementException e){
        logger.log("Could not create role entry on adapter:" + name + " baseDN:" + dataSource.getRoot(0) + " dn:" + dn + " System Msg: " + e, Logger.MSG_ERR, "checkRoleLocal");
        return false;
      }
    }


    /**
     * Method not supported.
     *
     * @param userID Not used.
     * @param password Not used.
     * @param attributes Not used.
     */
    public void createUser(String userID, String password, Map attributes) throws UserManagementException {

    }


    /**
     * Creates the local role entry if it does not exist yet.
     *
     * @param roleID Role id.
     * @exception com.torberel.portal.security.usermanagement.UserManagementException
     */
    public void createRole(String roleID) throws UserManagementException {

     // Only makes sure the role entry exists. On a connection failure the error is logged, the
     // context is destroyed and nothing is thrown.
     final String methodName = "createRole(" + roleID + ")";
     InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":" + methodName); 

      boolean destroyContext = false;
      try{
		checkRoleLocal(roleContext, roleID);

      }catch( CommunicationException ce){
    	   StringBuffer sb = new StringBuffer();
    	   sb.append("ADAPTER ").append(name).append(": Communication exception when checking role locally, destroying context: ");
    	   sb.append(ce); 
		   logger.log(sb.toString(), Logger.MSG_ERR, "createRole");
		   destroyContext = true;
      }catch( NoInitialContextException nice){
    	  StringBuffer sb = new StringBuffer();
    	  sb.append("ADAPTER ").append(name).append(": NoInitialContext exception when checking role locally, destroying context: ");
    	  sb.append(nice); 
    	  logger.log(sb.toString(), Logger.MSG_ERR, "createRole");
		  destroyContext = true;
      }finally{
    	  if(destroyContext == true){
    		  connectionPools[2].releaseConnection(roleContext, true);
    	  }else{
    		  connectionPools[2].releaseConnection(roleContext);
    	  }
      }
    }


    /**
     * Deletes usermapping for given principal id and system id.
     *
     * @param principalId Principal id.
     * @param systemId System id.
     * @exception UserManagementException
     */
    public void deleteUserMapping(String principalId, String systemId) throws UserManagementException{
        final String methodName = "deleteUserMapping()";
        InitialDirContext userContext = connectionPools[0].getConnection(name + 0 +":"+methodName);

        boolean destroyContext = false;
        try{
          // The single system id is wrapped in a one-element collection so the shared deletion
          // routine can handle it, and the principal id goes through escBackSlash first.
          // Connection failures destroy the context and are rethrown as UserManagementException
          // with the cause's message. A missing principal or a failed delete already arrives as a
          // UserManagementException.
          deleteUserMappingContext(userContext, UserPersistenceTTJNDI.escBackSlash(principalId), Collections.singleton(systemId), 0);
        }catch( CommunicationException ce){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Communication exception when deleting user mapping for ");
          sb.append(principalId).append(", destroying context: ");
          sb.append(ce);
          logger.log(sb.toString(), Logger.MSG_ERR, "deleteUserMapping");
          destroyContext = true;
          throw new UserManagementException(ce.getMessage());
        }catch( NoInitialContextException nice){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Communication exception when deleting user mapping for ");
          sb.append(principalId).append(", destroying context: ");
          sb.append(nice);
          logger.log(sb.toString(), Logger.MSG_ERR, "deleteUserMapping");
          destroyContext = true;
          throw new UserManagementException(nice.getMessage());
        }finally{
          if(destroyContext == true){
            connectionPools[0].releaseConnection(userContext, true);
          }else{
            connectionPools[0].releaseConnection(userContext);
          }
        }
    }


    /**
     * Turns each "key=value" string into a bag element under the namespace, splitting at the first
     * '='. For example, "client=100" gives key "client" and value "100", "a=b=c" gives key "a" and
     * value "b=c", and "lang=" gives an empty value. Strings without '=' are logged and skipped.
     */
    private void resolveAdditionalLogondata(WPDataBag bag, String namespace, String[] values) {
      for (int i = 0; i < values.length; i++) {
        int delimPos = values[i].indexOf(UserPersistenceTTJNDI.ADDITIONALLOGONDATA_DELIM);
        if (delimPos == -1) {
          logger.log("Incompatible data format in additionallogondata attribute " + values[i] + ": need " + UserPersistenceTTJNDI.ADDITIONALLOGONDATA_DELIM + " as delimiter", Logger.MSG_ERR, "resolveAdditionalLogondata");
        } else {
          String key = values[i].substring(0, delimPos);
          String value = values[  i].substring(delimPos+1, values[i].length());
          logger.log("Found additional logon parameter: key="+key+", value="+value, Logger.MSG_INFO, "resolveAdditionalLogondata");
          bag.addElement(namespace, key, new String[] { value });
        }
      }
    }


    /**
     * On the entry dn, replaces every attribute built from the namespace's bag elements.
     * REPLACE_ATTRIBUTE swaps an attribute's whole value set, so each listed attribute ends up
     * holding exactly the bag's values; attributes not listed are left alone. Any exception,
     * connection failures included, is logged with its cause and rethrown as a
     * UserManagementException with a fixed message.
     */
    protected void updateSubContext(InitialDirContext userContext, WPDataBag nsBag, String nameSpace, String dn, int type)  throws UserManagementException {
      try{
        	// Replace the attributes of the name space entry
        		Attributes updateAttributes = getUpdateAttributes(nsBag, nameSpace, dn, type);  
            userContext.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, updateAttributes);

        logger.log("Update successful for adapter:" + name + " DN:" + dn, Logger.MSG_INFO, "updateSubContext");
      }catch( Exception e){
        logger.log("Error modifying attributes on adapter:" + name + " DN: " + dn + " root cause: " + e , Logger.MSG_ERR, "updateSubContext");
        throw new UserManagementException("Could not modify attributes");
      }
    }


    /**
     * Converts one namespace of the bag into directory attributes for the given type. Keys found
     * in the type's attribute map become attributes named by their physical name. Keys missing
     * from the map are gathered into a single additionallogondata attribute as key=value strings.
     * Returns null when the bag has no such namespace. For example, map user→"mappedUser" and
     * additionallogondata→"addLogon" with elements user=["jdoe"] and client=["100"] gives
     * mappedUser=jdoe and addLogon="client=100".
     */
    protected Attributes getUpdateAttributes(WPDataBag nsBag, String nameSpace, String dn, int type) throws UserManagementException{
      String[] attributeArray = nsBag.getElementNames(nameSpace);
      if(attributeArray == null){
    	return null;
      }
      int mappedAttributeCounter = 0;
      int additionalAttributeCounter = 0;
      for(int i=0;i < attributeArray.length;i++){
        if(dataSource.getAttributeMap(type).get(attributeArray[i]) != null){
          mappedAttributeCounter++;
        }else{
          additionalAttributeCounter++;
        }
      }
      if(additionalAttributeCounter > 0){
        mappedAttributeCounter++;
      }
      String physicalKey = null;
      BasicAttribute newAttribute = null;
      BasicAttribute additionalAttribute = null;
      int modIndex = 0;
      Attributes updateAttributes = new BasicAttributes();
      for(int attributeIndex=0; attributeIndex < attributeArray.length; attributeIndex++){
        String key = attributeArray[attributeIndex];
        String[] valueArray = nsBag.getElement(nameSpace, key);
        int valueCount = valueArray.length;

        if(dataSource.getAttributeMap(type).get(key) == null){
          // Created lazily on the first unmapped key, so this attribute is put into the result
          // only when at least one such key exists.
          if(additionalAttribute == null){
            additionalAttribute = new BasicAttribute((String)dataSource.getAttributeMap(type).get(ADDITIONALLOGONDATA));
          }
          for(int valueIndex = 0;valueIndex < valueArray.length;valueIndex++){
            // Each value of an unmapped key becomes a separate value. For example, key "lang" with
            // ["EN","DE"] adds "lang=EN" and "lang=DE".
            String value = key + UserPersistenceTTJNDI.ADDITIONALLOGONDATA_DELIM + valueArray[valueIndex];
            additionalAttribute.add(value);
          }

        }else{
          newAttribute = new BasicAttribute((String)dataSource.getAttributeMap(type).get(key));
          for(int valueIndex = 0;valueIndex < valueArray.length;valueIndex++){
            newAttribute.add(valueArray[valueIndex]);
          }
          // put replaces an attribute with the same ID that was already collected.
          updateAttributes.put(newAttribute);
        }
        logger.log("Updating adapter:" + name + " DN: " + dn + " Attribute: " +  key, Logger.MSG_INFO, "updateUser");
      }
      if(additionalAttribute != null){
        updateAttributes.put(additionalAttribute);
      }
      
      // Make sure have application name for MS-ADS as naming attribute
      if(dataSource.getServerType(type).equalsIgnoreCase("MS-ADS")){
      	BasicAttribute appAttribute = new BasicAttribute((String)dataSource.getAttributeMap(type).get(APPLICATIONNAME));
      	appAttribute.add(nameSpace);
      	updateAttributes.put(appAttribute);
      }
      
      return updateAttributes;
    }

    /**
     * Deletion comes before writing, so a namespace that is both deleted and modified ends up
     * written. The notificator is called only after both steps succeed. Connection failures
     * destroy the context and are rethrown as UserManagementException; other
     * UserManagementExceptions pass through unchanged.
     */
    public void updateUser(IUserEx user) throws UserManagementException{
    	final String methodName = "updateUser()";
    	InitialDirContext userContext = connectionPools[0].getConnection(name + 0 +":"+methodName);
    	boolean destroyContext = false;
    	 try{
	        // The user id is used as given; unlike in deleteUserMapping, it is not passed through
	        // escBackSlash here.
	        this.deleteUserMappingContext(userContext, user.getId(), user.getDeletedUserMappings(), 0);
	        this.updateContext(userContext, user.getModifiedUserMappingDataBag(), user.getId(), 0);
	        this.updateNotificators[0].addUpdatePrincipal(user.getId(), user);
    	 }catch( CommunicationException ce){
	        StringBuffer sb = new StringBuffer();
	        sb.append("ADAPTER ").append(name).append(": Communication exception when updating user ");
	        sb.append(user.getId()).append(", destroying context: ");
	        sb.append(ce);
	        logger.log(sb.toString(), Logger.MSG_ERR, "updateUser");
	        destroyContext = true;
	        throw new UserManagementException(ce.getMessage());
    	 }catch( NoInitialContextException nice){
	        StringBuffer sb = new StringBuffer();
	        sb.append("ADAPTER ").append(name).append(": NoInitialContext exception when updating user ");
	        sb.append(user.getId()).append(", destroying context: ");
	        sb.append(nice);
	        logger.log(sb.toString(), Logger.MSG_ERR, "updateUser");
	        destroyContext = true;
	        throw new UserManagementException(nice.getMessage());
    	 }catch(UserManagementException ex){
    		 throw ex;
    	 }finally{
	        if(destroyContext == true){
	          connectionPools[0].releaseConnection(userContext, true);
	        }else{
	          connectionPools[0].releaseConnection(userContext);
	        }
      }
    }

    /**
     * Group update follows the user sequence on pool 1. All three steps, including the notificator
     * key, use the id reduced from the group DN.
     */
    public void updateGroup(IGroupEx group) throws UserManagementException{
        final String methodName = "updateGroup()";
        InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":" + methodName);
        boolean destroyContext = false;
        try{
          String id = getIdFromDN(group.getId());
          this.deleteUserMappingContext(groupContext, id, group.getDeletedUserMappings(), 1);
          this.updateContext(groupContext, group.getModifiedUserMappingDataBag(), id, 1);
          // after sucessful update notify Portal UME about changes
          this.updateNotificators[1].addUpdatePrincipal(id, group);;
        }catch( CommunicationException ce){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Communication exception when updating group ");
          sb.append(group.getId()).append(", destroying context: ");
          sb.append(ce);
          logger.log(sb.toString(), Logger.MSG_ERR, "updateGroup");
          destroyContext = true;
          throw new UserManagementException(ce.getMessage());
        }catch( NoInitialContextException nice){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Communication exception when updating group ");
          sb.append(group.getId()).append(", destroying context: ");
          sb.append(nice);
          logger.log(sb.toString(), Logger.MSG_ERR, "updateGroup");
          destroyContext = true;
          throw new UserManagementException(nice.getMessage());
        }catch(UserManagementException ex){
          // A UserManagementException is logged and rethrown, but the context is kept because
          // destroyContext stays false on this path.
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Usermanagement exception when updating user ");
          sb.append(group.getId()).append(", destroying context: ");
          sb.append(ex);
          logger.log(sb.toString(), Logger.MSG_ERR, "updateGroup");
          throw ex;
        }finally{
          if(destroyContext == true){
            connectionPools[1].releaseConnection(groupContext, true);
          }else{
            connectionPools[1].releaseConnection(groupContext);
          }
        }
    }


    /**
     * Role update follows the same sequence on pool 2, using the role id as given.
     */
    public void updateRole(IRoleEx role) throws UserManagementException{
        final String methodName = "updateRole()";
        InitialDirContext roleContext = connectionPools[2].getConnection(name + 2+":"+methodName);
        boolean destroyContext = false;
        try{
          this.deleteUserMappingContext(roleContext, role.getId(), role.getDeletedUserMappings(), 2);
          this.updateContext(roleContext, role.getModifiedUserMappingDataBag(), role.getId(), 2);
          // after sucessful update notify Portal UME about changes
          this.updateNotificators[2].addUpdatePrincipal(role.getId(), role);;
        }catch( CommunicationException ce){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Communication exception when updating role ");
          sb.append(role.getId()).append(", destroying context: ");
          sb.append(ce);
          logger.log(sb.toString(), Logger.MSG_ERR, "updateRole");
          destroyContext = true;
          throw new UserManagementException(ce.getMessage());
        }catch( NoInitialContextException nice){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": NoInitialContex exception when updating role ");
          sb.append(role.getId()).append(", destroying context: ");
          sb.append(nice);
          logger.log(sb.toString(), Logger.MSG_ERR, "updateRole");
          destroyContext = true;
          throw new UserManagementException(nice.getMessage());
        }catch(UserManagementException ex){
          StringBuffer sb = new StringBuffer();
          sb.append("ADAPTER ").append(name).append(": Usermanagement exception when updating role ");
          sb.append(role.getId()).append(", destroying context: ");
          sb.append(ex);
          logger.log(sb.toString(), Logger.MSG_ERR, "updateRole");
          throw ex;
        }finally{
          if(destroyContext == true){
            connectionPools[2].releaseConnection(roleContext, true);
          }else{
            connectionPools[2].releaseConnection(roleContext);
          }
      }
    }


    /**
     * Makes sure the principal entry exists, creating a "usergroupmap" entry under the context
     * root when getDN finds none, then resolves its DN again to use as the base. Each namespace in
     * the bag maps to a child "name=namespace,base". If a lookup of that child succeeds, its
     * attributes are replaced. If the lookup fails with an ordinary NamingException, the child is
     * created. Connection failures stop the loop and propagate.
     */
    protected void updateContext(InitialDirContext dirContext, WPDataBag nsBag, String uid, int type) throws CommunicationException, NoInitialContextException, UserManagementException{

      String dn = null;
      dn = getDN(dirContext, uid, false, type);
      logger.log("Trying to update user" + uid + " on relative DN: " + dn, Logger.MSG_INFO, "updateUser");
      if(dn == null){
          logger.log("user " + uid + " not found, create it ! ", Logger.MSG_INFO, "updateUser");
          dn = this.createSubEntry(dirContext, "", uid, USERGROUPMAP, dataSource.getPrimaryKey(type),type);
      }
  
      // aquire DN of entry with primarykey == uid
      String baseDN = null;
      // The base comes from a fresh lookup, not from the DN returned by createSubEntry above.
      baseDN = getDN(dirContext, uid, false, type);
      //now resolve the DN of the sub entry which is representing the name space
      String[] nsArray = nsBag.getGroupNames();
        boolean isUpdateMode = false;
        for (int nsIndex=0;nsIndex<nsArray.length;nsIndex++) {
          final String nameSpace = nsArray[nsIndex];
          // For example, naming attribute "applicationname", namespace "crm" and base "cn=jdoe"
          // give "applicationname=crm,cn=jdoe" before escaping.
          dn = applicationNameAttributeName[type] + "=" + nameSpace + "," + baseDN;
          // As in readSubContext, the escaping again depends on the role server type (index 2).
          if (("MS-ADS".equals(dataSource.getServerType(2))) && (dn != null)){
						dn = UserPersistenceTTJNDI.escTwoBackSlash(dn);	
						dn = UserPersistenceTTJNDI.escSlash(dn);	    
			    }else {
						dn = UserPersistenceTTJNDI.escSlash(dn);	
						dn = UserPersistenceTTJNDI.escBackSlash(dn);
			    }
          try {
            dirContext.lookup(dn);
            isUpdateMode = true;
          } catch( CommunicationException e){
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when updating context. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "updateEntry");
            throw e;
          }catch( NoInitialContextException nice){
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContextException when updating context. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "updateEntry");
            throw nice;
          } catch( NamingException e){
            // Any other naming failure, such as the child not existing, is logged at info level
            // and leads to creation instead of replacement.
            String logMessage = "ADAPTER: " + name + " JNDI NamingException lookup context. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_INFO, "updateEntry");
            isUpdateMode = false;
          }
          if(isUpdateMode == true) {
            this.updateSubContext(dirContext, nsBag, nameSpace, dn, type);
          } else {
            // The new child gets objectclass "applicationmap", the naming attribute holding the
            // namespace, and the namespace's bag elements as built by getUpdateAttributes.
            this.createSubEntry(dirContext,baseDN,nsBag,nameSpace,"applicationmap", applicationNameAttributeName[type],type);
          }
        }
    }

    /**
     * Does work only when the returning attributes include "usermapping" (case-insensitive).
     * Matches are written into the search object's result bag, and the method returns null in
     * every case. A null search object returns before any connection is taken. Connection failures
     * are logged and swallowed after the context is marked for destruction.
     */
    public String[] search(ISearchUserEx searchUser) throws UserManagementException{
      if( searchUser == null){
        return null;
      }
      final String methodName = "search(user)";
      InitialDirContext userContext = connectionPools[0].getConnection(name + 0 +":"+methodName);
      boolean destroyContext = false;
      WPDataBag nsBag = searchUser.getNameSpaceDataBag();
      String[] returningAttributes = searchUser.getReturningAttributes();
      try{
        // if usermapping id needed in return values search in applicationmap
        if(returningAttributes != null){
          for(int i=0; i < returningAttributes.length; i++){
            // return values specified (result bag)
            if(returningAttributes[i].equalsIgnoreCase("usermapping")){
              this.searchUsermappingContext(userContext, nsBag, searchUser.getResultDataBag(), 0);
              // One search covers the request, so the loop stops at the first "usermapping".
              break;
            }
          }
        }
      }catch( CommunicationException ce){
        StringBuffer sb = new StringBuffer();
        sb.append("ADAPTER ").append(name).append(": Communication exception when searching a user ");
        sb.append(searchUser.getId()).append(", destroying context: ");
        sb.append(ce);
        logger.log(sb.toString(), Logger.MSG_ERR, "search");
        destroyContext = true;
      }catch( NoInitialContextException nice){
        StringBuffer sb = new StringBuffer();
        sb.append("ADAPTER ").append(name).append(": NoInitialContext exception when searching a user ");
        sb.append(searchUser.getId()).append(", destroying context: ");
        sb.append(nice);
        logger.log(sb.toString(), Logger.MSG_ERR, "search");
        destroyContext = true;
      }finally{
        if(destroyContext == true){
          connectionPools[0].releaseConnection(userContext, true);
        }else{
          connectionPools[0].releaseConnection(userContext);
        }
      }
      //we do not return anything, since we return valus in result bag
      return(null);
    }


	/**
	 * Role counterpart of the user search, on pool 2, with the same null return and the same
	 * handling of connection failures.
	 */
	public String[] search(ISearchRoleEx searchRole) throws UserManagementException{
		if( searchRole == null){
			return null;
		}
		final String methodName = "search(role)";
		InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":" + methodName);
		boolean destroyContext = false;
		WPDataBag nsBag = searchRole.getNameSpaceDataBag();
		String[] returningAttributes = searchRole.getReturningAttributes();
		try{
			// if usermapping id needed in return values search in applicationmap
			if(returningAttributes != null){
				for(int i=0; i < returningAttributes.length; i++){
					// return values specified (result bag)
					if(returningAttributes[i].equalsIgnoreCase("usermapping")){
						//searchRole contains searchfilters, like "*"
						this.searchUsermappingContext(roleContext, nsBag, searchRole.getResultDataBag(), 2);
						break;
					}
				}
			}
		}catch( CommunicationException ce){
			StringBuffer sb = new StringBuffer();
			sb.append("ADAPTER ").append(this.name).append(": Communication exception when searching a role ");
			sb.append(searchRole.getId()).append(", destroying context: ");
			sb.append(ce);
			logger.log(sb.toString(), Logger.MSG_ERR, "search");
			destroyContext = true;
		}catch( NoInitialContextException nice){
			StringBuffer sb = new StringBuffer();
			sb.append("ADAPTER ").append(this.name).append(": NoInitialContext exception when searching a role ");
			sb.append(searchRole.getId()).append(", destroying context: ");
			sb.append(nice);
			logger.log(sb.toString(), Logger.MSG_ERR, "search");
			destroyContext = true;
		}finally{
			if(destroyContext){
				this.connectionPools[2].releaseConnection(roleContext, true);
			}else{
				this.connectionPools[2].releaseConnection(roleContext);
			}
		}
		//we do not return anything, since we return valus in result bag
		return(null);
	}


	/**
	 * Group counterpart of the user search, on pool 1, with the same contract.
	 */
	public String[] search(ISearchGroupEx searchGroup) throws UserManagementException{
		if( searchGroup == null){
			return null;
		}
		final String methodName = "search(group)";
		InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":" + methodName);
		boolean destroyContext = false;
		WPDataBag nsBag = searchGroup.getNameSpaceDataBag();
		String[] returningAttributes = searchGroup.getReturningAttributes();
		try{
			// if usermapping id needed in return values search in applicationmap
			if(returningAttributes != null){
				for(int i=0; i < returningAttributes.length; i++){
					// return values specified (result bag)
					if(returningAttributes[i].equalsIgnoreCase("usermapping")){
						this.searchUsermappingContext(groupContext, nsBag, searchGroup.getResultDataBag(), 1);
						break;
					}
				}
			}
		}catch( CommunicationException ce){
			StringBuffer sb = new StringBuffer();
			sb.append("ADAPTER ").append(this.name).append(": Communication exception when searching a group ");
			sb.append(searchGroup.getId()).append(", destroying context: ");
			sb.append(ce);
			logger.log(sb.toString(), Logger.MSG_ERR, "search");
			destroyContext = true;
		}catch( NoInitialContextException nice){
			StringBuffer sb = new StringBuffer();
			sb.append("ADAPTER ").append(this.name).append(": NoInitialContext exception when searching a group ");
			sb.append(searchGroup.getId()).append(", destroying context: ");
			sb.append(nice);
			logger.log(sb.toString(), Logger.MSG_ERR, "search");
			destroyContext = true;
		}finally{
			if(destroyContext){
				this.connectionPools[1].releaseConnection(groupContext, true);}else{
					this.connectionPools[1].releaseConnection(groupContext);
				}
			}
			//we do not return anything, since we return valus in result bag
			return(null);
		}


	/**
	* Search method for principals by usermapping.
	*
	* @param dirContext Portal context for search.
	* @param nsBag WPDataBag with search informations/conditions
	* @param resultBag WPDataBag where results/found objects are stored to.
	* @param type Identifier for portal object group.
	* @return A set which contains the found ids. The empty set is no result was found.
	*/
	private Set searchUsermappingContext(InitialDirContext dirContext, WPDataBag nsBag, WPDataBag resultBag, int type) throws CommunicationException, NoInitialContextException{

		HashSet matchedUsers = new HashSet();
		NamingEnumeration answer = null;
		// search all accounts when bag is empty
		if(nsBag == null){
			// With no bag, a wildcard id search is built. This also puts an "id" → primary key
			// entry into the type's shared attribute map, and that entry stays there for later
			// calls.
			nsBag = new WPDataBag();
			String[] values = { "*" };
			nsBag.addElement(ns_default, "id", values);
			dataSource.getAttributeMap(type).put("id", dataSource.getPrimaryKey(type));
		}
    
		// The filter is the configured one for this type, plus a primary key condition when the
		// bag holds an id.
		String searchBagFilter = this.buildUsermappingSearchFilter(nsBag, type);
    
		SearchControls ctls = new SearchControls();
		ctls.setTimeLimit(this.getSearchTimeLimit());
		ctls.setCountLimit(this.getSearchSizeLimit());

		// Subtree scope from the context root, so matching entries at any depth below it are
		// candidates.
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    
		try{
			logger.log("searchContext: search filter is " + searchBagFilter + " baseDN is " + dataSource.getRoot(type), Logger.MSG_INFO);
			answer = dirContext.search("", searchBagFilter, ctls);
			while (answer.hasMore()) {
				SearchResult sr = (SearchResult) answer.next();
        
				//Workarround, since search returns escaped backslash as double backslash
				String srName = sr.getName();
         
				if (srName != null) {
					// A name wrapped in double quotes has the quotes removed and goes through
					// unescBackSlash before the server-specific step below.
					if (srName.charAt(0) == '"' && srName.charAt(srName.length()-1) == '"') {
						srName = srName.substring(1, srName.length()-1);
						srName = UserPersistenceTTJNDI.unescBackSlash(srName);
					}
          // unescape backslashes depending on server type and escaping found in the name
	        if ("MS-ADS".equals(dataSource.getServerType(2))) {
	        	// On an "MS-ADS" role server, only unescTwoBackSlash is applied.
	        	srName = UserPersistenceTTJNDI.unescTwoBackSlash(srName);
	        }else if(srName.indexOf("\\\\\\") != -1 && srName.indexOf("\\\\\\\\") == -1 ) {
	         srName = UserPersistenceTTJNDI.unescTwoBackSlash(srName);
	         srName = UserPersistenceTTJNDI.escBackSlash(srName);
	        } else {
	         srName = UserPersistenceTTJNDI.unescBackSlash(srName);
	        }
				}

				// The last component of the parsed name is taken as the matched entry. The text
				// after its first '=' becomes the found id; for example, "cn=jdoe" gives "jdoe".
				Name resultDN = parser.parse(srName);
        
				if (resultDN.size() > 0) {
          				//get user from the entry wich has usermapping entries
					String foundUser = resultDN.get(resultDN.size()-1);
					foundUser = foundUser.substring(foundUser.indexOf("=")+1);
          //extract usermapping entries
					resultDN = parser.parse(resultDN.toString());
          
					// Lists the matched entry's direct children. The text after each child name's
					// first '=' is an application; for example, "applicationname=crm" yields
					// "crm".
					NamingEnumeration enumeration = dirContext.list(resultDN);
					boolean applicationsFound = false;
					LinkedList applications = new LinkedList();
					while(enumeration.hasMore()){
						applicationsFound = true;
						NameClassPair nc = (NameClassPair) enumeration.next();
						String applicationDN = nc.getName();
						String applicationName = applicationDN.substring(applicationDN.indexOf("=")+1);
						applications.add(applicationName);
					}
					// Only principals with at least one child are reported. Each is added to the
					// result bag under its found id as a "usermapping" element listing its
					// applications.
					if(applicationsFound == true){
						matchedUsers.add(foundUser);
						resultBag.addElement(foundUser, "usermapping", (String[])applications.toArray(new String[0]));
					}
				}
            }
         }catch( NoInitialContextException nice){
            String logMessage = "ADAPTER: " + name + " JNDI NoInitialContext Exception when searching usermapping context. System Msg: " + nice;
            logger.log(logMessage, Logger.MSG_ERR, "searchUsermappingContext");
			 throw nice;
         }catch( CommunicationException e){
            String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when searching usermapping context. System Msg: " + e;
            logger.log(logMessage, Logger.MSG_ERR, "searchUsermappingContext");
			 throw e;
         }catch( NamingException e){
            // Other naming failures end the loop with a log entry. The ids matched so far are
            // still returned, and the result bag keeps what was already added.
            logger.log("ADAPTER: " + name + ". searchContext Error in  Search. System Msg: " + e, Logger.MSG_ERR, "searchUsermappingContext");
         }finally{
            if (answer != null) {
              try{
                  answer.close();
              } catch (NamingException ne) {
                  logger.log(ne.toString(), Logger.MSG_ERR, "");
              }
            }
         }
       return matchedUsers;
    }
    

    /**
     * Drops the configured filter's final two characters and closes it again around the condition,
     * so the configured filter must end in "))". For example, "(&(objectclass=x))" with primary
     * key "uid" and an id "a" needing no escaping becomes "(&(objectclass=x)(uid=a))". Without an
     * id element, the filter comes back unchanged.
     */
    private String buildUsermappingSearchFilter(WPDataBag nsBag, int type){
        String givenFilter = dataSource.getSearchFilter(type);
        String searchID = null;
        String condition = null;
        String[] searchIDs = nsBag.getElement(ns_default, "id");
        
        if( searchIDs != null){
        	// Only the first id in the element is used. Its parentheses are escaped first, then
        	// escBackSlash is applied.
        	searchID = searchIDs[0];
        	searchID = UserPersistenceJNDI.escParentheses(searchID);
        	condition = "(" + dataSource.getPrimaryKey(type) + "=" + UserPersistenceTTJNDI.escBackSlash(searchID) + ")";
        }else {
           condition = "";
		   }
		   
		   int insertIndex = givenFilter.lastIndexOf(")");
        String staticPart = givenFilter.substring(0, insertIndex-1);
        
        return staticPart + ")" + condition + ")";
    }


    /**
     * Creates an entry without bag attributes: only objectclass, the primary key and, for
     * "usergroupmap", the prefixed uid.
     */
    protected String createSubEntry(InitialDirContext dirContext, String baseDN, String pkValue, String objectClass, String pk, int type) throws UserManagementException, CommunicationException, NoInitialContextException{
		return createSubEntry(dirContext, baseDN, null, pkValue, objectClass, pk, type);
    }    
    
    protected String createSubEntry(InitialDirContext dirContext, String baseDN, WPDataBag nsBag, String pkValue, String objectClass, String pk, int type) throws UserManagementException, CommunicationException, NoInitialContextException{
        // Creates pk=value[,base] below the pooled context and returns that DN. The value and a
        // non-empty base are escaped the same way: first escTwoBackSlash or escBackSlash, chosen
        // by the group server type (index 1) whatever the type, then escSlash and escComma. baseDN
        // must not be null; callers pass "" for an entry directly under the context root.
        String dn = null;
        Attributes attrs = null;
        // Keeps the raw value for the primary key attribute, so the stored attribute holds the
        // unescaped id while only the DN is escaped.
        String _pkValue = pkValue;
        
        // MS-ADS => it is replaced "\\" against "\\\\" for naming attribute
        if (dataSource.getServerType(1).equals("MS-ADS")) {	
				   pkValue = UserPersistenceTTJNDI.escTwoBackSlash(pkValue);
		    }else {
				   pkValue = UserPersistenceTTJNDI.escBackSlash(pkValue);
	    	 }
        
        pkValue = UserPersistenceTTJNDI.escSlash(pkValue);
        pkValue = UserPersistenceTTJNDI.escComma(pkValue);

        if(baseDN!=null && (baseDN.equalsIgnoreCase("") == false)){
       
            // MS-ADS => it is replaced "\\" against "\\\\" for naming attribute
            if (dataSource.getServerType(1).equals("MS-ADS")) {	
	    				   baseDN = UserPersistenceTTJNDI.escTwoBackSlash(baseDN);
	    		    }else {
	    				   baseDN = UserPersistenceTTJNDI.escBackSlash(baseDN);
	    	    	 }
            baseDN = UserPersistenceTTJNDI.escSlash(baseDN);
            baseDN = UserPersistenceTTJNDI.escComma(baseDN);
        }
            

        dn = pk + "=" + pkValue;
        // With base "" the DN is just pk, '=' and the escaped value. With a non-empty base, ','
        // and the escaped base follow; for example, an "applicationmap" child lands below its
        // principal's entry.
        if (baseDN.equalsIgnoreCase("") == false) {
          dn += "," + baseDN;
        }
         
        if(nsBag!=null){
        	// With a bag, the namespace looked up is the escaped value, and the attributes are
        	// built for this type.
        	attrs = getUpdateAttributes(nsBag, pkValue, dn, type);
        }else{
        	attrs = new BasicAttributes();
        }
  
        BasicAttribute newAttribute = null;
        newAttribute = new BasicAttribute("objectclass");
        newAttribute.add(objectClass);
        // put replaces an attribute with the same ID that is already in the set, such as one
        // produced from the bag.
        attrs.put(newAttribute);
      
        // the primary key attribute keeps the unescaped value
        BasicAttribute pkAttribute = new BasicAttribute(pk);
        pkAttribute.add(_pkValue);
        attrs.put(pkAttribute);
		
		// The prefixed uid is added only to "usergroupmap" entries, and only when the uid
		// attribute differs from the primary key. For example, pk "cn", uid attribute "uid" and id
		// "jdoe" add uid=UGM_jdoe.
		if(_uidAttribute.equals(pk) == false && USERGROUPMAP.equals(objectClass)) {
			BasicAttribute uidAtrribute = new BasicAttribute(_uidAttribute);
			uidAtrribute.add(UIDPREFIX + _pkValue);
			attrs.put(uidAtrribute);
		}
       try{
        	//Logging of attributes and its values
		    StringBuffer sb = new StringBuffer(200);
		    sb.append("ADAPTER: ").append(name);
		    sb.append(" Trying to create LDAP entry, DN: ").append(dn);
		    sb.append(", attributes: ");
		    NamingEnumeration ne = attrs.getAll();
		    while(ne.hasMore()){
		    	Attribute attr = (Attribute)ne.next();
		    	sb.append(attr.getID()).append("=");
		    	NamingEnumeration neValues = attr.getAll();
		    	while(neValues.hasMore()){
		    		sb.append((String)neValues.next());
		    		if(neValues.hasMore()){
		    			sb.append(";");
		    		}
		    	}
		    	if(ne.hasMore()){
		    		sb.append(", ");
		    	}
		    }
		    logger.log(sb.toString(), Logger.MSG_DEBUG, "createSubEntry");
		      
	     	logger.log(name + ": creating entry with dn : " + dn, Logger.MSG_INFO, "createSubEntry");
	     	// createSubcontext returns a context for the new entry, which is closed at once; a
	     	// failure to close it is only logged.
	     	DirContext dc = dirContext.createSubcontext(dn, attrs);
	     	
	     	if (dc != null) {
            try{
            	dc.close();
            }catch (NamingException ne1) {
            	logger.log(ne1.toString(), Logger.MSG_ERR, "");
            }
	     	}
	        	
       } catch( SchemaViolationException e ) {
          String msg = "ADAPTER " + name + ": Schema violation when trying to create subentry in dn " + dn + ", Excpption: " + e;
          logger.log(msg, Logger.MSG_ERR, "createSubEntry");
          // A schema violation logs the object class's schema definition and then fails with a
          // UserManagementException. Connection failures propagate unchanged, and any other
          // exception is wrapped in a UserManagementException.
          dumpSchemaDefinition(dirContext, type, objectClass, 0);
          throw new UserManagementException(msg);
       }catch( NoInitialContextException nice){
           String logMessage = "ADAPTER " + name + ": JNDI NoInitialContext  Exception when reading sub entry. System Msg: " + nice;
           logger.log(logMessage, Logger.MSG_ERR, "createSubEntry");
           throw nice;
       }catch( CommunicationException e){
           String logMessage = "ADAPTER " + name + ": JNDI Communication Exception when reading sub entry. System Msg: " + e;
           logger.log(logMessage, Logger.MSG_ERR, "createSubEntry");
           throw e;
       } catch (Exception e) {
          String msg = "ADAPTER " + name + ": JNDI Exception creating entry in DN " + dn + ", Exception: " + e;
          logger.log(msg, Logger.MSG_ERR, "createSubEntry");
          throw new UserManagementException(msg);
       }
       return dn;
    }



  /**
   * gets a set with attributes that are searchable on the given type of persistence.
   *
   * @param type the type
   * @return a set with attributes that are searchable or <code>null</code>
   *         if no attributes are searchable
   *
   * @see IUserPersistence
   * @see IGroupPersistence
   * @see IRolePersistence
   */
  public Set getSearchableAttributes(int type) {
    return null;
  }

  /**
   * @see IUserMappingPersistence#findUserMapping(String[], String[]).
   */
  public IUserMappingEntry[] findUserMapping(String[] userFilter, String[] systemFilter) throws UserManagementException {

       // Returns one entry per matching "applicationmap" child, holding a portal user, a system
       // name and a mapped user. Connection failures destroy the context and become
       // UserManagementException, as do other naming failures.
       List resultList = new ArrayList();
       
       String searchFilter = buildUserMappingSearchFilter(userFilter, systemFilter);
       
       if(logger.isDebug()){
       	logger.log("Using searchfilter: " + searchFilter, Logger.MSG_DEBUG, "findUserMapping");
       }

       final String methodName = "findUserMapping()";
       InitialDirContext userContext = connectionPools[0].getConnection(name + 0 + ":" + methodName);
       boolean destroyContext = false;
       try{
          this.searchUserMappingEntries(userContext, searchFilter, resultList, userFilter);
       }catch( CommunicationException ce){
          logger.log("ADAPTER " + name + ": CommunicationException, destroying used connection: " + ce, Logger.MSG_ERR, "findUserMapping");
          destroyContext = true;
           throw new UserManagementException("Search for usermapping entries failed. Catched naming exception: " + ce);
      	}catch( NoInitialContextException ce){
          logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used connection: " + ce, Logger.MSG_ERR, "findUserMapping");
          destroyContext = true;
           throw new UserManagementException("Search for usermapping entries failed. Catched naming exception: " + ce);
       }catch( TimeLimitExceededException ex){
    	   // The time and size limit exceptions are NamingException subclasses, so they must be
    	   // caught before the general handler. Both become
    	   // SearchResultSizeLimitExceededException, the size message carries the count collected
    	   // so far, and the context is kept.
    	   throw new SearchResultSizeLimitExceededException("Time limit exceeded!");
       }catch(SizeLimitExceededException ex){
    	   throw new SearchResultSizeLimitExceededException("Size limit exceeded: " + resultList.size());
       }catch( NamingException ex){
           logger.log("ADAPTER " + name + ": Naming Exception when searching for usermapping: " + ex, Logger.MSG_ERR, "findUserMapping");
           throw new UserManagementException("Search for usermapping entries failed. Catched naming exception: " + ex);
       }finally{
           if(destroyContext == true){
     		    this.connectionPools[0].releaseConnection(userContext, true);
     	  	 }else{
     		   this.connectionPools[0].releaseConnection(userContext);
     	  	 }
       }
       // The list holds only WPUserMappingEntry objects, so an array of that class is returned
       // through the interface array type.
       return((IUserMappingEntry[])resultList.toArray(new WPUserMappingEntry[0]));
  }

  /**
   * Starts from the applicationmap filter without its final ')', adds an OR over users and another
   * over systems, then closes the AND. For example, user "jdoe" with primary key "cn" and systems
   * "crm" and "hr" with naming attribute "applicationname" give
   * "(&(objectclass=applicationmap)(|(cn:dn:=jdoe))(|(applicationname=crm)(applicationname=hr)))".
   * With no filters, the result equals SUBSEARCHFILTER.
   */
  protected String buildUserMappingSearchFilter(String[] userFilter, String[] systemFilter){

    StringBuffer sb = new StringBuffer();
    // drop the closing parenthesis so further conditions can be appended
    sb.append(SUBSEARCHFILTER.substring(0, SUBSEARCHFILTER.length()-1));
    if(logger.isDebug()){
      logger.log("initial sb =" + sb.toString(), Logger.MSG_DEBUG, "buildUserMappingSearchFilter");
    }

    String userSearchFilter = null;

    // User conditions are skipped when the user server type is "Novell". The ":dn:" extensible
    // match lets an entry match when the value appears as that attribute in a component of its DN,
    // so children below a user's entry qualify.
    if(userFilter != null && userFilter.length > 0 && !dataSource.getServerType(0).equals("Novell")) {
			// optimization: perform or ('|') filters to potentially reduce number of user mapping entries
			// returned by the search operation
			sb.ensureCapacity(userFilter.length*20);
			sb.append("(|");
			String userKey = dataSource.getPrimaryKey(0) + ":dn:=";
			for (int i = 0; i< userFilter.length; i++) {
					sb.append("(").append(userKey).append(UserPersistenceJNDI.escForSearchFilter(userFilter[i])).append(")");
			}
			sb.append(")");
		}
    if(logger.isDebug()){
      logger.log("sb after userFilter=" + sb.toString(), Logger.MSG_DEBUG, "buildUserMappingSearchFilter");
    }
    String systemSearchFilter = null;
    if (systemFilter != null && systemFilter.length > 0) {
			// optimization: perform or ('|') filters for the system ids to potentially reduce number of user mapping entries
			// returned by the search operation
			sb.ensureCapacity(sb.length()+systemFilter.length*20);
			sb.append("(|");
			// Systems are matched on the user type's naming attribute, the same one used to name
			// the children.
			String systemKey = this.applicationNameAttributeName[0] + "=";
			for (int i = 0; i < systemFilter.length; i++) {
					sb.append("(").append(systemKey).append(UserPersistenceJNDI.escForSearchFilter(systemFilter[i])).append(")");
			}
			sb.append(")");
		}
    if(logger.isDebug()){
      logger.log("sb after systemFilter=" + sb.toString(), Logger.MSG_DEBUG, "buildUserMappingSearchFilter");
    }
    sb.append(")");

    return(sb.toString());
  }




  /**
   * Searches for portal specific usermapping objects.
   *
   * SAP specific user mapping classes 'applicationmap' are searched by baseDN and the given
   * searchfilter.
   *
   * @param userContext initial context for search operation.
   * @param searchFilter searchfilter of application mapping entries.
   * @param resultList List of found objects.
   * @param userList users whose entries are used as search base for Novell servers.
   */
  protected void searchUserMappingEntries(InitialDirContext userContext, String searchFilter, List resultList, String[] userList) throws NamingException{

     if (resultList == null) return;
     Map attributeMap = dataSource.getAttributeMap( 0 );
     String systemPhysicalName = null;
     String mappedUserPhysicalName = null;
     // Only two attributes are fetched per result: the user map's mapped applicationname and user
     // attributes, defaulting to "applicationname" and "user".
     if ( null != attributeMap ) {
          //Determine which application name attribute is to be used
             systemPhysicalName = (String)attributeMap.get(APPLICATIONNAME);
                if (systemPhysicalName==null) {
                   systemPhysicalName = APPLICATIONNAME;
                }
                //with the next step the mapped username attribute is determined
             mappedUserPhysicalName = (String)attributeMap.get("user");
                if (mappedUserPhysicalName==null) {
                   mappedUserPhysicalName = "user"; // default name
            }
       }
    SearchControls searchControls = new SearchControls();
    searchControls.setTimeLimit(this.getSearchTimeLimit());
    searchControls.setCountLimit(this.getSearchSizeLimit());
    searchControls.setReturningAttributes(new String[]{systemPhysicalName,mappedUserPhysicalName});
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    
    String base = "";
    
    // On a "Novell" role server with a user list, each user's entry, as found by getDN, becomes a
    // separate search base. A user whose DN is not found is logged as a warning and skipped.
    if (userList != null && userList.length > 0 && dataSource.getServerType(2).equals("Novell") ){
       for (int i = 0; i < userList.length; i++) {
          base = getDN(userContext, userList[i], false, 0);
          if(base != null){
             logger.log(name+": searching with base " + base + " and searchfilter " + searchFilter, Logger.MSG_INFO, "searchUserMappingEntries");
             NamingEnumeration answer = userContext.search(base, searchFilter, searchControls);
             try{
	        	while (answer.hasMore()) {
					SearchResult sr = (SearchResult) answer.next();
					Name resultDN = parser.parse(sr.getName());
					if (logger.isDebug()) {
						logger.log(this.name + ": Got result DN: " + resultDN.toString(), Logger.MSG_DEBUG, "searchUserMappingEntries");
					}
					String portalUser = null;
					String systemNames[] = null;
					String mappedUserNames[] = null;
					// The portal user is the text of the base after its first '='.
					portalUser = base.substring(base.indexOf("=") + 1);
					Attribute systemAttribute = sr.getAttributes().get(systemPhysicalName);
					systemNames = getAttributeValues(systemAttribute);
					Attribute mappedUserAttribute = sr.getAttributes().get(mappedUserPhysicalName);
					mappedUserNames = getAttributeValues(mappedUserAttribute);
					// An entry is kept only when it has a portal user and at least one value for
					// both attributes, and only the first value of each is used.
					if ((portalUser != null) && (systemNames.length > 0) && (mappedUserNames.length > 0)) {
						WPUserMappingEntry mappingEntry = new WPUserMappingEntry(portalUser, systemNames[0], mappedUserNames[0]);
						if (logger.isDebug()) {
							logger.log("Adding entry " + mappingEntry + " to result", Logger.MSG_DEBUG, "searchUserMappingEntries");
						}
						resultList.add(mappingEntry);
					} else {
						logger.log(this.name + ": Failed to read all values for result DN " + resultDN.toString(), Logger.MSG_ERR, "searchUserMappingEntries");
					}
				}
             }
             catch( Exception e) {
                // A failure while reading one user's results is logged as a warning, and the loop
                // moves on to the next user; the enumeration is still closed.
                logger.log(this.name + ": exception while looking for usermapping entries for " + userList[i] + " exception :" +  e.getMessage(), Logger.MSG_WARN, "searchUserMappingEntries");
             }
             finally {
                try {
                  answer.close();
                }
                catch( NamingException ex ) {
                  logger.log( this.name + ": Catched exception on close: " + ex, Logger.MSG_ERR, "searchUserMappingEntries");
                }
           }
        }
       else{
          logger.log(this.name+": baseDN is null", Logger.MSG_WARN, "searchUserMappingEntries");
       }
     }
    }
    else{ //normal search with objects below baseDN
    // Otherwise a single subtree search runs from the context root. Naming failures, including the
    // limit exceptions, propagate to findUserMapping after the enumeration is closed in finally.
    NamingEnumeration answer = userContext.search(base, searchFilter, searchControls);
    try {
      while (answer.hasMore()) {
        SearchResult sr = (SearchResult) answer.next();
        Name resultDN = parser.parse(sr.getName());
        if (logger.isDebug()) {
          logger.log("Got result DN: " + resultDN.toString(), Logger.MSG_DEBUG, "searchUserMappingEntries");
        }
        String portalUser = null;
        String systemNames[] = null;
        String mappedUserNames[] = null;
        // The component one before the last of the parsed name supplies the portal user, as the
        // text after its first '='; for example, "cn=jdoe" gives "jdoe".
        if (resultDN.size() > 1) {
          portalUser = resultDN.get(resultDN.size()-2);
          portalUser = portalUser.substring(portalUser.indexOf("=")+1);
        }
        else if (dataSource.getServerType(2).equals("Novell")){
          // In this branch base is still "", so indexOf gives -1 and the portal user becomes an
          // empty, non-null string.
          System.out.println("portal user = " + base.substring(base.indexOf("=") + 1));
          portalUser = base.substring(base.indexOf("=") + 1);
      }
        else {
          logger.log("Result DN "+resultDN.toString()+" must have at least 2 entries", Logger.MSG_ERR, "searchUserMappingEntries");
        }

        Attribute systemAttribute = sr.getAttributes().get(systemPhysicalName);
        systemNames = getAttributeValues(systemAttribute);

        Attribute mappedUserAttribute = sr.getAttributes().get(mappedUserPhysicalName);
        mappedUserNames = getAttributeValues(mappedUserAttribute);

        if ((portalUser != null) && (systemNames.length>0) && (mappedUserNames.length>0)) {
          WPUserMappingEntry mappingEntry = new WPUserMappingEntry(portalUser, systemNames[0], mappedUserNames[0]);
          if (logger.isDebug()) {
            logger.log("Adding entry " + mappingEntry + " to result", Logger.MSG_DEBUG, "searchUserMappingEntries");
          }
          resultList.add(mappingEntry);
        }
        else {
          logger.log("Failed to read all values for result DN "+resultDN.toString(), Logger.MSG_ERR, "searchUserMappingEntries");
        }
      }
    }
    finally {
      try {
        answer.close();
      }
      catch( NamingException ex ) {
        logger.log( "Catched exception on close: " + ex, Logger.MSG_ERR, "searchUserMappingEntries");
      }
    }
   }
  }

  /**
   * For each application name, resolves the principal's DN again, builds
   * name=application,principalDN, escapes it according to the role server type and destroys that
   * child. An unknown principal or any non-connection failure throws UserManagementException and
   * stops the loop; children already destroyed in this call stay gone. Connection failures
   * propagate unchanged, and an empty collection does nothing.
   */
  private void deleteUserMappingContext(InitialDirContext dirContext, String id, Collection deletedUserMappings, int type) throws UserManagementException, CommunicationException, NoInitialContextException{

    Iterator itDeletedUserMappings = deletedUserMappings.iterator();
    String dn = null;
    boolean result = false;

    while(itDeletedUserMappings.hasNext()) {
      String applicationName = (String)itDeletedUserMappings.next();
      dn = getDN(dirContext, id, false, type);
      if (dn != null){
        // For example, naming attribute "applicationname", application "crm" and principal DN
        // "cn=jdoe" give "applicationname=crm,cn=jdoe".
        dn = applicationNameAttributeName[type]+"="+applicationName + "," + dn;
      }
      else{
          logger.log("ADAPTER: " + name + " Error deleting UserMapping, principal: " + id + " not found", Logger.MSG_ERR, "deleteUserMappingContext");
        throw new UserManagementException("Failed to delete user mapping entry.");
      }
      try{
    	  if (("MS-ADS".equals(dataSource.getServerType(2))) && (dn != null)){
				  dn = UserPersistenceTTJNDI.escTwoBackSlash(dn);	
				  dn = UserPersistenceTTJNDI.escSlash(dn);	    
	    	  } else {
	 			  dn = UserPersistenceTTJNDI.escSlash(dn);	
				  dn = UserPersistenceTTJNDI.escBackSlash(dn);
	    	  }
	     dirContext.destroySubcontext(dn);
    	 result = true;
      } catch( CommunicationException e){
        String logMessage = "ADAPTER: " + name + " JNDI Communication Exception when deleting UserMapping. System Msg: " + e;
        logger.log(logMessage, Logger.MSG_ERR, "deleteUserMappingContext");
        throw e;
        }catch( NoInitialContextException e){
          String logMessage = "ADAPTER: " + name + " JNDI NoInitialContextException when deleting UserMapping. System Msg: " + e;
          logger.log(logMessage, Logger.MSG_ERR, "deleteUserMappingContext");
          throw e;
        } catch (Exception e) {
            logger.log("ADAPTER: " + name + " JNDI Exception deleting UserMapping, DN " + dn + " System Msg: " + e, Logger.MSG_ERR, "deleteUserMappingContext");
            throw new UserManagementException("Failed to delete user mapping entry.");
        }
        if(result){
        	logger.log("ADAPTER: " + name + " UserMapping deleted on, DN " + dn, Logger.MSG_INFO, "deleteUserMappingContext");
        }
    }
  }
}
