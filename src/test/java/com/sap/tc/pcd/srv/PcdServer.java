package com.sap.tc.pcd.srv;

import com.sap.engine.boot.ApplicationServer;

/**
 * The PCD service under the application-server stand-in, started once for the tests of this JVM
 * from pcdsrv/pcd-server-test.properties (H2 in memory) and stopped when the JVM ends.
 */
public final class PcdServer {

  private static ApplicationServer server;

  private PcdServer() {
  }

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

  public static synchronized void stop() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }
}
