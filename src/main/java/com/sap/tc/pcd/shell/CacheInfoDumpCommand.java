package com.sap.tc.pcd.shell;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.sap.tc.pcd.srv.PcdService;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Shell command that asks the monitor MBean to write the keys of one or all soft caches to the
 * trace.
 */
public class CacheInfoDumpCommand extends CacheInfoCommandBase {

  public CacheInfoDumpCommand( ApplicationServiceContext p_serviceContext ) {
    super(p_serviceContext);
  }

  /**
   * Dumps the cache content on a level high enough to be seen in traces (severity 300).
   * Allows caches to be selected by names (parameter).
   *
   * @param p_env The shell environment
   * @param p_shellInputStream The input stream
   * @param p_shellOutputStream The output stream
   * @param p_urlAndName An array with arguments
   */
  public void exec( Environment p_env, InputStream p_shellInputStream, OutputStream p_shellOutputStream,
      String[] p_urlAndName ) {

    // Unlike the other commands, this exec has no catch, so exceptions reach the shell caller.
    PrintWriter writer = new PrintWriter(p_shellOutputStream, true);

    // Severity 300 matches the level the dump is written at; lowering the effective severity only
    // when it isn't already writable avoids changing a more detailed setting.
    Location softCacheDumpLocation = Location.getLocation("com.sap.portal.pcd.SoftCache.Dumps");
    if ( !SimpleLogger.isWritable(Severity.INFO, softCacheDumpLocation) ) {
      softCacheDumpLocation.setEffectiveSeverity(Severity.INFO);
    }

    // The trace level is raised even when the command only prints help.
    if ( p_urlAndName.length == 0 ) {
      writer.println(
          getHelpMessage()
      );
      return;
    }

    // Only exactly one argument is handled; more produce no output.
    if ( p_urlAndName.length == 1 ) {
      if ( p_urlAndName[ 0 ].equalsIgnoreCase("-h") || p_urlAndName[ 0 ].equalsIgnoreCase("-help")
          || p_urlAndName[ 0 ].equals("-?") ) {
        writer.println(
            getHelpMessage()
        );
      } else if ( p_urlAndName[ 0 ].equalsIgnoreCase("-a") ) {
        writer.println(
            dumpCacheKeysForAll()
        );
      } else if ( checkApplicationNames(p_urlAndName[ 0 ]) ) {
        writer.println(
            dumpCacheKeys(p_urlAndName[ 0 ])
        );
      } else {
        writer.println(
            " Parameter or application name doesn't exist"
        );
      }
    }

  }

  /**
   * Dumps the cache content for cache <code>applicationName</code>.
   *
   * @param applicationName application name that gives the cache
   * @return certain message with result of dump operation
   */
  private String dumpCacheKeys( String applicationName ) {
    // Starts nonzero so a failed invocation is reported as "could not be dumped".
    int ret = 1;
    String message;
    Object[] param = new Object[]{applicationName};
    String[] signature = new String[]{String.class.getName()};
    char[] fill = " .....................".toCharArray();
    StringBuffer stringBuffer = new StringBuffer(applicationName);
    // Pads to 22 characters with the same fill as the reset command so the result columns line up.
    stringBuffer = stringBuffer.append(fill, 0, Math.max(0, 22 - applicationName.length()) );

    try {
      // The keys go to the trace, not to the shell; only a returned 0 counts as success.
      ret = (Integer)mbs.invoke(objectName, "dumpCacheKeys", param, signature);
    } catch( Exception e ) {
      PcdService.CATEGORY.logThrowableT(PcdService.SEVERITY_ERROR, PcdService.LOCATION, "MBean method could not been invoked: {0}", new Object[]{ e.getMessage() }, e);
      PcdService.LOCATION.traceThrowableT(PcdService.SEVERITY_ERROR, "MBean method could not been invoked: {0}", new Object[]{ e.getMessage() }, e);
    }

    if ( ret == 0 ) {
      message = "Cache for .. " + stringBuffer.toString() + " : has been dumped";
    } else {
      message = "Cache  for .. " + stringBuffer.toString() + " : could not be dumped";
    }
    return message;
  }

  /**
   * Dumps the cache content for all caches available.
   *
   * @return message with information about all cache names and result of dump operation for all caches.
   */
  private String dumpCacheKeysForAll() {
    String retString = "";
    String[] softCachesApplicationNames = getSoftCachesApplicationNames();
    if ( softCachesApplicationNames != null ) {
      for( int i = 0; i < softCachesApplicationNames.length; i++ ) {
        // One result line per cache, in the sorted name order.
        retString += dumpCacheKeys(softCachesApplicationNames[ i ]) + "\n";
      }
    }
    return retString;
  }

  public String getHelpMessage() {
    String softCachesApplicationNames = getSoftCachesApplicationNamesList();
    return "    Usage: PCD_CACHE_INFO_DUMP <cacheName>\n"
      + "    Parameters:\n"
      + "      <cacheName>   - Dumps the cache content (keys) to the default trace \n"
      + "                      with location \"com.sap.portal.pcd.SoftCache.Dumps\".\n"
      + "                      possible param values: \n\n" + ( softCachesApplicationNames )
      + "\n" + "                      or -a for all applications \n";

  }

  public String getName() {
    return "PCD_CACHE_INFO_DUMP";
  }

}
