package com.torberel.portal.security.usermanagement;

import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.InitialDirContext;

/**
 * JNDI based persistence adapter for users, groups and roles.
 * Connection pools and initialization flags are indexed by context type:
 * 0 = user, 1 = group, 2 = role.
 */
public class UserPersistenceJNDI implements IUserPersistence {

  // the logging and tracing instance
  private static final Logger logger = new Logger(1, "UserPersistenceJNDI");

  protected String name = null;  // the instance name of the persistence adapter

  /**
   * The index is the context type: 0 user, 1 group, 2 role.
   */
  protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3];  // array of 3 connection pools (for user, group , role)

  protected IDataSource dataSource = null; // the datasource

  protected IGroupHierarchy groupRoleHierarchy = null; // the interface to get the correct role group hierarchy

  /**
   * Each index is a context type (0 user, 1 group, 2 role). An entry that is false makes the
   * matching operations skip the directory or throw.
   */
  protected boolean[] dataSourceInitialized = null; // flag, if the datasource is initialized for the requestetd contexttype (user, group , role)

  /**
   * These are the role defaults used by createRole when the datasource defines no role object
   * class or naming attribute.
   */
  public static String ROLE_OBJECTCLASS_DEFAULT = "groupofuniquenames";
  public static String ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT = "cn";


  /**
   * Helper Method, which creates a user object in a directory.
   *
   * @param userId The users primary key.
   * @param password The Users password.
   * @param initialAttributes The initial user attributes keys and values
   *
   * @throws UserManagementException if modification of the user store fails
   */
  public void createUser(String userId, String password, Map initialAttributes) throws UserManagementException {
    boolean destroyContext = false;
    String userDn = null;

    // This check runs before any connection is taken, so throwing here needs no release.
    if (ServiceUserFactory.isServiceUser(userId)) {
      logger.log("ADAPTER: " + this.name + " User " + userId + " is an existing service user and cannot be created", 0,"createUser");
      throw new UserManagementException("Service user " + userId + " already exists.");
    }

    // The password and requiredattributeN entries put into this map below are removed again right
    // after createSubEntry returns.
    Map mappedAttributes = this.dataSource.getAttributeMap(0);

    // The connection is taken before the initialization and configuration checks, so every early
    // exit below has to release it before throwing. The tag combines the adapter name, the context
    // type and the method. For example, name ldap1 gives "ldap10:createUser()".
    InitialDirContext userContext = this.connectionPools[0].getConnection(this.name + 0 + ":createUser()");

    if (!this.dataSourceInitialized[0]) {
      logger.log("ADAPTER: " + this.name + " User " + userId + " not created", 0,"createUser");
      this.connectionPools[0].releaseConnection(userContext);
      throw new UserManagementException("Could not create user, Adapter not initialized");
    }
    String userObjectClass = this.dataSource.getDefaultObjectClass(0);
    String userNamingAttribute = this.dataSource.getDefaultNamingAttribute(0);
    String userRelDn = this.dataSource.getCreationRelDn(0);
    // A missing creation relative DN is treated as empty, and the entry is created directly below
    // the context root.
    if (userRelDn == null) userRelDn = "";
    if ((userObjectClass != null) && (userNamingAttribute != null)) {

      if (this.dataSource.getServerType(0).equals("MS-ADS")){
            // some extra stuff for AD: quoted password as unicode bytes without the byte order mark
            String quotedPassword = "\"" + password + "\"";
            try {
                // Java's "Unicode" charset writes two bytes per character after a two-byte byte
                // order mark, and the loop copies everything except those first two bytes. For
                // example, the password ab is quoted to "ab", which is 4 characters and 10 encoded
                // bytes, so 8 bytes are stored.
                byte[] _bytes = quotedPassword.getBytes("Unicode");
                byte[] bytes = new byte[_bytes.length-2];
                for (int i = 0; i < _bytes.length-2; i++){
                  bytes[i] = _bytes[i+2];
                } // end for
                initialAttributes.put("password", bytes);
            } catch(Exception e){
                logger.log("Adapter:UserPersistenceJNDI: no unicoded password",0,"createUser");
            }
      } else {
        initialAttributes.put("password", password);
      } // end else ads

      // get the correct  name for the password attribute
      String physicalPasswordAttribute = this.dataSource.getPasswordAttribute(0);
      // This maps the logical key "password" to the directory's own password attribute name, when
      // the datasource defines one.
      if (physicalPasswordAttribute != null) {
        mappedAttributes.put("password", physicalPasswordAttribute);
      }

    		// Now we have to add some special attributes
    		//get the additional required attributes
		    String additionalRequiredAttributes = this.dataSource.getAdditionalRequiredAttributes(0);
		    
        //used as counter for the attribute count
        int i =0;
        
        // The setting is a comma separated list with each token trimmed. For example, "sn, mail"
        // gives sn and mail. A mapped attribute gets the user id only if the caller supplied no
        // value. An unmapped one gets a made-up key, requiredattribute0, requiredattribute1 and so
        // on, in both maps.
        if ((additionalRequiredAttributes != null) && (!additionalRequiredAttributes.equalsIgnoreCase(""))){
        StringTokenizer raTokenizer = new StringTokenizer(additionalRequiredAttributes,",");
        
        while (raTokenizer.hasMoreTokens()) {
          String additionalRequiredAttribute = raTokenizer.nextToken().trim();
          
          //find the mapped key
          String additionalRequiredKey = getKeyForValue(mappedAttributes,additionalRequiredAttribute);
          
          if (additionalRequiredKey != null) {
          	//the key was found so we put in some information of the user if nothing was initialized before
          	if (initialAttributes.get(additionalRequiredKey)==null) {
          	  initialAttributes.put(additionalRequiredKey, userId);
          	}
          } else {
          	//the attribute is not mapped to a key so we report it with a special key
            mappedAttributes.put("requiredattribute"+i, additionalRequiredAttribute);
          	initialAttributes.put("requiredattribute"+i, userId);
          	// i counts the made-up keys, so the cleanup loop after creation removes exactly
          	// requiredattribute0 to requiredattribute(i-1).
          	i++;
          }
        } // end while
        } //end if      
      try {
        userDn = this.createSubEntry(userContext, userRelDn, userId, userObjectClass, userNamingAttribute, initialAttributes, 0);
        //remove password mapping to avoid conflicts
        mappedAttributes.remove("password");
        
        //remove special mapping to avoid conflicts
        for (int y=0; y<i; y++)
        {
          	mappedAttributes.remove("requiredattribute"+y);
        }
        
        
        
      } catch (NoInitialContextException nice) {
        // A naming or communication failure marks the connection as broken. The finally block then
        // discards it instead of returning it to the pool. Every other exit returns it normally.
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying the used context: " + nice,0,"createUser");
        throw new UserManagementException(nice.getMessage());
      } catch (CommunicationException ce) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": ComunicationException: destroying the used context: " + ce,0,"createUser");
        throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
        // This rethrows unchanged, so the connection goes back to the pool normally in finally.
        throw ex;
      } finally {
        if (destroyContext) {
          this.connectionPools[0].releaseConnection(userContext, true);
        } else {
          this.connectionPools[0].releaseConnection(userContext);
        }
      }
    } else {
      // This is reached when the datasource lacks a default user object class or naming attribute.
      // The connection is returned before throwing.
      logger.log("ADAPTER: " + this.name + " User " + userId + " not created", 0,"createUser");
      this.connectionPools[0].releaseConnection(userContext);
      throw new UserManagementException("Could not create user, LDAP default user objectClass or LDAP default user naming attribute not defined");
    }
  }

  /**
   * Helper Method, which creates a role object in the directory
   *
   * @param roleID The role name.
   */
  public void createRole(String roleID) throws UserManagementException {
    String roleDN = null;
    boolean destroyContext = false;
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":createRole()");
    try {
      // When the role context is not initialized, nothing is created and no exception is thrown.
      // The connection is still released in finally.
      if (this.dataSourceInitialized[2]) {
        // createEntry is tried first. Only when it returns null is the role created as a sub entry
        // directly below the role context root.
        roleDN = this.createEntry(roleContext, roleID, 2);
        if (roleDN != null) {
          logger.log("ADAPTER: " + this.name + " Role " + roleID + " created", 2, "updateRoleContext");
        } else {
          String roleObjectClass = this.dataSource.getDefaultObjectClass(2);
          String roleNamingAttribute = this.dataSource.getDefaultNamingAttribute(2);
          if ((roleObjectClass != null) && (roleNamingAttribute != null)) {
            roleDN = this.createSubEntry(roleContext, "", roleID, roleObjectClass, roleNamingAttribute, 2);
          } else {
            logger.log("ADAPTER: " + this.name + " Could not read the defaultObjectclass and/or the defaultnamingattribute for roles. Please maintain those values in the corresponding properties file", 1, "createRole(String roleID)");
            // This falls back to the class constants when the datasource defines no role object
            // class or naming attribute.
            roleDN = this.createSubEntry(roleContext, "", roleID, ROLE_OBJECTCLASS_DEFAULT, ROLE_OBJECTCLASS_NAMINGATTRIBUTE_DEFAULT, 2);
          }
          if (roleDN == null) {
            logger.log("ADAPTER: " + this.name + " Role " + roleID + " not created", 0, "createRole");
          }
        }
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying the used context: " + nice,0, "createRole");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommunicationException : destroying the used context: " + ce,0,"createRole");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
  }

  /**
   * Method to delete a role
   *
   * @param roleID - The id of the role to delete
   *
   * @throws UserManagementException if the deletion of the role fails.
   */
  public void deleteRole(String roleID) throws UserManagementException {

    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":deleteRole()");

    boolean roleDeleted = false;

    // If roles are not initialized, deletion is a silent no-op.
    if (this.dataSourceInitialized[2]) {

      try {
        roleDeleted = this.deleteEntry(roleContext, roleID, 2);

        if (roleDeleted == false) {
          logger.log("ADAPTER: " + this.name + " Role " + roleID + " not deleted", 0,"deleteRole");
          // The connection is released here because the throw below leaves the method before the
          // release at the end.
          this.connectionPools[2].releaseConnection(roleContext);
          throw new UserManagementException("ADAPTER: " + this.name + " Role " + roleID + " not deleted");
        } else {
          logger.log("ADAPTER: " + this.name + " Role " + roleID + " deleted", 2, "deleteRole");
        }
      } catch (NoInitialContextException nice) {
        // The broken connection is discarded before the exception is rethrown. The release at the
        // end of the method is not reached on this path.
        this.connectionPools[2].releaseConnection(roleContext, true);
        logger.log("ADAPTER " + this.name + ": role not deleted, NoInitialContextException: destroying context: " + nice,0,"deleteRole");
        throw new UserManagementException("ADAPTER: " + this.name + " Role " + roleID + " not deleted");
      } catch (CommunicationException ce) {
        this.connectionPools[2].releaseConnection(roleContext, true);
        logger.log("ADAPTER " + this.name + ": role not deleted, CommunicationException: destroying context: " + ce,0,"deleteRole");
        throw new UserManagementException("ADAPTER: " + this.name + " Role " + roleID + " not deleted");
      }
    }

    // This is reached on the success path and on the not-initialized path.
    this.connectionPools[2].releaseConnection(roleContext);
  }

  /**
   * Method to check the status of the persistence adapter connections.
   * Not implemented; always returns false.
   *
   * @return false
   */
  public boolean isOK() {
    return false;
  }

  /**
   * Method to check the equality of two jndiadapters.
   * Not implemented; always returns false.
   *
   * @return false
   */
  public boolean equals(Object adapter) {
    return false;
  }

  /**
   * Method to get the name of a persistence adapter, which was configured in the
   * Namespace Attribute Mapping File
   *
   * @return the configured id of the persistence adapter
   */
  public String getDataSourceId() {
    return this.name;
  }



  /**
   * Mehtod to delete a user object from a directory.
   * Not supported by this adapter.
   *
   * @param user The user to delete
   *
   * @throws UserManagementException always
   */

  public void deleteUser(IUserEx user) throws UserManagementException {
    throw new UserManagementException("This feature is not implemented for this adapter");
  }

  /**
   * A helper method to check if the handed over primary key of a user
   * is valid in one of the directories of the datasource (bied by this persistence adapter).
   *
   * @param id - the primary key of a user
   *
   * @return the primary key of the user, or null if the user was not found
   */
  public String checkUser(String id) {
    boolean destroyContext = false;
    String result = null;
    InitialDirContext userContext = null;
    try {
      userContext = this.connectionPools[0].getConnection(this.name + 0 + ":checkUser()");
    } catch (UserManagementException umex) {
      logger.log("ADAPTER: " + this.name + id + umex, 0,"checkUser()");
      this.connectionPools[0].releaseConnection(userContext);
      return null;
    }
    if (this.dataSourceInitialized[0]) {
      try {
         // The result is the primary key, which can differ from id when id was found as an
         // alternative id. Naming and communication failures are logged and give null instead of
         // an exception.
         result = this.getPrimaryKeyEntry(userContext, id, 0); // result = primary key of the given id (can be an alternative id or primary id.
      } catch (NoInitialContextException nice) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, 0, "checkUser");
      } catch (CommunicationException ce) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + ce, 0, "checkUser");
      }
    }
    if (destroyContext) {
      this.connectionPools[0].releaseConnection(userContext, true);
    } else {
      this.connectionPools[0].releaseConnection(userContext);
    }
    return result;
  }

  /**
   * A helper method to check if the handed over primary key of a group
   * is valid in one of the directories of the datasource (bied by this persistence adapter).
   *
   * @param id - the primary key of a group
   *
   * @return true, if the group exists, otherwise false
   */
  public boolean checkGroup(String id) {
    boolean destroyContext = false;
    InitialDirContext groupContext = null;
    try {
      groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":checkGroup()");
    } catch (UserManagementException umex) {
      logger.log("ADAPTER: " + this.name + id + umex, 2, "checkGroup()");
      this.connectionPools[1].releaseConnection(groupContext);
      return false;
    }
    boolean result = false;
    // A null id gives false without any directory lookup.
    if (id != null) {
      if (this.dataSourceInitialized[1]) {
        try {
          if (this.getDN(groupContext, id, false, 1) != null) result = true;
        } catch (NoInitialContextException nice) {
          destroyContext = true;
          logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, 0, "checkGroup");
        } catch (CommunicationException e) {
          destroyContext = true;
          logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + e, 0, "checkGroup");
        }
      }
    }
    if (destroyContext) {
      this.connectionPools[1].releaseConnection(groupContext, true);
    } else {
      this.connectionPools[1].releaseConnection(groupContext);
    }
    return result;
  }

  /**
   * A helper method to check if the handed over primary key of a role
   * is valid in one of the directories of the datasource (bied by this persistence adapter).
   *
   * @param id - the primary key of a role
   *
   * @return true, if the role exists, otherwise false
   */
  public boolean checkRole(String id) {
    boolean result = false;
    boolean destroyContext = false;
    InitialDirContext roleContext = null;
    try {
      roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":checkRole()");
    } catch (UserManagementException umex) {
      logger.log("ADAPTER: " + this.name + id + umex, 2, "checkGroup()");
      this.connectionPools[2].releaseConnection(roleContext);
      return false;
    }
    if (this.dataSourceInitialized[2]) {
      try {
        // Any non-null DN counts as existing. Connection failures are logged and give false.
        if (this.getDN(roleContext, id, false, 2) != null) result = true;
      } catch (NoInitialContextException nice) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, 0, "checkRole");
      } catch (CommunicationException ce) {
        destroyContext = true;
        logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + ce, 0, "checkRole");
      }
    }
    if (destroyContext) {
      this.connectionPools[2].releaseConnection(roleContext, true);
    } else {
      this.connectionPools[2].releaseConnection(roleContext);
    }
    return result;
  }

  /**
   * Method to populate a user with technical ID (userid) and with the direct assigned groups and roles.
   *
   * @param user - the user object (only with technical userid),
   *              which will be populated with the users direct assigned groups and roles
   *
   * @return the userobject (populated with groups and roles)
   *
   * @throws UserManagementException if the user objekt can not be populated.
   */
  public IUserEx populate(IUserEx user) throws UserManagementException {

    logger.log("ADAPTER: " + this.name + " Populating user " + user.getId(), 2, "populate(IUserEx)");

    // creation of users requested context and populate a context array with all three requested contexts.
    InitialDirContext userContext = this.connectionPools[0].getConnection(this.name + 0 + ":populate(user)");
    InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":populate(user)");
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populate(user)");
    // The array order must match the context type indices 0, 1, 2, because the callees receive it
    // together with a context type.
    InitialDirContext[] contextArray = {userContext, groupContext, roleContext};

    boolean destroyContext = false;

    try {
    // Service users and super admin users skip the user and group reads but still get their direct
    // roles below.
    if ((!user.isServiceUser()) && (!user.isSuperAdminUser())) {

      // variable to store a altid, which was acquired in the altid search
      String givenUid;

      // first step is to fill the user data bag (attributes)
      if (this.dataSourceInitialized[0]) {  // try to read the user object with the following attributes: altid list, persid, logon.
        // if a given id (user.getId) will be found in the alternative id list, givenUid will be filled with an entry from the altid list; if it will be found via primary and/or logon (e.g. uid,logon), the given id will be filled into givenUid
        givenUid = this.readContext(userContext, user, user.getNameSpaceDataBag(), user.getId(), 0);

        // check, if the givenUid was found in the alternative id list - if yes, then replace given value with the alternative one:
        if (givenUid != null) user.setId(givenUid);
      }

      // the second step is to fill the user/group datasource bag and direct parent groups collection

      // for the creation of the direct parent group collection and the fill of the group data bag
      // we have to have read the user object previously

      if ((this.dataSourceInitialized[1]) && (this.dataSourceInitialized[0]))  {
        // read groups and fill the groupDataBag:
        this.readGroupContext(contextArray, user.getGroupDataBag(), user.getHashSet(), user.getId(), 0);
        // now fill the direct Parent groups collection (only the parent groups)
        Collection parentGroups = this.groupRoleHierarchy.getDirectParentGroups(contextArray, user.getId(), 0);
        user.getDirectParentGroupsCollection().addAll(parentGroups);
      }
    }
      // Storing the users direct role information, also for service users and super admin users
      if (this.dataSourceInitialized[2]) {
        // This runs after the group step because it takes the group names collected in the group
        // data bag. Service and super admin users reach it with an empty or unchanged group bag,
        // since their user and group reads are skipped.
        this.readRoleContextForPrincipal(roleContext, user.getDirectRolesCollection(), user.getRoleDataBag(), user.getId(), user.getGroupDataBag().getGroupNames(), 0);
      }

      // This is set only after readContext may have replaced the id, so the display id is the
      // resolved id and not necessarily the one passed in.
      user.setDisplayId(user.getId());

    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADPATER " + this.name + ": NoInitialContextException: destroying used context: " + nice, 0, "populateUser");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommunicationException : destroying used context: " + ce, 0, "populateUser");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[0].releaseConnection(userContext, true);
        this.connectionPools[1].releaseConnection(groupContext, true);
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[0].releaseConnection(userContext);
        this.connectionPools[1].releaseConnection(groupContext);
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }

    return user;
  }

  /**
   * Method to populate all child groups of a role.
   *
   * @param role - a role which should be filled with its child groups
   *
   * @return the role object (filled with child groups)
   *
   * @throws UserManagementException if the population of the role fails
   */
  public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException {
    InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":populateAllChildGroups(role)");
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populateAllChildGroups(role)");
     boolean destroyContext = false;
    try {
      if (this.dataSourceInitialized[2]) {
        // Both the group and role connections are passed, but only the role initialization flag is
        // checked.
        this.readRoleContextForRoleAllGroups(groupContext, roleContext, role, 0);
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, 0, "populateAllChildGroups");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommuniationException: destroying used context: " + ce, 0, "populateAllChildGroups");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[1].releaseConnection(groupContext, true);
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[1].releaseConnection(groupContext);
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
    return role;
  }

  /**
   * Method to populate the collection of all child users of a role.
   *
   * @param role - a Role object, which should be enriched with users
   *
   * @return enriched role object
   *
   * @throws UserManagementException
   */
  public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException {
    InitialDirContext groupContext = this.connectionPools[1].getConnection(this.name + 1 + ":populateAllChildUsers(role)");
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populateAllChildUsers(role)");
     boolean destroyContext = false;
    try {
      if (this.dataSourceInitialized[2]) {
        // Both the group and role connections are passed, but only the role initialization flag is
        // checked.
        this.readRoleContextForRoleAllUsers(groupContext, roleContext, role, 0);
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException: destroying used context: " + nice, 0, "populateAllChildUsers");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": CommunicationException: destroying used context: " + ce, 0, "populateAllChildUsers");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[1].releaseConnection(groupContext, true);
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[1].releaseConnection(groupContext);
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
    return role;
  }

  /**
   * Method to populate the collection of all direct child users and groups of a role.
   *
   * @param role - a Role object, which should be enriched with direct user and groups
   *
   * @return enriched role object
   *
   * @throws UserManagementException
   */
  public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException {
    InitialDirContext roleContext = this.connectionPools[2].getConnection(this.name + 2 + ":populateDirectChildUsers(role)");
    boolean destroyContext = false;
    try {
      if (this.dataSourceInitialized[2]) {
        // Only the role connection is needed here, so only that pool is used.
        this.readRoleContextForRoleDirectUsersAndGroups(roleContext, role, 0);
      }
    } catch (NoInitialContextException nice) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + nice, 0, "populateDirectChildUsers");
      throw new UserManagementException(nice.getMessage());
    } catch (CommunicationException ce) {
      destroyContext = true;
      logger.log("ADAPTER " + this.name + ": NoInitialContextException, destroying used context: " + ce, 0, "populateDirectChildUsers");
      throw new UserManagementException(ce.getMessage());
    } catch (UserManagementException ex) {
      throw ex;
    } finally {
      if (destroyContext) {
        this.connectionPools[2].releaseConnection(roleContext, true);
      } else {
        this.connectionPools[2].releaseConnection(roleContext);
      }
    }
    return role;
  }


}
