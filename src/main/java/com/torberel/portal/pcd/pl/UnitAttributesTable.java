/*
 * Stores single-valued unit attributes, one row per object id and attribute binary id, holding a
 * type code, an integer value, a short string and a large string. initialize must run before the
 * SQL getters are used. store and deleteByIdAttrId only bind parameters and add a batch entry, so
 * the statement passed in must come from the matching SQL and be executed elsewhere. selectById
 * reads rows back through readUnitAttribute, which reverses the encoding used by store.
 * getLastChanged reads the integer value of the LastChangedAt attribute row.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Locale;

import javax.naming.directory.InvalidAttributesException;

public final class UnitAttributesTable extends BasicObjectsTable
{
	/**
	 * These are positions in SELECT_COLUMN_LIST, where ID is 1. store and deleteByIdAttrId also
	 * use them as parameter indexes.
	 */
	private static final int
		ATTR_NAME_NUM_COLNUM = 2;
	private static final int
		ATTR_VAL_TYPE_COLNUM = 3,
		INT_VALUE_COLNUM = 4,
		STR_SHORT_VALUE_COLNUM = 5,
	 	STR_LARGE_VALUE_COLNUM = 6;
		
	private static final String
		ATTR_NAME_NUM_COLNAME = "ATTR_NAME_NUM";
	private static final String
		ATTR_VAL_TYPE_COLNAME = "ATTR_VAL_TYPE",
		INT_VALUE_COLNAME = "INT_VALUE",
		STR_SHORT_VALUE_COLNAME = "STR_SHORT_VALUE",
		STR_LARGE_VALUE_COLNAME = "STR_LARGE_VALUE";

	private static final String SELECT_COLUMN_LIST =
		"ID" + "," +
		ATTR_NAME_NUM_COLNAME + "," +
		ATTR_VAL_TYPE_COLNAME + "," +
		INT_VALUE_COLNAME + "," +
		STR_SHORT_VALUE_COLNAME + "," +
		STR_LARGE_VALUE_COLNAME;
	public static final String UNIT_ATTRIBUTES_TABLE_NAME = "EP_UNIT_ATTRS3";

	private String sqlSelectById;
	private String sqlInsert;
	private String sqlUpdate;
	private String sqlDeleteByIdAttrId;
	private String sqlGetLastChanged;

	public UnitAttributesTable()
	{
		super(UNIT_ATTRIBUTES_TABLE_NAME);
		addColumn(ATTR_NAME_NUM_COLNAME);
		addColumn(ATTR_VAL_TYPE_COLNAME);
		addColumn(INT_VALUE_COLNAME);
		addColumn(STR_SHORT_VALUE_COLNAME);
		addColumn(STR_LARGE_VALUE_COLNAME);
	}
	
	/**
	 * The update SQL puts the four value columns first and the two key columns last, which is why
	 * store shifts positions with getPos.
	 */
	public void initialize(Connection conn)
	{
		sqlDeleteByIdAttrId =
			"DELETE FROM " + getName() + " WHERE " +
			"ID" + "=? AND " + ATTR_NAME_NUM_COLNAME +
			"=?";
		sqlInsert =
			"INSERT INTO " + getName() +
			getInsertColumnList() +
			" VALUES(?,?,?,?,?,?)";
		sqlSelectById =
			"SELECT " + SELECT_COLUMN_LIST +
			" FROM " + getName() + " WHERE " +
			"ID" + "=?";
		sqlUpdate =
			"UPDATE " + getName() + " SET " +
			ATTR_VAL_TYPE_COLNAME + "=?," +
			INT_VALUE_COLNAME + "=?," +
			STR_SHORT_VALUE_COLNAME + "=?," +
			STR_LARGE_VALUE_COLNAME + "=?" +
			" WHERE " + "ID" + "=? AND " +
			ATTR_NAME_NUM_COLNAME + "=?";
	}

	public String getSqlInsert()
	{
		return sqlInsert;
	}

	public String getSqlUpdate()
	{
		return sqlUpdate;
	}

	private String getSqlSelectById()
	{
		return sqlSelectById;
	}

	private String sqlGetLastChanged()
	{
		// The table and column names are written out literally and not taken from the constants.
		if (sqlGetLastChanged == null)
		{
			sqlGetLastChanged = "SELECT INT_VALUE FROM EP_UNIT_ATTRS3 WHERE ID = ? AND ATTR_NAME_NUM = ?";
		}
		return sqlGetLastChanged;
	}

	public String getSqlDeleteByIdAttrId()
	{
		return sqlDeleteByIdAttrId;
	}

	/**
	 * store rejects names outside the unit namespace prefix and any attribute without exactly one
	 * value. On insert, it binds id and the attribute binary id to parameters 1 and 2. Numeric
	 * types go to INT_VALUE with both string columns NULL. Strings and locales put their length in
	 * INT_VALUE.
	 */
	public void store(
			PreparedStatement stmt,
			byte[] id,
			PlAttribute attr,
			boolean isUpdate)
		throws SQLException, InvalidAttributesException
	{
		PlFactory factory = PlFactory.getInstance();
		
		String attrName = attr.getID();
			
		if (!attrName.startsWith("com.sap.portal.pcd.unit."))
			throw new InvalidAttributesException(
					"tried to store unit attribute with wrong namespace, attrName = " +
					attrName);
		if (attr.size() != 1)
			throw new InvalidAttributesException(
							"tried to store unit attribute with not exactly one value, attrName = " +
							attrName + ", size = " + attr.size());
			
		byte[] attrBinaryId = factory.getAttributeNameCache().getBinaryId(attr);
		
		if (!isUpdate)
		{
			stmt.setBytes(1, id);
			stmt.setBytes(ATTR_NAME_NUM_COLNUM, attrBinaryId);
		}
			
		int attrValTypeInt = attr.getAttributeValueTypeInt();
		// The type code is bound before the switch, so an unsupported code throws only after this
		// parameter is set. The supported codes are 0, 1, 2, 4, 5, 8 and 9.
		stmt.setInt(getPos(isUpdate, ATTR_VAL_TYPE_COLNUM), attrValTypeInt);
		switch (attrValTypeInt)
		{
			case 0: // boolean
				boolean boolValue = ((Boolean) attr.getInternal(0)).booleanValue();
				// A boolean is stored as 1 for true and 0 for false, and readUnitAttribute treats
				// any nonzero value as true.
				if (boolValue == true)
					stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), 1);
				else
					stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), 0);
				stmt.setNull(getPos(isUpdate, STR_SHORT_VALUE_COLNUM), Types.VARCHAR);
				stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				break;
			case 1: // byte
				byte byteValue = ((Byte) attr.getInternal(0)).byteValue();
				stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), (long) byteValue);
				stmt.setNull(getPos(isUpdate, STR_SHORT_VALUE_COLNUM), Types.VARCHAR);
				stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				break;
			case 2: // integer
				Integer integerObj = ((Integer) attr.getInternal(0));
				int intValue = integerObj.intValue();
				stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), (long)intValue);
				stmt.setNull(getPos(isUpdate, STR_SHORT_VALUE_COLNUM), Types.VARCHAR);
				stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				break;
			case 4: // string
				String stringValue = (String) attr.getInternal(0);
				// The stored length lets readStringValue rebuild the full string. For example, a
				// string that is MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR + 3 characters long stores
				// that length, its short form in the short column and its last 3 characters in the
				// large column.
				stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM),
						(long)(stringValue.length()));
				factory.setNullableString(
						stmt, getPos(isUpdate, STR_SHORT_VALUE_COLNUM),
						factory.getUtilities().getAttributeShortString(
									stringValue,
									PlGlobalConstants.MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR));
				if (stringValue.length() > PlGlobalConstants.MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR)
				{
					String extensionString = stringValue.substring(
							PlGlobalConstants.MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR, stringValue.length());
					stmt.setString(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), extensionString);
				}
				else
				{
					stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				}
				break;
			case 5: // long
				long longValue = ((Long) attr.getInternal(0)).longValue();
				stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), longValue);
				stmt.setNull(getPos(isUpdate, STR_SHORT_VALUE_COLNUM), Types.VARCHAR);
				stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				break;
			case 8: // date
				Date dateValue = (Date)attr.getInternal(0);
				// A date is stored as milliseconds since the epoch and is rebuilt with new
				// Date(long).
				stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), dateValue.getTime());
				stmt.setNull(getPos(isUpdate, STR_SHORT_VALUE_COLNUM), Types.VARCHAR);
				stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				break;
			case 9: // locale
				Locale localeValue = (Locale) attr.getInternal(0);
				String localeStr = factory.getUtilities().getLocaleCache().convertLocaleToString(localeValue);
				// A locale string is never split; the whole string goes to the short column and
				// the large column stays NULL.
				stmt.setLong(getPos(isUpdate, INT_VALUE_COLNUM), (long)(localeStr.length()));
				factory.setNullableString(stmt, getPos(isUpdate, STR_SHORT_VALUE_COLNUM), localeStr);
				stmt.setNull(getPos(isUpdate, STR_LARGE_VALUE_COLNUM), Types.CLOB);
				break;
			default:
				throw new PlRuntimeException("UnitAttributesTable: no such attribute value type, ID = " +
						attr.getID() + ", attribute value type = " + attr.getAttributeValueType().getName());
		}
		
		if (isUpdate)
		{
			// In the update SQL the key placeholders are the fifth and sixth, so this binds
			// correctly when getNumberOfColumns returns 6.
			int numOfCoulumns = getNumberOfColumns();
			stmt.setBytes(numOfCoulumns - 1, id);
			stmt.setBytes(numOfCoulumns, attrBinaryId);
		}
			
		stmt.addBatch();
	}

	// in the update statement the key columns come last, so value columns shift by two
	private int getPos(boolean isUpdate, int col)
	{
		// For example, ATTR_VAL_TYPE_COLNUM 3 becomes update parameter 1 and
		// STR_LARGE_VALUE_COLNUM 6 becomes 4.
		if (isUpdate)
			return col - 2;
		else
			return col;
	}

	/**
	 * Reads all unit attributes of the object with the given id.
	 */
	public PlAttributes selectById(Connection conn, byte[] id)
		throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An object with no rows yields an empty PlAttributes, not null.
		PlAttributes attrs = new PlAttributes();
		try
		{
			stmt = factory.getStmt(conn, getSqlSelectById());
			stmt.setBytes(1, id);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				byte[] attrBinaryId = rs.getBytes(ATTR_NAME_NUM_COLNUM);
				attrs.put(readUnitAttribute(rs, attrBinaryId));
			}
			return attrs;
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}

	public void deleteByIdAttrId(
			PreparedStatement stmt,
			byte[] id,
			byte[] attrBinaryId)
		throws SQLException
	{
		// The delete SQL lists ID and then ATTR_NAME_NUM, so column numbers 1 and 2 are also the
		// right placeholder indexes.
		stmt.setBytes(1, id);
		stmt.setBytes(ATTR_NAME_NUM_COLNUM, attrBinaryId);
		stmt.addBatch();
	}

	public long getLastChanged(Connection conn, byte[] objectId)
		throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		
		// The attribute id is looked up by name on every call.
		byte[] attrId = factory.getAttribteIdFromName("com.sap.portal.pcd.unit.LastChangedAt");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = factory.getStmt(conn, sqlGetLastChanged());
			stmt.setBytes(1, objectId);
			// ATTR_NAME_NUM_COLNUM is 2, which matches the second placeholder of the lookup SQL.
			stmt.setBytes(ATTR_NAME_NUM_COLNUM, attrId);
			rs = stmt.executeQuery();

			// -1 marks a missing row; a stored value is returned as read from INT_VALUE.
			if (!rs.next())
			{
				// no last-changed entry found
				return -1;
			}

			return rs.getLong(1);
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}

	/**
	 * The type code picks the decoding. Integer types come from INT_VALUE, and strings and locales
	 * are rebuilt by readStringValue from the short and large columns, using the stored length.
	 * The result is marked with the type the code maps to, and unknown codes throw.
	 */
	private PlAttribute	readUnitAttribute(ResultSet rs,	byte[] attrBinaryId) throws SQLException
	{
		PlFactory factory = PlFactory.getInstance();
		
		Object attrName = factory.getAttributeNameCache().get(attrBinaryId);
		int attrValType = rs.getInt(ATTR_VAL_TYPE_COLNUM);
		Object attrValue;
		int length;
		long longValue;
		String stringValue;
		switch (attrValType)
		{
			case 1 : // byte
				longValue = rs.getLong(INT_VALUE_COLNUM);
				// The narrowing cast keeps the low 8 bits, which restores any value that store
				// wrote from a byte.
				attrValue = new Byte((byte) longValue);
				break;
			case 0: // boolean
				longValue = rs.getLong(INT_VALUE_COLNUM);
				if (longValue == 0)
					attrValue = Boolean.FALSE;
				else
					attrValue = Boolean.TRUE;
				break;
			case 2: // integer
				longValue = rs.getLong(INT_VALUE_COLNUM);
				attrValue = factory.getUtilities().getInteger((int)longValue);
				break;
			case 4: // string
				length = (int)rs.getLong(INT_VALUE_COLNUM);
				attrValue = factory.getUtilities().readStringValue(rs, length,
						STR_SHORT_VALUE_COLNUM,
						STR_LARGE_VALUE_COLNUM, 
						PlGlobalConstants.MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR);
				break;
			case 5 : // long
				longValue = rs.getLong(INT_VALUE_COLNUM);
				attrValue = new Long(longValue);
				break;
			case 8: // date
				longValue = rs.getLong(INT_VALUE_COLNUM);
				attrValue = new Date(longValue);
				break;
			case 9: // locale
				int localeStrLength = (int)rs.getLong(INT_VALUE_COLNUM);
				stringValue = factory.getUtilities().readStringValue(rs, localeStrLength,
													 STR_SHORT_VALUE_COLNUM,
													 STR_LARGE_VALUE_COLNUM, 
													 PlGlobalConstants.MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR);
				// The locale is rebuilt from the same string form that convertLocaleToString
				// produced in store.
				attrValue = factory.getUtilities().getLocaleCache().getLocaleFromPlLocaleString(stringValue);
				break;
			default :
				throw new PlRuntimeException(
					"AttributesTable: attribute value type is not valid for unit attributes, attrValType="
						+ attrValType);
		}

		return factory.getAttributeFactory().createPlAttribute(attrName, PcdAttributeValueType.getType(attrValType), true,
													 attrValue);
	}
}
