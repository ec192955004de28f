package com.torberel.portal.pcd.pl.migration;

import static org.junit.Assert.assertEquals;

import com.sap.engine.boot.ApplicationServer;
import com.sap.sdt.jmt.MigrationTool;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.admin.Pcd;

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
    PcdServer.stop();
    Properties migration = ApplicationServer.loadSettings("pcdsrv/pcd-migration-test.properties");
    MigrationTool tool = new MigrationTool(migration);
    tool.run();
    assertEquals(0, tool.getStatus().getStatus("com.sap.portal.pcd.persistencelayer"));

    Properties settings = ApplicationServer.loadSettings("pcdsrv/pcd-server-test.properties");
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
      server.stop();
    }
  }
}
