package com.torberel.portal.pcd.pl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Represents the database table which contains the object types used in the
 * persistence layer. Each entry contains an object type name and its
 * corresponding ID. This table represents all object types already available
 * in the database table EP_OBJECT_TYPES.
 * All access to the table is performed on the given Connection object (no
 * reference to this object is held).
 */
final class ObjectTypesTable {

	/**
	 * 1-based JDBC column indexes matching the order in COLUMN_LIST.
	 */
	private static final int ID = 1;
	private static final int NAME = 2;
	private static final String ID_COLNAME = "ID";
	private static final String NAME_COLNAME = "NAME";
	
	private static final String COLUMN_LIST = ID_COLNAME+","+NAME_COLNAME;
	private static final String INSERT_COLUMN_LIST = "("+ID_COLNAME+","+NAME_COLNAME+")";
	
	private static final String TNAME ="EP_OBJECT_TYPES";
	
	private String sqlNumberOfEntries;
	private String sqlInsert;
	private String sqlSelectAll;
	private String sqlSelectMarkeForRewrite;
	
	
	public ObjectTypesTable ()
	{ 
	}
	
	/**
	 * Checks, if the underlying database table can be accessed. To be called
	 * after object construction, as it builds the SQL statements used by the
	 * other methods.
	 * @param conn the database connection
	 * @return -1, if object type table is marked for rewrite or number of entries in table
	 * @throws PlRuntimeException if anything goes wrong
	 * */
	public int initialize (Connection conn)
	  throws PlRuntimeException
	{
		// The SQL strings are built here, not in the constructor, so every other method needs
		// initialize to have run first.
		try
		{
		
			this.sqlInsert = "INSERT INTO "
								+ getName() + INSERT_COLUMN_LIST + " VALUES(?,?)";

		   // Counts every row, so the -1 marker row would also be counted; initialize returns -1
		   // before that can happen.
		   this.sqlNumberOfEntries = "SELECT COUNT(*) FROM "
									+ getName();

			this.sqlSelectAll = "SELECT " + COLUMN_LIST + " FROM "
							   + getName() + " WHERE " + ID_COLNAME + ">=0";

         // A row with ID -1 is the marker that the table must be rewritten; selectAll skips it by
         // reading only ids >= 0.
         this.sqlSelectMarkeForRewrite = "SELECT " + COLUMN_LIST + " FROM "
									   + getName() + " WHERE " + ID_COLNAME + "=-1";
   	 
		   if (isMarkedForRewrite(conn))
		   {
			  return -1;
		   }
		   else
		   {
			   return getNumberOfEntries(conn);
		   }	   
	    }
		// table cannot be accessed
		catch(Exception e)
	    {
		   throw new PlRuntimeException("table " + getName() + " does not exist", e);
	    }
	}
	
	public String getName() { return ObjectTypesTable.TNAME; }

	
	
	private int getNumberOfEntries (Connection conn)
	  throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
		   String sqlSelectNumberOfEntries = this.getSqlNumberOfEntries();
		
		   stmt = conn.prepareStatement(sqlSelectNumberOfEntries);
		   rs = stmt.executeQuery();
		
		   // COUNT(*) always returns one row; the else branch only guards against a broken driver.
		   if (rs.next())
		   {
			  int count = rs.getInt(1);
			  return count;
		   }
		   else
		   {
			   throw new PlRuntimeException ("select count of object types table returns no result");
		   }
   	    }
		finally
		{
			// Closes in finally so a failed query still releases the statement and result set.
			factory.getUtilities().closeStatement (stmt, rs); 
		}
   	 
	}
	
	
	
	public void deleteAll (Connection conn)
	  throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		
		try
		{
			// Removes all rows, including a -1 marker row; not committed here.
			stmt = conn.prepareStatement("DELETE FROM "+getName());
			stmt.executeUpdate();
   	    }
		finally
		{
			factory.getUtilities().closeStatement (stmt); 
		}
	}
	
	
	
	// writes to the corresponding database table, but does not commit
	public void insert (Connection conn, PlObjectType objectType)
	  throws SQLException 
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		try
		{
	   	   String sqlInsertObjectTypeHeader = this.getSqlInsert();
		   
		   stmt = conn.prepareStatement(sqlInsertObjectTypeHeader);
		   // The id is written with setInt but read back with getLong and cast to int in
		   // selectAll.
		   stmt.setInt(1,objectType.getId());
		   stmt.setString(2,objectType.getName());
		   stmt.executeUpdate();
   	    }
		finally
		{
			factory.getUtilities().closeStatement (stmt); 
		}
		
	}
	
	
	private String getSqlNumberOfEntries()
	{
		return this.sqlNumberOfEntries; 
	}
	
	
	private String getSqlInsert()
	{
	   return this.sqlInsert;
    }
	
	
	public void selectAll(Connection conn, PlObjectTypes objTypes)
	  throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// get all ObjectType from database
		    String sqlSelectAllObjectTypes = this.getSqlSelectAll();
		    // Statements here come from factory.getStmt, while getNumberOfEntries, insert and
		    // deleteAll prepare directly on the connection.
		    stmt = factory.getStmt(conn, sqlSelectAllObjectTypes);
		    rs = stmt.executeQuery();
		    while (rs.next())
		    {
			    int id = (int)rs.getLong(ObjectTypesTable.ID);
			    // Names are shared through the utilities string pool so equal type names use one
			    // instance.
			    String actName = factory.getUtilities().shareString (rs.getString(ObjectTypesTable.NAME));
			    PlObjectType objType = new PlObjectType(id,actName);
				// Each type is registered before its initialize runs on the same connection.
				objTypes.addObjectType(objType);
				objType.initialize(conn);
		    }
	    }
		finally
		{
			factory.getUtilities().closeStatement (stmt, rs); 
		}
		
	}



	private String getSqlSelectAll() {
		return this.sqlSelectAll;
	}



	private String getSqlSelectMarkedForRewrite()
	{
		return this.sqlSelectMarkeForRewrite;
   }



	private boolean isMarkedForRewrite (Connection conn)
	  throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
		   String sqlSelectMarkedForRewrite = this.getSqlSelectMarkedForRewrite();
		   stmt = factory.getStmt(conn, sqlSelectMarkedForRewrite);
		   rs = stmt.executeQuery();
		   // Any row with ID -1 marks the table; the number of such rows does not matter.
		   if (!rs.next())
		   {
			  return false;
		   }
		   return true;
   	    }
		finally
		{
			factory.getUtilities().closeStatement (stmt, rs); 
		}

	}

}
