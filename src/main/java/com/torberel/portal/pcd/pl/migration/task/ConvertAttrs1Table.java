/*
 * Copies rows of the old EP_ATTRS1 table into the new one and rewrites long ids as binary ids. It
 * first deletes rows in the new table whose ID appears in the temporary id-mapping table, which
 * clears results of an interrupted earlier run. It then walks the old object id range in
 * fixed-size windows, joining old rows with the mapping table to get each row's binary id and
 * subtree root id. The two long-valued attribute columns are translated through the shared
 * byte-array cache, the others are copied as they are, SQL NULLs are carried over, and inserts are
 * sent in JDBC batches.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ConvertAttrs1Table extends AbsMigrationTask {
  protected void doExecute(PcdMigrationContext migrationContext) throws SQLException {
    Connection conn = migrationContext.getConnection();
    PcdMigrationConfig config = migrationContext.getConfig();

    // check if new table already holds entries
    String stmtStr = "SELECT COUNT(*) FROM " + config.getEpAttrs1New();
    PreparedStatement stmt = conn.prepareStatement(stmtStr);
    ResultSet rs = stmt.executeQuery();
    if (!rs.next()) {
      // can not happen because every count("SELECT COUNT(*)") delivers a result
      throw new PlRuntimeException(stmtStr + "delivers no result");
    }
    int numEntries = rs.getInt(1);
    closeStatement(stmt, rs);

    // Only a non-empty new table can hold partial results, so on a first run the delete and its
    // subquery are skipped.
    if (numEntries != 0) {
      // delete old already migrated entries
      trace("delete old already migrated entries in new EP_ATTRS1 table");
      // Only rows built from mapped objects are removed, so the copy below can reinsert them
      // without leaving duplicates.
      stmt = conn.prepareStatement("DELETE FROM " + config.getEpAttrs1New() + " WHERE ID IN (SELECT BINID FROM "
        + config.getEpTmpIdMapping() + ")");
      stmt.executeUpdate();
      closeStatement(stmt);
      trace("delete old already migrated entries in new EP_ATTRS1 table finished");
    }

    // migrate the old entries
    trace("migrate the EP_ATTRS1 entries");
    long minObjId = getMinObjectId(conn);
    long maxObjId = getMaxObjectId(conn);
    PreparedStatement stmtSelectOldEpAttrs1Entries = null;
    PreparedStatement stmtInsertNewEpAttrs1Entries = null;
    rs = null;
    int batchSize = 0;
    try {
      String select = "SELECT I.BINID,I.BIN_SUBTR_ROOT_ID,A.ATTR1,A.ATTR2,A.ATTR3,A.ATTR4,A.ATTR5,A.ATTR6"
        + " FROM " + config.getEpAttrs1Old() + " AS A," + config.getEpTmpIdMapping() + " AS I"
        + " WHERE I.LONGID>=? AND I.LONGID<? AND I.LONGID=A.ID";
      String insert = "INSERT INTO " + config.getEpAttrs1New() + " (ID,SUBTREE_ROOT_ID,ATTR1,ATTR2,ATTR3,ATTR4,ATTR5,ATTR6)"
        + " VALUES(?,?,?,?,?,?,?,?)";
      stmtSelectOldEpAttrs1Entries = conn.prepareStatement(select);
      stmtInsertNewEpAttrs1Entries = conn.prepareStatement(insert);
      int numObjsPerMassOper = config.getNumObjsPerMassOperation();
      // Windows are half-open, [currentMinId, currentMinId + N); e.g. min 1, max 250 and N 100
      // give [1,101), [101,201) and [201,301), and the last window covers the max. The loop steps
      // over old object ids, and the select filters on I.LONGID.
      for (long currentMinId = minObjId; currentMinId <= maxObjId; currentMinId += numObjsPerMassOper) {
        long currentMaxId = currentMinId + numObjsPerMassOper;
        // copy entries within the current interval
        stmtSelectOldEpAttrs1Entries.setLong(1, currentMinId);
        stmtSelectOldEpAttrs1Entries.setLong(2, currentMaxId);
        rs = stmtSelectOldEpAttrs1Entries.executeQuery();

        // insert old entries into table EP_ATTRS1 with valid binary ID
        while (rs.next()) {
          byte[] binId = rs.getBytes(1);
          byte[] binSubtreeRootId = rs.getBytes(2);
          int attr1 = rs.getInt(3);
          // wasNull must be checked right after each getter, because getInt and getLong return 0
          // for SQL NULL and a real 0 could not otherwise be told apart.
          boolean attr1WasNull = rs.wasNull();
          long attr2 = rs.getLong(4);
          boolean attr2WasNull = rs.wasNull();
          String attr3 = rs.getString(5);
          boolean attr3WasNull = rs.wasNull();
          int attr4 = rs.getInt(6);
          boolean attr4WasNull = rs.wasNull();
          long attr5 = rs.getLong(7);
          boolean attr5WasNull = rs.wasNull();
          String attr6 = rs.getString(8);
          boolean attr6WasNull = rs.wasNull();

          stmtInsertNewEpAttrs1Entries.setBytes(1, binId);
          stmtInsertNewEpAttrs1Entries.setBytes(2, binSubtreeRootId);
          if (attr1WasNull) {
            stmtInsertNewEpAttrs1Entries.setNull(3, Types.INTEGER);
          }
          else {
            stmtInsertNewEpAttrs1Entries.setInt(3, attr1);
          }
          if (attr2WasNull) {
            // A null long id stays null; a non-null one is replaced by the binary id the cache
            // maps it to.
            stmtInsertNewEpAttrs1Entries.setNull(4, Types.VARBINARY);
          }
          else {
            stmtInsertNewEpAttrs1Entries.setBytes(4, getBytearrayToLongIdViaCache(conn, attr2));
          }
          if (attr3WasNull) {
            stmtInsertNewEpAttrs1Entries.setNull(5, Types.VARCHAR);
          }
          else {
            stmtInsertNewEpAttrs1Entries.setString(5, attr3);
          }
          if (attr4WasNull) {
            stmtInsertNewEpAttrs1Entries.setNull(6, Types.INTEGER);
          }
          else {
            stmtInsertNewEpAttrs1Entries.setInt(6, attr4);
          }
          if (attr5WasNull) {
            stmtInsertNewEpAttrs1Entries.setNull(7, Types.VARBINARY);
          }
          else {
            stmtInsertNewEpAttrs1Entries.setBytes(7, getBytearrayToLongIdViaCache(conn, attr5));
          }
          if (attr6WasNull) {
            stmtInsertNewEpAttrs1Entries.setNull(8, Types.VARCHAR);
          }
          else {
            stmtInsertNewEpAttrs1Entries.setString(8, attr6);
          }
          stmtInsertNewEpAttrs1Entries.addBatch();
          // Because of the pre-increment, a batch is sent once it holds 101 rows, and then the
          // counter restarts.
          if (++batchSize > 100) {
            stmtInsertNewEpAttrs1Entries.executeBatch();
            batchSize = 0;
          }
        }
        // The remainder is flushed after each window, so no rows are carried over into the next
        // window's select.
        if (batchSize > 0) {
          stmtInsertNewEpAttrs1Entries.executeBatch();
          batchSize = 0;
        }
      }
    }
    finally {
      closeStatement(stmtSelectOldEpAttrs1Entries, rs);
      closeStatement(stmtInsertNewEpAttrs1Entries);
    }
  }
}
