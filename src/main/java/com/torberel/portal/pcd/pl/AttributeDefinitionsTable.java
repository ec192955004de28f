/*
 * Reads and writes rows of the attribute definitions table, one row per attribute of an object
 * type, keyed by object type ID and attribute name. initialize must run first, because it builds
 * the SQL strings that insert and the select methods pass to the factory; before that those
 * strings are null. insert turns an AttributeDefinition into a row, storing booleans as 1 or 0 and
 * the value type as its integer value, and selectAttrDefs turns a row back into one. Statements
 * are closed in finally blocks on every path.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * An object of this class represents the attribute definitions
 * table in the database.
 * No violation of bean instance pooling restrictions here
 * (no state per bean caching in read methods).
 */
final class AttributeDefinitionsTable {
  private static final String NAME = "EP_ATTR_DEFS";

  /* columns */
  private static final int ID = 1;
  /**
   * 1-based JDBC column positions in COLUMN_LIST order, used when reading result sets of the
   * SELECT statements.
   */
  private static final int ATTR_NAME = 2;
  private static final int COL = 3;
  private static final int DATA_TYPE = 4;
  private static final int MAX_LENGTH = 5;
  private static final int NULL_CONSTRAINT = 6;
  private static final int UNIQUE_CONSTRAINT = 7;
  private static final int HAS_INDEX = 8;

  private static final String ID_COLNAME = "ID";
  private static final String ATTR_NAME_COLNAME = "ATTR_NAME";
  private static final String COL_COLNAME = "COL";
  private static final String DATA_TYPE_COLNAME = "DATA_TYPE";
  private static final String MAX_LENGTH_COLNAME = "MAX_LENGTH";
  private static final String NULL_CONSTRAINT_COLNAME = "NULL_CONSTRAINT";
  private static final String UNIQUE_CONSTRAINT_COLNAME = "UNIQUE_CONSTRAINT";
  private static final String HAS_INDEX_COLNAME = "HAS_INDEX";

  /**
   * This order fixes the meaning of the column indexes above and of the numbered placeholders in
   * insert.
   */
  private static final String COLUMN_LIST =
      ID_COLNAME + ","
    + ATTR_NAME_COLNAME + ","
    + COL_COLNAME + ","
    + DATA_TYPE_COLNAME + ","
    + MAX_LENGTH_COLNAME + ","
    + NULL_CONSTRAINT_COLNAME + ","
    + UNIQUE_CONSTRAINT_COLNAME + ","
    + HAS_INDEX_COLNAME;

  private static final String INSERT_COLUMN_LIST =
      "(" + COLUMN_LIST + ")";

  // sql statements
  private String sqlInsert;
  private String sqlSelectById;
  private String sqlSelectByIdName;

  public AttributeDefinitionsTable() {}

  public String getName() {
    return NAME;
  }

  /**
   * The connection is not used; only the SQL strings are built.
   */
  public void initialize(Connection conn) {
    sqlInsert = "INSERT INTO " + getName()
      + INSERT_COLUMN_LIST + " VALUES(?,?,?,?,?,?,?,?)";

    sqlSelectById = "SELECT " + COLUMN_LIST
      + " FROM " + getName()
      + " WHERE " + ID_COLNAME + "=?";

    sqlSelectByIdName = "SELECT " + COLUMN_LIST
      + " FROM " + getName()
      + " WHERE " + ID_COLNAME + "=? AND " + ATTR_NAME_COLNAME + "=?";
  }

  /**
   * This method deletes all information about the attributes of all object types
   * at once.
   */
  public void deleteAll(Connection conn) throws SQLException {
    PlUtilities factory = PlUtilities.getInstance();
    PreparedStatement stmt = null;

    try {
      // no passing of object type ID:
      // delete everything with one statement!
      stmt = conn.prepareStatement("DELETE FROM " + getName());
      // Removes every row for all object types in one statement.
      stmt.executeUpdate();
    }
    finally {
      factory.closeStatement(stmt);
    }
  }

