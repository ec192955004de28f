package com.torberel.portal.pcd.pl.pooling;

import com.sap.sql.DatabaseServices;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

/**
 * This class is responsible for instantiation and monitoring of the
 * PlPool. There are three different ways of initializing the
 * factory: from a JDBC driver, JDBC URL and database user, from a
 * JNDI initial context factory, provider URL and datasource name,
 * or from a given DataSource object.<br/>
 * <br/>
 * <strong>Responsibilities</strong><br/>
 * This class takes care for<br/>
 * <li>Semantics of JDBC instantiation<br/>
 * <li>Semantics of JNDI instantiation<br/>
 * <li>Controlling transaction isolation and disabling autocommit<br/>
 * <li>Enabling and controlling tracing via PL Trace objects<br/>
 <br/>
 */

public final class PlPoolFactory implements IPlPoolFactory {

	/**
	 * trace id for connection pool
	 */
	private final static String TRACE_ID = "PlConnectionPool";

	/**
	 * int,trace count for SQL statements
	 */
	private int mm_sqlTraceCount = 0;

	/**
	 * java db driver name
	 */
	private String mm_jdbcDriver;

	/**
	 * java db jdbc url
	 */
	private String mm_jdbcUrl;

	/**
	 * java initial contex factory
	 */
	private String mm_initialContextFactory;

	/**
	 * module's trace provider
	 */
	private ITrace mm_trace = null;

	/**
	 * java trace location for connection pool 
	 */
	private ILocation mm_connPoolLocation;

	/**
	 * java database provider URL
	 */
	private String mm_providerUrl;

	/**
	 * datasource name
	 */
	private String mm_datasource;

	/**
	 * maximum connection pool size
	 */
	private int mm_maxConnPoolSize = 5;

	/**
	 * maximum statement pool size
	 */
	private int mm_maxStmtPoolSize = 5;

	/**
	 * connection pool cleanup interval in ms
	 */
	private int mm_connPoolCleanupInterval = 10000;

	/**
	 * minimum time an unused connection is kept in the pool
	 */
	private int mm_minConnectionKeepingPeriod = 30000;

	/**
	 * singleton factory instance
	 */
	private static com.torberel.portal.pcd.pl.pooling.PlPoolFactory INSTANCE;

	/**
	 * PlConnectionPool 
	 */
	private com.torberel.portal.pcd.pl.pooling.PlConnectionPool mm_connectionPool = null;

	/**
	 * histogram of sql statements for sql trace
	 */
	private Map<String, Integer> mm_traceHistogram;

	/**
	 * java database user name
	 */
	private String mm_user;

	/**
	 * java datasource proxy
	 */
	private PlDataSourceProxy mm_dataSourceProxy = null;

	/**
	 * time difference to database time (current time on database minus time on application server) in milliseconds
	 */
	private long mm_timeDiffToDatabase = 0;

	/**
	 * System.currentTimeMillis() when time was updated last time
	 */
	private long mm_lastTimeSynchronization = 0;

	/**
	 * constructor, construct the Pool with the given parameters<br/>
	 * @param driverClassName JDBC driver name
	 * @param poolUrl JDBC URL
	 * @param connName database user
	 * @param connPwd connection password
	 */
	private PlPoolFactory(String driverClassName, String poolUrl,
			String connName, String connPwd) {

		mm_jdbcDriver = driverClassName;
		mm_jdbcUrl = poolUrl;
		mm_user = connName;

		mm_connectionPool = new PlConnectionPool(new PlDataSourceProxy(driverClassName, poolUrl, connName, connPwd));
	}


	/**
	 * constructor, construct the Pool from a data source 
	 * @param initCxtFactory java initial context factory
	 * @param providerUrl jdbc provider URL
	 * @param dataSrc data source name
	 * @throws SQLException
	 */
	private PlPoolFactory(String initCxtFactory, String providerUrl,
			String dataSrc) throws SQLException {
		mm_initialContextFactory = initCxtFactory;
		mm_providerUrl = providerUrl;
		mm_datasource = dataSrc;
		mm_dataSourceProxy = new PlDataSourceProxy(initCxtFactory, providerUrl, dataSrc);
	}

	/**
	 * constructor, construct the Pool from a datasource object. 
	 * @param dataSrc
	 */
	private PlPoolFactory(DataSource dataSrc) {
		mm_dataSourceProxy = new PlDataSourceProxy(dataSrc);
	}

