/*
 * Keeps schema version records in a table. initialize builds the SQL and counts the entries to
 * check that the table exists. If the table is empty, it writes the built-in records in one batch.
 * It then replaces the in-memory array with the rows read back, so after initialize the getters
 * reflect the database and not the built-in list.
 */
package com.torberel.portal.pcd.pl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class VersionInfoTable extends BasicObjectsTable
{
	/**
	 * These are parameter positions in the insert SQL, after the id at position 1.
	 */
	private static final int NAME = 2;
	private static final int CREATED_AT = 3;
	private static final int DESCRIPTION = 4;

	private static final String VERSION_INFO_TABLE= "EP_VERSION_INFO";
	
	/**
	 * This list is written only into an empty table, and initialize then overwrites the field with
	 * the database rows.
	 */
	private VersionInfo[] versionInfos =
	{
		new VersionInfo(1, "pcd", "2002-09-27",
						"first version that contains a version info table"),
		new VersionInfo(2, "pcd", "2002-10-11",
						"use BIGINT for ids; have subtree segment root id in every attribute table"),
		new VersionInfo(3, "pcd", "2002-10-28", "use Open SQL compatible data types"),
		new VersionInfo(4, "pcd", "2003-04-07", "Open SQL compatibility issues; separate table for attribute names; " +
												"deltalink state in table EP_OBJECTS; deltalink type in separate column of attribute tables"),
	    new VersionInfo(5, "pcd", "2003-08-11", "Lock service extension tables " +
	                                            "EP_LOCK_APPLS and EP_LOCK_ENTRIES added; "+
	                                            "Generic counter table EP_ID_COUNTERS added"),
		new VersionInfo(6, "pcd", "2004-09-07", "Unit attributes; optimized storage for locales and text types"),
		new VersionInfo(7, "pcd-installation", "2005-10-25", "Use globally unique binary keys instead of database internal keys")
	};
	
	private String sqlInsert;
	private String sqlSelectAll;
	
	VersionInfoTable()
	{
		super(VERSION_INFO_TABLE);
		addColumn("NAME");
		addColumn("CREATED_AT");
		addColumn("DESCRIPTION");
	}
	
	public void initialize(Connection conn) throws PlRuntimeException, SQLException
	{
		sqlInsert =
			"INSERT INTO " + getName() + 
			getInsertColumnList() +
			" VALUES(?,?,?,?)";
		sqlSelectAll =
			"SELECT " + getColumnList() +
			" FROM " + getName();
		PlFactory factory = PlFactory.getInstance();
		
		// now check if the version info table exists
		int count = 0;
		try
		{
			count = getNumberOfEntries(conn);
		}
		catch(Exception e)
		{
			// Any failure while counting is reported as the table not existing, with the original
			// exception kept as the cause.
			throw new PlRuntimeException("table " + getName() + " does not exist", e);
		}
		if(count == 0)
		{
			// table is empty, save version info objects
			PreparedStatement stmt = null;
			try
			{
				stmt = factory.getStmt(conn, getSqlInsert());
				int size = versionInfos.length;
				for(int i = 0; i < size; i++)
				{
					VersionInfo versionInfo = versionInfos[i];
					stmt.setLong(1, versionInfo.id);
					stmt.setString(NAME, versionInfo.name);
					stmt.setString(CREATED_AT, versionInfo.date);
					// The description is bound through setNullableString, so a null description
					// can be stored.
					factory.setNullableString(stmt, DESCRIPTION, versionInfo.description);
					stmt.addBatch();
				}
				stmt.executeBatch();
			}
			finally
			{
				factory.getUtilities().closeStatement(stmt);
			}
		}
		
		// read all version infos
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<VersionInfo> list = new ArrayList<VersionInfo> ();
		try
		{
			stmt = factory.getStmt(conn, getSqlSelectAll());
			rs = stmt.executeQuery();
			// Each row is read by position 1 to 4 into a new VersionInfo.
			while(rs.next())
			{
				long id = rs.getLong(1);
				String name = rs.getString(2);
				String date = rs.getString(3);
				String description = rs.getString(4);
				list.add(new VersionInfo(id, name, date, description));
			}
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
		int numVersionInfo = list.size();
		versionInfos = new VersionInfo[numVersionInfo];
		for (int i = 0; i < list.size(); i++)
		{
			versionInfos[i] = list.get(i);
		}
		return;
	}
	
	protected String getSqlInsert()
	{
		return sqlInsert;
	}
	
	private String getSqlSelectAll()
	{
		return sqlSelectAll;
	}
	
	public VersionInfo[] getVersionInfos()
	{
		return versionInfos;
	}
	
	/**
	 * This returns the last record in the order the rows were read, and it throws
	 * ArrayIndexOutOfBoundsException if the array is empty.
	 */
	public VersionInfo getLatestVersionInfo()
	{
		return versionInfos[versionInfos.length-1];
	}
	
	/**
	 * The fields are package-private and are read directly by initialize. As a non-static inner
	 * class, each instance holds a reference to its enclosing table.
	 */
	public class VersionInfo
	{
		long id;
		String name;
		String date;
		String description;
		
		VersionInfo(long id, String name, String date, String description)
		{
			this.id = id;
			this.name = name;
			this.date = date;
			this.description = description;
		}		
	}
}
