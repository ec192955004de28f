/*
 * Stores and loads the single values of PCD object attributes in one table, one row per value,
 * keyed by object id, binary attribute name number, delta link type and sort index. initialize
 * must run first because it builds every SQL string. insertAttribute and deleteAttribute only bind
 * parameters and add batch entries on statements the caller prepares from getSqlInsert and
 * getSqlDeleteAttribute. selectById and selectSubtreeObjectsAttributeValues read the rows of one
 * object or a whole subtree segment and hand each row to readAttributeValue, which puts the value
 * into the attribute arrays indexed by delta link type. Binary values, and texts in lazy-read
 * locales, become placeholders whose keys selectBlob and selectText later use on their own non-JTA
 * connection.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Table holding the single values of the attributes of PCD objects.
 * The subtree SELECT statement reads the values of all objects of a subtree segment at once.
 */

public final class AttributeValuesTable extends BasicObjectsTable {
	private final static String ATTR_NAME_NUM_COLNAME = "ATTR_NAME_NUM";
	
	private final static String DELTA_LINK_TYPE_COLNAME = "DELTA_LINK_TYPE";
	
	private final static String SORT_INDEX_COLNAME = "SORT_INDEX";
	
	private final static String VALUE_LENGTH_COLNAME = "VALUE_LENGTH";
	private final static String INT_VALUE_COLNAME = "INT_VALUE";
	
	private final static String DOUBLE_VALUE_COLNAME = "DOUBLE_VALUE";
	
	private final static String LOCALE_COLNAME = "LOCALE";
	/**
	 * Positions in table order, with ID at 1 and the rest in the order the constructor adds them;
	 * insertAttribute binds the twelve insert placeholders by these numbers.
	 */
	private final static int ATTR_NAME_NUM_COLNUM = 2;
	
	private final static int DELTA_LINK_TYPE_COLNUM = 3;
	
	private final static int SORT_INDEX_COLNUM = 4;
	private final static int SUBTREE_ROOT_ID_COLNUM = 5;
	private final static int VALUE_LENGTH_COLNUM = 6;
	private final static int INT_VALUE_COLNUM = 7;
	private final static int DOUBLE_VALUE_COLNUM = 8;
	private final static int LOCALE_COLNUM = 9;
	
	private final static int STR_SHORT_VALUE_COLNUM = 10;
	private final static int BIN_VALUE_COLNUM = 11;
	private final static int STR_LARGE_VALUE_COLNUM = 12;
	
	private final static String STR_SHORT_VALUE_COLNAME = "STR_SHORT_VALUE";
	
	private final static String BIN_VALUE_COLNAME = "BIN_VALUE";
	
	private final static String STR_LARGE_VALUE_COLNAME = "STR_LARGE_VALUE";
	
	/**
	 * Positions in SELECT_COLUMN_LIST, which leaves out BIN_VALUE: they equal the table positions
	 * up to 10, but the large string is at 11 here instead of 12.
	 */
	private final static int ATTR_NAME_NUM_SELNUM = 2;
	
	private final static int DELTA_LINK_TYPE_SELNUM = 3;
	
	private final static int SORT_INDEX_SELNUM = 4;
	private final static int VALUE_LENGTH_SELNUM = 6;
	private final static int INT_VALUE_SELNUM = 7;
	private final static int DOUBLE_VALUE_SELNUM = 8;
	private final static int LOCALE_SELNUM = 9;
	
	private final static int STR_SHORT_VALUE_SELNUM = 10;
	
	private final static int STR_LARGE_VALUE_SELNUM = 11;
	/**
	 * Leaves out BIN_VALUE so that reading many rows never loads blob data; binary values are
	 * fetched one at a time by selectBlob.
	 */
	private final static String SELECT_COLUMN_LIST = "ID"
			+ ","
			+ ATTR_NAME_NUM_COLNAME
			+ ","
			+ DELTA_LINK_TYPE_COLNAME
			+ ","
			+ SORT_INDEX_COLNAME
			+ ","
			+ "SUBTREE_ROOT_ID"
			+ ","
			+ VALUE_LENGTH_COLNAME
			+ ","
			+ INT_VALUE_COLNAME
			+ ","
			+ DOUBLE_VALUE_COLNAME
			+ ","
			+ LOCALE_COLNAME
			+ ","
			+ STR_SHORT_VALUE_COLNAME
			+ ","
			+ STR_LARGE_VALUE_COLNAME;
	/**
	 * Parameter position of the subtree root id in the subtree SELECT.
	 */
	private final static int WHERE_SUBTREE = 1;
	
