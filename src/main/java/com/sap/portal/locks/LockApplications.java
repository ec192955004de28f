package com.sap.portal.locks;

import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/*
 * Helper class to handle applications. 
 * The class resolves application names and IDs 
 * using the table EP_LOCK_APPLS. 
 * 
 */
public class LockApplications {

	/**
	 * Connections are taken from this pool, while statement and connection cleanup goes through
	 * lockStatements.
	 */
	private IPlPoolFactory poolFactory = null; 
  private LockManagerFactory factory = null; 
  private LockStatements lockStatements = null;
  /**
   * This is a cache of the whole EP_LOCK_APPLS table. It is replaced, never edited in place,
   * whenever the table is read again.
   */
  private List lockAppls = null;
  private String sqlInsertAppl = null;
  private String sqlSelectAppl = null;

  
/**
 * Inner class to denote an application. 
 * 
 */
 	private class LockApplication {
 		
 		private long appId = 0;
 		private String appName = null;
 		
 		public LockApplication(long applicationId, String applicationName) {
 			this.appId = applicationId;
 			this.appName = applicationName;
 		}
  
 		public long getApplicationId() {
 			return this.appId;
 		}
 		
 		public String getApplicationName() {
 			return this.appName;
 		}
 	
 	} // LockApplication
 	
 	
/**
 * Constructor for the application helper class. 
 * 
 * @param poolFactory
 * @param statements
 */
 	public LockApplications(IPlPoolFactory poolFactory, LockStatements statements) {
    this.poolFactory = poolFactory;
  	this.lockStatements = statements;
    this.factory = LockManagerFactory.getInstance(); 
  	
    // The table is read at construction, so a database error surfaces from the constructor.
    this.lockAppls = this.readAllApplicationsFromTable();
 	}

 	
 	
 	
/**
 * Return the application ID that corresponds to the application name. 
 * If the application is not found in the table EP_LOCK_APPLS, 
 * the entire table is re-read and the application is inserted. 
 * If after insertion of the application the resolution is still 
 * not working properly, then we throw an exception. 
 * 
 * @param   appl_Name application name
 * @return  long application ID
 * @throws  LockingException
 */  
 	public long getAppl_Id(String appl_Name) throws LockingException {
 		
 		long appId = 0;
 		
 		if (appl_Name == null) {
 			throw new LockingException("Application does not exist");
 		}
 		
 		appId = getIdInternal(appl_Name);
 		// IDs come from getIdInternal(), which uses -1 for "not found", so real IDs are expected
 		// to be zero or greater.
 		if (appId >= 0) {
 			return appId; 
 		}
 		
 		/*
 		 * The application is not in the cached list. 
 		 * We have to force a re-read of the entire table. 
 		 */
 		lockAppls = this.readAllApplicationsFromTable();
 		
 		/*
 		 * Not in the table, i.e. we insert the application now first. 
 		 */
 		this.insertApplicationTable(getNewApplicationId(), appl_Name);
 		
 		/*
 		 * Force to re-read the entire table!
 		 */
 		lockAppls = this.readAllApplicationsFromTable();
 		
 		// The lookup is repeated after the second full read, so an ID inserted by another node
 		// under the same name is also found.
 		appId = getIdInternal(appl_Name);
 		if (appId >= 0) {
 			return appId; 
 		}
 		
 		throw new LockingException("Application does not exist");
 	}
 	

 	
/**
 * Get the internal application ID based on the parameter application name.
 * The method loops over the list which 
 * contains all applications read from the table EP_LOCK_APPLS.
 * 
 * @param   appl_Name application name
 * @return  long application ID, <code>-1</code> if not found
  */  
 	private long getIdInternal(String appl_Name) {
 		
  	LockApplication appl = null;
  	for (int i = 0; i < lockAppls.size();i++ ) { 
  		appl = (LockApplication) lockAppls.get(i);
   		// Names are compared exactly and case-sensitively, and the first match wins.
   		if (appl.getApplicationName().equals(appl_Name)){
   			return appl.getApplicationId(); 
   		}
   	}
   	
  	return -1; 
 	}


 	
/**
 * Get the application name based on the parameter application ID.
 * The method loops over the list which 
 * contains all applications read from the table EP_LOCK_APPLS.
 *   
 * @param   appl_Id application ID
 * @return  String application_name
 */  
 	public String getAppl_Name(long appl_Id) throws LockingException {
 		
 		LockApplication appl = null;  
  	
  	for (int i = 0; i < lockAppls.size();i++ ) { 
  		appl = (LockApplication) lockAppls.get(i);
   		if (appl.getApplicationId() == appl_Id){
   			return appl.getApplicationName(); 
   		}
   	}
   	
   	throw new LockingException("Application does not exists. APPL_ID: " + appl_Id);
 	}
   	

 	
/**
 * Returns a new application ID, one higher than the highest 
 * application ID currently known. 
 * 
 * @return long  application ID
 */
 	private long getNewApplicationId() { 
 		// When the cache is empty, or holds only non-positive IDs, the first new ID is 1.
 		long highestId = 0;
 		long locId = 0;
 		for (int i=0; i<this.lockAppls.size(); i++) {
      locId = ((LockApplication) this.lockAppls.get(i)).getApplicationId();
      if (locId > highestId) {
        highestId = locId;
      }
    }
 		return highestId+1;  
 	}
 	

 	
/**
 * Returns a list which completely encapsulates the 
 * application table content. 
 * 
 * @return List  
 * @throws LockingException
 */  
 	private List readAllApplicationsFromTable() throws LockingException { 

  	Connection conn = null;
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	
  	Vector locLockAppls = new Vector();
  	
  	try {
  		conn = this.poolFactory.getConnection();
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.readAllApplicationsFromTable(): Get connection");

  		stmt = this.poolFactory.getStmt(conn, getSqlSelectAppl());
  		rs = stmt.executeQuery();

  		while (rs.next()) {
  			locLockAppls.add(new LockApplication(rs.getLong("APPL_ID"), rs.getString("APPL_NAME")));
  		}
  		
  		// A Vector is returned as the List. The caller replaces its cached list with it, and no
  		// one else holds a reference.
  		return locLockAppls;
  		
  	} catch (SQLException e) {
  		throw new LockingException("Unexpected exception when executing readAllApplicationsFromTable()", e);
  		
  	} finally {
      // Statement and result set are closed before the connection, on success and on failure.
      this.lockStatements.closeStatement(stmt,rs);
      this.lockStatements.closeConnection(conn);
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.readAllApplicationsFromTable(): Close connection");
  	}

  	
 	}
 	
 	
 	
 	
/**
 * Insert a new application to the table. 
 * If the application already exists then an additional entry is ignored 
 * but the integrity of the data is kept. 
 * 
 * @param   applicationId long application ID
 * @param   applicationName String application name
 * @throws LockingException
 */  
 	private void insertApplicationTable(long applicationId, String applicationName) throws LockingException { 


  	Connection conn = null;
  	PreparedStatement stmt = null;
  	
  	try {
  		conn = this.poolFactory.getConnection();
      this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.insertApplicationTable(): Get connection - APPL_ID: ", applicationName);

  		stmt = poolFactory.getStmt (conn, getSqlInsertAppl());
  		stmt.setLong(LockStatements.INT_APPL_ID, applicationId);
  		stmt.setString(LockStatements.INT_APPL_NAME, applicationName);

  		int changedRows = stmt.executeUpdate();    

  		// The exception thrown for a wrong row count is a LockingException, so it leaves this
  		// method without passing through the SQLException handler below.
  		if (changedRows != 1) {      
        throw new LockingException("Application table not updated. APPL_ID: " + applicationId + " APPL_NAME: " + applicationName);
  		}
  		conn.commit();

  	} catch (SQLException e) {

  		String sqlState = e.getSQLState();
  		// SQLState class "23" means an integrity constraint violation, for example a duplicate ID
  		// or name. Any other state, or a missing one, is treated as a real failure.
  		if (sqlState == null || ! sqlState.substring(0,2).equals(LockStatements.CONSTRAINT_VIOLATION) ) {
  			throw new LockingException("Unexpected exception when executing insertApplicationTable()", e);
  		}
 			
  		/*
  		 * Integrity constraint violation: the application has already been 
  		 * inserted, so we just re-read the entire table. 
  		 */
  		this.lockAppls = this.readAllApplicationsFromTable();
  		
  	} finally {
      this.lockStatements.closeStatement(stmt);
      this.lockStatements.closeConnection(conn);
        this.factory.getTrace().message(4, this.factory.getTraceLocation(), "Lock.insertApplicationTable(): Get connection - APPL_ID: ", applicationName);
  	}
  	
 	}
 	
 	
 	
/**
 * SQL statement local to the application handler class to insert into the table EP_LOCK_APPLS.
 * 
 * @return String
 */  
 	private String getSqlInsertAppl() {
    if (this.sqlInsertAppl == null) {
    	this.sqlInsertAppl = "INSERT INTO EP_LOCK_APPLS" +  
    		" (APPL_ID, APPL_NAME) VALUES" + 
        "(?,?)";
    }
    return this.sqlInsertAppl;
 	}

 	
/**
 * SQL statement local to the application handler class.
 * 
 * @return String
 */  
 	private String getSqlSelectAppl() {
    if (this.sqlSelectAppl == null) {
    	this.sqlSelectAppl = "SELECT APPL_ID,APPL_NAME FROM EP_LOCK_APPLS";
    }
    return this.sqlSelectAppl;
 	}

 	
/**
 * Re-reads the table EP_LOCK_APPLS and returns the names of all applications.
 * 
 * @return List
 */  
 	public List getAExistingApplicationIds() {
    ArrayList existApp = new ArrayList();
    // This always reads the table again and replaces the cache, so the names it returns are
    // current even though the method name says IDs.
    this.lockAppls = this.readAllApplicationsFromTable();

  	for (int i = 0; i < lockAppls.size();i++ ) { 
  		existApp.add(((LockApplication) lockAppls.get(i)).getApplicationName());
   	}
   	
  	return existApp; 	
 	}
 	
} // LockApplications
