package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provides the interface specification for AttributesObjectsTables, i.e.
 * attribute tables for objects with "predefined" object types. This kind of
 * table keeps the attribute values in specific columns and NOT as string values
 * !
 */
public final class AttributesObjectsTable extends BasicObjectsTable {

	/**
	 * Table name prefix.
	 */
	public static final String TABLE_NAME_PREFIX = "EP_HORIZ_ATTRS";

	/**
	 * Column number of the subtree segment id column.
	 */
	private static final int SUBTREE_ROOT_ID = 2;

	/**
	 * Number of the parameter used in the restrictions of the select
	 * statements.
	 */
	private static final int WHERE_SUBTREE = 1;

	/**
	 * The initial size of the string buffer used inside the statements.
	 */
	private static final int INITIAL_STRING_BUFFER_CAPACITY = 64;

	/**
	 * PLUG object type of objects whose attributes are stored in this table.
	 */
	private final PlObjectType objType;

	/**
	 * SQL select statement for loading an object type attribute set by a load
	 * operation on the object's id.
	 */
	private String sqlSelectObjTypeAttrsById;

	/**
	 * SQL insert statement for object type attributes.
	 */
	private String sqlInsertObjTypeAttrs;

	/**
	 * SQL update statement for object type attributes.
	 */
	private String sqlUpdateObjTypeAttrs;

	/**
	 * SQL select statement for bulk-loading attributes for a specified subtree.
	 */
	private String sqlSelectSubtreeObjectsAttributes;

	/**
	 * SQL select statement for soft link referencing the table.
	 */
	private String sqlSelectSoftTargetLinks;

	/**
	 * SQL select statement for soft link originating from the table.
	 */
	private String sqlSelectSoftSourceLinks;

	/****************************************************************************
     * Creates an instance of <code>AttributesObjectsTable</code>.
     * 
     * @param name table name
     * @param objType PLUG object type whose attributes are stored
     ****************************************************************************/

    public AttributesObjectsTable(String name, PlObjectType objType)
    {
        super(name);
        this.objType = objType;
    }

	/**
	 * Builds the column list and the SQL statements for the attributes of the
	 * object type. Does nothing for the object type with id 0.
	 * 
	 * @param conn
	 *            SQL connection
	 * @exception PlRuntimeException
	 *                unexpected error
	 */
	public void initialize(Connection conn) throws PlRuntimeException {
		// Object type id 0 gets no columns beyond ID and no statements. Every SQL string stays
		// null, so the store and select methods must not be used for it.
		if (objType.getId() == 0)
			return;
		
		// Columns are appended in select order: ID (added by the superclass), then the subtree
		// root id, then one column per attribute definition. readAttributes and getSelectColumn
		// depend on this order, so attribute n is always read from column n + 2.
		addColumn(SUBTREE_ROOT_ID_COLNAME);
		int size = objType.getNumberOfAttrDefs();
		for (int i = 1; i <= size; i++)
			addColumn(objType.getAttrDef(i).getColName());
		final StringBuffer updateStmt = new StringBuffer(
				INITIAL_STRING_BUFFER_CAPACITY);
		updateStmt.append("UPDATE ");
		updateStmt.append(getName());
		updateStmt.append(" SET");
		final int numberOfAttributes = objType.getNumberOfAttrDefs();
		for (int i = 1; i <= numberOfAttributes; i++) {
			updateStmt.append(" ");
			updateStmt.append(objType.getAttrDef(i).getColName());
			updateStmt.append("=?");
			// Stopping here leaves no comma after the last assignment. With three attributes the
			// result is "SET A=?, B=?, C=? WHERE ID=?".
			if (i == numberOfAttributes)
				break;
			updateStmt.append(",");
		}
		// The id is the last placeholder, at number of attributes + 1. This is why store binds the
		// id at that position when isUpdate is true.
		updateStmt.append(" WHERE " + getColumnName(ID) + "=?");
		sqlUpdateObjTypeAttrs = updateStmt.toString();

		sqlSelectSubtreeObjectsAttributes = "SELECT "
				+ getColumnList() + " FROM " + getName() + " WHERE " + SUBTREE_ROOT_ID_COLNAME + "=?";

		// The soft link queries filter on the fixed columns ATTR6 and ATTR3, so they only work for
		// object types whose attribute columns carry those names.
		sqlSelectSoftTargetLinks = "SELECT " + getColumnList() + " FROM "
				+ getName() + " WHERE ATTR6 = ?";

		sqlSelectSoftSourceLinks = "SELECT " + getColumnList() + " FROM "
				+ getName() + " WHERE ATTR3 = ?";

		sqlSelectObjTypeAttrsById = "SELECT " + getColumnList() + " FROM " + getName() + " WHERE "
				+ getColumnName(ID) + "=?";

		final String tableName = getName();
		final StringBuffer insertStmt = new StringBuffer(
				INITIAL_STRING_BUFFER_CAPACITY);
		insertStmt.append("INSERT INTO ");
		insertStmt.append(tableName);
		// The column list already holds ID and the subtree root id ahead of the attributes.
		insertStmt.append(getInsertColumnList());
		insertStmt.append(" VALUES(");
		// One placeholder per attribute plus two for ID and the subtree root id. With three
		// attributes this gives "VALUES(?,?,?,?,?)".
		for (int i = 0; i < numberOfAttributes; i++)
			insertStmt.append("?,");
		insertStmt.append("?,?)");
		sqlInsertObjTypeAttrs = insertStmt.toString();
	}

