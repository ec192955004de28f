package com.sap.portal.locks;

import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implementation of <code>ILock</code>.
 *
 */
public class Lock implements ILock {

  private LockManager manager = null;
  private LockManagerFactory factory = null; 
  private IPlPoolFactory poolFactory = null; 
  private LockStatements lockStatements = null;

  private LockState state = null;
  
  private String applID = null;
  private String resID = null;
  private String userID = null;
  private String sessionID = null;
  private String desc = null;

/**
 * Creates a new instance. 
 * 
 * @param applicationId    Application ID. 
 * @param resourceId       Locking resource ID. 
 * @param userId           User ID. 
 * @param sessionId        Session ID. 
 * @param description      Description for the lock purpose. Optional: May be set empty or <code>null</code>. 
 * @throws LockingException general locking exception. 
 */  
  public Lock(
      String applicationId, 
      String resourceId, 
      String userId, 
      String sessionId,
      String description
      ) throws LockingException {
    
    this.applID = applicationId;
    this.resID = resourceId;
    this.userID = userId;
    this.sessionID = sessionId;
    // A null description becomes "<no-desc>" here, so getDescription() never returns null after
    // construction; take() can later set it back to null.
    this.desc = description != null ? description : "<no-desc>";

    // Factory and statement singletons are fetched eagerly; every later method uses them without a
    // null check.
    this.factory = LockManagerFactory.getInstance(); 
    this.lockStatements = LockStatements.getInstance(); 
    this.poolFactory = this.lockStatements.getPoolFactory();

    // Every new instance starts ACTIVE even though nothing has been checked against the table yet;
    // getState() is what confirms or downgrades it.
    this.state = LockState.ACTIVE;
  } // Lock


/**
 * Creates a new persistent lock by calling the constructor <code>Lock(applicationId, resourceId, userId, sessionId, description)</code>, 
 * associates it with the given lock manager via <code>setLockManager(lockManager)</code> 
 * and inserts the lock entry into the database. 
 * 
 * @param applicationId    Application ID. 
 * @param resourceId       Locking resource ID. 
 * @param userId           User ID. 
 * @param sessionId        Session ID. 
 * @param description      Description for the lock purpose. Optional: May be set empty or <code>null</code>. 
 * @param lockManager      {@link LockManager LockManager} to associate with the lock. 
 * @throws LockingException general locking exception. 
 */  
  public Lock(
      String applicationId, 
      String resourceId, 
      String userId, 
      String sessionId,
      String description,
      LockManager lockManager
      ) throws LockingException {
    this(applicationId, resourceId, userId, sessionId, description);
    // The manager is set before the insert, so it is set even when the insert step is skipped or
    // fails.
    this.setLockManager(lockManager);

    Connection conn = null;

    // Without statements or a pool factory the lock stays an in-memory object that is ACTIVE and
    // has no table row.
    if (this.lockStatements == null || this.poolFactory == null) {
      return;
    }

    try {
      try {
        conn = this.poolFactory.getConnection();
        this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.create(): Get connection - RES_ID: ", resourceId);
      } catch (SQLException t) {
        // A connection failure marks this object INACTIVE before throwing, so a caller that keeps
        // the reference sees a lock that never became persistent.
        this.state = LockState.INACTIVE;
        throw new LockingException("Unexpected exception when executing Lock.<init>", t);
      }

      // The raw description is inserted, not the "<no-desc>" substitute held in this object.
      this.lockStatements.insert(conn, applicationId, resourceId, userId, sessionId, description);

      try {
        // The insert becomes visible to other sessions only after this commit; closing first would
        // leave the row uncommitted.
        conn.commit();

      } catch (SQLException t) {
        this.state = LockState.INACTIVE;
        throw new LockingException("Unexpected exception when executing Lock.<init>", t);
      }

    } finally {
      // The connection is closed on every path, including a failed insert, so pooled connections
      // are not leaked.
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.create(): Close connection - RES_ID: ", resourceId);
    }
    
  } // Lock


