package com.torberel.portal.pcd.pl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * Defines the basic interface of objects tables, representing PLUG objects. It
 * simplifies the handling of different objects table types (basic,
 * AttributesObjectsTable).
 */
public abstract class BasicObjectsTable {

	/**
	 * "Integer true" on database level.
	 */
	public static final byte INTEGER_TRUE = 1;

	/**
	 * "Integer false" on database level.
	 */
	public final static byte INTEGER_FALSE = 0;

	/**
	 * Column number of the id column used in restrictions.
	 */
	public static final int ID = 1;

	/**
	 * Name of the id column.
	 */
	final static String ID_COLNAME = "ID";

	/**
	 * Name of the subtree segment root id column.
	 */
	final static String SUBTREE_ROOT_ID_COLNAME = "SUBTREE_ROOT_ID";

	/**
	 * Max number of statement calls after which batch operations are flushed,
	 * i.e. statements are executed.
	 */
	final static int MAX_BATCH_SIZE = 1000;

	/**
	 * Name of the table.
	 */
	private String name;

	/**
	 * SQL select statement number of entries.
	 */
	private String sqlSelectNumberOfTableEntries;

	/**
	 * SQL delete statement for a subtree.
	 */
	private String sqlDeleteBySubtreeSegmentId;

	/**
	 * SQL delete statement for one object.
	 */
	private String sqlDeleteById;

	/**
	 * The names of the columns in the table.
	 */
	private List<String> columns;

	/**
	 * Creates an instance of <code>BasicObjectsTable</code>.
	 * 
	 * @param name
	 *            name of the table
	 */
	public BasicObjectsTable(String name) {
		// ID is always the first column, so the ID constant 1 refers both to the first placeholder
		// and to the first result column.
		columns = new Vector<String>();
		this.name = name;
		addColumn(ID_COLNAME);
		sqlDeleteById = "DELETE FROM " + getName() + " WHERE "
				+ ID_COLNAME + "=?";
		sqlDeleteBySubtreeSegmentId = "DELETE FROM " + getName() + " WHERE "
				+ SUBTREE_ROOT_ID_COLNAME + "=?";
		// The missing space before FROM gives "SELECT COUNT(*)FROM name"; this is kept as written.
		sqlSelectNumberOfTableEntries = "SELECT COUNT(*)" + "FROM "
				+ getName();
	}

	/**
	 * Adds a column name to the column list.
	 * 
	 * @param columnName
	 *            name of the column
	 */
	public final void addColumn(String columnName) {
		columns.add(columnName);
	}

	/**
	 * Returns the column name found at the specified position.
	 * 
	 * @param columnPos
	 *            the requested column position
	 * @return the column name found at the specified position
	 * @exception IndexOutOfBoundsException
	 *                specified position doesn't exists
	 */
	public final String getColumnName(int columnPos) {
		// Positions are 1-based like JDBC, so position 1 returns the first name added.
		return columns.get(columnPos - 1);
	}

	/**
	 * Returns the number of column names in the table.
	 * 
	 * @return number of columns
	 */
	public final int getNumberOfColumns() {
		return columns.size();
	}

	/**
	 * Returns the list of column names, separated by commas.
	 * 
	 * @return the list of column names, separated by commas
	 */
	public final String getColumnList() {
		StringBuffer strbuf = new StringBuffer(100);
		// The list always contains at least ID, because the constructor adds it, so get(0) cannot
		// fail.
		strbuf.append(columns.get(0));
		int size = columns.size();
		for (int i = 1; i < size; i++) {
			strbuf.append(',');
			strbuf.append(columns.get(i));
		}
		return strbuf.toString();
	}

	/**
	 * Returns the insert-aware column list by adding parentheses to the list of
	 * column names separated by commas.
	 * 
	 * @return the list of column names, separated by commas
	 */
	public final String getInsertColumnList() {
		return " (" + getColumnList() + ")";
	}

	/**
	 * Returns the total number of PLUG objects stored in objects table.
	 * 
	 * @param conn
	 *            SQL connection
	 * @return the total number of PLUG objects stored in objects table
	 * @exception SQLException
	 *                JDBC exception
	 */
	public final int getNumberOfEntries(Connection conn) throws SQLException {
		int count = 0;
		final PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = factory.getStmt(conn, getSqlSelectObjectsCount());
			rs = stmt.executeQuery();
			if (rs.next())
				count = rs.getInt(ID);
			else
				throw new PlRuntimeException(
						"could not select count of objects");
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
		}
		return count;
	}

	/**
	 * Returns the sql select statement to count the total of PLUG objects
	 * stored in the table.
	 * 
	 * @return the count statement
	 */
	private String getSqlSelectObjectsCount() {
		return sqlSelectNumberOfTableEntries;
	}

	/**
	 * Returns the "delete by id" SQL query string.
	 * 
	 * @return the "delete by id" SQL query string
	 */
	public String getSqlDeleteById() {
		return sqlDeleteById;
	}

	/**
	 * Returns the "delete units by subtree root id" SQL query string.
	 * 
	 * @return the "delete units by subtree root id" SQL query string
	 */
	public String getSqlDeleteBySubtreeSegmentId() {
		return sqlDeleteBySubtreeSegmentId;
	}

	/**
	 * Returns the table name.
	 * 
	 * @return the table name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Adds the deletion of the object specified by its id to the statement's
	 * batch.
	 * 
	 * @param stmt
	 *            SQL statement
	 * @param id
	 *            id of the object
	 * @exception SQLException
	 *                JDBC exception
	 */
	public void deleteById(PreparedStatement stmt, byte[] id)
			throws SQLException {
		final PlFactory factory = PlFactory.getInstance();
		factory.traceDebugInfo(id, getName(), "delete object");
		stmt.setBytes(ID, id);
		stmt.addBatch();
	}

	/**
	 * Adds the deletion of the objects specified by a subtree root id to the
	 * statement's batch.
	 * 
	 * @param stmt
	 *            SQL statement
	 * @param id
	 *            id of the subtree segment
	 * @exception SQLException
	 *                JDBC exception
	 */
	public void deleteBySubtreeSegmentId(PreparedStatement stmt, byte[] id)
			throws SQLException {
		final PlFactory factory = PlFactory.getInstance();
		factory.traceDebugInfo(id, getName(), "delete unit");
		// The delete-by-subtree statement has only one placeholder, so index 1 here binds the
		// subtree root id.
		stmt.setBytes(ID, id);
		stmt.addBatch();
	}

}