  public void insert(Connection conn, int objTypeId, AttributeDefinition attrDef)
      throws SQLException
  {
    PlFactory factory = PlFactory.getInstance();
    PreparedStatement stmt = null;

    try {
      stmt = factory.getStmt(
          conn,
          getSqlInsert());

      // Parameter positions follow COLUMN_LIST: ID holds the object type id and COL holds the
      // attribute number.
      stmt.setInt(1, objTypeId);
      stmt.setString(2, attrDef.getAttrName());
      stmt.setInt(3, attrDef.getAttrNum());
      // The type is stored as its integer value; selectAttrDefs maps it back with
      // PcdAttributeValueType.getType.
      stmt.setInt(4, attrDef.getType().getValue());
      stmt.setInt(5, attrDef.getMaxLength());
      // Flags are stored as 1 or 0; reading compares with 1, so any other stored value reads back
      // as false.
      if (attrDef.isNullable()) {
        stmt.setInt(6, 1);
      } else {
        stmt.setInt(6, 0);
      }
      if (attrDef.hasUniqueConstraint()) {
        stmt.setInt(7, 1);
      } else {
        stmt.setInt(7, 0);
      }
      if (attrDef.hasIndex()) {
        stmt.setInt(8, 1);
      } else {
        stmt.setInt(8, 0);
      }

      stmt.executeUpdate();
    } finally {
      factory.getUtilities().closeStatement(stmt);
    }
  }

  private String getSqlInsert() {
    return sqlInsert;
  }

  /**
   * Returns the names of an object type's attributes.
   */
  public List<String> selectAttrNamesOfObjectType(Connection conn, int objTypeId)
      throws SQLException
  {
    PlFactory factory = PlFactory.getInstance();
    // Returns an empty list when the object type has no rows.
    List<String> attrNames = new Vector<>();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = factory.getStmt(
          conn,
          getSqlSelectById());

      stmt.setInt(1, objTypeId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Reads by position 2 because the query selects the full COLUMN_LIST.
        String actName = rs.getString(ATTR_NAME);
        attrNames.add(actName);
      }
    } finally {
      factory.getUtilities().closeStatement(stmt, rs);
    }

    return attrNames;
  }

  private String getSqlSelectById() {
    return sqlSelectById;
  }

  public AttributeDefinition selectAttrDefs(
      Connection conn,
      int objTypeId,
      String attrName)
    throws SQLException
  {
    PlFactory factory = PlFactory.getInstance();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = factory.getStmt(
          conn,
          getSqlSelectByIdName());

      stmt.setInt(1, objTypeId);
      stmt.setString(2, attrName);

      rs = stmt.executeQuery();
      // A missing row throws an unchecked PlRuntimeException instead of returning null; the
      // finally block still closes statement and result set.
      if (rs.next() != true) {
        throw new PlRuntimeException("no attribute definition found on database");
      }

      // COL becomes the attribute number, so getColName on the result yields "ATTR" plus this
      // value.
      int col = rs.getInt(COL);
      PcdAttributeValueType type = PcdAttributeValueType.getType(rs.getInt(DATA_TYPE));
      int maxLength = rs.getInt(MAX_LENGTH);
      boolean isNullable = (rs.getInt(NULL_CONSTRAINT) == 1);
      boolean hasUniqueConstraint = (rs.getInt(UNIQUE_CONSTRAINT) == 1);
      boolean hasIndex = (rs.getInt(HAS_INDEX) == 1);

      // The name comes from the parameter, not from the row, since the WHERE clause already
      // matched it.
      AttributeDefinition attrDef = new AttributeDefinition(
          attrName,
          col,
          type,
          maxLength,
          isNullable,
          hasUniqueConstraint,
          hasIndex);
      return attrDef;
    } finally {
      factory.getUtilities().closeStatement(stmt, rs);
    }
  }

  private String getSqlSelectByIdName() {
    return sqlSelectByIdName;
  }
}
