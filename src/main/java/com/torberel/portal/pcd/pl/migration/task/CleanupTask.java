/*
 * Final migration step that empties both temporary id-mapping tables, deletes the progress counter
 * row from the version-info table and then writes the fixed version row with ID 7, updating it if
 * it exists and inserting it otherwise.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 *
 * removes all temporary entries which have been necessary during the migration
 * - delete entries of temporary tables
 * - delete the progress counter entry in EP_VERSION_INFO
 * - prepare EP_VERSION_INFO to carry the new entry
 *
 */
public class CleanupTask extends AbsMigrationTask {

  protected void doExecute(PcdMigrationContext migrationContext) throws SQLException {
    Connection conn = migrationContext.getConnection();
    PcdMigrationConfig config = migrationContext.getConfig();

    PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + config.getEpTmpAttrIdMapping());
    stmt.executeUpdate();
    closeStatement(stmt);
    stmt = conn.prepareStatement("DELETE FROM " + config.getEpTmpIdMapping());
    stmt.executeUpdate();
    closeStatement(stmt);
    stmt = conn.prepareStatement("DELETE FROM " + config.getEpVersionInfo() + " WHERE ID=" + config.getProgressCounterId());
    stmt.executeUpdate();
    closeStatement(stmt);
    // The update runs first and the insert only when no row was affected, so running this task
    // twice still leaves a single row with ID 7.
    PreparedStatement updateStmt = conn.prepareStatement("UPDATE " + config.getEpVersionInfo()
      + " SET NAME=?,CREATED_AT=?,DESCRIPTION=? WHERE ID=7");
    updateStmt.setString(1, "pcd-upgrade");
    updateStmt.setString(2, "2005-10-25");
    updateStmt.setString(3, "Use globally unique binary keys instead of database internal keys");
    int rows = updateStmt.executeUpdate();
    closeStatement(updateStmt);
    // Zero affected rows means no row with ID 7 exists yet.
    if (rows == 0) {
      PreparedStatement insertStmt = conn.prepareStatement("INSERT INTO " + config.getEpVersionInfo()
        + "(ID,NAME,CREATED_AT,DESCRIPTION) VALUES(7,?,?,?)");
      insertStmt.setString(1, "pcd-upgrade");
      insertStmt.setString(2, "2005-10-25");
      insertStmt.setString(3, "Use globally unique binary keys instead of database internal keys");
      insertStmt.executeUpdate();
      closeStatement(insertStmt);
    }
  }

}
