package com.sap.portal.locks;

import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * LockStatements bundles all statements to be executed against the database. The class is a singleton that receives
 * a reference to the pool factory at initialisation time and takes care of the correct creation of statements. It
 * also centralizes the creation of result sets and the clob datatype in- and output.
 */

public class LockStatements {

	// table and column names of the locking tables

	public static final String TABLE_LOCK_ENTRIES = "EP_LOCK_ENTRIES";
	public static final String TABLE_LOCK_APPLS = "EP_LOCK_APPLS";

	public static final String APPL_ID = "APPL_ID";
	public static final String APPL_NAME = "APPL_NAME";
	public static final String RESOURCE_ID = "RESOURCE_ID";
	public static final String RESOURCE_SEARCH = "RESOURCE_SEARCH";
	public static final String RESOURCE_NAME = "RESOURCE_NAME";
	public static final String USER_ID = "USER_ID";
	public static final String SESSION_ID = "SESSION_ID";
	public static final String CREATION_TIME = "CREATION_TIME";
	public static final String UPDATE_TIME = "UPDATE_TIME";
	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	 * Positions 1 and 2 of APPL_ID and APPL_NAME refer to a different column list than the lock
	 * entry positions that follow. INT_APPL_NAME and INT_RESOURCE_ID both being 2 is therefore not
	 * a conflict.
	 */
	public static final int INT_APPL_ID = 1; // The corresponding column positions
	public static final int INT_APPL_NAME = 2; // The corresponding column positions
	public static final int INT_RESOURCE_ID = 2;
	public static final int INT_RESOURCE_SEARCH = 3;
	public static final int INT_RESOURCE_NAME = 4;
	public static final int INT_USER_ID = 5;
	public static final int INT_SESSION_ID = 6;
	public static final int INT_CREATION_TIME = 7;
	public static final int INT_UPDATE_TIME = 8;
	public static final int INT_DESCRIPTION = 9;

	/**
	 * This is the SQLSTATE class prefix compared against the first two chars of the state.
	 */
	public static final String CONSTRAINT_VIOLATION = "23";

	private final static int CLOB_MAX_LENGTH = 4000;

	private static LockStatements INSTANCE = null;

	private static char CHAR_ASTERISK = "*".charAt(0);

	private static char CHAR_PERCENT = "%".charAt(0);

	/** The factory corresponding to the database where locks are stored */
	private IPlPoolFactory poolFactory = null;
	private LockApplications lockAppls = null;
	private LockManagerFactory factory = null;

	private String columnList = null;
	private String columnInsertList = null;
	
	private String sqlInsert = null;
    private String sqlUpdateTime = null;
	private String sqlUpdateUserSession = null;
	private String sqlUpdateUserSession_Expired = null;
	private String sqlDeleteByAppRes = null;
	private String sqlDeleteByAppResUserSession = null;
	private String sqlDeleteByAppRes_Expired = null;
	private String sqlDeleteAll_Expired = null;
	private String sqlSelectAll = null;
	private String sqlSelectByApp = null;
	private String sqlSelectByRes = null;
	private String sqlSelectByAppRes = null;
	private String sqlSelectByUser = null;
	private String sqlSelectByUser_Like = null;
	private String sqlSelectByUserSession = null;
	private String sqlSelectByUserSession_Like = null;
	private String sqlSelectUpdateTime = null;

	private Method oracleGetClobOutputStream = null;
	private Method oracleGetEmptyClob = null;
	private Object[] emptyArgument = new Object[0];

	/** MessageDigest object for hash creation */
	private MessageDigest mm_sha1;

	/**
	 * Returns an instance of LockStatements. Assumes that the initialize(poolFactory) method was already called,
	 * otherwise it will throw an exception.
	 * 
	 * @return an instance of this singleton
	 * @throws LockingException
	 */
	public static LockStatements getInstance() throws LockingException {
		// The singleton exists only between initialize() and shutdown().
		if(INSTANCE == null)
		{
			throw new LockingException("LockStatements not initialized");
		}
		else
		{
			return INSTANCE;
		}
	}

	/**
	 * Shutdown statement for LockStatements singleton
	 * 
	 */
	public void shutdown() {
				
		this.columnInsertList = null;
		this.columnList = null;
		this.emptyArgument = null;
		this.factory = null;
		this.lockAppls = null;
		this.oracleGetClobOutputStream = null;
		this.oracleGetEmptyClob = null;
		this.poolFactory = null;
		this.sqlDeleteAll_Expired = null;
		this.sqlDeleteByAppRes = null;
		this.sqlDeleteByAppRes_Expired = null;
		this.sqlDeleteByAppResUserSession = null;
		this.sqlInsert = null;
		this.sqlSelectAll = null;
		this.sqlSelectByApp = null;
		this.sqlSelectByAppRes = null;
		this.sqlSelectByRes = null;
		this.sqlSelectByUser = null;
		this.sqlSelectByUser_Like = null;
		this.sqlSelectByUserSession = null;
		this.sqlSelectByUserSession_Like = null;
		this.sqlSelectUpdateTime = null;
		this.sqlUpdateTime = null;
		this.sqlUpdateUserSession = null;
		this.sqlUpdateUserSession_Expired = null;
		this.mm_sha1 = null;
		
		// After this, getInstance() throws until initialize() is called again.
		INSTANCE = null;
	}

	/**
	 * Initialisation method. The method should be called first to create correct instance of singleton class.
	 * 
	 * @param poolFactory for the database where locks are stored
	 */
	public static void initialize(IPlPoolFactory poolFactory) {
		// Each call replaces the instance, so holders of the old one keep a separate object.
		INSTANCE = new LockStatements(poolFactory);
	}

	/**
	 * Private constructor for singleton pattern.
	 * 
	 * @param poolFactory
	 */

	private LockStatements(IPlPoolFactory poolFactory) {
		this.poolFactory = poolFactory;
		// set before LockApplications reads its table: its cleanup traces through this factory
		this.factory = LockManagerFactory.getInstance();
		this.lockAppls = new LockApplications(this.poolFactory, this);

		try {
			// SHA-1 is required by convertNameToShortName for every keyed statement.
			mm_sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException nsae) {
			mm_sha1 = null;
		}

	}

	/**
	 * Returns the pool factory used by the class.
	 * 
	 * @return pool factory
	 */
	public IPlPoolFactory getPoolFactory() {
		return this.poolFactory;
	}