	/**
	 * Stores the attribute values of one PLUG object. This is supported only
	 * for predefined attributes.
	 * 
	 * @param stmt
	 *            prepared statement used for storing the object type
	 *            attributes
	 * @param object
	 *            PLUG object which has to be store
	 * @param attrs
	 *            the attributes of the PLUG object which has to be stored
	 * @param isUpdate
	 *            update/store switch; "true" means update, "false" means store
	 * @exception SQLException
	 *                JDBC exception
	 */
	public void store(PreparedStatement stmt, PlObject object,
			PlAttributes attrs, boolean isUpdate) throws SQLException {
		// The layout of placeholders depends on the statement. In an update the attributes take
		// 1..n and the id takes n+1. In an insert the id takes 1, the subtree root id takes 2, and
		// the attributes take 3..n+2.
		if (isUpdate) {
			stmt.setBytes(objType.getNumberOfAttrDefs() + 1, object.getId());
		} else {
			// INTEGER_TRUE equals 1 and is used here only as placeholder number 1 for the id.
			stmt.setBytes(INTEGER_TRUE, object.getId());
			stmt.setBytes(2, object.getSubtreeSegmentRootId());
		}

		final int numberOfAttributes = objType.getNumberOfAttrDefs();

			for (int attrNum = 1; attrNum <= numberOfAttributes; attrNum++) {
			final AttributeDefinition attrDef = objType.getAttrDef(attrNum);
			final String attrName = attrDef.getAttrName();
			final PcdAttributeValueType attrValType = attrDef.getType();
			final PlAttribute attr = (PlAttribute) attrs.get(attrName);
			// Each predefined attribute maps to one column, so it can hold at most one value. An
			// attribute that is null or empty is written as SQL NULL.
			if ((attr != null) && (attr.size() > 1)) {
				throw new PlRuntimeException(
						"predefined attributes can have maximum 1 value");
			}
			final int placeholder = getStoragePlaceholderNumber(attrNum,
					isUpdate);
			if (attrValType.equals(PcdAttributeValueType.BINARY_STREAM)) {
				if ((attr != null) && (attr.size() != 0)) {
					final int binShortValueLength = PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_OBJECTS_BIN;
					final byte[] byteArray = (byte[]) attr.getInternal(0);
					// A binary value may be at most 100 bytes. Anything longer throws before any
					// parameter for this attribute is set.
					if (byteArray.length > binShortValueLength) {
						throw new PlRuntimeException(
								"cannot insert predefined byteArrays larger then "
										+ binShortValueLength + ", length = "
										+ byteArray.length);
					}
					final InputStream shortValInputStream = new ByteArrayInputStream(
							byteArray);
					stmt.setBinaryStream(placeholder, shortValInputStream,
							byteArray.length);
				} else
					stmt.setNull(placeholder, Types.VARBINARY);
			} else if (attrValType.equals(PcdAttributeValueType.BOOLEAN)) {
				if ((attr != null) && (attr.size() != 0)) {
					final byte value;
					if (((Boolean) attr.getInternal(0)).booleanValue())
						value = INTEGER_TRUE;
					else
						value = INTEGER_FALSE;
					stmt.setInt(placeholder, value);
				} else
					stmt.setNull(placeholder, Types.TINYINT);
			} else if (attrValType.equals(PcdAttributeValueType.BYTE)) {
				if ((attr != null) && (attr.size() != 0)) {
					final byte value = ((Byte) attr.getInternal(0))
							.byteValue();
					stmt.setInt(placeholder, value);
				} else
					stmt.setNull(placeholder, Types.INTEGER);
			} else if (attrValType.equals(PcdAttributeValueType.INTEGER)) {
				if ((attr != null) && (attr.size() != 0)) {
					final int value = ((Integer) attr.getInternal(0))
							.intValue();
					stmt.setInt(placeholder, value);
				} else
					stmt.setNull(placeholder, Types.INTEGER);
			} else if (attrValType.equals(PcdAttributeValueType.LONG)) {
				if ((attr != null) && (attr.size() != 0)) {
					final long value = ((Long) attr.getInternal(0))
							.longValue();
					stmt.setLong(placeholder, value);
				} else
					stmt.setNull(placeholder, Types.BIGINT);
			} else if (attrValType.equals(PcdAttributeValueType.DATE)) {
				if ((attr != null) && (attr.size() != 0)) {
					// A date is stored as epoch milliseconds in a BIGINT column, and
					// readAttributes rebuilds it with new Date(long).
					final long value = ((Date) attr.getInternal(0)).getTime();
					stmt.setLong(placeholder, value);
				} else
					stmt.setNull(placeholder, Types.BIGINT);
			} else if (attrValType.equals(PcdAttributeValueType.DOUBLE)) {
				if ((attr != null) && (attr.size() != 0)) {
					final double value = ((Double) attr.getInternal(0))
							.doubleValue();
					stmt.setDouble(placeholder, value);
				} else
					stmt.setNull(placeholder, Types.DOUBLE);
			} else if (attrValType.equals(PcdAttributeValueType.STRING)) {
				if ((attr != null) && (attr.size() != 0)) {
					final int strShortValueLength = PlGlobalConstants.MAX_LENGTH_OBJECT_TYPE_SPECIFIC_SHORTSTR;
					final String value = (String) attr.getInternal(0);
					// A string value may be at most 50 characters, measured in Java chars.
					if (value.length() > strShortValueLength) {
						throw new PlRuntimeException(
								"cannot insert predefined strings longer then "
										+ strShortValueLength + ", length = "
										+ value.length());
					}
					PlFactory.getInstance().setNullableString(stmt, placeholder, value);
				} else
					stmt.setNull(placeholder, Types.VARCHAR);
			} else {
						throw new PlRuntimeException(
						"AttributesObjectsTable, insert: could not find the attribute value type of the attribute " + attrName);
				}
			// Each handled attribute is removed from the caller's map, so when the loop ends attrs
			// holds only the attributes that are not predefined.
			attrs.remove(attrName);
			}
		// This only adds the row to the batch. The caller is responsible for executing the batch.
		stmt.addBatch();
		}

