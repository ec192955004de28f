package com.torberel.portal.pcd.pl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Represents the attribute names table in the database.
 * No violation of bean instance pooling restrictions (no state per bean
 * caching in read methods).
 */
public final class AttributeNamesTable {

  // table attributes
  private static final String ATTRIBUTE_NAMES_TABLE_NAME = "EP_ATTR_NAMES3";

  // column indexes
  private static final int ATTR_NAME_NUM = 1;
  private static final int ATTR_NAME = 2;
  private static final int ATTR_LARGE_NAME = 3;

  // column names
  public static final String ATTR_NAME_NUM_COLNAME = "ATTR_NAME_NUM";
  private static final String ATTR_NAME_COLNAME = "ATTR_NAME";
  private static final String ATTR_LARGE_NAME_COLNAME = "ATTR_LARGE_NAME";

  // column list
  private static final String COLUMN_LIST =
      ATTR_NAME_NUM_COLNAME + "," + ATTR_NAME_COLNAME + "," + ATTR_LARGE_NAME_COLNAME;

  // sql statements
  private String sqlInsert;
  private String sqlSelectNameLargeNameByAttrNameNum;
  private String sqlSelectNameNumByAttrName;
  private String sqlDeleteByAttrNameNum;

  public AttributeNamesTable() {}

  public void initialize(Connection conn) {
    sqlSelectNameLargeNameByAttrNameNum = "SELECT " + ATTR_NAME_COLNAME + "," + ATTR_LARGE_NAME_COLNAME +
        " FROM " + getName() + " WHERE " + ATTR_NAME_NUM_COLNAME + "=?";
    sqlDeleteByAttrNameNum = "DELETE FROM " + getName() +
        " WHERE " + ATTR_NAME_NUM_COLNAME + "=?";
    sqlInsert = "INSERT INTO " + getName() + " (" + COLUMN_LIST + ") VALUES(?,?,?)";
    sqlSelectNameNumByAttrName = "SELECT " + ATTR_NAME_NUM_COLNAME +
        " FROM " + getName() + " WHERE " + ATTR_NAME_COLNAME + "=?";
  }

  public String getName() {
    return ATTRIBUTE_NAMES_TABLE_NAME;
  }

  private String getSqlSelectNameLargeNameByAttrNameNum() {
    return sqlSelectNameLargeNameByAttrNameNum;
  }

  private String getSqlSelectNameNumByAttrName() {
    return sqlSelectNameNumByAttrName;
  }

  private String getSqlInsert() {
    return sqlInsert;
  }

  private String getSqlDeleteByAttrNameNum() {
    return sqlDeleteByAttrNameNum;
  }

  /**
   * Use this method for lookup of <code>AttrNameNum</code>s (in order to read
   * the attribute names of an object type's objects during atributes values reading).
   * @param binaryId the key
   * @return a <code>String</code> which is a reference to the name cache
   *          and therefore <code>==</code> identical for all names to a key
   */
  public String selectByBinaryId(Connection conn, byte[] binaryId)
      throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;

