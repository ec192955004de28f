/*
 * Copies into the new short string table each pair from the old table whose short string the new
 * table does not yet hold. First the old table's row count is read, and it is used only for the
 * trace. Then the missing pairs are gathered into a map keyed by short string and written with
 * batched inserts. All three statements are closed in the finally block, whether or not a step
 * throws.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Migrates the entries of the old short string table that are not yet
 * in the new short string table.
 */
public class ConvertShortString extends AbsMigrationTask {

    @Override
    protected void doExecute(PcdMigrationContext context) throws SQLException  {
        Connection conn = context.getConnection();
        PcdMigrationConfig config = context.getConfig();
        PreparedStatement selectStmt = null;
        PreparedStatement insertStmt = null;
        PreparedStatement countStmt = null;
        ResultSet countResult = null;
        ResultSet selected = null;
        // Keyed by short string, so if the select returns one short string twice, only the last
        // long string read is kept and it is inserted once. Iteration order of this map is
        // unspecified, so the insert order is too.
        Map<String, String> shortToLongString = new HashMap<String, String>();

        try {
            String countStmtStr = "SELECT COUNT(*) FROM " + config.getEpShortStrsOld();
            countStmt = conn.prepareStatement(countStmtStr);
            countResult = countStmt.executeQuery();
            // COUNT(*) always returns exactly one row, so a single next() call positions on it.
            countResult.next();
            long numEntries = countResult.getLong(1);
            trace("Number of entries in old EP_SHORT_STR table: " + numEntries);
            String selectStmtStr = "SELECT SHORTSTR, LONGSTR FROM  "+ config.getEpShortStrsOld() +
                    " WHERE SHORTSTR NOT IN (SELECT SHORTSTR FROM " + config.getEpShortStrsNew() + ")";
            selectStmt = conn.prepareStatement(selectStmtStr);
            selected = selectStmt.executeQuery();
            while(selected.next()) {
                String shortString = selected.getString(1);
                String longString = selected.getString(2);
                shortToLongString.put(shortString, longString);
            }

            String insertStmtStr = "INSERT INTO " + config.getEpShortStrsNew() + " (SHORTSTR, LONGSTR) VALUES (?,?)";
            insertStmt = conn.prepareStatement(insertStmtStr);
            int updateCount = 0;
            int batchcount=0;
            for (Map.Entry<String, String> entry : shortToLongString.entrySet()) {
                insertStmt.setString(1, entry.getKey());
                insertStmt.setString(2, entry.getValue());
                insertStmt.addBatch();
                // The pre-increment runs a batch once 101 rows are queued: 250 missing pairs go
                // out as 101 and 101 here, and the final 48 go out in the block after the loop.
                if (++batchcount > 100) {
                    insertStmt.executeBatch();
                    // updateCount sums the rows queued, not the update counts that executeBatch
                    // returns.
                    updateCount += batchcount;
                    batchcount = 0;
                }
            }
            if (batchcount > 0) {
                insertStmt.executeBatch();

                updateCount += batchcount;
            }
            trace("Number of updated entries in EP_SHORT_STRS: " + updateCount);
        } finally {
            closeStatement(selectStmt, selected);
            closeStatement(insertStmt);
            closeStatement(countStmt, countResult);
        }
    }

}
