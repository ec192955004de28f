/*
 * Checks that the old schema can be read by counting the rows of the old objects table and tracing
 * the count. A failing query surfaces as SQLException, and a count query that returns no row
 * throws PlRuntimeException.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ValidateOldSchemaExists extends AbsMigrationTask {
  
  protected void doExecute(PcdMigrationContext context) throws SQLException {

    trace("check availability of tables of old schema");
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean tablesAreAvailable = true;
    try {
      stmt = context.getConnection().prepareStatement("SELECT COUNT(*) FROM " + context.getConfig().getEpObjectsOld());
      rs = stmt.executeQuery();
      if (rs.next()) {
        int count = rs.getInt(1);
        trace("rows in old EP_OBJECTS: " + count);
      } else {
        throw new PlRuntimeException("select count(*) delivered no result");
      }
    } finally {
      // Closes the result set and statement even when the query or the empty-result check throws.
      closeStatement(stmt, rs);      
    }
    
    trace("tables of old schema available: " + tablesAreAvailable);
  }  
}
