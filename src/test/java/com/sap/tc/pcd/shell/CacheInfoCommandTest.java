/*
 * Runs the PCD cache shell commands through the server's execute method and checks their text
 * output. The target is a soft cache with one stored entry, one hit and one miss. The test covers
 * help, info for a single cache and for all caches, the message for an unknown name, and the reset
 * and dump commands.
 */
package com.sap.tc.pcd.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.ApplicationServer;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.softcache.ISoftCache;
import com.torberel.portal.softcache.SoftCachesAdministration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Test;

public class CacheInfoCommandTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /**
   * Output is captured through a UTF-8 stream and decoded as UTF-8, so the bytes round-trip
   * unchanged.
   */
  private static String run(ApplicationServer server, String line) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    server.execute(line, new PrintStream(out, true, "UTF-8"));
    return out.toString("UTF-8");
  }

  /** The commands the service adds to the server's shell report, reset and dump the soft caches. */
  @Test
  public void cacheCommandsReportResetAndDumpTheSoftCaches() throws Exception {
    ApplicationServer server = PcdServer.get();
    ISoftCache cache = SoftCachesAdministration.getInstance().getNewSoftCachesInstance("pcdsrv.shelltest").getCache("objects", true);
    // One put, one hit on "k" and one miss on "missing" give hits 1, requests 2 and one object, so
    // the hit ratio is 1 of 2, or 50%.
    cache.put("k", "v");
    cache.get("k");
    cache.get("missing");
    Thread.sleep(600);

    String help = run(server, "PCD_CACHE_INFO -h");
    // The help lists each cache name after three tabs.
    assertTrue(help, help.contains("Usage: PCD_CACHE_INFO <cacheName>") && help.contains("\t\t\tpcdsrv.shelltest\n"));
    String info = run(server, "PCD_CACHE_INFO pcdsrv.shelltest");
    assertTrue(info, info.contains("Cache hits               : 1\n") && info.contains("Cache requests           : 2\n")
        && info.contains("Number of cached objects : 1\n") && info.contains("Hit ratio                : 50%"));
    assertTrue(run(server, "PCD_CACHE_INFO -a").contains("\npcdsrv.shelltest\n----"));
    // The unknown-name message ends with the platform line separator, while the other checks
    // expect "\n".
    assertEquals(" Parameter or application name doesn't exist" + System.getProperty("line.separator"), run(server, "PCD_CACHE_INFO no.such.cache"));

    run(server, "PCD_CACHE_INFO_RESET pcdsrv.shelltest");
    // After the reset the request count reads 0.
    assertTrue(run(server, "PCD_CACHE_INFO pcdsrv.shelltest").contains("Cache requests           : 0\n"));
    assertTrue(run(server, "PCD_CACHE_INFO_DUMP pcdsrv.shelltest").contains(": has been dumped"));
    assertTrue(run(server, "PCD_CACHE_INFO_DUMP -h").contains("PCD_CACHE_INFO_DUMP"));
  }
}
