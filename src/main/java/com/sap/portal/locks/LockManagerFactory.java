package com.sap.portal.locks;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.List;
import java.util.Vector;

/**
 * Process-wide singleton that holds the configured time spans and the pool and trace shared by all
 * lock managers.
 */
public class LockManagerFactory implements ILockManagerFactory, IConfigurable {

    public static final String TRACE_ID = "Lock";

    //Pcd.Locks.LockLifespan specifies the lifespan of a lock in milliseconds.
    private static final String KEY_LOCK_LIFESPAN = "Pcd.Locks.LockLifespan";

    //Pcd.Locks.LockProtectionSpan defines the protection span of a lock in milliseconds.
    private static final String KEY_LOCK_PROTECTION_SPAN = "Pcd.Locks.LockProtectionSpan";

    //Pcd.Locks.DeleteExpiredLocks defines if expired locks are deleted by the system.
    private static final String KEY_LOCK_DELETE_EXPIRED_LOCKS = "Pcd.Locks.DeleteExpiredLocks";

    //Pcd.Locks.LocalTimeSyncTolerance specifies the tolerance time for the sync between client and server time in milliseconds.
    private static final String KEY_LOCK_TIME_SYNC_TOLERANCE = "Pcd.Locks.LocalTimeSyncTolerance";

	// Default lifespan of a lock: 72,000,000 milliseconds = 20 hours
    private static final long DEFAULT_LOCK_LIFESPAN = 72000000; //milliseconds

    // Default protection span for locks: 10 hours
    private static final long DEFAULT_LOCK_PROTECTION_SPAN = DEFAULT_LOCK_LIFESPAN/2; //milliseconds

    // Default tolerance time for the sync between client and server
    private static final int DEFAULT_LOCK_TIME_SYNC_TOLERANCE = 3600000; //milliseconds

    // Default setting for deleting expired locks
    private static final boolean DEFAULT_DELETE_EXPIRED_LOCKS = true;

	private long lockLifespan = DEFAULT_LOCK_LIFESPAN; //milliseconds

	private long lockProtectionSpan = DEFAULT_LOCK_PROTECTION_SPAN; //milliseconds

    private int lockTimeSyncTolerance = DEFAULT_LOCK_TIME_SYNC_TOLERANCE; //milliseconds

	private boolean deleteExpiredLocks = DEFAULT_DELETE_EXPIRED_LOCKS;

    private IPlPoolFactory poolFactory = null;
    private ITrace trace = null;
    private ILocation traceLocation = null;

    private static final LockManagerFactory INSTANCE = new LockManagerFactory();
    public static LockManagerFactory getInstance(){
        return INSTANCE;
    }

    /**
     * Clears the pool and trace; managers created afterwards get a null trace and fail when they
     * log.
     */
    public void shutdown(){
        poolFactory = null;
        trace = null;
	    traceLocation = null;
    }

    private LockManagerFactory(){}

    /**
     * @param poolFactory   the connection pool factory
     * @param trace         the trace used for logging
     */
    public void initialize(IPlPoolFactory poolFactory, ITrace trace) {
        this.poolFactory = poolFactory;
        this.trace = trace;
	    // The trace must not be null; this line throws NullPointerException if it is.
	    traceLocation = trace.getLocation(TRACE_ID);
        // Must come last, so LockStatements sees the pool assigned above before any LockManager
        // reads it.
        LockStatements.initialize(this.poolFactory);
    }

    /**
     * @param applID    the application ID
     * @return          a lock manager for the application
     */
    public ILockManager getLockManager(String applID) {
        return new LockManager(applID);
    }

	/**
     * @param applID                    the application ID
     * @param resourceIdsLeftToRight    not evaluated
     * @return                          a lock manager for the application
     */
    public ILockManager getLockManager(String applID, boolean resourceIdsLeftToRight) {
        return new LockManager(applID);
    }

    public String getName(){
        return "Lock Service";
    }

    /**
     * The delete-expired-locks setting is not included in this list.
     */
    public List getConfigurationParameters() {
        Vector result = new Vector();
        result.add(new IConfigurable.Parameter(KEY_LOCK_LIFESPAN, lockLifespan + ""));
        result.add(new IConfigurable.Parameter(KEY_LOCK_PROTECTION_SPAN, lockProtectionSpan + ""));
        result.add(new IConfigurable.Parameter(KEY_LOCK_TIME_SYNC_TOLERANCE, lockTimeSyncTolerance + ""));
        return result;
    }

    public void updateConfiguration(IConfiguration config){
        // Each key falls back to its default when it is absent or not a number; negative or zero
        // values are accepted as given.
        String s = config.getProperty(KEY_LOCK_LIFESPAN, DEFAULT_LOCK_LIFESPAN+"").trim();
        try {
            lockLifespan = Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            lockLifespan = DEFAULT_LOCK_LIFESPAN;
        }
        // Read on its own with no check against the lifespan, so a protection span longer than the
        // lifespan is kept.
        s = config.getProperty(KEY_LOCK_PROTECTION_SPAN, DEFAULT_LOCK_PROTECTION_SPAN+"").trim();
        try {
            lockProtectionSpan = Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            lockProtectionSpan = DEFAULT_LOCK_PROTECTION_SPAN;
        }
        s = config.getProperty(KEY_LOCK_TIME_SYNC_TOLERANCE, DEFAULT_LOCK_TIME_SYNC_TOLERANCE+"").trim();
        try {
            lockTimeSyncTolerance = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            lockTimeSyncTolerance = DEFAULT_LOCK_TIME_SYNC_TOLERANCE;
        }
        s = config.getProperty(KEY_LOCK_DELETE_EXPIRED_LOCKS, DEFAULT_DELETE_EXPIRED_LOCKS+"").trim();
        try {
            if(s != null && s.length() > 0) {
                // Exact and case-sensitive match: "TRUE" or "yes" turns deletion off, while an
                // empty value keeps the default of true.
                deleteExpiredLocks = s.equals("true");
            } else {
                deleteExpiredLocks = DEFAULT_DELETE_EXPIRED_LOCKS;
            }
        } catch (Exception e) {
            deleteExpiredLocks = DEFAULT_DELETE_EXPIRED_LOCKS;
        }
    }

	/**
	 * @return Returns the lock lifespan (milliseconds).
	 */
	public long getConfiguredLifespan() {
		return lockLifespan;
	}

	/**
	 * @return Returns the protectionSpanTime (milliseconds).
	 */
	public long getConfiguredProtectionSpan() {
		return lockProtectionSpan;
	}

    /**
     * @return      tolerance time for sync between client and server in milliseconds
     */
    public int getLocalTimeSyncTolerance() {
        return lockTimeSyncTolerance;
    }

    /**
     * By default expired locks get deleted by the system.
     */
    public boolean doDeleteExpiredLocks() {
        return deleteExpiredLocks;
    }

    /**
     * @return the trace
     */
    public ITrace getTrace(){
        return trace;
    }

	public List getApplicationIds() throws LockingException {
		return LockStatements.getInstance().getLockApplications().getAExistingApplicationIds();
	}

    /**
     * @return the trace location
     */
    public ILocation getTraceLocation() {
        return traceLocation;
    }


}
