/*
 * Runs IInconsistentObjectsStrategy checks against the database, either counting the offending
 * rows or returning them as lists of strings. Both entry points take a non-JTA connection, let the
 * strategy build the query from a column list and bind its parameters, execute it, and close the
 * statement and connection in finally. For row output, the first table's columns are prefixed with
 * "s." and each value is rendered as a string according to its JDBC type.
 */
package com.torberel.portal.pcd.pl.consistency;

import com.torberel.portal.pcd.pl.BasicObjectsTable;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PlDbConsistencyCheck {
   public static final int DEFAULT_MAX_NUM_OF_ROWS_TO_DISPLAY = 10;
   /**
    * Passing this as maxNumOfRows removes the row limit in handleResultSet.
    */
   public static final int DISPLAY_ALL_ROWS = -1;
   private static final PlUtilities utilities = PlUtilities.getInstance();

   private PlDbConsistencyCheck() {
   }

   private static Connection getDBConnection(PlFactory factory) throws SQLException {
      Connection conn = factory.getNonJtaConnection();
      // The value 2 is Connection.TRANSACTION_READ_COMMITTED in JDBC, so the check only sees
      // committed rows.
      conn.setTransactionIsolation(2);
      return conn;
   }

   /**
    * The strategy's query is built with "COUNT(*)" in place of a column list, so it returns one
    * row holding the number of inconsistent rows. count stays -1 when no row comes back, and that
    * leads to a PlRuntimeException carrying the query text, thrown after the statement and
    * connection are closed.
    */
   public static long countInconsistentObjects(IInconsistentObjectsStrategy ios) throws SQLException {
      long count = -1L;
      PlFactory factory = PlFactory.getInstance();
      Connection conn = getDBConnection(factory);
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String query = null;

      try {
         query = ios.getQuery("COUNT(*)");
         stmt = factory.getStmt(conn, query);
         ios.setQueryParams(stmt);
         rs = stmt.executeQuery();
         if (rs.next()) {
            count = rs.getInt(1);
         }
      } finally {
         // This runs even when the query throws, so the connection is released on every path.
         utilities.closeStatement(stmt, rs);
         utilities.closeConnection(conn);
      }

      if (count < 0L) {
         throw new PlRuntimeException("The following query has failed to return a number that is equal or greater than 0:\n" + query);
      } else {
         return count;
      }
   }

   public static List<List<String>> getInconsistentObjects(IInconsistentObjectsStrategy ios) throws SQLException {
      // The value -1 is DISPLAY_ALL_ROWS, so every inconsistent row is returned.
      return getInconsistentObjects(ios, -1);
   }

   public static List<List<String>> getInconsistentObjects(IInconsistentObjectsStrategy ios, int maxNumOfRows) throws SQLException {
      PlFactory factory = PlFactory.getInstance();
      Connection conn = getDBConnection(factory);
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // The "s." prefix ties each column to the first table, which every strategy aliases as s.
      // Without it, columns present in both joined tables, such as ID, would be ambiguous.
      String columnListWithPrefixes = createColumnListWithPrefixes(ios.getFirstTable(), "s.");

      List<List<String>> rows;
      try {
         String query = ios.getQuery(columnListWithPrefixes);
         stmt = factory.getStmt(conn, query);
         ios.setQueryParams(stmt);
         rs = stmt.executeQuery();
         rows = handleResultSet(ios, rs, maxNumOfRows);
      } finally {
         utilities.closeStatement(stmt, rs);
         utilities.closeConnection(conn);
      }

      return rows;
   }

   // Puts the prefix before every column name of the comma-separated column list.
   private static String createColumnListWithPrefixes(BasicObjectsTable table, String prefix) {
      // Example with list "ID,NAME,TYPE" and prefix "s.": the prefix first goes in front, giving
      // "s.ID,NAME,TYPE". The scan starts at index 2, past that prefix, finds the comma at index 4
      // and inserts after it, giving "s.ID,s.NAME,TYPE". It then skips past the insert and does
      // the same at the next comma, ending with "s.ID,s.NAME,s.TYPE".
      String columnList = table.getColumnList();
      StringBuffer columnListWithPrefix = new StringBuffer(columnList);
      columnListWithPrefix.insert(0, prefix);

      for(int counter = 2; counter < columnListWithPrefix.length(); ++counter) {
         if (columnListWithPrefix.charAt(counter) == ',') {
            columnListWithPrefix.insert(counter + 1, prefix);
            ++counter;
         }
      }

      return columnListWithPrefix.toString();
   }

   /**
    * Column 1 is read as bytes and turned into a string by PlBinaryId, so the table's first column
    * has to be the binary ID, and columns 2 to n are converted by their JDBC type. n comes from
    * the table rather than the result set, which matches because the select list was built from
    * that same table.
    */
   private static List<List<String>> handleResultSet(IInconsistentObjectsStrategy ios, ResultSet results, int maxNumOfRows) throws SQLException {
      int rowNum = 0;
      List<List<String>> rows = new ArrayList();
      ResultSetMetaData rsMetaData = results.getMetaData();

      // results.next() is evaluated before the limit. With maxNumOfRows 10 the loop stops after
      // the tenth row, and with -1 it reads to the end.
      while(results.next() && (maxNumOfRows == -1 || rowNum < maxNumOfRows)) {
         ++rowNum;
         List<String> row = new ArrayList();
         byte[] id = results.getBytes(1);
         row.add(PlBinaryId.byteArrayToString(id));
         int numberOfColumns = ios.getFirstTable().getNumberOfColumns();

         for(int i = 2; i <= numberOfColumns; ++i) {
            int type = rsMetaData.getColumnType(i);
            String colValueStr = null;
            // The type codes are java.sql.Types values: -5 BIGINT, -2 BINARY, 4 INTEGER, 8 DOUBLE,
            // 12 VARCHAR, 2004 BLOB and 2005 CLOB. The numeric getters return 0 for SQL NULL, so a
            // null number shows as "0". A null VARCHAR stays null in the row, and a null binary
            // becomes an empty string.
            switch(type) {
            case -5:
               colValueStr = Long.toString(results.getLong(i));
               break;
            case -2:
               byte[] binValue = results.getBytes(i);
               colValueStr = binValue != null ? PlBinaryId.byteArrayToString(binValue) : "";
               break;
            case 4:
               colValueStr = Integer.toString(results.getInt(i));
               break;
            case 8:
               colValueStr = Double.toString(results.getDouble(i));
               break;
            case 12:
               colValueStr = results.getString(i);
               break;
            case 2004:
               // Large objects are never read; a placeholder text stands in for the column value.
               colValueStr = "<BLOB>";
               break;
            case 2005:
               colValueStr = "<CLOB>";
               break;
            default:
               colValueStr = "<UNKNOWN COLUMN TYPE>";
            }

            row.add(colValueStr);
         }

         rows.add(row);
      }

      return rows;
   }
}
