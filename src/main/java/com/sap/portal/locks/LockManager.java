package com.sap.portal.locks;

import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lock manager bound to a single application ID.
 */
public class LockManager implements ILockManager {

    /**
     * Fixed for the life of this manager; every query and every created lock is scoped to this
     * application ID.
     */
    private String applID = null;

    private LockManagerFactory factory = null;
    private IPlPoolFactory poolFactory = null;
    private LockStatements lockStatements = null;

    /**
     * @param applID    the application ID the locks belong to
     */
    public LockManager(String applID) {
        this.applID = applID;
        // The factory and statements are process-wide singletons, so this manager only sees a
        // working pool and trace after LockManagerFactory.initialize() has run.
        factory = LockManagerFactory.getInstance();
        lockStatements = LockStatements.getInstance();
        // The pool is captured once here, so a manager built before initialize() keeps whatever
        // pool LockStatements held at that moment.
        poolFactory = lockStatements.getPoolFactory();
    }

    /**
     * @return the application ID
     */
    public String getApplicationId() {
        return applID;
    }

    /**
     * Returns the configured lock protection span in milliseconds.
     *
     * @return the lock protection span
     */
    public long getConfiguredProtectionSpan() {
        return factory.getConfiguredProtectionSpan();
    }

    /**
     * Returns the configured lock life span in milliseconds.
     *
     * @return the lock life span
     */
    public long getConfiguredLockLifespan() {
        return factory.getConfiguredLifespan();
    }

    /**
     * Creates and returns a new lock object for the parameters provided.<br/>
     *
     * @param resourceId            the resource ID
     * @param userId_withNamespace  the user ID
     * @param session               the session ID
     * @param description           the lock description
     * @return                      the resulting lock
     * @throws LockingException     thrown if no lock was created
     */
    public ILock create(String resourceId, String userId_withNamespace, String session, String description) throws LockingException {

        // Taken before validation so the trace time covers the whole call, including a failed
        // attempt.
        final long start = System.currentTimeMillis();
        String user = userId_withNamespace;
        if(resourceId == null || resourceId.length() == 0) throw new LockingException("Lock.create(): resource ID not set");
        if(user == null || user.length() == 0) throw new LockingException("Lock.create(): user ID not set");
        // An empty session is accepted here, unlike an empty resource or user; only null is
        // rejected.
        if(session == null) throw new LockingException("Lock.create(): session ID not set");

        // The finally block traces the call whether the Lock constructor succeeds or throws.
        try {
            return new Lock(this.applID, resourceId, user, session, description, this);

        } finally {
            factory.getTrace().message(3, factory.getTraceLocation(), "Lock.create(): APP_ID: ", applID, " RES_ID: ", resourceId, " USER: ", user, " TIME: " + (System.currentTimeMillis() - start), "[ms]");
        }
    }

    /**
     * Returns the lock object for the provided resource ID. If no lock exists for the
     * resource ID a LockNotFoundException is thrown.<br/>
     *
     * @param resourceId            the resource ID
     * @return                      the lock object
     * @throws LockingException     general exception
     * @throws LockNotFoundException if no lock exists for the resource
     */
    public ILock get(String resourceId) throws LockingException {

        final long start = System.currentTimeMillis();
        if(resourceId == null || resourceId.length() == 0) {
            throw new LockingException("Lock.get(): resource ID not set");
        }

        Connection conn = null;
        try {
            // Only failure to obtain a connection is wrapped here; exceptions from the select
            // itself pass through unchanged.
            try {
                conn = poolFactory.getConnection();
                factory.getTrace().message(4, factory.getTraceLocation(), "Lock.get(): Get connection - RES_ID: ", resourceId);
            } catch (SQLException sqle) {
                throw new LockingException("Unexpected exception when executing Lock.get()", sqle);
            }
            ILock lock = lockStatements.selectSingleByAppRes(conn, this, applID, resourceId);
            try {
                // A miss is rolled back and reported as LockNotFoundException, which callers can
                // tell apart from a general LockingException.
                if(lock == null) {
                    conn.rollback();
                    throw new LockNotFoundException("Object not found in lock registry: APPL_ID: " + applID + " RES_ID: " + resourceId);
                } else {
                    // Committing ends the read transaction before the connection goes back to the
                    // pool.
                    conn.commit();
                }
            } catch (SQLException sqle) {
                // A failing commit or rollback is wrapped as LockingException, so the lock that
                // was read is not returned.
                throw new LockingException("Unexpected exception when executing Lock.get()", sqle);
            }
            return lock;

        } finally {
            // Runs on every path, including when getConnection() failed and conn is still null, so
            // closeConnection() gets null in that case.
            lockStatements.closeConnection(conn);
            factory.getTrace().message(4, factory.getTraceLocation(), "Lock.get(): Close connection - RES_ID: ", resourceId);
            factory.getTrace().message(3, factory.getTraceLocation(), "Lock.get(): APP_ID: ", applID, " RES_ID: ", resourceId, " TIME: " + (System.currentTimeMillis() - start), "[ms]");
        }
    }

