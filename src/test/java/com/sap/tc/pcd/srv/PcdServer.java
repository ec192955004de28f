package com.sap.tc.pcd.srv;

import com.sap.engine.boot.ApplicationServer;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.admin.Pcd;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The PCD service under the application-server stand-in, started once for the tests of this JVM
 * from pcdsrv/pcd-server-test.properties (H2 in memory) and stopped when the JVM ends.
 */
public final class PcdServer {

  private static ApplicationServer server;

  private PcdServer() {
  }

  /**
   * Synchronized with stop so starts and stops cannot interleave; a null server means not running.
   * Each start adds one more shutdown hook, which is harmless because stop does nothing once the
   * server is null.
   */
  public static synchronized ApplicationServer get() throws Exception {
    if (server == null) {
      server = new ApplicationServer(ApplicationServer.loadSettings("pcdsrv/pcd-server-test.properties"));
      server.start();
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          stop();
        }
      });
    }
    return server;
  }

  /** The PCD's root context for the service's system user. */
  public static IPcdContext root() throws Exception {
    get();
    // root() starts the server if needed, then opens the root as the service user.
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
    env.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
    return (IPcdContext) new InitialContext(env).lookup("");
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop();
      // Cleared so the next get() starts a new server and a second stop() does nothing.
      server = null;
    }
  }
}