	private final static String ATTRIBUTE_VALUES_TABLE_NAME = "EP_ATTR_VALUES3";
	
	/**
	 * These SQL strings stay null until initialize runs, so the getters and select methods depend
	 * on it being called first.
	 */
	private String sqlSelectSubtreeObjectsAttributeValues;
	private String sqlInsert;
	private String sqlDeleteAttr;
	private String sqlSelectById;
	private String sqlSelectBlobByIdAttrnamenumDeltalinktypeSortindex;
	private String sqlSelectTextByIdAttrnamenumDeltalinktypeSortindex;
	
	/**
	 * The order of these calls fixes the COLNUM positions and the order of the insert
	 * placeholders, so reordering them would bind values to the wrong columns.
	 */
	public AttributeValuesTable()
	{
		super(ATTRIBUTE_VALUES_TABLE_NAME);
		addColumn(ATTR_NAME_NUM_COLNAME);
		addColumn(DELTA_LINK_TYPE_COLNAME);
		addColumn(SORT_INDEX_COLNAME);
		
		addColumn("SUBTREE_ROOT_ID");
		addColumn(VALUE_LENGTH_COLNAME);
		addColumn(INT_VALUE_COLNAME);
		addColumn(DOUBLE_VALUE_COLNAME);
		addColumn(LOCALE_COLNAME);
		addColumn(STR_SHORT_VALUE_COLNAME);
		
		addColumn(BIN_VALUE_COLNAME);
		addColumn(STR_LARGE_VALUE_COLNAME);
		
	}
	
	public void initialize(Connection conn)
	{
		// Has no sort index condition, so one execution removes every stored index of the
		// attribute for that delta link type.
		this.sqlDeleteAttr = "DELETE FROM " + getName() + " WHERE " + "ID" + "=? AND "
				+ ATTR_NAME_NUM_COLNAME + "=? AND " + DELTA_LINK_TYPE_COLNAME + "=?";
		
		this.sqlInsert = "INSERT INTO " + getName() + getInsertColumnList()
				+ "" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		
		// Returns the version id (INT_VALUE), the length and the blob at positions 1, 2 and 3,
		// which selectBlob reads by those numbers.
		this.sqlSelectBlobByIdAttrnamenumDeltalinktypeSortindex = "SELECT "
				+ getColumnName(INT_VALUE_COLNUM) + "," + getColumnName(VALUE_LENGTH_SELNUM)
				+ "," + getColumnName(BIN_VALUE_COLNUM) + " FROM "
				+ getName() + " WHERE " + getColumnName(1) + "=? " + "AND "
				+ getColumnName(ATTR_NAME_NUM_SELNUM) + "=? AND  "
				+ getColumnName(DELTA_LINK_TYPE_SELNUM) + "=? AND "
				+ getColumnName(SORT_INDEX_SELNUM) + "=?";
		
		// Orders by delta link type, then attribute, then sort index, so the values of one
		// attribute arrive in ascending index order.
		this.sqlSelectById = "SELECT " + SELECT_COLUMN_LIST + " FROM " + getName() + " WHERE "
				+ getColumnName(1) + "=? " + "ORDER BY "
				+ getColumnName(DELTA_LINK_TYPE_SELNUM) + ","
				+ getColumnName(ATTR_NAME_NUM_SELNUM) + ","
				+ getColumnName(SORT_INDEX_SELNUM) + " ASC";
		
		// Selects the attribute values of all objects of a subtree segment.
		this.sqlSelectSubtreeObjectsAttributeValues = "SELECT " + SELECT_COLUMN_LIST + " FROM " + getName()
				+ " WHERE " + "SUBTREE_ROOT_ID" + "=?" + " ORDER BY "
				+ getColumnName(1) + ","
				+ getColumnName(ATTR_NAME_NUM_SELNUM) + ","
				+ getColumnName(DELTA_LINK_TYPE_SELNUM) + "," + getColumnName(SORT_INDEX_SELNUM) + " ASC";
		
		// Returns the length, the short string and the large string at positions 1, 2 and 3, the
		// positions selectText passes to readStringValue.
		this.sqlSelectTextByIdAttrnamenumDeltalinktypeSortindex = "SELECT " + getColumnName(VALUE_LENGTH_SELNUM)
				+ "," + getColumnName(STR_SHORT_VALUE_SELNUM) + "," + getColumnName(STR_LARGE_VALUE_COLNUM)
				+ " FROM " + getName() + " WHERE " + getColumnName(1) + "=? AND "
				+ getColumnName(ATTR_NAME_NUM_SELNUM) + "=? AND  " + getColumnName(DELTA_LINK_TYPE_SELNUM) + "=? AND  "
				+ getColumnName(SORT_INDEX_SELNUM) + "=?";
		
	}
	
