package com.torberel.portal.pcd.pl.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.ApplicationServer;
import com.sap.sdt.jmt.MigrationTool;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.admin.Pcd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.Test;

public class PlDatabaseMigrationControllerTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /**
   * The upgrade tool runs the controller on a database with the old tables; the PCD started on it
   * afterwards reads the objects and attributes back, those of the object with the highest id too.
   */
  @Test
  public void oldTablesAreMigratedAndReadBackThroughThePcd() throws Exception {
    // Stops any PCD left running, so the server started below is the one that reads the migrated
    // tables.
    PcdServer.stop();
    Properties migration = ApplicationServer.loadSettings("pcdsrv/pcd-migration-test.properties");
    MigrationTool tool = new MigrationTool(migration);
    tool.run();
    // The persistence layer's step must report status 0; everything read back below is what it
    // wrote.
    assertEquals(0, tool.getStatus().getStatus("com.sap.portal.pcd.persistencelayer"));

    Properties settings = ApplicationServer.loadSettings("pcdsrv/pcd-server-test.properties");
    // The backslash stops H2 from taking the semicolon as a URL setting separator, so the
    // lock-table script runs after the commands already in the migration URL.
    settings.setProperty("server.jdbc.url", migration.getProperty("jmt.jdbc.url") + "\\;RUNSCRIPT FROM 'classpath:com/sap/portal/locks/ep_locks_h2.sql'");
    ApplicationServer server = new ApplicationServer(settings);
    server.start();
    try {
      Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
      env.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
      IPcdContext root = (IPcdContext) new InitialContext(env).lookup("");
      DirContext page = (DirContext) root.lookup("pcdsrv_migrated/page");
      assertEquals("Migrated", page.getAttributes("").get("com.torberel.pcdsrv.Note").get());
      Attributes last = root.getAttributes("pcdsrv_migrated/last");
      assertEquals("Last", last.get("com.torberel.pcdsrv.Note").get());
      assertEquals(42, last.get("com.torberel.pcdsrv.Count").get());
    } finally {
      // Stopped even when an assertion fails, so the PCD does not keep running into the next test.
      server.stop();
    }
  }

  /** Runs the upgrade tool on a database of its own with old_pcd_h2.sql and old_pcd_folder_h2.sql. */
  private static Connection migrate(String database) throws Exception {
    Properties migration = ApplicationServer.loadSettings("pcdsrv/pcd-migration-test.properties");
    // Swapping the database name gives each caller its own in-memory database, so the tests never
    // see each other's migrated rows.
    migration.setProperty("jmt.jdbc.url", migration.getProperty("jmt.jdbc.url").replace("mem:pcdsrv_migration;", "mem:" + database + ";")
        + "\\;RUNSCRIPT FROM 'classpath:pcdsrv/old_pcd_folder_h2.sql'");
    MigrationTool tool = new MigrationTool(migration);
    tool.run();
    assertEquals(0, tool.getStatus().getStatus("com.sap.portal.pcd.persistencelayer"));
    // The connection reaches the migrated database by its name alone.
    return DriverManager.getConnection("jdbc:h2:mem:" + database, "sa", "");
  }

  /** A plain folder keeps the last change held in its own headers. */
  @Test
  public void plainFolderKeepsItsLastChange() throws Exception {
    Connection conn = migrate("pcdsrv_migration_folder");
    try {
      // ORDER BY the name puts LastChangedAt before LastChangedBy, which the two rs.next() calls
      // rely on.
      ResultSet rs = conn.createStatement().executeQuery("SELECT N.ATTR_NAME, U.INT_VALUE, U.STR_SHORT_VALUE FROM EP_UNIT_ATTRS3 U, EP_OBJECTS3 O, EP_ATTR_NAMES3 N"
          + " WHERE U.ID=O.ID AND O.NAME='pcdsrv_plain' AND U.ATTR_NAME_NUM=N.ATTR_NAME_NUM AND N.ATTR_NAME LIKE 'com.sap.portal.pcd.unit.LastChanged%' ORDER BY N.ATTR_NAME");
      assertTrue("the folder's LastChangedAt", rs.next());
      assertEquals(1200000000000L, rs.getLong(2));
      assertTrue("the folder's LastChangedBy", rs.next());
      assertEquals("folderauthor", rs.getString(3));
    } finally {
      conn.close();
    }
  }

  /**
   * A text whose header holds the English text and whose value row holds the text without locale:
   * the two change places, each text with its own length and locale.
   */
  @Test
  public void textsKeepTheirLocalesWhenHeaderAndValueChangePlaces() throws Exception {
    Connection conn = migrate("pcdsrv_migration_text");
    try {
      // Header and value rows are paired on id, name number and delta link type; only the first
      // pair is checked. The lengths match their own texts: "Default" has 7 characters and "Hello"
      // has 5.
      ResultSet rs = conn.createStatement().executeQuery("SELECT H.VALUE_LENGTH, H.STR_SHORT_VALUE, V.VALUE_LENGTH, V.LOCALE, V.STR_SHORT_VALUE FROM EP_ATTR_HEADERS3 H, EP_ATTR_VALUES3 V, EP_ATTR_NAMES3 N"
          + " WHERE H.ATTR_NAME_NUM=N.ATTR_NAME_NUM AND N.ATTR_NAME='com.torberel.pcdsrv.Title' AND V.ID=H.ID AND V.ATTR_NAME_NUM=H.ATTR_NAME_NUM AND V.DELTA_LINK_TYPE=H.DELTA_LINK_TYPE");
      assertTrue(rs.next());
      assertEquals(7, rs.getInt(1));
      assertEquals("Default", rs.getString(2));
      assertEquals(5, rs.getInt(3));
      assertEquals("en", rs.getString(4));
      assertEquals("Hello", rs.getString(5));
    } finally {
      conn.close();
    }
  }
}