	/**
	 * Returns the LockApplications instance.
	 * 
	 * @return the LockApplications instance
	 */
	public LockApplications getLockApplications() {
		return this.lockAppls;
	}

	/**
	 * Insert a lock into the database
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @param userId
	 * @param sessionId
	 * @param description
	 * 
	 * @throws LockingException
	 */
	public void insert(Connection conn, String applicationName, String resourceId, String userId, String sessionId,
			String description) throws LockingException {
		PreparedStatement stmt = null;
		int timeSyncTolerance = LockManagerFactory.getInstance().getLocalTimeSyncTolerance();

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlInsert());

			// Parameter positions follow the column order of getColumnList: APPL_ID, RESOURCE_ID,
			// RESOURCE_SEARCH, RESOURCE_NAME, USER_ID, SESSION_ID, CREATION_TIME, UPDATE_TIME,
			// DESCRIPTION.
			stmt.setLong(INT_APPL_ID, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(INT_RESOURCE_ID, this.convertNameToShortName(resourceId));			
			// RESOURCE_SEARCH holds a prefix of the name for LIKE queries. Names over 127 chars
			// are cut to their first 126. For example, a 200-char id stores chars 0 to 125, and
			// readers then rely on the full name in RESOURCE_NAME.
			if (resourceId.length() > 127) {
				
				String resourceIdSearch = resourceId.substring(0, 126);
				stmt.setString(INT_RESOURCE_SEARCH, resourceIdSearch);
			} else {
				stmt.setString(INT_RESOURCE_SEARCH, resourceId);
			}
			stmt.setString(INT_RESOURCE_NAME, resourceId);
			stmt.setString(INT_USER_ID, userId);
			stmt.setString(INT_SESSION_ID, sessionId);
			// Creation and update time both start at the current UTC time, adjusted by the
			// configured sync tolerance.
			stmt.setLong(INT_CREATION_TIME, this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime());
			stmt.setLong(INT_UPDATE_TIME, this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime());
			stmt.setString(INT_DESCRIPTION, description);

			// execute the prepared statement
			int insertedRows = stmt.executeUpdate();

			// If no row was inserted, the resource already has a lock. It can only be taken over
			// if that lock has expired, and only when expired-lock deletion is enabled.
			if (insertedRows != 1) {
				// try to take over an expired lock on the same resource

				int changedRows = 0;
				if (this.factory.doDeleteExpiredLocks()) {
					changedRows = this.updateUserSession_Expired(conn, applicationName, resourceId, userId, sessionId,
							description);
				}

				// A count other than 1 means the existing lock is still valid, or deletion of
				// expired locks is disabled.
				if (changedRows != 1) {
					// throw exception
					throw new LockingException("Object already locked APPL_ID: " + applicationName + " RES_ID: "
							+ resourceId);
				}
			}
		} catch (SQLException e) {

			String sqlState = e.getSQLState();

			// SQLSTATE class "23" is the SQL standard class for integrity constraint violations.
			// Here it means a row for this application and resource already exists, so the same
			// takeover of an expired lock is attempted as above.
			if (sqlState != null && sqlState.substring(0, 2).equals(CONSTRAINT_VIOLATION)) {
				// constraint violation: the resource is already locked, try to take over an expired lock

				int changedRows = 0;
				if (this.factory.doDeleteExpiredLocks()) {
					changedRows = this.updateUserSession_Expired(conn, applicationName, resourceId, userId, sessionId,
							description);
				}

				if (changedRows != 1) {
					// throw exception
					throw new LockingException("Object already locked APPL_ID: " + applicationName + " RES_ID: "
							+ resourceId);
				}

			} else {
				throw new LockingException("Unexpected exception when executing Lock.insert()", e);
			}
		} catch (Exception e) {
			// LockingExceptions thrown from the blocks above also land here and are wrapped once
			// more.
			throw new LockingException("Unexpected exception when executing Lock.insert()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Selects a single lock in the database
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @return the lock, or null if none exists or it was expired
	 * @throws LockingException
	 */
	public ILock selectSingleByAppRes(Connection conn, LockManager lockManager, String applicationName,
			String resourceId) throws LockingException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Lock lock = null;
		String resName = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByAppRes());

			stmt.setLong(1, this.lockAppls.getAppl_Id(applicationName));

			stmt.setString(2, this.convertNameToShortName(resourceId));

			// execute the prepared statement and return its resultsets
			rs = stmt.executeQuery();

			while (rs.next()) {
				try {
					// If the CLOB cannot be read, the search column is used instead. That column
					// holds the whole name only when the name was not truncated on insert, so
					// longer names must fail rather than return a cut name.
					resName = this.convertClobToString(rs.getClob(INT_RESOURCE_NAME));
				} catch (SQLException sqle) {
					resName = rs.getString(INT_RESOURCE_SEARCH);
					if (resName.length() > 125) {
						throw new LockingException("Lock.selectSingleByAppRes(): Error while download clob", sqle);
					}
				}

				// An expired lock is removed and committed on the caller's connection right away,
				// and the caller sees no lock.
				if (this.factory.doDeleteExpiredLocks()) {
					if (this.getTimeToExpiration(rs.getLong(INT_UPDATE_TIME)) <= 0) {
						// delete expired lock, only if it is still expired
						this.deleteAppRes_Expired(conn, applicationName, resourceId, this.getCurrentExpiryDate());
						conn.commit();
						return null;
					}
				}
				try {
					lock = new Lock(this.lockAppls.getAppl_Name(rs.getLong(INT_APPL_ID)), resName, rs
							.getString(INT_USER_ID), rs.getString(INT_SESSION_ID), this.convertClobToString(rs
							.getClob(INT_DESCRIPTION)));
					lock.setLockManager(lockManager);
				} catch (SQLException sqle) {
					throw new LockingException("Lock.selectSingleByAppRes(): Error while download clob", sqle);
				}
			}

			// Application and resource identify at most one row, so the loop yields at most one
			// lock. When no row exists, null is returned.
			return lock;

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.selectSingleByAppRes()", e);
		} catch (LockingException e) {
			throw e;
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.selectSingleByAppRes()", e);
		} finally {
			closeStatement(stmt, rs);
		}
	}

	/**
	 * Returns the update time of the lock identified by application name and resource.
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @return the update time of the lock
	 * @throws LockingException if the lock does not exist or the query fails
	 */
	public long selectUpdateTime(Connection conn, String applicationName, String resourceId) {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlSelectUpdateTime());

			stmt.setLong(1, this.lockAppls.getAppl_Id(applicationName));

			stmt.setString(2, this.convertNameToShortName(resourceId));

			// execute the prepared statement and return its resultsets
			rs = stmt.executeQuery();

			if (rs.next()) {
				// When no row exists, the LockNotFoundException is caught by the generic handler
				// below and reaches the caller wrapped in a LockingException.
				return rs.getLong(UPDATE_TIME);
			} else {
				throw new LockNotFoundException("Object not found in lock registry: APPL_ID:" + applicationName
						+ " RESOURCE_ID: " + resourceId);
			}

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.selectUpdateTime()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.selectUpdateTime()", e);
		} finally {
			closeStatement(stmt, rs);
		}
	}

	/**
	 * Selects locks from the database that are locked with a given application name
	 * 
	 * @param applicationName
	 * @return a list of locks with corresponding application name
	 * @throws LockingException
	 */
	public List selectByApp(Connection conn, LockManager lockManager, String applicationName) throws LockingException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByApp());

			stmt.setLong(1, this.lockAppls.getAppl_Id(applicationName));

			// execute the prepared statement and return its resultsets
			rs = stmt.executeQuery();

			return createLocksFromResultSet(rs, lockManager, conn);

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.selectByApp()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.selectByApp()", e);
		} finally {
			closeStatement(stmt, rs);
		}
	}

	/**
	 * Selects a list of locks belonging to a given resource. If the parameter is null or empty all locks are
	 * returned. The asterisk ("*") and the percent ("%") are accepted as wildcard characters. Patterns with a leading
	 * wildcard, with a wildcard inside the name, or longer than the search column are filtered after the query.
	 * 
	 * @param subResourceId
	 * @return a list of locks belonging to subResourceId
	 * @throws LockingException
	 */
	public List selectByRes(Connection conn, LockManager lockManager, String subResourceId) throws LockingException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String subRes = null;
		boolean isFirstCharPercent = false;

		try {
			// Replace any asterisk by % to have standardized wildcard character.
			if (subResourceId == null || subResourceId.length() == 0) {
				subRes = "%";
			} else {
				subRes = subResourceId.replace(CHAR_ASTERISK, CHAR_PERCENT);
			}

			// leading wildcard
			isFirstCharPercent = subRes.substring(0, 1).equals("%");
			// LIKE cannot use a prefix when the pattern starts with a wildcard. A bare "%" is
			// still sent as a LIKE query. Anything else, such as "*foo" becoming "%foo", reads all
			// locks and filters them in memory.
			if (isFirstCharPercent) {
				if (subRes.length() == 1) {
					// a single wildcard matches all locks
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByRes());
					stmt.setString(1, subRes);

					// execute the prepared statement and return its resultsets
					rs = stmt.executeQuery();
					return this.createLocksFromResultSet(rs, lockManager, conn);
				} else {
					// select all locks and filter them afterwards
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectAll());
					// execute the prepared statement and return its resultsets
					rs = stmt.executeQuery();
					return this.createLocksFromResultSet(rs, subRes, lockManager, conn);
				}
			}
			// wildcard inside the name: query by the prefix and filter afterwards
			int nextPercentPosition = subRes.indexOf("%");
			// With an inner wildcard, the part up to and including the first "%" is sent to LIKE,
			// and the rest is checked in memory. For example, "ab%cd" queries "ab%" and then keeps
			// names containing "ab" followed by "cd".
			if (nextPercentPosition > 0) {
				// The prefix must fit the 126 chars kept in RESOURCE_SEARCH. Longer prefixes are
				// cut to 126 chars, and the full pattern is applied in memory.
				if (nextPercentPosition < 127) {
					String subResShort = subRes.substring(0, nextPercentPosition + 1);
					// build prepared statement
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByRes());

					stmt.setString(1, subResShort);

					// execute the prepared statement and return its resultsets
					rs = stmt.executeQuery();
					return this.createLocksFromResultSet(rs, subRes, lockManager, conn);
				} else {
					// prefix longer than the search column
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByRes());

					stmt.setString(1, subRes.substring(0, 126));

					// execute the prepared statement and return its resultsets
					rs = stmt.executeQuery();
					return this.createLocksFromResultSet(rs, subRes, lockManager, conn);
				}
			}
			// no wildcard
			if (subRes.length() > 127) {
				// name longer than the search column: query by the truncated name and filter afterwards
				stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByRes());
				stmt.setString(1, subRes.substring(0, 126));
				// execute the prepared statement and return its resultsets
				rs = stmt.executeQuery();
				return this.createLocksFromResultSet(rs, subRes, lockManager, conn);
			} else {
				// exact resource name
				stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByRes());

				// This branch has no wildcard, so LIKE behaves as equality on the search column.
				stmt.setString(1, subRes);

				// execute the prepared statement and return its resultsets
				rs = stmt.executeQuery();
				return this.createLocksFromResultSet(rs, lockManager, conn);
			}

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.selectByRes()", e);
		} finally {
			closeStatement(stmt, rs);
		}
	}

	/**
	 * Selects a list of locks held by the same user name. If the user string is null or empty all locks are returned.
	 * Asterisks ("*") in the user name are converted to the JDBC wildcard percent ("%") and queried with LIKE;
	 * otherwise only locks matching the user name exactly are returned.
	 * 
	 * @param userId
	 * @return a list of locks that match userId
	 */
	public List selectByUser(Connection conn, LockManager lockManager, String userId) throws LockingException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String subUser = null;

		try {

			// If the replacement changed the string it contained an asterisk and the LIKE query is used;
			// otherwise the exact query is used.

			if (userId == null || userId.length() == 0) {
				subUser = "%";
				stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByUser_Like());
			} else {
				subUser = userId.replace(CHAR_ASTERISK, CHAR_PERCENT);
				// String.replace(char, char) returns the same object when no char was replaced.
				// The reference test therefore detects whether an asterisk was present, without a
				// second scan.
				if (userId == subUser) {
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByUser());
				} else {
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByUser_Like());
				}
			}

			stmt.setString(1, subUser);

			// execute the prepared statement and return its resultsets
			rs = stmt.executeQuery();

			return createLocksFromResultSet(rs, lockManager, conn);

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.selectByUser()", e);
		} finally {
			closeStatement(stmt, rs);
		}
	}

	/**
	 * Selects a list of locks held by the same user name as well as the same session name. See the selectByUser
	 * method for details. If either of the two strings is null or empty it is considered as a wildcard and queried as
	 * a 'like %'.
	 * 
	 * @param userId
	 * @param sessionId
	 * @return a list of locks
	 */
	public List selectByUserSession(Connection conn, LockManager lockManager, String userId, String sessionId)
			throws LockingException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String subUser = null;
		String subSession = null;

		try {
			// see the comment in selectByUser

			if (userId == null || userId.length() == 0) {
				subUser = "%";
			}
			if (sessionId == null || sessionId.length() == 0) {
				subSession = "%";
			}

			// if one of the wildcards was taken into account the like query must be chosen
			if (subUser != null || subSession != null) {
				if (subUser == null) {
					subUser = userId.replace(CHAR_ASTERISK, CHAR_PERCENT);
				}
				if (subSession == null) {
					subSession = sessionId.replace(CHAR_ASTERISK, CHAR_PERCENT);
				}
				stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByUserSession_Like());
			} else {
				subUser = userId.replace(CHAR_ASTERISK, CHAR_PERCENT);
				subSession = sessionId.replace(CHAR_ASTERISK, CHAR_PERCENT);

				// The exact query is used only when neither value contained an asterisk. This
				// relies on replace returning the same instance when nothing changed.
				if (userId == subUser && sessionId == subSession) {
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByUserSession());
				} else {
					stmt = this.poolFactory.getStmt(conn, this.getSqlSelectByUserSession_Like());
				}
			}

			stmt.setString(1, subUser);
			stmt.setString(2, subSession);

			// execute the prepared statement and return its resultsets
			rs = stmt.executeQuery();

			return this.createLocksFromResultSet(rs, lockManager, conn);

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.selectByUserSession()", e);
		} finally {
			closeStatement(stmt, rs);
		}
	}

	/**
	 * Creates a list of Locks out from the result set
	 * 
	 * @param rs
	 * @return list of locks
	 * @throws LockingException
	 */
	private List createLocksFromResultSet(ResultSet rs, LockManager lockManager, Connection conn)
			throws LockingException {
		ArrayList locks = new ArrayList();
		Lock lock = null;
		String resName = null;
		boolean expiredLocksExists = false;

		try {
			while (rs.next()) {
				// Expired rows are skipped rather than deleted one by one. A single bulk delete
				// after the loop removes them all.
				if (this.factory.doDeleteExpiredLocks()) {
					if (this.getTimeToExpiration(rs.getLong(INT_UPDATE_TIME)) <= 0) {
						expiredLocksExists = true;
						continue;
					}
				}

				try {
					resName = this.convertClobToString(rs.getClob(INT_RESOURCE_NAME));
				} catch (SQLException sqle) {
					resName = rs.getString(INT_RESOURCE_SEARCH);
					// The search column is used as the name only when it cannot have been
					// truncated. See selectSingleByAppRes.
					if (resName.length() > 125) {
						throw new LockingException("Lock.createLocksFromResultSet(): Error while download clob", sqle);
					}
				}

				try {
					lock = new Lock(this.lockAppls.getAppl_Name(rs.getLong(INT_APPL_ID)), resName, rs
							.getString(INT_USER_ID), rs.getString(INT_SESSION_ID), this.convertClobToString(rs
							.getClob(INT_DESCRIPTION)));
					lock.setLockManager(lockManager);
				} catch (SQLException sqle) {
					throw new LockingException("Lock.createLocksFromResultSet(): Error while download clob", sqle);
				}

				if (lock != null) {
					locks.add(lock);
				}
			}

			// The bulk delete removes every expired lock in the table, not just those in this
			// result. It is committed on the caller's connection.
			if (expiredLocksExists) {
				this.deleteAll_Expired(conn, this.getCurrentExpiryDate());
				conn.commit();
			}

			return locks;
		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.createLocksFromResultSet()", e);
		}
	}

	/**
	 * Creates a list of Locks out from the result set, keeping only those whose resource name contains the parts of
	 * subResourceUntrimmed between the wildcards in order.
	 * 
	 * @param rs
	 * @param subResourceUntrimmed
	 * @return list of locks
	 * @throws LockingException
	 */
	private List createLocksFromResultSet(ResultSet rs, String subResourceUntrimmed, LockManager lockManager,
			Connection conn) throws LockingException {
		ArrayList locks = new ArrayList();
		Lock lock = null;
		String resName = null;
		String origResName = null;
		StringTokenizer resToken = null;
		Vector subKeys = new Vector();
		String subKey = null;
		boolean expiredLocksExists = false;

		try {

			String subResource = subResourceUntrimmed.trim();
			// A bare "%" after trimming needs no filtering.
			if (subResource.length() == 1 && subResource.equals("%")) {
				return this.createLocksFromResultSet(rs, lockManager, conn);
			} else {
				resToken = new StringTokenizer(subResource, "%");
				while (resToken.hasMoreElements()) {
					subKey = (String) resToken.nextElement();
					if (subKey != null && subKey.length() > 0) {
						subKeys.add(subKey);
					}
				}

				while (rs.next()) {
					if (this.factory.doDeleteExpiredLocks()) {
						if (this.getTimeToExpiration(rs.getLong(INT_UPDATE_TIME)) <= 0) {
							expiredLocksExists = true;
							continue;
						}
					}

					boolean found = true;
					try {
						resName = this.convertClobToString(rs.getClob(INT_RESOURCE_NAME));
					} catch (SQLException sqle) {
						resName = rs.getString(INT_RESOURCE_SEARCH);
						if (resName.length() > 125) {
							throw new LockingException("Lock.createLocksFromResultSet(): Error while download clob",
									sqle);
						}
					}

					origResName = resName;
					for (int i = 0; i < subKeys.size(); i++) {
						subKey = (String) subKeys.get(i);
						int pos = resName.indexOf(subKey);
						if (pos >= 0) {
							// The name is cut at the start of the match, not after it, so the next
							// key may overlap the previous one. For example, pattern "ab%b"
							// matches the name "ab".
							resName = resName.substring(pos, resName.length());
						} else {
							// The loop continues after a failed key, but the row is already
							// excluded.
							found = false;
						}
					}

					if (found) {
						try {
							// The untouched name is kept because resName was shortened while
							// matching.
							lock = new Lock(this.lockAppls.getAppl_Name(rs.getLong(INT_APPL_ID)), origResName, rs
									.getString(INT_USER_ID), rs.getString(INT_SESSION_ID), this.convertClobToString(rs
									.getClob(INT_DESCRIPTION)));
							lock.setLockManager(lockManager);
						} catch (SQLException sqle) {
							throw new LockingException("Lock.createLocksFromResultSet(): Error while download clob",
									sqle);
						}

						if (lock != null) {
							locks.add(lock);
						}
					}

				}

				// This cleanup matches the unfiltered variant: one bulk delete of every expired
				// lock, then a commit.
				if (expiredLocksExists) {
					this.deleteAll_Expired(conn, this.getCurrentExpiryDate());
					conn.commit();
				}
			}

			return locks;
		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.createLocksFromResultSet()", e);
		}
	}

	// UPDATE STATEMENTS

	/**
	 * Update the timestamp of the lock. This method can be used to extend the time-out of the lock. This method returns
	 * the number of database rows that have been updated. If the number is greater than 1 it indicates an error.
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @param userId
	 * @param sessionId
	 * @return the number of rows affected by the update
	 * @throws LockingException
	 */
	public int updateTime(Connection conn, String applicationName, String resourceId, String userId, String sessionId)
			throws LockingException {

		PreparedStatement stmt = null;
		int timeSyncTolerance = LockManagerFactory.getInstance().getLocalTimeSyncTolerance();

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlUpdateTime());

			stmt.setLong(1, this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime());
			stmt.setLong(2, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(3, this.convertNameToShortName(resourceId));
			stmt.setString(4, userId);
			stmt.setString(5, sessionId);

			return stmt.executeUpdate();

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.updateTime()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.updateTime()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Updates the user and session information of an already existing lock. This method returns the number of database
	 * rows that have been updated. If the number is greater than 1 it indicates an error.
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @param userId
	 * @param sessionId
	 * @param description
	 * @return the number of rows affected by the update
	 * @throws LockingException
	 */
	public int updateUserSessionDesc(Connection conn, String applicationName, String resourceId, String userId,
			String sessionId, String description) throws LockingException {

		PreparedStatement stmt = null;
		int timeSyncTolerance = LockManagerFactory.getInstance().getLocalTimeSyncTolerance();

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlUpdateUserSession());

			stmt.setString(1, userId);
			stmt.setString(2, sessionId);
			stmt.setLong(3, this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime());
			stmt.setString(4, description);
			stmt.setLong(5, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(6, this.convertNameToShortName(resourceId));

			// execute the prepared statement
			int updatedRows = stmt.executeUpdate();

			return updatedRows;

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.updateUserSessionDesc()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.updateUserSessionDesc()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Takes over an expired lock for the given user and session. Only locks whose update time is not later than the
	 * current expiry date are changed.
	 * 
	 * @return the number of rows affected by the update
	 * @throws LockingException
	 */
	public int updateUserSession_Expired(Connection conn, String applicationName, String resourceId, String userId,
			String sessionId, String description) throws LockingException {

		PreparedStatement stmt = null;
		int timeSyncTolerance = LockManagerFactory.getInstance().getLocalTimeSyncTolerance();

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlUpdateUserSession_Expired());

			stmt.setString(1, userId);
			stmt.setString(2, sessionId);
			stmt.setLong(3, this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime());
			stmt.setLong(4, this.poolFactory.getUTCTimestamp(timeSyncTolerance).getTime());
			stmt.setString(5, description);
			stmt.setLong(6, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(7, this.convertNameToShortName(resourceId));
			// This is the expiry threshold for the UPDATE_TIME <= ? condition.
			stmt.setLong(8, this.getCurrentExpiryDate());

			// execute the prepared statement
			int updatedRows = stmt.executeUpdate();

			return updatedRows;

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.updateUserSession_Expired()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.updateUserSession_Expired()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	// DELETE STATEMENTS

	/**
	 * Deletes a single lock from the database that was identified uniquely with the application name and the resource
	 * name. This method returns the number of database rows that have been updated. If the number is greater than 1 it
	 * indicates an error.
	 * 
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @return the number of rows affected by this operation (maximum is one)
	 * @throws LockingException
	 */
	public int deleteAppRes(Connection conn, String applicationName, String resourceId) throws LockingException {

		PreparedStatement stmt = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlDeleteAppRes());

			stmt.setLong(1, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(2, this.convertNameToShortName(resourceId));

			// execute the prepared statement
			return stmt.executeUpdate();

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAppRes()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAppRes()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Deletes a single lock in the database only if it is held by the given user and session. If the resource is not
	 * locked or locked by another user or session nothing gets deleted. This method returns the number of database rows
	 * that have been updated. If the number is greater than 1 it indicates an error.
	 * 
	 * 
	 * @param applicationName
	 * @param resourceId
	 * @param userId
	 * @param sessionId
	 * @return the number of rows affected by this operation (maximum is one)
	 * @throws LockingException
	 */
	public int deleteAppRes_UserSession(Connection conn, String applicationName, String resourceId, String userId,
			String sessionId) throws LockingException {

		PreparedStatement stmt = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlDeleteAppResUserSession());

			stmt.setLong(1, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(2, this.convertNameToShortName(resourceId));
			stmt.setString(3, userId);
			stmt.setString(4, sessionId);

			// execute the prepared statement
			return stmt.executeUpdate();

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAppRes_UserSession()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAppRes_UserSession()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Deletes the lock of the given application and resource if it is expired.
	 * 
	 * @param expiryDate
	 *            the time stamp (e.g. milliseconds); the lock is deleted if its update time is not later than this
	 * @return the number of rows affected by this operation
	 * @throws LockingException
	 */
	public int deleteAppRes_Expired(Connection conn, String applicationName, String resourceId, long expiryDate)
			throws LockingException {

		PreparedStatement stmt = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlDeleteAppRes_Expired());

			stmt.setLong(1, this.lockAppls.getAppl_Id(applicationName));
			stmt.setString(2, this.convertNameToShortName(resourceId));
			stmt.setLong(3, expiryDate);

			// execute the prepared statement
			return stmt.executeUpdate();

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAppRes_Expired()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAppRes_Expired()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Deletes a list of locks from all resources that are expired.
	 * 
	 * @param expiryDate
	 *            the time stamp (e.g. milliseconds); all locks whose update time is not later than this are deleted
	 *            from the lock registry
	 * @return the number of rows affected by this operation
	 * @throws LockingException
	 */
	public int deleteAll_Expired(Connection conn, long expiryDate) throws LockingException {

		PreparedStatement stmt = null;

		try {
			// build prepared statement
			stmt = this.poolFactory.getStmt(conn, this.getSqlDelete_Expired());

			stmt.setLong(1, expiryDate);

			// execute the prepared statement
			return stmt.executeUpdate();

		} catch (SQLException e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAll_Expired()", e);
		} catch (Exception e) {
			throw new LockingException("Unexpected exception when executing Lock.deleteAll_Expired()", e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Returns the sql statement for inserting a lock into the database.
	 * 
	 * @return the sql string
	 */
	private String getSqlInsert() {
		if (sqlInsert == null) {
			sqlInsert = "INSERT INTO " + TABLE_LOCK_ENTRIES + " " + this.getInsertColumnList() + " VALUES(?,?,?,?,?,?,?,?,?)";
		}
		return sqlInsert;
	}

	/**
	 * Returns the sql statement for updating the update time of a lock in the database
	 * 
	 * @return the sql string
	 */
	private String getSqlUpdateTime() {

		if (sqlUpdateTime == null) {
			// The lock is refreshed only if the caller's user and session still hold it. A result
			// of 0 rows means the lock is gone or owned by someone else.
			sqlUpdateTime = "UPDATE " + TABLE_LOCK_ENTRIES + " SET " + UPDATE_TIME + "=? WHERE " + APPL_ID + "=? AND "
					+ RESOURCE_ID + "=? AND " + USER_ID + "=? AND " + SESSION_ID + "=?";
		}
		return sqlUpdateTime;
	}

	/**
	 * Returns the sql statement for updating the user name and session name of a lock in the database.
	 * 
	 * @return the sql string
	 */
	private String getSqlUpdateUserSession() {
		if (sqlUpdateUserSession == null) {
			// This statement has no ownership check, so it reassigns the lock regardless of the
			// current holder.
			sqlUpdateUserSession = "UPDATE " + TABLE_LOCK_ENTRIES + " SET " + USER_ID + "=?," + SESSION_ID + "=?,"
					+ UPDATE_TIME + "=?," + DESCRIPTION + "=?" + " WHERE " + APPL_ID + "=? AND " + RESOURCE_ID
					+ "=?";
		}
		return sqlUpdateUserSession;
	}

	/**
	 * Returns the sql statement for taking over an expired lock in the database.
	 * 
	 * @return the sql string
	 */
	private String getSqlUpdateUserSession_Expired() {
		if (sqlUpdateUserSession_Expired == null) {
			// The takeover also resets CREATION_TIME. The UPDATE_TIME condition ensures a
			// still-valid lock is never overwritten, so a result of 0 rows means the lock is live.
			sqlUpdateUserSession_Expired = "UPDATE " + TABLE_LOCK_ENTRIES + " SET " + USER_ID + "=?," + SESSION_ID + "=?," + CREATION_TIME + "=?," + UPDATE_TIME + "=?,"
					+ DESCRIPTION + "=?" + " WHERE " + APPL_ID + "=? AND " + RESOURCE_ID + "=? AND " +UPDATE_TIME +"<=?";
		}
		return sqlUpdateUserSession_Expired;
	}

	/**
	 * Returns the sql statement for selecting all locks for a given application id.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByApp() {
		if (sqlSelectByApp == null) {
			sqlSelectByApp = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES + " WHERE " + APPL_ID
					+ "=?";
		}
		return sqlSelectByApp;
	}

	/**
	 * Returns the sql statement for selecting the locks whose search column matches a pattern.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByRes() {
		if (sqlSelectByRes == null) {
			// This matches on RESOURCE_SEARCH, which holds at most 126 chars for long names.
			// Callers must apply the full pattern afterwards.
			sqlSelectByRes = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES + " WHERE "
					+ RESOURCE_SEARCH + " LIKE ?";
		}
		return sqlSelectByRes;
	}

	/**
	 * Returns the sql statement for selecting all locks.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectAll() {
		if (sqlSelectAll == null) {
			sqlSelectAll = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES;
		}
		return sqlSelectAll;
	}

	/**
	 * Returns the sql statement for selecting a single lock for the specified application and resource.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByAppRes() {
		if (sqlSelectByAppRes == null) {
			sqlSelectByAppRes = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES + " WHERE "
					+ APPL_ID + "=?" + " AND " + RESOURCE_ID + "=?";
		}
		return sqlSelectByAppRes;
	}

	/**
	 * Returns the sql statement for selecting the update time of the lock for the specified application and resource.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectUpdateTime() {
		if (sqlSelectUpdateTime == null) {
			sqlSelectUpdateTime = "SELECT " + UPDATE_TIME + " FROM " + TABLE_LOCK_ENTRIES + " WHERE " + APPL_ID
					+ "=? AND " + RESOURCE_ID + "=?";
		}
		return sqlSelectUpdateTime;
	}

	/**
	 * Returns the sql statement for selecting the locks of a user by exact match.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByUser() {
		if (sqlSelectByUser == null) {
			sqlSelectByUser = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES + " WHERE " + USER_ID
					+ "=?";
		}
		return sqlSelectByUser;
	}

	/**
	 * Returns the sql statement for selecting the locks of users matching a pattern.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByUser_Like() {
		if (sqlSelectByUser_Like == null) {
			sqlSelectByUser_Like = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES + " WHERE "
					+ USER_ID + " LIKE ?";
		}
		return sqlSelectByUser_Like;
	}

	/**
	 * Returns the sql statement for selecting the locks of a user and session by exact match.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByUserSession() {
		if (sqlSelectByUserSession == null) {
			sqlSelectByUserSession = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES + " WHERE "
					+ USER_ID + "=?" + " AND " + SESSION_ID + "=?";
		}
		return sqlSelectByUserSession;
	}

	/**
	 * Returns the sql statement for selecting the locks of users and sessions matching patterns.
	 * 
	 * @return the sql string
	 */
	private String getSqlSelectByUserSession_Like() {
		if (sqlSelectByUserSession_Like == null) {
			sqlSelectByUserSession_Like = "SELECT " + this.getColumnList() + " FROM " + TABLE_LOCK_ENTRIES
					+ " WHERE " + USER_ID + " LIKE ?" + " AND " + SESSION_ID + " LIKE ?";
		}
		return sqlSelectByUserSession_Like;
	}

	/**
	 * Returns the sql statement for deleting the lock of an application and resource.
	 * 
	 * @return the sql string
	 */
	private String getSqlDeleteAppRes() {
		if (sqlDeleteByAppRes == null) {
			sqlDeleteByAppRes = "DELETE FROM " + TABLE_LOCK_ENTRIES + " WHERE " + APPL_ID + "=? AND " + RESOURCE_ID
					+ "=?";
		}
		return sqlDeleteByAppRes;
	}

	/**
	 * Returns the sql statement for deleting the lock of an application and resource held by a user and session.
	 * 
	 * @return the sql string
	 */
	private String getSqlDeleteAppResUserSession() {
		if (sqlDeleteByAppResUserSession == null) {
			sqlDeleteByAppResUserSession = "DELETE FROM " + TABLE_LOCK_ENTRIES + " WHERE " + APPL_ID + "=? AND "
					+ RESOURCE_ID + "=? AND " + USER_ID + "=? AND " + SESSION_ID + "=?";
		}
		return sqlDeleteByAppResUserSession;
	}

	/**
	 * Returns the sql statement for deleting the expired lock of an application and resource.
	 * 
	 * @return the sql string
	 */
	private String getSqlDeleteAppRes_Expired() {
		if (sqlDeleteByAppRes_Expired == null) {
			sqlDeleteByAppRes_Expired = "DELETE FROM " + TABLE_LOCK_ENTRIES + " WHERE " + APPL_ID + "=? AND "
					+ RESOURCE_ID + "=? AND " + UPDATE_TIME + "<=?";
		}
		return sqlDeleteByAppRes_Expired;
	}

	/**
	 * Returns the sql statement for deleting all expired locks.
	 * 
	 * @return the sql string
	 */
	private String getSqlDelete_Expired() {
		if (sqlDeleteAll_Expired == null) {
			// This is shared by every expiry cleanup, and its scope is the whole table.
			sqlDeleteAll_Expired = "DELETE FROM " + TABLE_LOCK_ENTRIES + " WHERE " + UPDATE_TIME + "<=?";
		}
		return sqlDeleteAll_Expired;
	}

	/**
	 * Close the statement object
	 * 
	 * @param stmt
	 *            The statement object to close
	 */
	public void closeStatement(PreparedStatement stmt) throws LockingException {
		try {
			// A null statement is only logged, so cleanup in finally blocks never masks the
			// original exception.
			if (stmt != null) {
				stmt.close();
			} else {
				try {
					throw new LockingException("closeStatement(stmt): Statement is null");
				} catch (LockingException e) {
					factory.getTrace().severe(factory.getTraceLocation(), e, e);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new LockingException("Unexpected exception when closing statement", e);
		}
	}

	/**
	 * Close the connection object
	 * 
	 * @param conn
	 *            The connection object to close
	 */
	public void closeConnection(Connection conn) throws LockingException {
		try {
			// A null connection is only logged, not thrown.
			if (conn != null) {
				conn.close();
			} else {
				try {
					throw new LockingException("closeConnection(conn): Connection is null");
				} catch (LockingException e) {
					factory.getTrace().severe(factory.getTraceLocation(), e, e);
				}
			}

		} catch (SQLException e) {
			factory.getTrace().severe(factory.getTraceLocation(), e, e);
			throw new LockingException("Unexpected exception when closing connection", e);
		}
	}

	/**
	 * Close the statement and result set objects
	 * 
	 * @param stmt
	 *            The statement object to close
	 * @param rs
	 *            The result set object to close
	 */
	public void closeStatement(PreparedStatement stmt, ResultSet rs) throws LockingException {
		try {
			// The result set is closed before its statement. A null in either is logged, not
			// thrown.
			if (rs != null) {
				rs.close();
			} else {
				try {
					throw new LockingException("closeStatement(stmt, rs): ResultSet is null");
				} catch (LockingException e) {
					factory.getTrace().severe(factory.getTraceLocation(), e, e);
				}
			}

			if (stmt != null) {
				stmt.close();
			} else {
				try {
					throw new LockingException("closeStatement(stmt, rs): Statement is null");
				} catch (LockingException e) {
					factory.getTrace().severe(factory.getTraceLocation(), e, e);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new LockingException("Unexpected exception when closing statement or result set ", e);
		}
	}

	private String getColumnList() {
		if (columnList == null) {
			// This order defines the INT_ column positions used when reading result sets and the
			// parameter order in insert. Changing one requires changing the others.
			columnList = APPL_ID + "," + RESOURCE_ID + "," + RESOURCE_SEARCH + "," + RESOURCE_NAME + "," + USER_ID + "," +
					SESSION_ID + "," + CREATION_TIME + "," + UPDATE_TIME + "," + DESCRIPTION;
		}
		return columnList;
	}

	private String getInsertColumnList() {
		if (columnInsertList == null) {
			columnInsertList = "(" + this.getColumnList() + ")";
		}

		return columnInsertList;
	}

	private String convertClobToString(Clob inputClob) throws SQLException {
		if (inputClob != null) {
			try {
				// The length is cast to int, so this assumes CLOBs under 2^31 chars. getSubString
				// is 1-based.
				int clobLength = (int) inputClob.length();

				return inputClob.getSubString(1, clobLength);
			} catch (SQLException e) {
				throw e;
			}
		} else {
			// A missing CLOB becomes an empty string, not null.
			return "";
		}
	}

	private String convertStreamToString(InputStream inputStream) throws IOException {
		String outString = null;

		if (inputStream != null) {
			try {
				byte[] aReadBuffer = new byte[1024];
				int iBytesRead = 0;
				ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();
				while (true) {

					if ((iBytesRead = inputStream.read(aReadBuffer)) < 0) {
						break;
					}
					bBuffer.write(aReadBuffer, 0, iBytesRead);
				}

				// This decodes with the platform default charset, so the result can differ between
				// hosts.
				outString = bBuffer.toString(); // The default encoding is used
			} catch (IOException ioex) {
				factory.getTrace().severe(factory.getTraceLocation(),
						"Lock.convertStreamToString(): Error while download clob");
				throw ioex;
			} finally {
				// The stream is closed on both success and failure.
				inputStream.close();
			}
			return outString;
		} else {
			factory.getTrace().severe(factory.getTraceLocation(),
					"Lock.convertStreamToString(): Error while download clob");
			return null;
		}

	}

	/**
	 * Returns the remaining lifetime of a lock.
	 * 
	 * @return the milliseconds until the lock expires; zero or less if it is expired or the time cannot be read
	 */
	public long getTimeToExpiration(long currentLockUpdateTime) {

		try {
			// Remaining life is the lifespan minus the age of the lock. For example, a lifespan of
			// 600000 ms and an age of 450000 ms give 150000 ms. A value of zero or less counts as
			// expired.
			return factory.getConfiguredLifespan()
					- (this.poolFactory.getUTCTimestamp(factory.getLocalTimeSyncTolerance()).getTime() - currentLockUpdateTime);
		} catch (SQLException e) {
			// If the clock cannot be read, the lock is treated as expired.
			return 0;
		}
	}

	/**
	 * Locks whose UPDATE_TIME is at or before this value are expired. For example, now = 1000000
	 * and a lifespan of 600000 give 400000.
	 */
	private long getCurrentExpiryDate() {
		try {
			return (this.poolFactory.getUTCTimestamp(factory.getLocalTimeSyncTolerance()).getTime() - factory
					.getConfiguredLifespan());
		} catch (SQLException sqle) {
			// If the database clock cannot be read, the local clock is used without the sync
			// tolerance.
			return System.currentTimeMillis() - factory.getConfiguredLifespan();
		}
	}

	public Clob oracleGetEmptyClob() {
		if (this.oracleGetEmptyClob == null) {
			try {
				// The Oracle driver is reached by reflection, so this class does not need it at
				// compile time. The looked-up Method is cached after first use.
				Class oraClobClass = Class.forName("oracle.sql.CLOB");

				this.oracleGetEmptyClob = oraClobClass.getMethod("empty_lob", new Class[0]);

			} catch (ClassNotFoundException cnf) {
				throw new LockingException(
						"Unexpected exception when executing oracleGetEmptyClob() - java.lang.ClassNotFoundException",
						cnf);
			} catch (NoSuchMethodException nse) {
				throw new LockingException(
						"Unexpected exception when executing oracleGetEmptyClob() - java.lang.NoSuchMethodException",
						nse);
			}
		}
		try {
			// empty_lob is invoked as a static method, so there is no target object.
			return (Clob) oracleGetEmptyClob.invoke(null, emptyArgument);
		} catch (IllegalAccessException iae) {
			throw new LockingException(
					"Unexpected exception when executing oracleGetEmptyClob() - java.lang.IllegalAccessException", iae);
		} catch (InvocationTargetException ite) {
			throw new LockingException(
					"Unexpected exception when executing oracleGetEmptyClob() - java.lang.InvocationTargetException",
					ite);
		}
	}

	public void oracleWriteClob(Clob clob, String value) {

		if (this.oracleGetClobOutputStream == null) {
			try {
				// The method is looked up on the first CLOB's runtime class and reused for later
				// CLOBs.
				this.oracleGetClobOutputStream = clob.getClass().getMethod("getCharacterOutputStream", new Class[0]);
			} catch (NoSuchMethodException nse) {
				throw new LockingException(
						"Unexpected exception when executing oracleWriteClob() - java.lang.NoSuchMethodException", nse);
			}
		}
		try {
			Writer writer = (Writer) oracleGetClobOutputStream.invoke(clob, emptyArgument);

			writer.write(value);
			writer.flush();
			// Flushing and closing the writer completes the write into the CLOB.
			writer.close();
		} catch (IllegalAccessException iae) {
			throw new LockingException(
					"Unexpected exception when executing oracleWriteClob() - java.lang.IllegalAccessException", iae);
		} catch (InvocationTargetException ite) {
			throw new LockingException(
					"Unexpected exception when executing oracleWriteClob() - java.lang.InvocationTargetException", ite);
		} catch (IOException e) {
			throw new LockingException("Unexpected exception when executing oracleWriteClob() - Cannot write CLOB", e);
		}
	}

	/**
	 * Resource ids are stored in RESOURCE_ID as the Base64 form of their SHA-1 digest. Every
	 * statement that filters on RESOURCE_ID must pass the id through this method, or it will never
	 * match the stored value. The digest is always 20 bytes, whatever the id's length.
	 */
	private String convertNameToShortName(String name) throws UnsupportedEncodingException {

		// the digest object is shared, so hashing must be synchronized
		byte[] digest;
		// The MessageDigest keeps running state between update() and digest(), so it must be held
		// exclusively from the first update until the final digest.
		synchronized (mm_sha1) {
			digest = getDigestOptimizeAscii(name);
		}
		return String.valueOf(Base64.encode(digest));
	}

	/**
	 * Feeding each ASCII char as one byte gives the same bytes as UTF-8 encoding of the string. So
	 * for ASCII names this yields the same digest as getDigest without building a byte array. For
	 * example, "ab" feeds 0x61, 0x62 in both cases.
	 */
	private byte[] getDigestOptimizeAscii(String name) throws UnsupportedEncodingException {
		byte[] digest = null;
		int length = name.length();
		for (int i = 0; i < length; i++) {
			int charInt = name.charAt(i);
			// On the first non-ASCII char, the bytes already fed must be discarded with reset().
			// Otherwise they would be prefixed to the full UTF-8 input, and the same name would
			// hash differently depending on where its first non-ASCII char falls.
			if (charInt < 0 || charInt > 127) {
				mm_sha1.reset();
				return getDigest(name);
			}
			mm_sha1.update((byte) charInt);
		}
		// digest() also resets the object, so the next call starts clean.
		digest = mm_sha1.digest();
		return digest;
	}

	private byte[] getDigest(String name) throws UnsupportedEncodingException {
		byte[] digest = null;
		// UTF-8 is fixed so that the stored hash does not depend on the platform default charset.
		digest = mm_sha1.digest(name.getBytes("UTF-8"));
		return digest;
	}
}