	/**
	 * Release all local references and drop the singleton instance.
	 */
	public void shutdown() {
		mm_connectionPool = null;
		mm_connPoolLocation = null;
		mm_datasource = null;
		mm_dataSourceProxy = null;
		mm_initialContextFactory = null;
		mm_jdbcDriver = null;
		mm_jdbcUrl = null;
		mm_providerUrl = null;
		mm_trace = null;
		mm_traceHistogram = null;
		mm_user = null;

		// Clearing INSTANCE lets a later getInstance* call build a new factory, possibly with
		// different parameters. This object stays unusable, because getConnection now throws.
		INSTANCE = null;
	}

	/**
	 * returns the singleton instance of PlPoolFactory based on a jdbc connection
	 * @param driverclassName JDBC driver name
	 * @param poolUrl JDBC URL
	 * @param connName database user
	 * @param connPwd connection password
	 * @return com.torberel.portal.pcd.pl.pooling.PlPoolFactory
	 * @throws SQLException
	 */
	public static synchronized com.torberel.portal.pcd.pl.pooling.PlPoolFactory getInstanceFromJdbcUrl(
			String driverclassName, String poolUrl, String connName,
			String connPwd) throws SQLException {
		// An existing instance is returned only when driver, URL and user match the first call.
		// The password is not compared, so a call that differs only in its password still gets the
		// existing instance.
		if (INSTANCE != null) {

			if (!INSTANCE.checkInitializationParametersFromJdbcUrl(
					driverclassName, poolUrl, connName))
				throw new SQLException(
						"The connection pool factory has already been initialized. Tryed to initialize the factory with different parameters.");

			return INSTANCE;
		}

		// These checks run only on first creation; once an instance exists, empty arguments are
		// answered by the comparison above instead.
		if (driverclassName == null || driverclassName.length() == 0)
			throw new SQLException("No JDBC Driver name was provided");

		if (poolUrl == null || poolUrl.length() == 0)
			throw new SQLException("No JDBC URL was provided");

		if (connName == null || connName.length() == 0)
			throw new SQLException("No Database User was provided");

		INSTANCE = new com.torberel.portal.pcd.pl.pooling.PlPoolFactory(
				driverclassName, poolUrl, connName, connPwd);
		return INSTANCE;
	}

	/**
	 * returns the singleton instance of PlPoolFactory based on a data source
	 * @param initialContextFactory
	 * @param providerUrl
	 * @param dataSourceName datasource name
	 * @return com.torberel.portal.pcd.pl.pooling.PlPoolFactory
	 * @throws SQLException
	 */
	public static com.torberel.portal.pcd.pl.pooling.PlPoolFactory getInstanceFromDataSource(
			String initialContextFactory, String providerUrl,
			String dataSourceName) throws SQLException {
		// Unlike the JDBC variant, this method is not synchronized and does not check its
		// arguments, so nulls are accepted and later compared with Objects.equals.
		if (INSTANCE != null) {

			// If the singleton was built through a different path, the fields this check reads are
			// null, so any non-null argument makes it fail.
			if (!INSTANCE.checkInitializationParametersFromDataSource(
					initialContextFactory, providerUrl, dataSourceName))
				throw new SQLException(
						"The connection pool factory has already been initialized. Tryed to initialize the factory with different parameters.");

			return INSTANCE;
		}

		INSTANCE = new com.torberel.portal.pcd.pl.pooling.PlPoolFactory(
				initialContextFactory, providerUrl, dataSourceName);

		return INSTANCE;
	}

	/**
	 * returns the singleton instance of PlPoolFactory based on a data source
	 * @param datasource data source
	 * @return com.torberel.portal.pcd.pl.pooling.PlPoolFactory
	 * @throws SQLException
	 */
	public static com.torberel.portal.pcd.pl.pooling.PlPoolFactory getInstanceFromDataSource(
			DataSource datasource) throws SQLException {
		if (INSTANCE != null) {

			// Identity comparison: only the same DataSource object counts as matching. If the
			// instance came from the JDBC URL path, the proxy is null and this line throws a
			// NullPointerException.
			if (!INSTANCE.checkInitializationParametersFromDataSource(datasource))
				throw new SQLException(
						"The connection pool factory has already been initialized. Tryed to initialize the factory with different parameters.");

			return INSTANCE;
		}

		INSTANCE = new com.torberel.portal.pcd.pl.pooling.PlPoolFactory(			datasource);

		return INSTANCE;
	}
	