  /**
   * Associates this object with the given lock manager. 
   * 
   * @param lockManager  {@link LockManager LockManager} to associate with this object. 
   */  
  public final void setLockManager(LockManager lockManager) {
    this.manager = lockManager;
  }


/**
 * Returns the application ID for this lock. 
 * 
 * @return String 
 */  
  public String getApplicationId() {
    return this.applID;
  }


/**
 * Returns the resource ID for this lock. 
 * 
 * @return String 
 */
  public String getResourceId() {
    return this.resID;
  }


/**
 * Returns the user ID for this lock. 
 * 
 * @return String 
 */
  public String getUserId() {
    return this.userID;
  }


/**
 * Returns the session ID for this lock. 
 * 
 * @return String 
 */
  public String getSessionId() {
    return this.sessionID;
  }


/**
 * Returns the description for the purpose of this lock. 
 * 
 * @return String 
 */
  public String getDescription() {
    return this.desc;
  }


/**
 * Returns the remaining protection span of this lock. 
 * The returned time span may be negative. 
 * If the lock has expired and expired locks are configured to be deleted, 
 * the entry is removed and a <code>LockNotFoundException</code> is thrown. 
 * 
 * @return long<br> 
 * Time in milliseconds. 
 * @throws LockingException general locking exception. 
 */
  public long getRemainingProtectionSpan() throws LockingException {

    Connection conn = null;
    long startTime = System.currentTimeMillis();
    // The sync tolerance is read once per call and passed to the timestamp query, so both use the
    // same value.
    int timeSyncTolerance = this.factory.getLocalTimeSyncTolerance();

    try {
      try {
        conn = this.poolFactory.getConnection();
        this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.getRemainingProtectionSpan(): Get connection - RES_ID: ", this.resID);

        /*
         * Retrieve update time stamp. 
         */
        long currentUpdateTime = this.lockStatements.selectUpdateTime(conn, this.applID, this.resID);
        /*
         * Calculate protection time. 
         */
        long currentLifespan = this.factory.getConfiguredProtectionSpan() - (this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime() - currentUpdateTime);
        // Two values are computed: currentLifespan is returned, while timeToExpiration decides
        // deletion. Example: a 60000 ms span with a row updated 45000 ms ago gives currentLifespan
        // 15000.
        long timeToExpiration = this.lockStatements.getTimeToExpiration(currentUpdateTime);

        /*
         * If the lock has expired and expired locks are configured 
         * to be deleted, then do it now. 
         */
        if (timeToExpiration <= 0 && this.factory.doDeleteExpiredLocks()) {
          // The expired row is deleted and committed before the exception, so a later lookup of
          // this application and resource also fails.
          this.lockStatements.deleteAppRes_Expired(conn, this.applID, this.resID, currentUpdateTime);
          conn.commit();
          // This exception leaves the state unchanged; only the SQLException path sets INACTIVE
          // here.
          throw new LockNotFoundException("Object not found in lock registry: APPL_ID: " + this.applID + " RES_ID: " + this.resID);
        }

        // The value may be negative when expired locks are kept.
        return currentLifespan;

      } catch (SQLException e) {
        this.state = LockState.INACTIVE;
        throw new LockingException("Unexpected exception when executing Lock.getRemainingProtectionSpan()", e);
      }

    } finally {
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.getRemainingProtectionSpan(): Close connection - RES_ID: ", this.resID);
      this.factory.getTrace().message(3, this.factory.getTraceLocation(), "Lock.getRemainingProtectionSpan(): APP_ID: ", this.applID, " RES_ID: ", this.resID, " TIME: " + (System.currentTimeMillis() - startTime), "[ms]");
    }
  } // getRemainingProtectionSpan


/**
 * Returns the time span in milliseconds that this lock
 * remains valid before it expires. 
 * The returned time span may be negative. 
 * If the lock has expired and expired locks are configured to be deleted, 
 * the entry is removed, the lock becomes inactive and <code>0</code> is returned. 
 * It is recommended to call the method {@link #getState() getState()} 
 * before using this lock. 
 * 
 * @return long
 * @throws LockingException general locking exception
 */
   public long getRemainigLifespan() throws LockingException {

    Connection conn = null;
    long startTime = System.currentTimeMillis();
    
    try {
      /*
       * Retrieve timestamp and execute standardized calculation!
       * See method getTimeToExpiration()
       */
      conn = this.poolFactory.getConnection();
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.getRemainigLifespan(): Get connection - RES_ID: ", this.resID);
      long updateTime = this.lockStatements.selectUpdateTime(conn, this.applID, this.resID);
      // The same getTimeToExpiration() rule used in getRemainingProtectionSpan() is reused here,
      // so both methods agree on when a lock has expired.
      long timeToExpiration = this.lockStatements.getTimeToExpiration(updateTime);

      /*
       * If the timespan is not positive and expired locks 
       * are configured to be deleted, then do it now. 
       */
      if (timeToExpiration <= 0 && this.factory.doDeleteExpiredLocks()) {
        this.lockStatements.deleteAppRes_Expired(conn, this.applID, this.resID, updateTime);
        conn.commit();
        // Unlike getRemainingProtectionSpan(), the expired case reports 0 and marks the object
        // INACTIVE instead of throwing.
        this.state = LockState.INACTIVE;
        timeToExpiration = 0;
      }

      return timeToExpiration;

    } catch (SQLException e) {
      this.state = LockState.INACTIVE;
      throw new LockingException("Unexpected exception when executing Lock.getRemainigLifespan()", e);

    } finally {
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.getRemainigLifespan(): Close connection - RES_ID: ", this.resID);
      this.factory.getTrace().message(3, this.factory.getTraceLocation(), "Lock.getRemainigLifespan(): APP_ID: ", this.applID, " RES_ID: ", this.resID, " TIME: " + (System.currentTimeMillis() - startTime), "[ms]");
    }

  } // getRemainigLifespan (Calculates the time span the lock is valid)



/**
 * Returns the current state of this lock. 
 * This method provides transparent information on locks. 
 * The user may want to check the lock state before (a) accessing the lock object 
 * and (b) using the lock.  
 * 
 * @return {@link com.sap.portal.locks.LockState com.sap.portal.locks.LockState} 
 * @throws LockingException general locking exception
 */
  public LockState getState() throws LockingException {

    // Only an ACTIVE lock queries the table; INACTIVE and BROKEN are final for this object and
    // come back without database access.
    if (this.state.equals(LockState.ACTIVE)) {
      Connection conn = null;
      long startTime = System.currentTimeMillis();
      
      try {
        conn = this.poolFactory.getConnection();
        this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.getState(): Get connection - RES_ID: ", this.resID);

        ILock lock = this.lockStatements.selectSingleByAppRes(conn, this.manager, this.applID, this.resID); 
        // The commit ends the read transaction so the pooled connection goes back with no open
        // transaction.
        conn.commit();

        if (lock == null) {
          this.state = LockState.INACTIVE;

        } else if (!this.userID.equals(lock.getUserId()) || !this.sessionID.equals(lock.getSessionId())) {
          this.state = LockState.BROKEN;
        }

      } catch (SQLException e) {
        // A database error here leaves the state as it was, unlike the lifespan methods, which set
        // INACTIVE.
        throw new LockingException("Unexpected exception when executing Lock.getState()", e);

      } finally {
        this.lockStatements.closeConnection(conn);
        this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.getState(): Close connection - RES_ID: ", this.resID);
        this.factory.getTrace().message(3, this.factory.getTraceLocation(), "Lock.getState(): APP_ID: ", this.applID, " RES_ID: ", this.resID, " TIME: " + (System.currentTimeMillis() - startTime), "[ms]");
      }
    }

    return this.state;
  } // getState


/** 
 * For this method, we have two independent DB actions:
 * <ol>
 * <li>Select the lock
 * <li>Update the lock if it is active - i.e. the state is ACTIVE
 * </ol>
 * 
 *
 * @param   userId user ID
 * @param   sessionId session ID
 * @return  LockState
 * @throws LockingException
 */  
  public LockState getStateAndRefresh(String userId, String sessionId) throws LockingException {

    if (userId == null || userId.length() == 0) {
      throw new LockingException("Lock.getStateAndRefresh(): user ID not set");
    }

    if (sessionId == null) {
      throw new LockingException("Lock.getStateAndRefresh(): session ID not set");
    }

    // getState() may already have opened and closed its own connection, so the select and the
    // update below are separate transactions.
    LockState state = this.getState();

    if (state == LockState.ACTIVE) {
      // Only an ACTIVE state refreshes, and the state returned is the one read before the refresh,
      // not after it.
      this.refresh(userId, sessionId);
    } 

    return state; 
  }
  

