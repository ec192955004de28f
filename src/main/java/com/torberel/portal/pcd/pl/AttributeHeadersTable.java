/*
 * Stores and loads attribute headers in the EP_ATTR_HEADERS3 table. Each row is keyed by object
 * id, attribute name number and delta link type, and holds the attribute's flags, its value count
 * and its first value. initialize must run before any SQL getter or read method, because it builds
 * every statement text from the columns the constructor registers. storeAttribute and
 * deleteAttribute only bind parameters and add a batch entry to a statement the caller prepared
 * from getSqlInsert, getSqlUpdate or getSqlDeleteAttribute. selectById and
 * selectSubtreeObjectsAttributeHeaders turn rows into PlAttribute objects and keep binary values
 * as lazy values. selectBlob and selectText fetch one value by key on their own non-JTA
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

final public class AttributeHeadersTable extends BasicObjectsTable {

	/**
	 * Table positions used both with getColumnName and as insert parameter positions. Position 1
	 * is the key column bound to the object id, and positions 1 to 3 together form the row key
	 * used by update and delete.
	 */
	private static final int ATTR_NAME_NUM_COLNUM = 2;
	private static final int DELTA_LINK_TYPE_COLNUM = 3;
	private static final int SUBTREE_ROOT_ID_COLNUM = 4;
	private static final int ORDERED_COLNUM = 5;
	private static final int ATTR_VAL_TYPE_COLNUM = 6;
	private static final int INHERITANCE_TYPE_COLNUM = 7;
	private static final int STORAGE_TYPE_COLNUM = 8;
	private static final int VALUE_COUNT_COLNUM = 9;
	private static final int VALUE_LENGTH_COLNUM = 10;
	private static final int INT_VALUE_COLNUM = 11;
	private static final int DOUBLE_VALUE_COLNUM = 12;
	private static final int STR_SHORT_VALUE_COLNUM = 13;
	private static final int TEXT_TYPE_COLNUM = 14;
	private static final int BIN_VALUE_COLNUM = 15;
	private static final int STR_LARGE_VALUE_COLNUM = 16;

	/**
	 * SQL is built with getColumnName(n) from the positions above, so the addColumn order in the
	 * constructor must stay in step with these constants.
	 */
	private static final String ATTR_NAME_NUM_COLNAME = "ATTR_NAME_NUM";
	private static final String DELTA_LINK_TYPE_COLNAME = "DELTA_LINK_TYPE";
	private static final String ORDERED_COLNAME = "ORDERED";
	private static final String ATTR_VAL_TYPE_COLNAME = "ATTR_VAL_TYPE";
	private static final String INHERITANCE_TYPE_COLNAME = "INHERITANCE_TYPE";
	private static final String STORAGE_TYPE_COLNAME = "STORAGE_TYPE";
	private static final String VALUE_COUNT_COLNAME = "VALUE_COUNT";
	private static final String VALUE_LENGTH_COLNAME = "VALUE_LENGTH";
	private static final String INT_VALUE_COLNAME = "INT_VALUE";
	private static final String DOUBLE_VALUE_COLNAME = "DOUBLE_VALUE";
	private static final String STR_SHORT_VALUE_COLNAME = "STR_SHORT_VALUE";
	private static final String TEXT_TYPE_COLNAME = "TEXT_TYPE";
	private static final String BIN_VALUE_COLNAME = "BIN_VALUE";
	private static final String STR_LARGE_VALUE_COLNAME = "STR_LARGE_VALUE";

	// select column numbers
	private static final int ATTR_NAME_NUM_SELNUM = 2;
	/**
	 * Positions within SELECT_COLUMN_LIST. They match the table positions up to TEXT_TYPE, but
	 * BIN_VALUE is not selected, so STR_LARGE_VALUE is 15 here and 16 in the table.
	 * SUBTREE_ROOT_ID is selected at 4 but is never read from the result set.
	 */
	private static final int DELTA_LINK_TYPE_SELNUM = 3;
	private static final int ORDERED_SELNUM = 5;
	private static final int ATTR_VAL_TYPE_SELNUM = 6;
	private static final int INHERITANCE_TYPE_SELNUM = 7;
	private static final int STORAGE_TYPE_SELNUM = 8;
	private static final int VALUE_COUNT_SELNUM = 9;
	private static final int VALUE_LENGTH_SELNUM = 10;
	private static final int INT_VALUE_SELNUM = 11;
	private static final int DOUBLE_VALUE_SELNUM = 12;
	private static final int STR_SHORT_VALUE_SELNUM = 13;
	private static final int TEXT_TYPE_SELNUM = 14;
	private static final int STR_LARGE_VALUE_SELNUM = 15;


	/**
	 * Leaves out BIN_VALUE, so header reads never transfer blob data; selectBlob reads that column
	 * with its own query.
	 */
	private static final String SELECT_COLUMN_LIST = "ID,ATTR_NAME_NUM,DELTA_LINK_TYPE,SUBTREE_ROOT_ID,ORDERED,ATTR_VAL_TYPE,INHERITANCE_TYPE,STORAGE_TYPE,VALUE_COUNT,VALUE_LENGTH,INT_VALUE,DOUBLE_VALUE,STR_SHORT_VALUE,TEXT_TYPE,STR_LARGE_VALUE";

	
	private static final int WHERE_SUBTREE = 1; // where colname=?
	
	/**
	 * The first three columns (object id, attribute name number, delta link type) form the key
	 * used in the WHERE clauses of update and delete, and by getPos to reorder update parameters.
	 */
	private static final int NUMBER_OF_KEYS = 3;
	private static final String ATTRIBUTE_HEADERS_TABLE_NAME = "EP_ATTR_HEADERS3";
	
	/**
	 * Statement texts built once by initialize; each stays null until initialize has run.
	 */
	private String sqlSelectSubtreeObjectsAttributeHeaders;
	private String sqlInsert;
	private String sqlUpdate;
	private String sqlDeleteByKey;
	private String sqlSelectById;
	private String sqlSelectBlobByIdAttrnamenumDeltalinktype;
	private String sqlSelectTextByIdAttrnamenumDeltalinktype;

	/**
	 * Registers table positions 2 to 16 in the order of the *_COLNUM constants; position 1 is not
	 * added here.
	 */
	public AttributeHeadersTable() {

		super( ATTRIBUTE_HEADERS_TABLE_NAME );

		addColumn( ATTR_NAME_NUM_COLNAME );
		addColumn( DELTA_LINK_TYPE_COLNAME );
		addColumn( "SUBTREE_ROOT_ID" );
		addColumn( ORDERED_COLNAME );
		addColumn( ATTR_VAL_TYPE_COLNAME );
		addColumn( INHERITANCE_TYPE_COLNAME );
		addColumn( STORAGE_TYPE_COLNAME );
		addColumn( VALUE_COUNT_COLNAME );
		addColumn( VALUE_LENGTH_COLNAME );
		addColumn( INT_VALUE_COLNAME );
		addColumn( DOUBLE_VALUE_COLNAME );
		addColumn( STR_SHORT_VALUE_COLNAME );
		addColumn( TEXT_TYPE_COLNAME );
		addColumn( BIN_VALUE_COLNAME );
		addColumn( STR_LARGE_VALUE_COLNAME );
	}
	
	public void initialize( Connection conn ) {

		// The loop appends the first two key columns, each followed by AND, and the line after it
		// closes the clause with the third, since k has reached NUMBER_OF_KEYS. The result is
		// WHERE <column 1>=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?.
		sqlDeleteByKey = "DELETE FROM " + getName() + " WHERE ";
		int k;
		
		for ( k = 1; k < NUMBER_OF_KEYS; k++ ) {
			sqlDeleteByKey += getColumnName( k ) + "=? AND ";
		}
		sqlDeleteByKey += getColumnName( k ) + "=?";

		// insert
		sqlInsert = "INSERT INTO " + getName() + getInsertColumnList() +
				" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// The insert above has sixteen placeholders, one per column, which storeAttribute fills at
		// table positions when isUpdate is false. This blob query and the text query below select
		// by the full three-column key and return their columns in the order that selectBlob and
		// selectText read by index 1 to 3.
		sqlSelectBlobByIdAttrnamenumDeltalinktype = "SELECT " + getColumnName( INT_VALUE_COLNUM ) +
				"," + getColumnName( VALUE_LENGTH_COLNUM ) +
				"," + getColumnName( BIN_VALUE_COLNUM ) +
				" FROM " + getName() +
				" WHERE " + getColumnName( 1 ) + "=?" +
				" AND " + getColumnName( ATTR_NAME_NUM_COLNUM ) + "=?" +
				" AND  " + getColumnName( DELTA_LINK_TYPE_COLNUM ) + "=?";
		sqlSelectTextByIdAttrnamenumDeltalinktype = "SELECT " + getColumnName( VALUE_LENGTH_COLNUM ) +
				"," + getColumnName( STR_SHORT_VALUE_COLNUM ) +
				"," + getColumnName( STR_LARGE_VALUE_COLNUM ) +
				" FROM " + getName() +
				" WHERE " + getColumnName( 1 ) + "=?" +
				" AND " + getColumnName( ATTR_NAME_NUM_COLNUM ) + "=?" +
				" AND  " + getColumnName( DELTA_LINK_TYPE_COLNUM ) + "=?";

		// update columns not contained in primary key
		sqlUpdate = "UPDATE " + getName() + " SET ";
		// The SET list runs from SUBTREE_ROOT_ID to the last column and the WHERE list holds the
		// key columns, so update parameters put the non-key values first and the key values last;
		// getPos depends on exactly this order. With 16 columns the loop emits columns 4 to 15
		// with trailing commas, and the line after it appends column 16.
		int numberOfColumns = getNumberOfColumns();
		int i;

		for ( i = SUBTREE_ROOT_ID_COLNUM; i < numberOfColumns; i++ ) {
			sqlUpdate += getColumnName( i ) + "=?,";
		}
		sqlUpdate += getColumnName( i ) + "=?";
		sqlUpdate += " WHERE ";
		
		// add primary key
		for ( k = 1; k < NUMBER_OF_KEYS; k++ ) {
			sqlUpdate += getColumnName( k ) + "=? AND ";
		}
		sqlUpdate += getColumnName( k ) + "=?";

		// The utility's hint text goes right after SELECT. Both select statements share
		// SELECT_COLUMN_LIST, so readAttributeHeader can read either result set with the same
		// *_SELNUM positions.
		sqlSelectSubtreeObjectsAttributeHeaders = "SELECT " +
				PlUtilities.getInstance().getAttrHeaderSelUnitHint() + " " +
				SELECT_COLUMN_LIST +
				" FROM " + getName() +
				" WHERE " + "SUBTREE_ROOT_ID" + "=?";

		sqlSelectById = "SELECT " + SELECT_COLUMN_LIST + 
				" FROM " + getName() + " WHERE " + getColumnName( 1 ) + "=?";
	}
	
	/**
	 * Adds an attribute to the batch of the given insert or update statement
	 * of the "attribute-headers" table ATTRIBUTE_HEADERS_TABLE_NAME.
	 * @param stmt
	 *            the prepared insert or update statement
	 * @param object
	 *            the object to be written
	 * @param attr
	 *            the attribute to be written
	 * @param deltaLinkType
	 *            delta link type
	 * @param isUpdate
	 *            true if stmt is the update statement
	 */
    public void storeAttribute( 
    		PreparedStatement stmt, 
    		PlObject object, 
    		PlAttribute attr, 
    		int deltaLinkType, 
    		boolean isUpdate ) throws SQLException {

        PlFactory factory = PlFactory.getInstance();

        // Only the value at index 0 is written below. VALUE_COUNT stores the full size, and the
        // read path passes it back to createPlAttribute.
        int valueCount = attr.size();

        PcdAttributeValueType attrValType = attr.getAttributeValueType();

        // The name is stored as its binary id from the name cache; readAttributeHeader maps it
        // back through the same cache and throws if the id is unknown.
        byte[] attrBinaryId =
        factory.getAttributeNameCache().getBinaryId(attr);

        factory.traceDebugInfo( object.getId(), attrBinaryId, deltaLinkType, getName(), isUpdate );

        // add regular values
        stmt.setBytes( getPos( isUpdate, 1 ), object.getId() ); // object
        // Every position goes through getPos, so the same code fills the insert, where parameters
        // follow table order, and the update, where the key parameters come last.
        stmt.setBytes( getPos( isUpdate, ATTR_NAME_NUM_COLNUM ), attrBinaryId ); // attribute name number
        stmt.setInt( getPos( isUpdate, DELTA_LINK_TYPE_COLNUM ), deltaLinkType ); // delta link type
        stmt.setBytes( getPos( isUpdate, SUBTREE_ROOT_ID_COLNUM ), object.getSubtreeSegmentRootId() ); 
        
        // ORDERED is stored as 1 or 0; readAttributeHeader treats only 1 as ordered.
        if ( attr.isOrdered() ) {
            stmt.setInt( getPos( isUpdate, ORDERED_COLNUM ), 1);
        } else {
            stmt.setInt( getPos( isUpdate, ORDERED_COLNUM ), 0);
        }

		stmt.setInt( getPos( isUpdate, ATTR_VAL_TYPE_COLNUM ), attrValType.getValue() ); // attribute value type
        stmt.setInt( getPos( isUpdate, INHERITANCE_TYPE_COLNUM ), attr.getInheritanceType().getValue() ); // inheritance type
        stmt.setInt( getPos( isUpdate, STORAGE_TYPE_COLNUM ), attr.getStorageType().getValue() ); // storage type
        stmt.setInt( getPos( isUpdate, VALUE_COUNT_COLNUM ), valueCount ); 

		// reset the value columns before setting the first value
        stmt.setInt( getPos( isUpdate, VALUE_LENGTH_COLNUM ), 0 );
        // A reused prepared statement keeps earlier parameter values until they are overwritten,
        // so every value column is bound on each call. Without this reset a row could inherit the
        // previous attribute's value, such as a tail left in STR_LARGE_VALUE after a short string.
        // With valueCount 0 the row keeps these zero and null values.
        stmt.setNull( getPos( isUpdate, INT_VALUE_COLNUM ), Types.BIGINT );
        stmt.setNull( getPos( isUpdate, DOUBLE_VALUE_COLNUM ), Types.DOUBLE );
		stmt.setNull( getPos( isUpdate, STR_SHORT_VALUE_COLNUM ), Types.VARCHAR );
		stmt.setNull( getPos( isUpdate, STR_LARGE_VALUE_COLNUM ), Types.CLOB );
		stmt.setNull( getPos( isUpdate, BIN_VALUE_COLNUM ), Types.BLOB );
		stmt.setNull( getPos( isUpdate, TEXT_TYPE_COLNUM ), Types.VARCHAR );

        // An attribute with no values writes no value columns, and an unknown value type only
        // throws when there is a value to write.
        if ( valueCount > 0 ) {
            if ( attrValType == PcdAttributeValueType.BINARY_STREAM ) {
                byte[] byteArray;
                try {
	                // Fetching the binary value may itself need a read, which can fail with
	                // NamingException; the failure is traced and rethrown as SQLException.
	                byteArray = attr.getByteArray( 0 );
                } catch( NamingException e ) {
	                factory.getTrace().severe( factory.getTraceLocationRead(),
	                        "cannot lazy read binary value", e );
	                throw new SQLException( "cannot lazy read binary value" );
                }
                
                stmt.setInt( getPos( isUpdate, VALUE_LENGTH_COLNUM ), byteArray.length );
                // INT_VALUE holds a version id for the blob. selectBlob compares a nonzero
                // timestamp against this column.
                long versionId = factory.getTimestamp();

                stmt.setLong( getPos( isUpdate, INT_VALUE_COLNUM ), versionId );
                // For an empty array BIN_VALUE stays null; its VALUE_LENGTH of 0 makes selectBlob
                // return an empty array without reading the stream.
                if( byteArray.length > 0 ) {
                	ByteArrayInputStream extValInputStream = new ByteArrayInputStream( byteArray );
                	stmt.setBinaryStream( getPos( isUpdate, BIN_VALUE_COLNUM ), extValInputStream, byteArray.length );
                }
            } else if ( attrValType == PcdAttributeValueType.STRING || attrValType == PcdAttributeValueType.TEXT ) {

                String stringValue;
                
                if ( attrValType == PcdAttributeValueType.STRING ) {
                    stringValue = ( String )attr.getInternal( 0 );
                } else {
                	// TEXT values are held as locale/text pairs. Only the text of the first pair
                	// is stored here, and its text type goes to TEXT_TYPE.
                	PlLocaleTextPair localeTextPair = ( PlLocaleTextPair )attr.getInternal( 0 );
					stringValue = localeTextPair.getText();
                }

                if ( attrValType == PcdAttributeValueType.TEXT ) {
					factory.setNullableString( stmt, getPos( isUpdate, TEXT_TYPE_COLNUM ), attr.getTextType() );
                }

				// VALUE_LENGTH is the full string length. The short column gets
				// getAttributeShortString's result for the limit. If the string is longer than the
				// limit, the characters from the limit onward go to STR_LARGE_VALUE: for a limit
				// of 100, a 250-character string stores substring(100, 250), 150 characters,
				// there. On reading, readStringValue is given this length together with both
				// columns.
				stmt.setInt( getPos( isUpdate, VALUE_LENGTH_COLNUM ), stringValue.length() );
				factory.setNullableString( stmt, getPos( isUpdate, STR_SHORT_VALUE_COLNUM ), factory.getUtilities().getAttributeShortString( stringValue, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR ) );
				if ( stringValue.length() > PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR ) {
					String extValue = stringValue.substring( PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR, stringValue.length() );
					stmt.setString( getPos( isUpdate, STR_LARGE_VALUE_COLNUM ), extValue );
				}
            } else if ( attrValType == PcdAttributeValueType.BOOLEAN ) {
                // Booleans become 1 or 0 in INT_VALUE; readFirstSimpleValue turns any nonzero
                // value back into true.
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), 0 );
                boolean value = ( ( Boolean )attr.getInternal( 0 ) ).booleanValue();

                if ( value )
                    stmt.setLong( getPos(  isUpdate, INT_VALUE_COLNUM ), 1);
                else
                    stmt.setLong( getPos(  isUpdate, INT_VALUE_COLNUM ), 0);
            } else if ( attrValType == PcdAttributeValueType.BYTE ) {
                // Byte, integer, long and date values all share the BIGINT column INT_VALUE; dates
                // go in as milliseconds from Date.getTime.
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), 0 );
                byte value = ( ( Byte )attr.getInternal( 0 ) ).byteValue();
                stmt.setLong( getPos(  isUpdate, INT_VALUE_COLNUM ), value);
            } else if ( attrValType == PcdAttributeValueType.INTEGER ) {
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), 0 );
                int value = ( ( Integer )attr.getInternal( 0 ) ).intValue();
                stmt.setLong( getPos(  isUpdate, INT_VALUE_COLNUM ), value);
            } else if ( attrValType == PcdAttributeValueType.LONG ) {
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), 0 );
                long value = ( ( Long )attr.getInternal( 0 ) ).longValue();
                stmt.setLong( getPos(  isUpdate, INT_VALUE_COLNUM ), value);
            } else if ( attrValType == PcdAttributeValueType.DATE ) {
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), 0 );
                long value = ( ( Date )attr.getInternal( 0 ) ).getTime();
                stmt.setLong( getPos(  isUpdate, INT_VALUE_COLNUM ), value);
            } else if ( attrValType == PcdAttributeValueType.LOCALE ) {
	            // Locales are stored in the locale cache's string form and split between the short
	            // and large columns exactly like strings.
	            String stringValue = factory.getUtilities().getLocaleCache().convertLocaleToString(
                		(Locale)attr.getInternal( 0 ) );
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), stringValue.length() );
				factory.setNullableString( stmt, getPos(  isUpdate, STR_SHORT_VALUE_COLNUM ), factory.getUtilities().getAttributeShortString( stringValue, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR ) );
				if ( stringValue.length() > PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR ) {
					String extValue = stringValue.substring( PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR, stringValue.length() );
                    stmt.setString( getPos(  isUpdate, STR_LARGE_VALUE_COLNUM ), extValue );
                }
            } else if ( attrValType == PcdAttributeValueType.DOUBLE ) {
                stmt.setInt( getPos(  isUpdate, VALUE_LENGTH_COLNUM ), 0 );
                double value = ( ( Double )attr.getInternal( 0 ) ).doubleValue();

				// Infinite values are only traced; the value is still bound and the row still
				// queued.
				if ( ( value == Double.NEGATIVE_INFINITY ) || ( value == Double.POSITIVE_INFINITY ) ) {
					factory.getTrace().message( 1,
                            factory.getTraceLocationWrite(),
							"Try to store Double.NEGATIVE_INFINITY or Double.POSITIVE_INFINITY, which is not allowed. object name = ",
							object.getNameForTrace() );
				}

                stmt.setDouble( getPos( isUpdate, DOUBLE_VALUE_COLNUM ), value );
            } else {
                // Any value type without a branch above ends the call before addBatch, so this
                // attribute adds no batch entry.
                throw new PlRuntimeException( "AttributeHeadersValuesTable: no such PcdAttributeValueType: " + attrValType.getName() );
            }
        }

        // The row is only queued here; nothing is executed.
        stmt.addBatch();

    }

	/**
	 * Deletes an attribute
	 * 
	 * @param stmt
	 *            the prepared statement
	 * @param id
	 *            identity of object to whom attribute belongs
	 * @param attrBinaryId
	 *            id of attribute name
	 * @param deltaLinkType
	 *            delta link type
	 * @exception SQLException
	 */
	public void deleteAttribute( PreparedStatement stmt, byte[] id, byte[] attrBinaryId, int deltaLinkType )
    throws SQLException {

		PlFactory factory = PlFactory.getInstance();

		factory.traceDebugInfo( id, attrBinaryId, deltaLinkType, getName(), "delete" );
		// Positions 1 to 3 follow the key order of sqlDeleteByKey's WHERE clause, so the statement
		// must come from getSqlDeleteAttribute.
		stmt.setBytes( 1, id ); // object id
		stmt.setBytes( ATTR_NAME_NUM_COLNUM, attrBinaryId ); // attribute name number
		stmt.setInt( DELTA_LINK_TYPE_COLNUM, deltaLinkType );
		stmt.addBatch();
	}

    // in the update statement the key columns come after the non-key columns
    private int getPos( boolean isUpdate, int column ) {
	    // With 16 columns there are 13 non-key columns. Key column 1 maps to 14 and column 3 to
	    // 16, while SUBTREE_ROOT_ID (4) maps to 1 and STR_LARGE_VALUE (16) to 13. For the insert
	    // the table position is used unchanged.
	    if( isUpdate ) {
		int numberOfNonKeyColumns = getNumberOfColumns() - NUMBER_OF_KEYS;
            if( column <= NUMBER_OF_KEYS ) {
                return column + numberOfNonKeyColumns; 
            } else {
                return column - NUMBER_OF_KEYS;
            }
	    } else {
	    	return column;
	    }
	    
    }
	
	public String getSqlInsert() {
		return sqlInsert;
	}
	
	public String getSqlUpdate() {
		return sqlUpdate;
	}
	
    public String getSqlDeleteAttribute() {
        return sqlDeleteByKey;
    }
    
    /**
     * Selects attribute headers of the given object and adds them
     * to the object's attributes for the corresponding delta link type.
     */
    public void selectById( Connection conn, PlObject object ) throws SQLException {

        PlFactory factory = PlFactory.getInstance();
        PreparedStatement stmt = null;
        ResultSet rs = null;

		try {
			// Rows for every delta link type of the object are read and each is added to its
			// matching slot. Statement and result set are closed in finally, even when a row
			// throws.
			stmt = factory.getStmt( conn, getSqlSelectById() );
			stmt.setBytes( 1, object.getId() );
			rs = stmt.executeQuery();
			Locale originalLocale = object.getOriginalLocale();
			while ( rs.next() ) {
				readAttributeHeader( rs, originalLocale, object );
			}
		} finally {
			factory.getUtilities().closeStatement( stmt, rs );
		}
    }
    
    private String getSqlSelectById() {
        return sqlSelectById;
    }
    
	private int readAttributeHeader( ResultSet rs, Locale originalLocale, PlObject obj ) throws SQLException {

		PlFactory factory = PlFactory.getInstance();

		// Column 2 is ATTR_NAME_NUM in SELECT_COLUMN_LIST. An id missing from the name cache is
		// traced and thrown as a runtime exception, which ends the caller's read loop.
		byte[] attrBinaryId = rs.getBytes( 2 );
		Object name = factory.getAttributeNameCache().get( attrBinaryId );
		if ( name == null ) {
			String message = "Did not find attribute name to attribute number " + PlBinaryId.byteArrayToString( attrBinaryId );
			factory.getTrace().severe( factory.getTraceLocationRead(), message );
			throw new PlRuntimeException( message );
		}

		int deltaLinkType = rs.getInt( DELTA_LINK_TYPE_SELNUM );
		int ordered = rs.getInt( ORDERED_SELNUM );
		boolean isOrdered;
		if ( ordered == 1 ) {
			isOrdered = true;
		} else {
			isOrdered = false;
		}
		int attrValType = rs.getInt( ATTR_VAL_TYPE_SELNUM );

		int inheritanceType = rs.getInt( INHERITANCE_TYPE_SELNUM );
		int storageType = rs.getInt( STORAGE_TYPE_SELNUM );
		int valueCount = rs.getInt( VALUE_COUNT_SELNUM );
		PlAttribute attr;

		// text (6) and binary stream (7) attributes are handled separately
		if ( 6 == attrValType ) {
			// Codes 6 and 7 build attributes whose values may be deferred. Every other code goes
			// to createSimpleAttribute, which throws on codes it does not know.
			attr = createTextAttribute( rs, obj.getId(), attrBinaryId, deltaLinkType, name, isOrdered,
					inheritanceType, storageType, valueCount, originalLocale );
		} else if ( 7 == attrValType ) {
			attr = createBinaryStreamAttribute( rs, obj.getId(), attrBinaryId, deltaLinkType, name,
					isOrdered, inheritanceType, storageType, valueCount );
		} else {
			attr = createSimpleAttribute( rs, name, isOrdered, attrValType, inheritanceType, storageType, valueCount );
		}

		PlAttributes[] attrsArray = obj.getAttributesArray();
		// The object's attribute array is indexed by delta link type, so the stored value must be
		// a valid index; each slot's PlAttributes is created on first use.
		if ( attrsArray[ deltaLinkType ] == null ) {
			attrsArray[ deltaLinkType ] = new PlAttributes();
		}
		attrsArray[ deltaLinkType ].put( attr );
		// Returns the stored value count, not the number of values read, which is at most one.
		return valueCount;
	}

	private PlAttribute createTextAttribute(
			ResultSet rs,
			byte[] objectId,
			byte[] attrBinaryId,
			int deltaLinkType,
			Object name,
			boolean isOrdered,
			int inheritanceType,
			int storageType,
			int valueCount,
			Locale originalLocale
		) throws SQLException {

		PlFactory factory = PlFactory.getInstance();

		int length = rs.getInt( VALUE_LENGTH_SELNUM );

		// Created with code 6, false for the third flag and no first value; the value is set
		// below.
		PlTextAttribute textAttr = ( PlTextAttribute )PlFactory.getInstance().getAttributeFactory().createPlAttribute( 
				name,
				isOrdered,
				false, 
				6, 
				inheritanceType,
				storageType, 
				valueCount );

		textAttr.setOriginalLocale( originalLocale );
		
		if ( valueCount > 0 ) {
			// A null TEXT_TYPE becomes the empty string after shareString is applied to the column
			// value.
			String textType = factory.getUtilities().shareString( rs.getString( TEXT_TYPE_SELNUM ) );
			if ( textType == null ) {
				textType = "";
			}

			textAttr.setTextType( textType );

			// The value is filed under PlLocaleCache.EMPTY_LOCALE. If that locale is marked for
			// lazy reading, only a TextLazyReadValue holding object id, name id, delta link type
			// and index 0 is stored, and this row's text columns are not read. Otherwise the
			// string is rebuilt now from the short and large columns.
			Locale locale = PlLocaleCache.EMPTY_LOCALE;
			if ( factory.getUtilities().isLazyReadLocale( locale ) ) {
				textAttr.setInternalNoEmptyLocaleMapping( 
						locale, 
						new TextLazyReadValue( objectId, attrBinaryId, deltaLinkType, 0 ) );
			} else {
				textAttr.setInternalNoEmptyLocaleMapping( 
						locale, 
						factory.getUtilities().readStringValue(
								rs,
								length,
								STR_SHORT_VALUE_SELNUM,
								STR_LARGE_VALUE_SELNUM,
								PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR ) );
			}
		}

		return textAttr;

	}

	private PlAttribute createBinaryStreamAttribute(
			ResultSet rs, 
			byte[] objectId, 
			byte[] attrBinaryId, 
			int deltaLinkType, 
			Object name,
			boolean isOrdered,
			int inheritanceType, 
			int storageType, 
			int valueCount ) throws SQLException {

		PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute( 
					name,
					isOrdered,
					false, 
					7, 
					inheritanceType,
					storageType, 
					valueCount );

		if ( valueCount > 0 ) {

			// The blob is not read here. The lazy value keeps the key and the version id from
			// INT_VALUE, which is the value storeAttribute wrote from getTimestamp.
			long versionId = rs.getLong( INT_VALUE_SELNUM );
			BinaryLazyReadValue lazyReadValue = new BinaryLazyReadValue( versionId, objectId, attrBinaryId, deltaLinkType, 0 );
			attr.addInternal( lazyReadValue );
		}

		return attr;

	}	

	private PlAttribute createSimpleAttribute(
			ResultSet rs, 
			Object name,
			boolean isOrdered,
			int attrValType, 
			int inheritanceType, 
			int storageType, 
			int valueCount ) throws SQLException {

		Object firstValue = null; 
		// Only the first value is read; with valueCount 0, firstValue stays null. The third
		// factory argument is true for counts 0 and 1.
		if ( valueCount > 0 ) {
			firstValue = readFirstSimpleValue( attrValType, rs );
		}

		PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute( 
					name,
					isOrdered,
					valueCount <= 1, 
					attrValType, 
					inheritanceType, 
					storageType, 
					valueCount,
					firstValue );


		return attr;

	}	

	private Object readFirstSimpleValue( int attrValType, ResultSet rs ) throws SQLException {

		// Each case reads the column that storeAttribute writes for its type. Strings and locales
		// come from the short/large pair using this length, doubles come from DOUBLE_VALUE, and
		// the rest come from INT_VALUE.
		int length = rs.getInt( VALUE_LENGTH_SELNUM );

		PlFactory factory = PlFactory.getInstance();

		long longValue;
		switch( attrValType ) {

			case 4: // string
				return factory.getUtilities().readStringValue(
								rs,
								length,
								STR_SHORT_VALUE_SELNUM, 
								STR_LARGE_VALUE_SELNUM, 
								PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR );

					
			case 9: // locale
		        String localeStr = factory.getUtilities().readStringValue(
											rs,
											length,
											STR_SHORT_VALUE_SELNUM, 
											STR_LARGE_VALUE_SELNUM, 
											PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR );
				return factory.getUtilities().getLocaleCache().getLocaleFromPlLocaleString( localeStr );
				
			case 0: // boolean

				longValue = rs.getLong( INT_VALUE_SELNUM );
				if ( longValue == 0 ) {
					return Boolean.FALSE;
				} else {
					return Boolean.TRUE;
				}

			case 1: // byte
				// A narrowing cast restores the byte and int values stored as longs; an
				// out-of-range stored value wraps, so 300 read as a byte gives 44.
				longValue = rs.getLong( INT_VALUE_SELNUM );
				return new Byte( (byte)longValue );
					
			case 2: // integer
				longValue = rs.getLong( INT_VALUE_SELNUM );
				return factory.getUtilities().getInteger( (int)longValue );
					
			case 5: // long
				longValue = rs.getLong( INT_VALUE_SELNUM );
				return new Long( longValue );
					
			case 3: // double
				double doubleValue = rs.getDouble( DOUBLE_VALUE_SELNUM );
				return new Double( doubleValue );
					
			case 8: // date
				longValue = rs.getLong( INT_VALUE_SELNUM );
				return new Date( longValue );
					
			default:
				throw new PlRuntimeException( "AttributesTable: no such attribute "
						+ "value type " + attrValType );
		}
    }
	
    /**
     * Selects attribute headers for all objects within a subtree segment.
     * Adds the attribute headers to the attributes for the corresponding delta link type
     * of the matching object.
     * 
     * @param conn
     *            the JDBC connection
     * @param nodesMap
     *            a map, mapping subtree node according to their ids
     * @param subtreeRootId
     *            the object id of the root of the subtree segment
     * @exception SQLException
     */
    public void selectSubtreeObjectsAttributeHeaders( 
    		Connection conn, 
    		Map<PlBinaryId, SubtreeNode> nodesMap, 
    		byte[] subtreeRootId )
    throws SQLException {

        PlFactory factory = PlFactory.getInstance();
        PreparedStatement stmt = null;
        ResultSet rs = null;

		try {
			stmt = factory.getStmt( conn, getSqlSelectSubtreeObjectsAttributeHeaders() );
			stmt.setBytes( 1, subtreeRootId );
			rs = stmt.executeQuery();

			while ( rs.next() ) {

				// Column 1 is the row's object id. A row whose id has no node in nodesMap is
				// traced with a PlException but not thrown, and reading goes on with the next row.
				byte[] id = rs.getBytes( 1 );
				SubtreeNode node = nodesMap.get( new PlBinaryId( id ) );

				if ( node == null ) {
					String message = "inconsistent reading of subtree segment, subtreeRootId = " + new PlBinaryId( subtreeRootId ).toString();
					factory.getTrace().severe( factory.getTraceLocationRead(), message, new PlException( message ) );
				} else {

					PlObject obj = node.getObject();
					Locale originalLocale = obj.getOriginalLocale();
					readAttributeHeader( rs, originalLocale, obj );
				}
			}
		} finally {
			factory.getUtilities().closeStatement( stmt, rs );
		}
    }
    
    private String getSqlSelectSubtreeObjectsAttributeHeaders() {
        return sqlSelectSubtreeObjectsAttributeHeaders;
    }
    
    private String getSqlSelectBlobByIdAttrnamenumDeltalinktype() {
        return sqlSelectBlobByIdAttrnamenumDeltalinktype;
    }
    
    private String getSqlSelectTextByIdAttrnamenumDeltalinktype() {
        return sqlSelectTextByIdAttrnamenumDeltalinktype;
    }
    
    public byte[] selectBlob( long timestamp, byte[] id, byte[] attrBinaryId, int deltaLinkType ) throws PlException, SQLException {

        PlFactory factory = PlFactory.getInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

		try {

			// Uses its own non-JTA connection, which is closed in finally together with the
			// statement and result set.
			conn = factory.getNonJtaConnection();

			stmt = conn.prepareStatement( getSqlSelectBlobByIdAttrnamenumDeltalinktype() );
			stmt.setBytes( 1, id );
            stmt.setBytes( 2, attrBinaryId );
            stmt.setInt( 3, deltaLinkType );
			rs = stmt.executeQuery();

			if ( !rs.next() ) {
				throw new PlException( "Try to select binary attribute value which does not exist" );
			}

			// A timestamp of 0 skips the version check. Otherwise INT_VALUE must equal it: a lazy
			// value holding version 5 fails once a later store has written version 6.
			if ( timestamp != 0 ) {
				long selectedVersionId = rs.getLong( 1 );
				if ( selectedVersionId != timestamp ) {
					throw new PlException( "The attribute has changed in the meantime. The selected " +
									"binary value is newer than the rest of the attribute" );
				}
			}

			// VALUE_LENGTH 0 returns an empty array without reading BIN_VALUE, which
			// storeAttribute leaves null for empty input; otherwise exactly valueLength bytes are
			// read from the stream.
			int valueLength = rs.getInt( 2 );
			if ( valueLength == 0 ) {
				return new byte[ 0 ];
			}

			int blobPos = 3;
			InputStream binStream = rs.getBinaryStream( blobPos );
			return factory.getUtilities().readBinaryStream( binStream, valueLength );

		} finally {
			factory.getUtilities().closeStatement( stmt, rs );
			factory.getUtilities().closeConnection( conn );
        }
    }
    
    public String selectText( byte[] id, byte[] attrBinaryId, int deltaLinkType ) throws PlException, SQLException {

        PlFactory factory = PlFactory.getInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

		try {

			conn = factory.getNonJtaConnection();

			stmt = conn.prepareStatement( getSqlSelectTextByIdAttrnamenumDeltalinktype() );
			stmt.setBytes( 1, id );
            stmt.setBytes( 2, attrBinaryId );
            stmt.setInt( 3, deltaLinkType );
			rs = stmt.executeQuery();

			if ( !rs.next() ) {
				throw new PlException( "Try to select text attribute value which does not exist" );
			}

			// Column 1 is VALUE_LENGTH and columns 2 and 3 are the short and large parts, as built
			// in initialize. Unlike selectBlob, no version check is made.
			int length = rs.getInt( 1 );

			return factory.getUtilities().readStringValue( rs, length, 2, 3, PlGlobalConstants.MAX_LENGTH_ATTRIBUTE_SHORTSTR );

		} finally {
			factory.getUtilities().closeStatement( stmt, rs );
			factory.getUtilities().closeConnection( conn );
        }
    }
    
}