	/**
	 * returns the singleton instance of PlPoolFactory 
	 * @return com.torberel.portal.pcd.pl.pooling.PlPoolFactory
	 * @throws SQLException
	 */
	public static com.torberel.portal.pcd.pl.pooling.PlPoolFactory getInstance()
			throws SQLException {
		if (INSTANCE == null)
			throw new SQLException("PoolFactory instance is null");

		return INSTANCE;
	}

	/**
	 * Sets the Trace instance
	 * @param trace Trace instance
	 */
	public void setTrace(ITrace trace) {
		mm_trace = trace;
		// The trace argument must be non-null. The location fetched here is the one that all level
		// 4 SQL trace messages use.
		mm_connPoolLocation = trace.getLocation(TRACE_ID);
	}
	
	/**
	 * Gets the Trace instance
	 * @return Trace instance
	 */
	public ITrace getTrace() {
		return mm_trace;
	}

	/**
	 * Gets the trace location of the connection pool
	 * @return Trace location instance
	 */
	ILocation getTraceLocation() {
		return mm_connPoolLocation;
	}
	
	/**
	 * Initializes datastructures required for sql tracing 
	 */
	public void sqlTraceLevelChanged( )
    {
    	// This must be called again after the trace level changes. Until then, sqlTrace counts
    	// statements only if the histogram already exists.
    	if ( isSqlTraceActive()){
        	if ( mm_traceHistogram == null){
        		mm_traceHistogram = new Hashtable<String, Integer>();    			
        	}
    	}
    	else { // drop reference to histogram for gc
    		mm_traceHistogram = null;
    	}
    }

	/**
	 * checks if sql trace is active
	 * @return boolean
	 */
	boolean isSqlTraceActive(){
		return ( mm_trace != null && 
				mm_trace.levelIsActive( 4, mm_connPoolLocation));
	}

	/**
	 * Traces sql statement to trace. The sql string may contain an appended comment
	 * starting with "//".
	 * If a comment is found it is left out of the statement histogram, so statements
	 * which differ only in their comment are counted together.
	 * @param sql
	 */
	void sqlTrace(String sql){
		int statementCount = 0;
    	if ( mm_traceHistogram != null){
			// Everything from the first "//" on is cut off, so statements that differ only in
			// their trailing comment share one histogram entry.
			int pos = sql.indexOf("//");
			String histogramStatement;
			if ( pos != -1){
				String sqlWithoutComment = sql.substring(0,sql.indexOf("//"));
				histogramStatement = sqlWithoutComment;
			}
			else {
				histogramStatement = sql;
			}
	        Integer count = mm_traceHistogram.get( histogramStatement);
	        if ( count != null){
	            statementCount = count.intValue();
	        }
	        statementCount++;
	        mm_traceHistogram.put( histogramStatement, new Integer(statementCount));    		
    	}
		// This needs a trace to have been set, because getTrace() is used without a null check.
		// When no histogram exists, the logged count is 0. The counter goes up by one on every
		// traced statement, histogram or not.
		getTrace().message( 4,mm_connPoolLocation, "SQL Trace " + mm_sqlTraceCount++, ",stmt count " + statementCount, ": ", sql);
    }

	/**
	 * Variant of sqlTrace which does not do a histogram.
	 * @param sql
	 */
	void sqlTraceNoHistogram(String sql){
		getTrace().message( 4,mm_connPoolLocation, "SQL Trace " + mm_sqlTraceCount++, ": ", sql);
    }

	/**
	 * Removes the Pool from memory
	 */
	public static void removeInstance() throws SQLException {
		INSTANCE = null; // => will be removed by GC

	}

	/**
	 * Prepares a statement on the given connection
	 * @param conn connection
	 * @param preparePattern sql statement
	 * @return java.sql.preparedStatement
	 */
	public PreparedStatement getStmt(java.sql.Connection conn, String preparePattern)
			throws java.sql.SQLException {
		PreparedStatement stmt;

		stmt = conn.prepareStatement(preparePattern);
		return stmt;
	}

