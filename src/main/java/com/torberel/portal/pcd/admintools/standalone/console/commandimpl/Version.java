/*
 * Reports the database product name and version and the JDBC driver name and version, read from
 * the metadata of a pooled connection, as four labelled lines.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Version implements CommandExecutable {
  public List<String> execute(Command aCommandObject) {
    List<String> v = new ArrayList<String>();
    DatabaseMetaData md;
    Connection con = null;
    try {
      // The connection taken from the pool is closed, returning it, in the finally block.
      con = PlPoolFactory.getInstance().getConnection();
      md = con.getMetaData();
      String db = md.getDatabaseProductName();
      String prodversion = md.getDatabaseProductVersion();
      String drname = md.getDriverName();
      String drversion = md.getDriverVersion();
      v.add("Database name: " + db);
      v
          .add("Database Product version: " + prodversion);
      v.add("Driver name: " + drname);
      v.add("Driver version: " + drversion);
    }
    catch (SQLException e) {
      v
          .add("SQL Exception while trying to get version information");
    }
    finally {
      if (con != null) {
        // A failure while closing is swallowed so that it cannot replace the lines already
        // gathered.
        try {
          con.close();
        }
        catch (SQLException e) {
          // ignore
        }
      }
    }
    return v;
  }
}
