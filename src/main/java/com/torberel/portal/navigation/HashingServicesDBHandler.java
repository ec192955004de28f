/*
 * Runs the SQL for the NAV_HASHEDURLS table, which maps a hashed value to its original URL and
 * backs the shared cache used by HashingServices. One instance, created on first use, looks up a
 * JNDI DataSource in its constructor. Each query method then opens its own auto-commit connection,
 * runs one prepared statement, and closes the result set, statement and connection in a finally
 * block through the static close helpers. SQL failures are traced rather than thrown: lookups
 * return null or an empty collection, and updates return -1, so callers see a failure as "nothing
 * done".
 */
package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 *  Database access for the shared cache of hashed URLs.
 */

public class HashingServicesDBHandler
{

    private static final String DATASOURCE_ALIAS = "/jdbc/notx/SAP/EP_PRT";
    private static final String URL_COLUMN_NAME = "URL";
    private static final String HASHEDVAL_COLUMN_NAME = "HASHEDVALUE";
    private static final String SAP_SYSTEM_NAME = "SAPSYSTEMNAME";
    private static final Properties p = System.getProperties();
    private static final String SID = p.getProperty(SAP_SYSTEM_NAME);        

    private static final String DBName = "NAV_HASHEDURLS";
    
    /**
     * Each query text is built once at class load from the table and column constants, and caller
     * values are always bound through the '?' placeholders rather than joined into the text.
     */
    private static final String getOriginUrlQuery = "SELECT " + URL_COLUMN_NAME + " FROM " + DBName + " WHERE " + HASHEDVAL_COLUMN_NAME + "=?"; 
    private static final String insertHashedValueQuery = "INSERT INTO " + DBName + "(" + HASHEDVAL_COLUMN_NAME + "," + URL_COLUMN_NAME + ") VALUES(?,?)"; 
    private static final String clearDBQuery = "DELETE FROM " + DBName; 
    private static final String deleteHashedName = "DELETE FROM " + DBName + " WHERE " + HASHEDVAL_COLUMN_NAME + "=?"; 
	/**
	 * Selects every column, but getAllHashedValues reads only HASHEDVALUE and URL from each row,
	 * by name.
	 */
	private static final String getAllValuesQuery = "SELECT * FROM " + DBName;
	private static final String getAllHashNamesQuery = "SELECT " + HASHEDVAL_COLUMN_NAME + " FROM " + DBName;

	/**
	 * The static close helpers use this logger too, and it is set only when the private
	 * constructor runs, so they depend on getInstance having been called first.
	 */
	private static PPLogger mm_logger;
	/**
	 * Stays null if the JNDI lookup throws NamingException, because that exception is only traced.
	 */
	private static DataSource dataSource;

	private static HashingServicesDBHandler instance = null;

	/**
	 * Creates the instance on the first call and returns the same one afterwards;
	 * HashingServices.init calls this only while its own static handler is still null.
	 */
	public static HashingServicesDBHandler getInstance () {
		if (instance == null) {
			instance = new HashingServicesDBHandler();
		}
		return instance;
	}
	
	private HashingServicesDBHandler () {
		mm_logger = new PPLogger("/Server", "com.sap.portal.navigation.services");
		try {
			InitialContext ctx = new InitialContext();
			dataSource = (DataSource)ctx.lookup(DATASOURCE_ALIAS);
	    }
	    catch (javax.naming.NamingException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler constructor", " Error while trying to lookup datasource EP_PRT .  \n" + e.getMessage());
	    }
	}
	
    /**
     * Returns null when the pool throws SQLException. Every caller checks for null and then skips
     * its statement, so its default result (-1, null or an empty collection) is returned.
     * Auto-commit is switched on, so each update takes effect as soon as it executes; nothing in
     * this class commits explicitly.
     */
    private Connection getConnection () {
    	Connection conn = null;
    	try {
		    conn = dataSource.getConnection();
		    conn.setAutoCommit(true);
    	}
	    catch (java.sql.SQLException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.getConnection", " Error while trying to get connection to hashing services DB.  \n" + e.getMessage());
	    }	    
	    return conn;
    }
    
    /**
     * Returns the number of rows deleted, or -1 if no connection was obtained or the delete
     * failed.
     */
    public int clearDB() {
    	Connection conn = null;
    	PreparedStatement clearDBStmt = null;
		int result = -1;
    	try {
    		conn = getConnection();
    		if (conn != null) {
    			clearDBStmt = conn.prepareStatement(clearDBQuery);
    			result = clearDBStmt.executeUpdate();
    		}
    	}
    	catch (java.sql.SQLException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.clearDB", " Error while trying to clear the DB. \n" + e.getMessage());
    	}
    	finally {
    		closeStatement(clearDBStmt);
    		closeConnection(conn);
    	}
    	return result;
    }
    
    /**
     * Keys are hashed values and values are URLs. If two rows share a hashed value, the later row
     * read replaces the earlier one in the map. After a failure partway through, the map holds the
     * rows read so far, possibly none.
     */
    public Map getAllHashedValues() {
    	Connection conn = null;
        PreparedStatement getAllValuesStmt = null;
		ResultSet rs = null;
    	HashMap resultMap = new HashMap();
    	String hashedName;
    	String originalURL;
    	try {
    		conn = getConnection();
    		if (conn != null) {
    			getAllValuesStmt = conn.prepareStatement(getAllValuesQuery);
    			rs = getAllValuesStmt.executeQuery();
    			while (rs.next()) {
    				hashedName = rs.getString(HASHEDVAL_COLUMN_NAME);
    				originalURL = rs.getString(URL_COLUMN_NAME);
    				resultMap.put(hashedName, originalURL);
    			}
    		}
    	}
    	catch (java.sql.SQLException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.getAllHashedValues", " Error while trying to get all values. \n" + e.getMessage());
    	}
    	finally {
    		// Closes in the reverse of the order things were opened: result set, then statement,
    		// then connection.
    		closeResultSet(rs);
    		closeStatement(getAllValuesStmt);
    		closeConnection(conn);
	    }
    	
    	return resultMap;
    }