      try {
        stmt = conn.prepareStatement(getSqlSelectNameLargeNameByAttrNameNum());
        stmt.setBytes(1, binaryId);
        rs = stmt.executeQuery();
        if (rs.next() != true) {
          // XXX: should be a fatal error
          return null;
        }
        String attrShortName = rs.getString(1);
        String attrLargeName = rs.getString(2);
        // The large name column is set only for names longer than 105 characters, so it takes
        // precedence when present.
        String attrName = (attrLargeName != null) ? attrLargeName : attrShortName;
        // intern tries to find string in name cache and, if found it replaces it,
        // to enable client components only to use the "=="-operator for comparisons
        return PlUtilities.getInstance().shareString(attrName);
      }
      finally {
        closeStatement(stmt, rs);
      }
  }

  /**
   * Use this method for lookup of <code>AttrNameNum</code>s (in order to write
   * attribute values).
   * @param aAttrName the attribute name
   * @return the binary id stored for the attribute name, or <code>null</code> if none
   */
  public byte[] selectByAttrName(Connection conn, String aAttrName)
      throws SQLException
  {
    PlFactory factory = PlFactory.getInstance();

    String attrShortName;

    // Names longer than 105 characters are looked up by their short form, the same form insert
    // stores in ATTR_NAME.
    if (aAttrName.length() > PlGlobalConstants.SHORT_LENGTH_ATTRIBUTE_NAME) {
      attrShortName = factory.convertNameToShortName(aAttrName, false);
    } else {
      attrShortName = aAttrName;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.prepareStatement(getSqlSelectNameNumByAttrName());
      // A failure while binding the name is traced and rethrown with the attribute name in the
      // message; the original cause is not chained.
      try {
        stmt.setString(1, attrShortName);
      }
      catch(SQLException e) {
        String message = "cannot select attribute name, attrName=" + aAttrName;
        factory.getTrace().message(
            1,
            factory.getTraceLocationRead(),
            message,
            e);
        throw new SQLException(message);
      }
      rs = stmt.executeQuery();
      byte[] binaryId;
      // Only the first matching row is used; null means the name is not stored.
      if (rs.next()) {
        binaryId = rs.getBytes(1);
      } else {
        binaryId = null;
      }
      return binaryId;
    }
    finally {
      closeStatement(stmt, rs);
    }
  }

  private void deleteByAttrNameNum(Connection conn, byte[] binaryId)
  throws SQLException {
    PreparedStatement stmt = null;

    try {
      stmt = conn.prepareStatement(getSqlDeleteByAttrNameNum());
      stmt.setBytes(1, binaryId);
      stmt.executeUpdate();
    } finally {
      closeStatement(stmt);
    }
  }

  /**
   * Use this method for creation of a new (<code>binaryId</code>, <code>attrName</code>)
   * entry in the attribute names table.
   * @param binaryId the internal id which is the DB-PK of the attribute
   * @param attrName the real attribute name
   */
  public void insert(
      Connection conn,
      byte[] binaryId,
      String attrName)
  throws SQLException {
    // Throws for a name ending in a space; an empty name makes charAt fail with an index
    // exception.
    assertNoTrailingSpaces(attrName);
    PlFactory factory = PlFactory.getInstance();
    PreparedStatement stmt = null;

    try {
      stmt = conn.prepareStatement(getSqlInsert());
      stmt.setBytes(1, binaryId);
      try {
        // Long names keep a short form in ATTR_NAME for lookups and the full text in the CLOB
        // column; short names leave the CLOB null.
        if (attrName.length() > PlGlobalConstants.SHORT_LENGTH_ATTRIBUTE_NAME) {
          String attrShortName = factory.convertNameToShortName(attrName, false);
          stmt.setString(ATTR_NAME, attrShortName);
          stmt.setString(ATTR_LARGE_NAME, attrName);
        } else {
          stmt.setString(ATTR_NAME, attrName);
          stmt.setNull(ATTR_LARGE_NAME, Types.CLOB);
        }
      }
      catch (SQLException e) {
        String message = "cannot set attribute name, attrName=" + attrName;
        factory.getTrace().message(
            1,
            factory.getTraceLocationWrite(),
            message,
            e);
        throw new SQLException(message);
      }
      stmt.executeUpdate();
    } finally {
      closeStatement(stmt);
    }
  }

  private static void assertNoTrailingSpaces(String attrName)
  throws SQLException {
    // if a attribute's last character is a space,
    // the attribute cannot be treated correctly by the database anymore
    // when reading it is identified with the corresponding attribute
    // whose last ' ' is cut off
    if (attrName.charAt(attrName.length() - 1) == ' ') {
      throw new SQLException(
          "Attribute ids don't support trailing spaces, attribute id = '" + attrName + "'");
    }
  }

  private static void closeStatement(PreparedStatement stmt, ResultSet rs) {
    try {
      // Result set is closed before its statement; a close failure becomes an unchecked
      // PlRuntimeException.
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    } catch (SQLException e) {
      throw new PlRuntimeException(
          "unexpected exception when closing statement or result set ", e);
    }
  }

  private static void closeStatement(PreparedStatement stmt) {
    try {
      if (stmt != null) {
        stmt.close();
      }
    } catch (SQLException e) {
      throw new PlRuntimeException("unexpected exception when closing statement", e);
    }
  }
}