	/**
	 * Returns the statement for updating all columns representing object type
	 * specific attribute values.
	 * 
	 * @return the update statement for object type attribute values
	 */
	public String getSqlUpdateObjTypeAttrs() {
		return sqlUpdateObjTypeAttrs;
	}

	/**
	 * Returns the statement for inserting all columns representing object type
	 * specific attribute values.
	 * 
	 * @return the insert statement for object type attribute values
	 */
	public String getSqlInsertObjTypeAttrs() {
		return sqlInsertObjTypeAttrs;
	}

	/**
	 * Returns the select statement for loading all objects containing
	 * soft links to a specific target.
	 * 
	 * @return the select statement
	 */
	private String getSqlSelectSoftTargetLinks() {
		return sqlSelectSoftTargetLinks;
	}

	/**
	 * Returns the select statement for loading all objects containing
	 * a specific soft link source.
	 * 
	 * @return the select statement
	 */
	private String getSqlSelectSoftSourceLinks() {
		return sqlSelectSoftSourceLinks;
	}

	/**
	 * Computes the position number of a placeholder for the specified attribute
	 * in the insert/update statement.
	 * 
	 * @param attrNumber
	 *            PLUG attribute number for which the placeholder number has to
	 *            be calculated
	 * @param isUpdate
	 *            update/store switch; "true" means update, "false" means store
	 * @return position number of a placeholder
	 */
	private int getStoragePlaceholderNumber(int attrNumber, boolean isUpdate) {
		// Inserts shift the attributes by two because ID and the subtree root id come first, for
		// example attribute 1 goes to placeholder 3.
		if (isUpdate)
			return attrNumber;
		else
			return attrNumber + 2;
	}