	/**
	 * Binds the three key parameters of the delete SQL and queues one batch entry; the caller
	 * executes the batch.
	 */
	public void deleteAttribute(PreparedStatement stmt, byte[] id, byte[] attrBinaryId, int deltaLinkType)
			throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		factory.traceDebugInfo(id, attrBinaryId, deltaLinkType, getName(), "delete");
		stmt.setBytes(1, id);
		stmt.setBytes(ATTR_NAME_NUM_SELNUM, attrBinaryId);
		stmt.setInt(DELTA_LINK_TYPE_SELNUM, deltaLinkType);
		stmt.addBatch();
	}
	
	/**
	 * Queues one insert row for each value index from 1 to size-1 and returns how many rows were
	 * queued, so the caller can check the batch result. For example, size 3 queues sort indexes 1
	 * and 2 and returns 2.
	 */
	public int insertAttribute(PreparedStatement stmt, PlObject object, PlAttribute attr, int deltaLinkType)
			throws SQLException
	{
		int batchCount = 0;
		int size = attr.size(); 
		// With zero or one value nothing is queued here, because index 0 is never written by this
		// method.
		if (size <= 1) {
			return batchCount;
		}
		PlFactory factory = PlFactory.getInstance();
		PlUtilities utilities = factory.getUtilities();
		byte[] id = object.getId();
		byte[] subtreeRootId = object.getSubtreeSegmentRootId();
		byte[] attrBinaryId = factory.getAttributeNameCache().getBinaryId(attr);
		PcdAttributeValueType attrValType = attr.getAttributeValueType();
		factory.traceDebugInfo(object.getId(), attrBinaryId, deltaLinkType, getName(), "delete");
		for (int idx = 1; idx < size; idx++) {
			stmt.setBytes(1, id);
			stmt.setBytes(SUBTREE_ROOT_ID_COLNUM, subtreeRootId);
			stmt.setBytes(2, attrBinaryId);
			stmt.setInt(3, deltaLinkType);
			stmt.setInt(SORT_INDEX_COLNUM, idx);
			// JDBC keeps parameter values across addBatch, so every value column is reset to null
			// for each row; without this, a column set for an earlier index would leak into later
			// rows.
			stmt.setNull(INT_VALUE_SELNUM, Types.BIGINT);
			stmt.setNull(DOUBLE_VALUE_COLNUM, Types.DOUBLE);
			stmt.setNull(LOCALE_COLNUM, Types.VARCHAR);
			stmt.setNull(STR_SHORT_VALUE_COLNUM, Types.VARCHAR);
			stmt.setNull(STR_LARGE_VALUE_COLNUM, Types.CLOB);
			stmt.setNull(BIN_VALUE_COLNUM, Types.BLOB);
			// Binary values store their byte count as the length and a fresh timestamp in
			// INT_VALUE as the version id, which selectBlob compares later.
			if (attrValType == PcdAttributeValueType.BINARY_STREAM) {
				byte[] byteArray;
				try {
					byteArray = attr.getByteArray(idx);
				} catch (NamingException e) {
					factory.getTrace().
					severe(factory.getTraceLocationWrite(), "cannot lazy read binary value", e);
					throw new SQLException("cannot lazy read binary value");
				}
				stmt.setInt(VALUE_LENGTH_SELNUM, byteArray.length);
				long versionId = factory.getTimestamp();
				stmt.setLong(INT_VALUE_COLNUM, versionId);
				// An empty array leaves BIN_VALUE null, and selectBlob returns an empty array for
				// length 0 without reading the column.
				if (byteArray.length > 0) {
					ByteArrayInputStream extValInputStream = new ByteArrayInputStream(byteArray);
					stmt.setBinaryStream(BIN_VALUE_COLNUM, extValInputStream, byteArray.length);
				}
			} else if (attrValType == PcdAttributeValueType.STRING ||
					attrValType == PcdAttributeValueType.TEXT) {
				String stringValue;
				if (attrValType == PcdAttributeValueType.STRING) {
					stringValue = (String) attr.getInternal(idx);
				} else {
					// A TEXT value is a locale and text pair; the locale goes into LOCALE as a
					// string, and the text is split like a plain string.
					PlLocaleTextPair localeTextPair = (PlLocaleTextPair) attr.getInternal(idx);
					Locale locale = localeTextPair.getLocale();
					
					stringValue = localeTextPair.getText();
					String localeStr = utilities.getLocaleCache().convertLocaleToString(locale);
					stmt.setString(LOCALE_COLNUM, localeStr);
				}
				
				// The stored length is always the full string length, even when the text is split
				// over two columns.
				stmt.setInt(VALUE_LENGTH_SELNUM, stringValue.length());
				factory.setNullableString(stmt, STR_SHORT_VALUE_COLNUM, utilities.
						getAttributeShortString(stringValue, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR));
				// Only the characters past the short limit go to the large column. For example, a
				// string of MAX_LENGTH_ATTRIBUTE_SHORTSTR + 5 characters puts its last 5
				// characters there.
				if (stringValue.length() > PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR) {
					String extValue = stringValue.substring(PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR, stringValue.length());
					stmt.setString(STR_LARGE_VALUE_COLNUM, extValue);
				}
			} else if (attrValType == PcdAttributeValueType.BOOLEAN) {
				stmt.setInt(VALUE_LENGTH_SELNUM, 0);
				boolean value = ((Boolean) attr.getInternal(idx)).booleanValue();
				// Booleans are stored as 1 or 0 in INT_VALUE, and readAttributeValue reads any
				// nonzero value as true.
				if (value) {
					stmt.setLong(INT_VALUE_SELNUM, 1);
				} else {
					stmt.setLong(INT_VALUE_SELNUM, 0);
				}
			} else if (attrValType == PcdAttributeValueType.BYTE) {
				stmt.setInt(VALUE_LENGTH_SELNUM, 0);
				byte value = ((Byte) attr.getInternal(idx)).byteValue();
				stmt.setLong(INT_VALUE_SELNUM, value);
			} else if (attrValType == PcdAttributeValueType.INTEGER) {
				stmt.setInt(VALUE_LENGTH_SELNUM, 0);
				int value = ((Integer) attr.getInternal(idx)).intValue();
				stmt.setLong(INT_VALUE_SELNUM, value);
			} else if (attrValType == PcdAttributeValueType.LONG) {
				stmt.setInt(VALUE_LENGTH_SELNUM, 0);
				long value = ((Long) attr.getInternal(idx)).longValue();
				stmt.setLong(INT_VALUE_SELNUM, value);
			} else if (attrValType == PcdAttributeValueType.DATE) {
				stmt.setInt(VALUE_LENGTH_SELNUM, 0);
				// A date is stored as its milliseconds since the epoch and rebuilt from that
				// number on read.
				long value = ((Date) attr.getInternal(idx)).getTime();
				stmt.setLong(INT_VALUE_SELNUM, value);
			} else if (attrValType == PcdAttributeValueType.LOCALE) {
				// Locales are stored as strings through the locale cache, split over the short and
				// large columns in the same way as strings.
				String stringValue = utilities.getLocaleCache().convertLocaleToString((Locale) attr.getInternal(idx));
				stmt.setInt(VALUE_LENGTH_SELNUM, stringValue.length());
				factory.setNullableString(stmt, STR_SHORT_VALUE_COLNUM, utilities.getAttributeShortString(stringValue,
						PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR));
				if (stringValue.length() > PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR) {
					String extValue = stringValue.substring(PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR, stringValue.length());
					stmt.setString(STR_LARGE_VALUE_COLNUM, extValue);
				}
			} else if (attrValType == PcdAttributeValueType.DOUBLE) {
				stmt.setInt(VALUE_LENGTH_SELNUM, 0);
				double value = ((Double) attr.getInternal(idx)).doubleValue();
				// Infinite values are only traced; the value is still bound and stored.
				if (value == Double.NEGATIVE_INFINITY || value == Double.POSITIVE_INFINITY) {
					factory.getTrace().
					message(1, factory.getTraceLocationWrite(), 
							"Try to store Double.NEGATIVE_INFINITY or Double.POSITIVE_INFINITY, " +
							"which is not allowed. object name = ",
							object.getNameForTrace());
				}
				stmt.setDouble(DOUBLE_VALUE_COLNUM, value);
			} else {
				// An unknown value type aborts the whole insert with a runtime exception, even if
				// rows were already queued.
				throw new PlRuntimeException("AttributeValuesTable: no such PcdAttributeValueType: " +
						attrValType.getName());
			}
			stmt.addBatch();
			batchCount++;
		}
		return batchCount;
	}
	
	public String getSqlInsert()
	{
		return sqlInsert;
	}
	
	public String getSqlDeleteAttribute()
	{
		return sqlDeleteAttr;
	}
	
	/**
	 * Loads every value row of one object, and each row is applied through readAttributeValue to
	 * attrsArray indexed by delta link type.
	 */
	public void selectById(Connection conn, byte[] id, PlAttributes[] attrsArray) throws SQLException
	{
		
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = factory.getStmt(conn, getSqlSelectById());
			stmt.setBytes(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				readAttributeValue(rs, attrsArray, id);
			}
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	private String getSqlSelectById()
	{
		return sqlSelectById;
	}
	
	/**
	 * Puts one result row into the matching attribute. The row must be positioned on a row with
	 * the SELECT_COLUMN_LIST layout, and the delta link type must be a valid index of attrsArray.
	 */
	private void readAttributeValue(ResultSet rs, PlAttributes attrsArray[], byte[] id)
			throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		PlUtilities utilities = PlUtilities.getInstance();
		byte[] attrBinaryId = rs.getBytes(ATTR_NAME_NUM_SELNUM);
		Object name = factory.getAttributeNameCache().get(attrBinaryId);
		// A name number with no cached name cannot be mapped to any attribute, so reading stops
		// with a runtime exception.
		if (name == null) {
			String message = "Did not find attribute name to attribute number " + PlBinaryId.byteArrayToString(attrBinaryId);
			factory.getTrace().severe(factory.getTraceLocationRead(), message);
			throw new PlRuntimeException(message);
		}
		
		int deltaLinkType = rs.getInt(DELTA_LINK_TYPE_SELNUM);
		// Values for a delta link type with no attribute set, or with no attribute header, are
		// traced and skipped, so the rest of the read goes on.
		if (attrsArray[deltaLinkType] == null) {
			factory.getTrace().
			message(1, factory.getTraceLocationRead(), 
					"attrsArray[deltaLinkType] == null, id = " + id, ", attrBinaryId = " + PlBinaryId.byteArrayToString(attrBinaryId),
					", deltaLinkType = " + deltaLinkType,
					" name = ", name);
			return;
		}
		PlAttribute attr = (PlAttribute) attrsArray[deltaLinkType].getWithObjId(name);
		if (attr == null) {
			factory.getTrace().
			severe(factory.getTraceLocationRead(), "found attribute value without attribute header, name=" + name);
			return;
		} else {
			int idx = rs.getInt(SORT_INDEX_SELNUM);
			// Column 6 holds the full stored length and tells readStringValue whether it must also
			// read the large string column.
			int length = rs.getInt(VALUE_LENGTH_COLNUM);
			int attrValType = attr.getAttributeValueTypeInt();
			long longValue;
			// Dispatches on the attribute's numeric value type code, with each case reversing the
			// encoding used by insertAttribute.
			switch (attrValType) {
				case 4: // string
					attr.addInternal(idx, utilities.readStringValue(rs, length, STR_SHORT_VALUE_SELNUM,
							STR_LARGE_VALUE_SELNUM, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR));
					break;
				case 9: // locale
					String selectedLocaleStr = utilities.readStringValue(rs, length, STR_SHORT_VALUE_SELNUM,
							STR_LARGE_VALUE_SELNUM, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR);
					Locale selectedLocale = utilities.getLocaleCache().getLocaleFromPlLocaleString(selectedLocaleStr);
					attr.addInternal(idx, selectedLocale);
					break;
				case 6: // text
					PlTextAttribute textAttr = (PlTextAttribute) attr;
					String localeStr = rs.getString(LOCALE_COLNUM);
					Locale locale = utilities.getLocaleCache().getLocaleFromPlLocaleString(localeStr);
					// For lazy-read locales only the row key (id, name number, delta link type,
					// index) is kept, and selectText loads the text later with that key.
					if (utilities.isLazyReadLocale(locale)) {
						textAttr.setInternalNoEmptyLocaleMapping(locale, new TextLazyReadValue(id, attrBinaryId,
								deltaLinkType, idx));
					} else {
						textAttr.setInternalNoEmptyLocaleMapping(locale, utilities.
								readStringValue(rs, length, STR_SHORT_VALUE_SELNUM,
								STR_LARGE_VALUE_SELNUM, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR));
					}
					break;
				case 0: // boolean
					longValue = rs.getLong(INT_VALUE_SELNUM);
					if (longValue == 0) {
						attr.add(idx, Boolean.FALSE);
					} else {
						attr.add(idx, Boolean.TRUE);
					}
					break;
				case 8: // date
					longValue = rs.getLong(INT_VALUE_COLNUM);
					attr.add(idx, new java.util.Date(longValue));
					break;
				case 5: // long
					longValue = rs.getLong(INT_VALUE_COLNUM);
					attr.add(idx, new Long(longValue));
					break;
				case 2: // integer
					longValue = rs.getLong(INT_VALUE_COLNUM);
					// The stored long is narrowed to int, matching the int value written on
					// insert.
					attr.add(idx, utilities.getInteger((int) longValue));
					break;
				case 7: // binary, read lazily; the int value column holds the version id
					long versionId = rs.getLong(INT_VALUE_COLNUM);
					BinaryLazyReadValue lazyReadValue = new BinaryLazyReadValue(versionId, id,
							attrBinaryId, deltaLinkType, idx);
					// Added without an index, so its position comes from the order the rows arrive
					// in, which both SELECTs sort by sort index within one attribute.
					attr.addInternal(lazyReadValue);
					break;
				case 1: // byte
					longValue = rs.getLong(INT_VALUE_SELNUM);
					// The cast keeps only the low 8 bits, which holds the original byte because
					// insertAttribute widened it from a byte.
					byte byteVal = (byte) longValue;
					attr.add(idx, new Byte(byteVal));
					break;
				case 3: // double
					double doubleValue = rs.getDouble(DOUBLE_VALUE_SELNUM);
					attr.add(idx, new Double(doubleValue));
					break;
				default:
					throw new PlRuntimeException("AttributesTable: no such attribute value type " +
							attr.getAttributeValueType().getName());
			}
		}
	}
	
	/**
	 * Reads all value rows of one subtree segment in a single query and gives each row to the
	 * object found in nodesMap under that row's id.
	 */
	public void selectSubtreeObjectsAttributeValues(
			Connection conn, Map<PlBinaryId, SubtreeNode> nodesMap,
			byte[] subtreeRootId)
			throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = factory.getStmt(conn, getSqlSelectSubtreeObjectsAttributeValues());
			stmt.setBytes(WHERE_SUBTREE, subtreeRootId);
			rs = stmt.executeQuery();
			{
				while (rs.next()) {
					
					byte[] id = rs.getBytes(1);
					SubtreeNode node = nodesMap.get(new PlBinaryId(id));
					// A row whose object is not in nodesMap is traced with an exception for its
					// stack and skipped, not thrown, so the rest of the segment still loads.
					if (node == null) {
						String message = "inconsistent reading of subtree segment, subtreeRootId = " + subtreeRootId;
						factory.getTrace().
						severe(factory.getTraceLocationRead(), message, new PlException(message));
						continue;
					}
					PlObject obj = node.getObject();
					PlAttributes attrsArray[] = obj.getAttributesArray();
					readAttributeValue(rs, attrsArray, id);
				}
			}
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	private String getSqlSelectSubtreeObjectsAttributeValues()
	{
		return sqlSelectSubtreeObjectsAttributeValues;
	}
	
	private String getSqlSelectBlobByIdAttrnamenumDeltalinktypeSortindex()
	{
		return sqlSelectBlobByIdAttrnamenumDeltalinktypeSortindex;
	}
	
	private String getSqlSelectTextByIdAttrnamenumDeltalinktypeSortindex()
	{
		return sqlSelectTextByIdAttrnamenumDeltalinktypeSortindex;
	}
	
	/**
	 * Loads one binary value for a lazy placeholder on its own non-JTA connection, which is closed
	 * again in the finally block.
	 */
	public byte[] selectBlob(long versionId,
			byte[] id, byte[] attrBinaryId, int deltaLinkType, int sortIndex)
			throws PlException, SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = factory.getNonJtaConnection();
			stmt = conn.prepareStatement(getSqlSelectBlobByIdAttrnamenumDeltalinktypeSortindex());
			stmt.setBytes(1, id);
			stmt.setBytes(2, attrBinaryId);
			stmt.setInt(3, deltaLinkType);
			stmt.setInt(4, sortIndex);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A versionId of 0 skips the check; otherwise a different stored timestamp means
				// the row was rewritten after the placeholder was created, and a PlException is
				// thrown.
				if (versionId != 0) {
					long selectedVersionId = rs.getLong(1);
					if (selectedVersionId != versionId) {
						throw new PlException("The attribute has changed in the meantime. " +
								"The selected binary value is newer than the rest of the attribute");
					}
				}
				int valueLength = rs.getInt(2);
				// An empty value has a null blob column, so zero length returns an empty array
				// without reading the stream.
				if (valueLength == 0) {
					return new byte[0];
				}
				int blobPos = 3;
				InputStream binStream = rs.getBinaryStream(blobPos);
				// valueLength tells readBinaryStream how many bytes to read from the stream.
				return factory.getUtilities().readBinaryStream(binStream, valueLength);
			} else {
				// No row matches the four key values, so there is no value to return.
				throw new PlException("Try to select binary attribute value which does not exist");
			}
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
			factory.getUtilities().closeConnection(conn);
		}
	}
	
	/**
	 * Loads one text value for a lazy placeholder on its own non-JTA connection, using the same
	 * four-part key that readAttributeValue stored.
	 */
	public String selectText(byte[] id, byte[] attrBinaryId, int deltaLinkType, int sortIndex)
			throws PlException, SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = factory.getNonJtaConnection();
			stmt = conn.prepareStatement(getSqlSelectTextByIdAttrnamenumDeltalinktypeSortindex());
			stmt.setBytes(1, id);
			stmt.setBytes(2, attrBinaryId);
			stmt.setInt(3, deltaLinkType);
			stmt.setInt(4, sortIndex);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int length = rs.getInt(1);
				// Positions 2 and 3 are the short and large string columns of the text SELECT, and
				// the length decides whether the large part is read.
				return factory.getUtilities().readStringValue(
						rs, length,
						2, 3, 
						PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR);
			} else {
				throw new PlException("Try to select binary attribute value which does not exist");
			}
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
			factory.getUtilities().closeConnection(conn);
		}
	}
}
