package com.torberel.portal.security.usermanagement;
import java.util.Collection;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.InitialDirContext;

/**
 * Reads groups and roles from a directory through JNDI. Each data source has its own pool of
 * InitialDirContext connections, and every method returns its connections to the pool in a finally
 * block.
 */
public class UserPersistenceJNDI implements IUserPersistence {
   /** The logger */
   private static final Logger logger = new Logger(1, "UserPersistenceJNDI");

   /* the adapter name */
   protected String name = null;

   /**
    * Turns group IDs into Names whose string form is used as the search base.
    */
   protected NameParser parser = null;

   /** the connection pools, indexed by context: 1 for groups, 2 for roles */
   protected JndiConnectionPool[] connectionPools = new JndiConnectionPool[3];

   /** the group and role hierarchy */
   protected IGroupHierarchy groupRoleHierarchy = null;

   /**
    * One flag per pool index. When false, the methods skip all reads against that source but still
    * borrow and return a connection.
    */
   protected boolean[] dataSourceInitialized = null;

   /**
    * Populates the direct users and groups of the
    * supplied role and returns the complete IRoleEx.
    */

   public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException {
      // get connection from the correct pool
      InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":populateDirectChildGroups(role)");
      boolean destroyContext = false;

      try {

         // When the role source is not initialized nothing is read and the role is returned as
         // passed in, though a connection is still taken and released.
         if (dataSourceInitialized[2])
            readRoleContextForRoleDirectUsersAndGroups(roleContext, role, 0);
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populateDirectChildGroups");

         // Only the message is carried into UserManagementException; the original exception and
         // its stack trace are not attached.
         throw new UserManagementException(nice.getMessage());
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populateDirectChildGroups");
         throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
         // Rethrown unchanged without setting destroyContext, so the context still goes back to
         // the pool for reuse.
         throw ex;
      } finally {
         // Passing true has the pool destroy the context rather than reuse it, so a connection
         // that failed at the naming or communication level is not handed out again.
         if (destroyContext)
            connectionPools[2].releaseConnection(roleContext, true);
         else
            connectionPools[2].releaseConnection(roleContext);
      }