    /**
     * Returns a list of all locks that currently exist in the lock registry for the application.<br/>
     *
     * @return list of locks
     * @throws LockingException     generic exception
     */
    public List list() throws LockingException {

        final long start = System.currentTimeMillis();
        Connection conn = null;
        try {
            try {
                conn = poolFactory.getConnection();
                factory.getTrace().message(4, factory.getTraceLocation(), "Lock.list(): Get connection");
            } catch (SQLException sqle) {
                throw new LockingException("Unexpected exception when executing Lock.list()", sqle);
            }
            // No commit or rollback is issued here; the transaction on this connection is left to
            // closeConnection().
            return lockStatements.selectByApp(conn, this, applID);

        } finally {
            lockStatements.closeConnection(conn);
            factory.getTrace().message(4, factory.getTraceLocation(), "Lock.list(): Close connection");
            factory.getTrace().message(3, factory.getTraceLocation(), "Lock.list(): ", " TIME: " + (System.currentTimeMillis() - start), "[ms]");
        }
    }

    /**
     * Returns a list of all locks that currently exist in the lock registry for the
     * resource ID. If no resource ID is provided an empty list is returned.<br/>
     *
     * @param resourceId            the resource ID
     * @return                      list of locks
     * @throws LockingException     generic exception
     */
    public List listByResource(String resourceId) throws LockingException {

        final long start = System.currentTimeMillis();
        // A missing resource ID yields an empty list without opening a connection.
        if(resourceId == null || resourceId.length() == 0) return new ArrayList();

        Connection conn = null;
        try {
            try {
                conn = poolFactory.getConnection();
                factory.getTrace().message(4, factory.getTraceLocation(), "Lock.listByResource(): Get connection - RES_ID: ", resourceId);
            } catch (SQLException sqle) {
                throw new LockingException("Unexpected exception when executing Lock.listByResource()", sqle);
            }
            // Filters by resource only, not by this manager's application ID, so locks of other
            // applications on the same resource are included.
            return lockStatements.selectByRes(conn, this, resourceId);

        } finally {
            lockStatements.closeConnection(conn);
            factory.getTrace().message(4, factory.getTraceLocation(), "Lock.listByResource(): Close connection - RES_ID: ", resourceId);
            factory.getTrace().message(3, factory.getTraceLocation(), "Lock.listByResource(): RES_ID: ", resourceId, " TIME: " + (System.currentTimeMillis() - start), "[ms]");
        }
    }

    /**
     * Returns all locks that are assigned to the user. If no user is provided an
     * empty list is returned.<br/>
     *
     * @param user_withNamespace    the user ID
     * @return                      list of locks
     * @throws LockingException     generic exception
     */
    public List listByUser(String user_withNamespace) throws LockingException {

        final long start = System.currentTimeMillis();
        String user = user_withNamespace;

        // A missing user yields an empty list without opening a connection.
        if(user == null || user.length() == 0) return new ArrayList();

        Connection conn = null;
        try {
            try {
                conn = poolFactory.getConnection();
                factory.getTrace().message(4, factory.getTraceLocation(), "Lock.listByUser(): Get connection - USER: ", user);
            } catch (SQLException sqle) {
                throw new LockingException("Unexpected exception when executing Lock.listByUser()", sqle);
            }
            // Like listByResource(), this passes no application ID to the query.
            return lockStatements.selectByUser(conn, this, user);

        } finally {
            lockStatements.closeConnection(conn);
            factory.getTrace().message(4, factory.getTraceLocation(), "Lock.listByUser(): Close connection - USER: ", user);
            factory.getTrace().message(3, factory.getTraceLocation(), "Lock.listByUser(): USER: ", user, " TIME: " + (System.currentTimeMillis() - start), "[ms]");
        }
    }

    /**
     * Returns all locks that are assigned to the user within the specified session.
     * If neither a session nor a user is provided an empty list is returned.<br/>
     *
     * @param session               the session ID
     * @param user_withNamespace    the user ID
     * @return                      list of locks
     * @throws LockingException     generic exception
     */
    public List listBySession(String session, String user_withNamespace) throws LockingException {

        final long start = System.currentTimeMillis();

        String user;
        // Only when both session and user are empty is an empty list returned; either one alone
        // still queries. Both branches assign the same value.
        if(session == null || session.length() == 0) {
            if(user_withNamespace == null || user_withNamespace.length() == 0) {
                return new ArrayList();
            } else {
                user = user_withNamespace;
            }
        } else {
            user = user_withNamespace;
        }

        Connection conn = null;
        try {
            try {
                conn = poolFactory.getConnection();
                factory.getTrace().message(4, factory.getTraceLocation(), "Lock.listBySession(): Get connection - USER: ", user, " SESSION: ", session);
            } catch (SQLException sqle) {
                throw new LockingException("Unexpected exception when executing Lock.listBySession()", sqle);
            }
            // Session or user may be null or empty here; the query receives them as they are.
            return lockStatements.selectByUserSession(conn, this, user, session);

        } finally {
            lockStatements.closeConnection(conn);
            factory.getTrace().message(4, factory.getTraceLocation(), "Lock.listBySession(): Close connection - USER: ", user, " SESSION: ", session);
            factory.getTrace().message(3, factory.getTraceLocation(), "Lock.listBySession(): USER: ", user, " SESSION: ", session, " TIME: " + (System.currentTimeMillis() - start), "[ms]");
        }
    }
}