	/**
	 * Reads the attribute values of a predefined PLUG object type from the
	 * current row of the result set.
	 * 
	 * @param rs
	 *            table result set
	 * @param numberOfAttributes
	 *            the number of attributes for the desired PLUG object type
	 * @param attrs
	 *            the attributes for the object from the row
	 * @exception SQLException
	 *                JDBC exception
	 */
	private void readAttributes(ResultSet rs, int numberOfAttributes,
			PlAttributes attrs) throws SQLException {
		PlFactory factory = PlFactory.getInstance();
		for (int attrNum = 1; attrNum <= numberOfAttributes; attrNum++) {
			final AttributeDefinition attrDef = objType.getAttrDef(attrNum);
			final String attrName = attrDef.getAttrName();
			final PcdAttributeValueType attrValType = attrDef.getType();
			if (attrValType.equals(PcdAttributeValueType.BINARY_STREAM)) {
				// Binary values are returned as an InputStream over the stored bytes, not as the
				// byte[] that store accepts.
				final byte[] value = rs.getBytes(getSelectColumn(attrNum));
				if (value != null) {
					final InputStream inputStream = new ByteArrayInputStream(value);
					attrs.put(attrName, inputStream);
				}
			} else if (attrValType.equals(PcdAttributeValueType.BOOLEAN)) {
				final int value = rs.getInt(getSelectColumn(attrNum));
				// wasNull must be checked because getInt returns 0 for SQL NULL. A NULL column
				// leaves the attribute absent instead of setting it to false.
				if (!rs.wasNull())
					if (value == 1)
						attrs.put(attrName, Boolean.TRUE);
					else
						attrs.put(attrName, Boolean.FALSE);
			} else if (attrValType.equals(PcdAttributeValueType.BYTE)) {
				final byte value = (byte) rs.getInt(getSelectColumn(attrNum));
				if (!rs.wasNull())
					attrs.put(attrName, new Byte(value));
			} else if (attrValType.equals(PcdAttributeValueType.INTEGER)) {
				final int value = rs.getInt(getSelectColumn(attrNum));
				if (!rs.wasNull())
					attrs.put(attrName, factory.getUtilities()
							.getInteger(value));
			} else if (attrValType.equals(PcdAttributeValueType.LONG)) {
				final long value = rs.getLong(getSelectColumn(attrNum));
				if (!rs.wasNull())
					attrs.put(attrName, new Long(value));
			} else if (attrValType.equals(PcdAttributeValueType.DATE)) {
				final long value = rs.getLong(getSelectColumn(attrNum));
				if (!rs.wasNull())
					attrs.put(attrName, new Date(value));
			} else if (attrValType.equals(PcdAttributeValueType.DOUBLE)) {
				final double value = rs.getDouble(getSelectColumn(attrNum));
				if (!rs.wasNull())
					attrs.put(attrName, new Double(value));
			} else if (attrValType.equals(PcdAttributeValueType.STRING)) {
				final String value = factory.getUtilities().shareString(
						rs.getString(getSelectColumn(attrNum)));
				if (value != null)
					attrs.put(attrName, value);
			} else {
				throw new PlRuntimeException(
						"AttributesObjectsTable, select: could not find the attribute value type of the attribute " + attrName);
			}
		}
	}

	/**
	 * Selects one predefined attribute value set by an operation on an object
	 * id.
	 * 
	 * @param conn
	 *            SQL connection
	 * @param id
	 *            object id
	 * @param attrs
	 *            attributes into which the values are read
	 * @exception SQLException
	 *                JDBC exception
	 * @exception PlException
	 *                PLUG exception
	 */
	public void selectById(Connection conn, byte[] id, PlAttributes attrs)
			throws SQLException, PlException {
		final PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final int numberOfAttributes = objType.getNumberOfAttrDefs();
			stmt = factory.getStmt(conn, getSqlSelectObjTypeAttrsById());
			// WHERE_SUBTREE is simply parameter 1, and here it binds the object id, not a subtree
			// root.
			stmt.setBytes(WHERE_SUBTREE, id);
			rs = stmt.executeQuery();
			if (rs.next())
				readAttributes(rs, numberOfAttributes, attrs);
			else
				throw new PlException(
						"Could not find object type attributes to id = " + Arrays.toString(id));
			// A second row for the same id means the table is inconsistent, and it is reported as
			// a runtime error after the first row has already been read.
			if (rs.next())
				throw new PlRuntimeException(
						"multiple entries with the same key in attributes objects table");
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}