	/**
	 * Gets a connection from the data source proxy or, if there is none, from the connection pool.
	 * The connection is switched to isolation level 1 and autocommit is disabled.
	 * @return connection
	 * @throws SQLException
	 */
	public synchronized java.sql.Connection getConnection()
			throws java.sql.SQLException {
		Connection conn;

		// The proxy is checked first. The JNDI and DataSource constructors set only the proxy, and
		// the JDBC URL constructor sets only the pool, so exactly one branch applies until
		// shutdown clears both.
		if (mm_dataSourceProxy != null) {
			conn = mm_dataSourceProxy.getJdbcConnection();
		} else if (mm_connectionPool != null) {
			conn = mm_connectionPool.getPooledConnection();
		} else {
			throw new SQLException("PlPoolFactory: cannot get connection");
		}

		// Any connection that arrives at another isolation level is moved to READ_UNCOMMITTED, so
		// every caller reads without waiting on locks and may see rows that are not yet committed.
		if (conn.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}

		// Autocommit is switched off, so the caller must commit or roll back before closing;
		// otherwise the work is left to the driver's close behaviour.
		if (conn.getAutoCommit()) {
			conn.setAutoCommit(false);
		}

		return conn;

	}

	/**
	 * Sets the maximum connection pool size. If the size changes, all pooled connections are deleted.
	 * 
	 * @param i,maximum
	 *            connection Pool size
	 */
	public void setMaxConnPoolSize(int i) {
		int oldMaxConnPoolSize = getMaxConnPoolSize();
		// A value equal to the current one is a no-op. Any change drops every pooled connection,
		// so new connections pick up the new size. If deletion fails, it is traced and the new
		// size is still kept.
		if (oldMaxConnPoolSize != i) {
			mm_maxConnPoolSize = i;
			if (mm_connectionPool != null) {
				try {
					mm_connectionPool.deleteAll();
				} catch (SQLException e) {
					// This needs a trace to have been set; with none, a failed deletion turns into
					// a NullPointerException here.
					mm_trace.message(4, mm_connPoolLocation,
							"cannot delete connection pool", e);;
				}
			}
		}
	}

	/**
	 * Sets the maximum statement pool size. If the size changes, all pooled connections are deleted.
	 * 
	 * @param i,maximum
	 *            statement Pool size
	 */
	public void setMaxStmtPoolSize(int i) {
		int oldMaxStmtPoolSize = getMaxStmtPoolSize();
		// The statement pool size lives in the pooled connections, so changing it also discards
		// all of them.
		if (oldMaxStmtPoolSize != i) {
			mm_maxStmtPoolSize = i;
			if (mm_connectionPool != null) {
				try {
					mm_connectionPool.deleteAll();
				} catch (SQLException e) {
					mm_trace.message(4, mm_connPoolLocation,
							"cannot delete connection pool", e);;
				}
			}
		}
	}

	/**
	 * Sets the a cleanup interval. In a long operating system the application has to periodically clean up memory to save
	 * resources like unused database connections. This method sets the interval the cleanup process is started.
	 * 
	 * @param i
	 *            The time interval between two cleanup cycles in milliseconds.
	 */
	public void setConnPoolCleanupInterval(int i) {
		mm_connPoolCleanupInterval = i;
		if (mm_connectionPool != null) {
			// The cleanup thread takes the new interval right away. Without a pool, only the
			// stored value changes.
			mm_connectionPool.getCleanupThread().setCleanupInterval(i);
		}
	}

	/**
	 * Sets the minimum time an idle connection is kept in the connection pool until it is closed during a cleanup.
	 * @param i
	 *            The minimum keep period of an idle connection.
	 */
	public void setMinConnKeepingPeriod(int i) {
		mm_minConnectionKeepingPeriod = i;
		if (mm_connectionPool != null) {
			// The new keep period applies from the next cleanup cycle of the running pool thread.
			mm_connectionPool.getCleanupThread().setMinConnectionKeepingPeriod(i);
		}

	}

	/**
	 * Gets the maximum connection pool size.
	 * 
	 * @return The maximum connection pool size.
	 */
	public int getMaxConnPoolSize() {
		return mm_maxConnPoolSize;
	}

	/**
	 * Gets the maximum statement pool size.
	 * 
	 * @return The maximum statement pool size.
	 */
	public int getMaxStmtPoolSize() {
		return mm_maxStmtPoolSize;
	}

	/**
	 * Gets the current cleanup interval.
	 * 
	 * @return The current cleanup interval in milliseconds.
	 */
	public int getConnPoolCleanupInterval() {
		return mm_connPoolCleanupInterval;
	}

	/**
	 * Gets the minimum time an idle connection is kept in the connection pool until it is closed during a cleanup.
	 * The default value is 30000.
	 */
	public int getMinConnectionKeepingPeriod() {
		return mm_minConnectionKeepingPeriod;
	}

