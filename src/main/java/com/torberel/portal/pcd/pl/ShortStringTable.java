/*
 * Maps short keys to long strings kept in a two-column table. initialize must run first, because
 * select and insert use the SQL it builds. select returns one long string.
 * selectMultipleLongStrings converts a window of list entries to short keys, fetches them with one
 * IN query and rewrites that window in place. insert writes one row and reports it to the
 * recording manager when recording is active. The multi-key SELECT is built the first time each
 * key count is needed and is then cached per count.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.nzdm.PcdRecordingManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ShortStringTable
{
	private static final String SHORT_STRING_TABLE_NAME = "EP_SHORT_STRS";
	/**
	 * These are both the parameter positions in the insert and select-by-short SQL and the
	 * result-set positions, because COLUMN_LIST puts SHORTSTR first and LONGSTR second.
	 */
	private static final int SHORT_STRING = 1;
	private static final int LONG_STRING = 2;
	private static final String SHORT_STRING_COLNAME = "SHORTSTR";
	private static final String LONG_STRING_COLNAME = "LONGSTR";
	private static final String COLUMN_LIST =
		SHORT_STRING_COLNAME + "," + LONG_STRING_COLNAME;
	/**
	 * The cache array has MAX + 1 slots, so a key count can index it directly; slot 0 is never
	 * filled, and counts from 1 to 20 are valid.
	 */
	public static final int MAX_MULTIPLE_SHORT_SELECT = 20;
	
	private String sqlInsert;
	private String sqlSelectByShort;
	private String[] sqlSelectByMultipleShort = new String[MAX_MULTIPLE_SHORT_SELECT + 1];
	
	public ShortStringTable()
	{
	}
	
	/**
	 * The connection is not used here; only the SQL strings are assembled.
	 */
	public void initialize(Connection conn) throws PlRuntimeException
	{
		sqlInsert =
			"INSERT INTO " + SHORT_STRING_TABLE_NAME +
			"(" + COLUMN_LIST + ") VALUES(?,?)";
		sqlSelectByShort =
			"SELECT " + COLUMN_LIST +
			" FROM " + SHORT_STRING_TABLE_NAME +
			" WHERE " + SHORT_STRING_COLNAME + "=?";
	}
	
	public String getName()
	{
		return SHORT_STRING_TABLE_NAME;
	}
	
	private String getSqlSelectByShort()
	{
		return sqlSelectByShort;
	}
	
	/**
	 * For example, a count of 3 yields "... WHERE SHORTSTR IN(?,?,?)", which is built once and
	 * then returned from the cache. Counts below 1 are rejected, and the count must not exceed
	 * MAX_MULTIPLE_SHORT_SELECT because it indexes the cache array.
	 */
	private String getSqlSelectByMultipleShort(int numberOfShortStrings)
	{
		if(numberOfShortStrings < 1)
		{
			throw new PlRuntimeException("Illeagal parameter value numberOfShortStrings = " + numberOfShortStrings);
		}
		if(sqlSelectByMultipleShort[numberOfShortStrings] == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT ");
			sb.append(COLUMN_LIST);
			sb.append(" FROM ");
			sb.append(SHORT_STRING_TABLE_NAME);
			sb.append(" WHERE ");
			sb.append(SHORT_STRING_COLNAME);
			sb.append(" IN(?");
			for(int i = 1; i < numberOfShortStrings; i++)
			{
				sb.append(",?");
			}
			sb.append(")");
			sqlSelectByMultipleShort[numberOfShortStrings] = sb.toString();
		}
		return sqlSelectByMultipleShort[numberOfShortStrings];
	}
	
	private String getSqlInsert()
	{
		return sqlInsert;
	}
	
	/**
	 * return null if key does not exist in database;
	 * a stored NULL long string is returned as an empty string.
	 */
	public String select(Connection conn, String shortStr)
		throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String longStr = null;
		try
		{
			stmt = factory.getStmt(conn, getSqlSelectByShort()); 
			stmt.setString(SHORT_STRING, shortStr);
			rs = stmt.executeQuery();
			// Only the first matching row is read; no row leaves longStr null, which tells the
			// caller the key is absent.
			if(rs.next())
			{
				longStr = rs.getString(LONG_STRING);
				if(longStr == null)
				{
					// NULL column value
					longStr = "";
				}
			}
			return (longStr);
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	/**
	 * Entries from start to start+numStrings-1 are replaced by their long strings, and entries
	 * whose key has no row are removed, so later elements shift left. Example: for [a, b, c] with
	 * start 0 and numStrings 3, where only b's key exists, the list becomes [longB]. numStrings
	 * must be between 1 and MAX_MULTIPLE_SHORT_SELECT.
	 */
	public void selectMultipleLongStrings(Connection conn, List<String> longStringList, int start, int numStrings)
		throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = factory.getStmt(conn, getSqlSelectByMultipleShort(numStrings)); 
			// The keys are kept in list order so that each position's key can be found again after
			// the result set has been consumed.
			String[] shortStrs = new String[numStrings];
			int stmtPos = 1;
			int listPos = start;
			while(stmtPos <= numStrings)
			{
				String shortStr = factory.convertNameToShortName(longStringList.get(listPos), false);
				stmt.setString(stmtPos, shortStr);
				shortStrs[stmtPos - 1] = shortStr;
				stmtPos++;
				listPos++;
			}
			rs = stmt.executeQuery();
			listPos = start;
			// Results are matched to their keys, so the order of the returned rows does not matter.
			Map<String, String> found = new HashMap<String, String>();
			while(rs.next())
			{
				// A NULL LONGSTR is stored here as null and written into the list as null, unlike
				// select, which turns it into an empty string.
				found.put(rs.getString(SHORT_STRING), rs.getString(LONG_STRING));
			}
			// shrink list; note that the loop starts with the highest position!
			for(int pos=start+numStrings-1; pos>=start; pos--)
			{
				String shortStr = shortStrs[pos - start];
				if(found.containsKey(shortStr))
				{
					longStringList.set(pos, found.get(shortStr));
				}
				else
				{
					longStringList.remove(pos);
				}
			}
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	public void insert(Connection conn, String shortStr, String longStr)
		throws Exception
	{
		PlFactory factory = PlFactory.getInstance();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = factory.getStmt(conn, getSqlInsert());
			stmt.setString(SHORT_STRING, shortStr);
			// null or empty long strings are stored as NULL
			if(longStr == null || longStr.length() == 0)
			{
				// Since select maps NULL back to "", both null and "" come back as "".
				stmt.setNull(LONG_STRING, Types.CLOB);
			}
			else
			{
				stmt.setString(LONG_STRING, longStr);
			}
			stmt.executeUpdate();
			// This runs only after executeUpdate succeeds, and it receives longStr as given, not
			// the NULL that was stored.
			recordInsert(shortStr, longStr);
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	private void recordInsert(String shortStr, String longStr)
		throws Exception
	{
		// A new PcdRecordingManager is created for each recorded insert.
		if (PlFactory.getInstance().getRecordingApplication().isRecording())
		{
			(new PcdRecordingManager()).recordShortStrTableUpdate(shortStr, longStr);
		}
	}
}