	/**
	 * Returns the select statement for selecting objects specified by an id.
	 * 
	 * @return statement for the selectById operation
	 */
	private String getSqlSelectObjTypeAttrsById() {
		return sqlSelectObjTypeAttrsById;
	}

	/**
	 * Returns the ids of all objects in the table whose attribute column
	 * ATTR3 contains the specified source of a soft link.
	 * 
	 * @param conn
	 *            JDBC connection
	 * @param shortObjectId
	 *            the id of the source
	 * @return list of the ids of these objects
	 * @exception SQLException
	 *                JDBC exception
	 */
	public List<PlBinaryId> findBySourceSoftLinks(Connection conn, String shortObjectId)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<PlBinaryId> results = new ArrayList<PlBinaryId>();
		try {
			stmt = conn.prepareStatement(getSqlSelectSoftSourceLinks());
			stmt.setString(WHERE_SUBTREE, shortObjectId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// ID is used as column 1 of the result, which is the ID column because
				// getColumnList starts with it.
				results.add(new PlBinaryId(rs.getBytes(ID)));
			}
		} finally {
			PlUtilities.getInstance().closeStatement(stmt, rs);
		}
		return results;
	}

	/**
	 * Returns the ids of all objects in the table whose attribute column
	 * ATTR6 contains the specified target of a soft link.
	 * 
	 * @param conn
	 *            JDBC connection
	 * @param shortObjectId
	 *            the id of the target
	 * @return list of the ids of these objects
	 * @exception SQLException
	 *                JDBC exception
	 */
	public List<PlBinaryId> findByTargetSoftLinks(Connection conn, String shortObjectId)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<PlBinaryId> results = new ArrayList<PlBinaryId>();
		try {
			stmt = conn.prepareStatement(getSqlSelectSoftTargetLinks());
			stmt.setString(WHERE_SUBTREE, shortObjectId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				results.add(new PlBinaryId(rs.getBytes(ID)));
			}
		} finally {
			PlUtilities.getInstance().closeStatement(stmt, rs);
		}
		return results;
	}

	/**
	 * Retrieves the attribute values for a specified subtree segment composed
	 * of objects of the same PLUG type, and assigns them to the object in
	 * nodesMap.
	 * 
	 * @param conn
	 *            SQL connection
	 * @param nodesMap
	 *            map of nodes whose attributes have to be loaded
	 * @param subtreeRootId
	 *            root id of the subtree whose attributes have to be loaded
	 * @exception SQLException
	 *                JDBC exception
	 */
	public void selectSubtreeObjectsAttributes(Connection conn,
			Map<PlBinaryId, SubtreeNode> nodesMap, byte[] subtreeRootId)
			throws SQLException {
		final PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final int numberOfAttributes = objType.getNumberOfAttrDefs();

				stmt = factory.getStmt(conn,
						getSqlSelectSubtreeObjectsAttributes());
				stmt.setBytes(WHERE_SUBTREE, subtreeRootId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					final byte[] id = rs.getBytes(ID);
					final SubtreeNode node = nodesMap.get(new PlBinaryId(id));
					// A row whose id is not in nodesMap is traced as severe and skipped, so the
					// load goes on instead of failing.
					if (node == null) {
						// rows without a matching node are traced and skipped
						final String message = "inconsistent reading of subtree segment, subtreeRootId = " + Arrays.toString(subtreeRootId);
						factory.getTrace().severe(
								factory.getTraceLocationRead(), message,
								new PlException(message));
				    continue;
					}
					final PlObject obj = node.getObject();
					// The attributes are read into the attribute set at index 0 of the object.
					final PlAttributes attrs = obj.getAttributes(0);
					readAttributes(rs, numberOfAttributes, attrs);
			}
			} finally {
				factory.getUtilities().closeStatement(stmt, rs);
			}
		}

	/**
	 * Returns the select statement for bulk-loading attributes from a
	 * specified subtree segment.
	 * 
	 * @return the select statement
	 */
	private String getSqlSelectSubtreeObjectsAttributes() {
		return sqlSelectSubtreeObjectsAttributes;
	}

	/**
	 * Computes the result set column number for the desired attribute number.
	 * The first two columns hold the id and the subtree root id.
	 * 
	 * @param attrNum
	 *            PLUG attribute number for which the column number has to be
	 *            calculated
	 * @return column number for the specified attribute number
	 */
	private int getSelectColumn(int attrNum) {
		// Attribute n is at result column n + 2 because column 1 is ID and column 2 is the subtree
		// root id.
		return attrNum + 2;
	}

}