    /**
     * Lets HashingServices.synchronizeHashedValues walk every stored hash. Any failure yields an
     * empty or partial list rather than an exception.
     */
    public List getAllHashedNames() {
    	Connection conn = null;
        PreparedStatement getAllHashNamesStmt = null;
		ResultSet rs = null;
    	List list = new LinkedList();
    	String hashedName;
    	try {
    		conn = getConnection();
    		if (conn != null) {
    			getAllHashNamesStmt = conn.prepareStatement(getAllHashNamesQuery);
    			rs = getAllHashNamesStmt.executeQuery();
    			while (rs.next()) {
    				hashedName = rs.getString(HASHEDVAL_COLUMN_NAME);
    				list.add(hashedName);
    			}
    		}
    	}
    	catch (java.sql.SQLException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.getAllHashedValues", " Error while trying to get all values. \n" + e.getMessage());
    	}
    	finally {
    		closeResultSet(rs);
    		closeStatement(getAllHashNamesStmt);
    		closeConnection(conn);
	    }
    	return list;
    }

    /**
     * Deletes every row with this hashed value and returns how many there were: 0 if none matched,
     * -1 on failure.
     */
    public int deleteHashedValue(String hashedName) {
    	Connection conn = null;
        PreparedStatement deleteHashStmt = null;
		int result = -1;
    	try {
    		conn = getConnection();
    		if (conn != null) {
    			deleteHashStmt = conn.prepareStatement(deleteHashedName);
    			deleteHashStmt.setString(1, hashedName);
    			result = deleteHashStmt.executeUpdate();
    		}
    	}
    	catch (java.sql.SQLException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.deleteHashedName", " Error while trying to delete hashed name " + hashedName + ". \n" + e.getMessage());
    	}
    	finally {
    		closeStatement(deleteHashStmt);
    		closeConnection(conn);
	    }
    	return result;
    }
    
    /**
     * A null hashedUrl skips the database and returns null. Only the first matching row is read.
     * Null also results from a missing row, a missing connection or a SQL error, so a caller
     * cannot tell a miss from a failure.
     */
    public String getOriginalURL (String hashedUrl) {
    	PreparedStatement getOrigStmt = null;
    	ResultSet rs = null;
    	Connection conn = null;
    	String originalUrl = null;
    	
    	if (hashedUrl != null) {
    		try {
    			conn = getConnection();
    			if (conn != null) {
    				getOrigStmt = conn.prepareStatement(getOriginUrlQuery);
    	    		getOrigStmt.setString(1, hashedUrl);
    	    		rs = getOrigStmt.executeQuery();
        			if (rs.next()) {
        				originalUrl = rs.getString(URL_COLUMN_NAME);
        			}
    			}
    		}
    		catch (java.sql.SQLException e) {
    	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.getOriginalURL", " Error while trying to get original url from hashed value " + hashedUrl + ". \n" + e.getMessage());
       		}
    		finally {
    			closeResultSet(rs);
    			closeStatement(getOrigStmt);
    			closeConnection(conn);
    	    }
    	}
    	return originalUrl;
    }
    
    /**
     * Inserts without checking for an existing row; HashingServices._addHashedValueToDB first
     * calls getOriginalURL and inserts only on null. Returns 1 for the inserted row, or -1.
     */
    public int insertHashedValue (String hashedValue, String url) {
    	int result = -1;
        PreparedStatement insertHashStmt = null;
    	Connection conn = null;
    	try {
    		conn = getConnection();
    		if (conn != null) {
        		insertHashStmt = conn.prepareStatement(insertHashedValueQuery);
        		insertHashStmt.setString(1, hashedValue);
        		insertHashStmt.setString(2, url);
        		result = insertHashStmt.executeUpdate();
    		}
    	}
    	catch (java.sql.SQLException e) {
	    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.insertHashedValue", " Error while trying to insert a hashed value. \n" + e.getMessage());
    	}
    	finally {
    		closeStatement(insertHashStmt);
    		closeConnection(conn);
	    }
    	return result;
    }
    
    /**
     * Each close helper ignores null, so it can run in a finally block even when setup stopped
     * early. It traces a failure instead of throwing it, so a failed close does not stop the next
     * close in the same finally.
     */
    public static void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			}
			catch (java.sql.SQLException sqle) {
		    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.closeStatement", " Error while trying to close statement. \n" + sqle.getMessage());
			}
		}
    }

    public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			}
			catch (java.sql.SQLException sqle) {
		    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.closeResultSet", " Error while trying to close result set. \n" + sqle.getMessage());
			}
		}
    }

    public static void closeConnection(Connection conn) {
    	if (conn != null) {
			try {
				conn.close();
			}
			catch (java.sql.SQLException sqle) {
		    	mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler.closeConnection", " Error while trying to close db connection. \n" + sqle.getMessage());
			}
		}
    }
}