	/**
	 * Checks if driver, jdbc url and user equal the values that were used to construct the Pool. Every Pool is identified by
	 * these values.<br/>
	 * 
	 * @param driverClassName
	 *            JDBC driver name
	 * @param poolUrl
	 *            jdbcUrl
	 * @param connUser
	 *            database user
	 * @return boolean If the values are equal true is returned, false otherwise.
	 */
	private boolean checkInitializationParametersFromJdbcUrl(
			String driverClassName, String poolUrl, String connUser) {
		// These fields are set only by the JDBC URL constructor. If the instance came from another
		// path, they are null and this comparison throws a NullPointerException instead of
		// returning false.
		return (mm_jdbcDriver.equals(driverClassName)
				&& mm_jdbcUrl.equals(poolUrl) && mm_user.equals(connUser)) ? true
				: false;

	}

	/**
	 * Checks if context factory, provider URL and datasource equal the values that were used to construct the Pool. 
	 * Every Pool is identified by these values.<br/>
	 * 
	 * @param initContextFactory
	 *            initial context
	 * @param providerUrl
	 *            provider URL
	 * @param dataSource
	 *            datasource
	 * @return boolean If the values are equal true is returned, false otherwise.
	 */
	private boolean checkInitializationParametersFromDataSource(
			String initContextFactory, String providerUrl, String dataSource) {
		return (Objects.equals(mm_initialContextFactory, initContextFactory)
				&& Objects.equals(mm_providerUrl, providerUrl) && Objects.equals(mm_datasource, dataSource)) ? true
				: false;
	}

	/**
	 * Checks if the provided datasource equals to the datasource used to construct the Pool. 
	 * Every Pool is identified by the datasource.<br/>
	 * 
	 * @param dataSource datasource
	 * @return boolean If the values are equal true is returned, false otherwise.
	 */
	private boolean checkInitializationParametersFromDataSource(
			DataSource dataSource) {
		return (mm_dataSourceProxy.openSqlDatasource == dataSource ) ? true
				: false;
	}

	/**
     * Getting current UTC timestamp from database.
     * Getting current UTC timestamp from database is rather expensive. Therefore time difference 
     * between database server and application server is computed and reapplied as long as parameter syncTolerance 
     * is not exceeded.
     * @param syncTolerance after syncTolerance milliseconds time is synchronized with database
     * @return current UTC timestamp
     */
    public final Timestamp getUTCTimestamp ( int syncTolerance) throws SQLException{

		long currentAppServerTime = System.currentTimeMillis();
		// The cached offset is reused only while less than syncTolerance ms have passed since the
		// last database read. With a tolerance of 5000 and a sync at t=1000, calls up to t=5999
		// use the offset and a call at t=6000 asks the database again. A tolerance of zero or
		// below always asks the database.
		if ( currentAppServerTime < mm_lastTimeSynchronization + syncTolerance ){
			// Take last synchronized time and shift it with time difference between app server and database
			return new Timestamp ( currentAppServerTime + mm_timeDiffToDatabase);
		}
		else { // take time from database and compute new time difference
	    	Connection conn = null;
	    	try {
	        	conn = getConnection();
	    		Connection openSqlConnection;
	    		// A PlConnection is unwrapped so that DatabaseServices receives the underlying
	    		// connection rather than the wrapper.
	    		if ( conn instanceof PlConnection){
	    			openSqlConnection = ((PlConnection)conn).getConnection();
	    		}
	    		else {
	    			openSqlConnection = conn;
	    		}
	        	Timestamp result = DatabaseServices.getUTCTimestamp(openSqlConnection);
	         	// The sync time is the clock reading taken before the connection was fetched, so
	         	// time spent fetching the connection and querying the database counts toward the
	         	// next tolerance window.
	         	mm_lastTimeSynchronization = currentAppServerTime;
	         	// Result has nano seconds in nanosecond part, and getTime() already includes
	        	// the whole milliseconds of that part.
	        	// The offset is database time minus app server time. For example, a database time
	        	// of 10250 ms against a local 9800 ms gives an offset
	        	// of 450, which later calls add to the local clock.
	        	mm_timeDiffToDatabase = result.getTime() - currentAppServerTime;
	        	return result;
	    	}
	    	finally{
	    		if ( conn != null){
	    			conn.close();
	    		}
	    	}
		}
		
	}
}