  /**
   * Refreshes the lock by updating its timestamp in the database table 
   * for the given user ID and session ID. 
   * 
   * @throws LockingException general locking exception
   */
  public void refresh(String userId, String sessionId) throws LockingException {
    
    Connection conn = null;
    long startTime = System.currentTimeMillis();
    
    if (userId == null || userId.length() == 0) {
      throw new LockingException("Lock.refresh(): user ID not set");
    }

    if (sessionId == null) {
      throw new LockingException("Lock.refresh(): session ID not set");
    }

    try {
      conn = this.poolFactory.getConnection();
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.refresh(): Get connection - RES_ID: ", this.resID);

      // The update matches application, resource, user and session, so only the owning session can
      // extend the timestamp.
      int changedRows = this.lockStatements.updateTime(conn, this.applID, this.resID, userId, sessionId);

      // The exception is thrown with no commit, and the zero-row update is simply discarded when
      // the connection closes.
      if (changedRows == 0) {      
        throw new LockingException("Lock object not refreshed APPL_ID: " + this.applID + " RES_ID: " + this.resID + " USER: " + userId + " SESSION: " + sessionId);
      }
      
      conn.commit();

    } catch (SQLException t) {
      throw new LockingException("Unexpected exception when executing Lock.refresh()", t);

    } finally {
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.refresh(): Close connection - RES_ID: ", this.resID);
      this.factory.getTrace().message(3, this.factory.getTraceLocation(), "Lock.refresh(): APPL_ID: ", this.applID, " RES_ID: ", this.resID, " USER: ", userId, " SESSION: " + sessionId, " TIME: " + (System.currentTimeMillis() - startTime) + "[ms]");
    }

  }



/**
 * Releases this lock and deletes the entry from the database. 
 * The only condition for <code>release()</code> to succeed 
 * is, that the given user ID and session ID are the same 
 * as the corresponding entries in the table. 
 * This means only the owner with the same user ID and session ID is able to delete the entry.
 * 
 * @throws LockingException general locking exception
 */
  public void release(String userId, String sessionId) throws LockingException {

    Connection conn = null;
    long startTime = System.currentTimeMillis();
    
    if (userId == null || userId.length() == 0) {
      throw new LockingException("Lock.release(): user ID not set");
    }

    if (sessionId == null) {
      throw new LockingException("Lock.release(): session ID not set");
    }

    // The object is set to BROKEN before the delete, so any failure below leaves it BROKEN; it
    // becomes INACTIVE only after a successful delete.
    this.state = LockState.BROKEN;
    
    try {
      conn = this.poolFactory.getConnection();
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.release(): Get connection - RES_ID: ", this.resID);

      /*
       * Executed with specific userId and sessionID parameters
       */
      int changedRows = this.lockStatements.deleteAppRes_UserSession(conn, this.applID, this.resID, userId, sessionId);

      // Exactly one row must go. Zero rows means the caller is not the owner, and more than one is
      // rolled back as well.
      if (changedRows != 1) {
        // A rollback failure is only traced so that the release exception below still reaches the
        // caller.
        try { conn.rollback(); } catch (SQLException ti) { this.factory.getTrace().severe(this.factory.getTraceLocation(), ti, ti); }
        throw new LockingException("Lock object not released APPL_ID: " + this.applID + " RES_ID: " + this.resID + " USER: " + userId + " SESSION: " + sessionId);
      }

      this.state = LockState.INACTIVE;
      conn.commit();

    } catch (SQLException t) {
      throw new LockingException("Unexpected exception when executing Lock.release()", t);

    } finally {
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.release(): Close connection - RES_ID: ", this.resID);
      this.factory.getTrace().message(3, this.factory.getTraceLocation(), "Lock.release(): APPL_ID: ", this.applID, " RES_ID: ", this.resID, " USER: ", userId, " SESSION: " + sessionId, " TIME: " + (System.currentTimeMillis() - startTime) + "[ms]");
    }

  }


  
/** 
 * Takes the lock if its protection span has elapsed, 
 * using <code>take(userId, sessionId, description, administrativeMode)</code>.
 * 
 * @throws LockingException general locking exception
 * @throws LockNotOwnerException the lock cannot be taken because it is owned by an other user or session
 */
 public ILock take(String userId, String sessionId, String description) throws LockingException {


    if (userId == null || userId.length() == 0) {
      throw new LockingException("Lock.take(): user ID not set");
    }

    if (sessionId == null) {
      throw new LockingException("Lock.take(): session ID not set");
    }

    long lifespan = this.getRemainingProtectionSpan();    
    // Once the protection span has elapsed, ownership is overwritten through the administrative
    // path whoever the current owner is.
    if (lifespan <= 0) {
      return this.take(userId, sessionId, description, true);
    } 

    /*
     * Lock is still protected and owned by another user or session.
     */
    throw new LockNotOwnerException("Lock is owned by other user or session", this.userID, lifespan + "", false);
  }


/** 
 * In administrative mode the lock is re-assigned by overwriting the existing 
 * user ID, session ID and description, regardless of the current owner. 
 * Otherwise <code>take(userId, sessionId, description)</code> is used.
 * 
 * @throws LockingException general locking exception
 * @throws LockNotFoundException the lock object corresponding to this lock cannot be found in the registry
 */
 public ILock take(String userId, String sessionId, String description, boolean administrativeMode) throws LockingException {

    Connection conn = null;
    long startTime = System.currentTimeMillis();

    if (userId == null || userId.length() == 0) {
      throw new LockingException("Lock.take(): user ID not set");
    }

    if (sessionId == null) {
      throw new LockingException("Lock.take(): session ID not set");
    }

    // A false flag leads to the protection-span check; that method calls back with true, so the
    // two overloads do not recurse without end.
    if (administrativeMode != true) {
      return this.take(userId, sessionId, description);
    }

    try {
      conn = this.poolFactory.getConnection();
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.take(): Get connection - RES_ID: ", this.resID);
      // The update is keyed only by application and resource, which is what lets it override any
      // current owner.
      int changedRows = this.lockStatements.updateUserSessionDesc(conn, this.applID, this.resID, userId, sessionId, description);

      if (changedRows != 1) {
        throw new LockNotFoundException("Object not found in lock registry: APPL_ID: " + this.applID + " RES_ID: " + this.resID);
      }

      // Local fields change only after exactly one row was updated, and before commit; if the
      // commit fails, this object already shows the new owner.
      this.userID = userId;
      this.sessionID = sessionId;
      // The description is stored as given, so it can become null here despite the constructor
      // default.
      this.desc = description;
      this.state = LockState.ACTIVE;

      conn.commit();
      return this;

    } catch (SQLException t) {
      throw new LockingException("Unexpected exception when executing Lock.take()", t);

    } finally {
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.take(): Close connection - RES_ID: ", this.resID);
      this.factory.getTrace().message(3, this.factory.getTraceLocation(), "Lock.take(): APPL_ID: ", this.applID, " RES_ID: ", this.resID, " USER: ", userId, " SESSION: " + sessionId, " TIME: " + (System.currentTimeMillis() - startTime) + "[ms]");
    }

  }

} // Lock