      return role;
   }

   /**
    * Populates the allChildGroups collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating AllChildGroups " + group.getId(), 2, "populateAllChildGroups(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateAllChildGroups(group)");
      boolean destroyContext = false;
      Name groupDN = null;
      try {
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         // Unlike populate, naming failures here are only logged and swallowed. The group comes
         // back with this collection unfilled rather than an exception reaching the caller.
         if (dataSourceInitialized[1])
            group.getAllChildGroupsCollection().addAll(groupRoleHierarchy.getAllChildGroups(groupContext, groupDN.toString()));
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populateAllChildGroups");
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populateAllChildGroups");

      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the allChildUsers collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating AllChildUsers " + group.getId(), 2, "populateAllChildUsers(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateAllChildUsers(group)");
      boolean destroyContext = false;
      Name groupDN = null;
      try {
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         if (dataSourceInitialized[1])
            group.getAllChildUsersCollection().addAll(groupRoleHierarchy.getAllChildUsers(groupContext, groupDN.toString()));
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populateAllChildUsers");
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populateAllChildUsers");

      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the directChildGroups collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating DirectChildGroups " + group.getId(), 2, "populateDirectChildGroups(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateDirectChildGroups(group)");
      boolean destroyContext = false;
      Name groupDN = null;
      try {
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         if (dataSourceInitialized[1])
            group.getDirectChildGroupsCollection().addAll(groupRoleHierarchy.getDirectChildGroups(groupContext, groupDN.toString()));
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populateDirectChildGroup");

      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populateDirectChildGroup");

      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the directChildUsers collection for the
    * supplied group and returns the complete IGroupEx.
    */
   public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating DirectChildUsers " + group.getId(), 2, "populateDirectChildUsers(IGroupEx)");

      // get connection from the correct pool
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populateDirectChildUsers(group)");
      boolean destroyContext = false;
      Name groupDN = null;
      try {
         groupDN = parser.parse(group.getId());
      } catch (NamingException ne) {
      }
      try {

         if (dataSourceInitialized[1])
            group.getDirectChildUsersCollection().addAll(groupRoleHierarchy.getDirectChildUsers(groupContext, groupDN.toString()));
      } catch (javax.naming.CommunicationException ce) {
         // The catch order differs from the other methods but has the same effect, because each
         // clause only sets the flag and logs.
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populateDirectChildUsers");

      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populateDirectChildUsers");

      } finally {
         
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      return group;
   }

   /**
    * Populates the group with all attributes, roles, group
    * memberships and namespace bag.
    */
   public IGroupEx populate(IGroupEx group) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating group " + group.getId(), 2, "populate(IGroupEx)");

      // get connections from the correct pools
      InitialDirContext groupContext = connectionPools[1].getConnection(name + 1 + ":populate(group)");
      InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":populate(group)");
      // Index 0 is null so that each context sits at the same index as its pool (1 for groups, 2
      // for roles), which is what the readers and getDirectParentGroups index by.
      InitialDirContext contextArray[] = { null, groupContext, roleContext };
      boolean destroyContext = false;

      try {
         /*
          * get ID in form "uid=user,dc=example,dc=com" to be used as base for search to find direct parent groups and roles
          */
         Name groupDN = null;
         try {
            groupDN = parser.parse(group.getId());
         } catch (NamingException ne) {
         }
         // Attributes are read first, then group membership, then direct parent groups, all from
         // the same contextArray.
         if (dataSourceInitialized[1]) {
            // read all attributes and namespace bag
            this.readContext(groupContext, group, group.getNameSpaceDataBag(), groupDN.toString(), 1);
            
            // read all groups and namespace bag
            readGroupContext(contextArray, group.getGroupDataBag(), group.getHashSet(), groupDN.toString(), 1);
            //add all grouptypeids to the collection of direct parent groups
            group.getDirectParentGroupsCollection().addAll(groupRoleHierarchy.getDirectParentGroups(contextArray, groupDN.toString(), 1));
         }
         if (dataSourceInitialized[2]) {
            // read all roles
            readRoleContextForPrincipal(roleContext, group.getDirectRolesCollection(), group.getRoleDataBag(), groupDN.toString(), group.getGroupDataBag().getGroupNames(),
               1);
         }
         // The group's display ID is derived from its parsed DN, while roles use their raw ID.
         String displayID = getIdFromDN(groupDN);

         group.setDisplayId(displayID);
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populate");
         throw new UserManagementException(nice.getMessage());
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populate");
         throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
         throw ex;
      } finally {

         // One flag covers both contexts, so a failure on either connection destroys both the
         // group and the role context instead of returning them to their pools.
         if (destroyContext) {
            connectionPools[1].releaseConnection(groupContext, true);
            connectionPools[2].releaseConnection(roleContext, true);
         } else {
            connectionPools[1].releaseConnection(groupContext);
            connectionPools[2].releaseConnection(roleContext);
         }
      }

      return group;
   }

   /**
    * Populates the role with all attributes and namespace bag.
    */
   public IRoleEx populate(IRoleEx role) throws UserManagementException {
      logger.log("ADAPTER: " + name + " Populating role " + role.getId(), 2, "populate(IUserEx)");

      // get connections from the correct pool
      InitialDirContext roleContext = connectionPools[2].getConnection(name + 2 + ":populate(role)");
      boolean destroyContext = false;

      try {
         if (dataSourceInitialized[2]) {
            // read all attributes and namespace bag
            this.readContext(roleContext, role, role.getNameSpaceDataBag(), role.getId(), 2);
         }
         // Set even when the role source is not initialized, since it needs no directory read.
         role.setDisplayId(role.getId());
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "populate");
         throw new UserManagementException(nice.getMessage());
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "populate");
         throw new UserManagementException(ce.getMessage());
      } catch (UserManagementException ex) {
         throw ex;
      } finally {
         if (destroyContext)
            connectionPools[2].releaseConnection(roleContext, true);
         else
            connectionPools[2].releaseConnection(roleContext);
      }

      return role;
   }

   /**
    * Method getAllChildUsers.
    * @param gid
    * @return Collection
    */
   public java.util.Collection getAllChildUsers(String gid) {
      InitialDirContext groupContext = null;
      boolean destroyContext = false;
      java.util.Collection tempCollection = null;
      try {

         groupContext = connectionPools[1].getConnection(name + 1 + ":getAllChildUsers(" + gid + ")");
      } catch (UserManagementException umex) {
         logger.log("ADAPTER: " + name + gid + umex, 2, "getAllChildUsers()");
         connectionPools[1].releaseConnection(groupContext);
         return null;
      }
      try {

         // The hierarchy is obtained through getGroupHierarchyObject here rather than the
         // groupRoleHierarchy field used by the populate methods.
         tempCollection = getGroupHierarchyObject().getAllChildUsers(groupContext, gid);
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "getAllChildUsers");
      } catch (javax.naming.CommunicationException ce) {
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "getAllChildUsers");
         destroyContext = true;
      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      // Returns null both when the connection cannot be obtained and when a naming or
      // communication failure occurs, so callers must handle null as well as an empty collection.
      return tempCollection;
   }

   /**
    * Method getDirectChildUsers.
    * @param gid
    * @return Collection
    */
   public java.util.Collection getDirectChildUsers(String gid) {
      InitialDirContext groupContext = null;
      boolean destroyContext = false;
      java.util.Collection tempCollection = null;
      try {

         groupContext = connectionPools[1].getConnection(name + 1 + ":getDirectChildUsers(" + gid + ")");
      } catch (UserManagementException umex) {
         logger.log("ADAPTER: " + name + gid + umex, 2, "getDirectChildUsers()");
         connectionPools[1].releaseConnection(groupContext);
         return null;
      }
      try {

         tempCollection = getGroupHierarchyObject().getDirectChildUsers(groupContext, gid);
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "getDirectChildUsers");
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "getDirectChildUsers");
      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      // Null on connection or naming failure, as in getAllChildUsers.
      return tempCollection;
   }

   /**
    * Returns all groups below the given ID, read through the group pool. The ID is passed to the
    * hierarchy as is, without being parsed into a DN first.
    */
   public java.util.Collection getAllChildGroups(String id) {
      InitialDirContext groupContext = null;
      boolean destroyContext = false;
      java.util.Collection tempCollection = null;
      try {

         groupContext = connectionPools[1].getConnection(name + 1 + ":getAllChildGroups(" + id + ")");

      } catch (UserManagementException umex) {
         logger.log("ADAPTER: " + name + id + umex, 2, "getAllChildGroups()");
         connectionPools[1].releaseConnection(groupContext);
         return null;
      }
      try {
         tempCollection = getGroupHierarchyObject().getAllChildGroups(groupContext, id);
      } catch (javax.naming.CommunicationException ce) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": CommunicationException, destroying used context: " + ce, 0, "getAllChildGroups");
      } catch (NoInitialContextException nice) {
         destroyContext = true;
         logger.log("ADAPTER " + name + ": NoInitialContextException, destroying used context: " + nice, 0, "getAllChildGroups");
      } finally {
         if (destroyContext)
            connectionPools[1].releaseConnection(groupContext, true);
         else
            connectionPools[1].releaseConnection(groupContext);
      }

      // Null on connection or naming failure, as in getAllChildUsers.
      return tempCollection;
   }

}
