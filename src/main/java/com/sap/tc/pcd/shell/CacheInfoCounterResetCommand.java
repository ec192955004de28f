package com.sap.tc.pcd.shell;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.tc.pcd.srv.PcdService;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Shell command that resets the statistics counters of one named soft cache, or of every cache
 * with -a.
 */
public class CacheInfoCounterResetCommand extends CacheInfoCommandBase {

  public CacheInfoCounterResetCommand( ApplicationServiceContext p_serviceContext ) {
    super(p_serviceContext);
  }

  /**
   * Sets cache statistic counter(s) to the default value. Allows caches to be selected by names (parameter).
   *
   * @param p_env The shell environment
   * @param p_shellInputStream The input stream
   * @param p_shellOutputStream The output stream
   * @param p_urlAndName An array with arguments
   */
  public void exec( Environment p_env, InputStream p_shellInputStream, OutputStream p_shellOutputStream,
      String[] p_urlAndName ) {

    PrintWriter writer = new PrintWriter(p_shellOutputStream, true);

    try {

      if ( p_urlAndName.length == 0 ) {
        writer.println(
            getHelpMessage()
        );
        return;
      }

      // Only exactly one argument is handled; more arguments produce no output.
      if ( p_urlAndName.length == 1 ) {
        // Flags are matched before names, so a cache named like a flag can't be reset on its own.
        if ( p_urlAndName[ 0 ].equalsIgnoreCase("-h") ||
            p_urlAndName[ 0 ].equalsIgnoreCase("-help") || p_urlAndName[ 0 ].equals("-?") ) {
          writer.println(
              getHelpMessage()
          );
        } else if ( p_urlAndName[ 0 ].equalsIgnoreCase("-a") ) {
          writer.println(
              resetAllCounters()
          );
        } else if ( checkApplicationNames(p_urlAndName[ 0 ]) ) {
          writer.println(
              resetCounters(p_urlAndName[ 0 ])
          );
        } else {
          writer.println(
              " Parameter or application name doesn't exist"
          );
        }
      }
    } catch( Throwable e ) {
      e.printStackTrace(writer);
    }
  }

  /**
   * Resets certain cache statistic counter for cache <code>applicationName</code>.
   *
   * @param applicationName application name that gives a cache
   * @return certain message with result of reset operation
   */
  private String resetCounters( String applicationName ) {
    // Starts nonzero so that a failed invocation is reported as "could not be reset".
    int ret = 1;
    String message;
    Object[] param = new Object[]{applicationName};
    String[] signature = new String[]{String.class.getName()};
    char[] fill = " .....................".toCharArray();
    StringBuffer stringBuffer = new StringBuffer(applicationName);
    // Pads the name with the space-and-dots fill up to 22 characters so the results line up; e.g.
    // a 7-character name gets 15 fill characters, and names of 22 characters or more get none.
    stringBuffer = stringBuffer.append(fill, 0, Math.max(0, 22 - applicationName.length()) );

    try {
      // Only a returned 0 counts as success; any other value is reported as a failure.
      ret = (Integer)mbs.invoke(objectName, "resetCounters", param, signature);
    } catch( Exception e ) {
      PcdService.CATEGORY.logThrowableT(PcdService.SEVERITY_ERROR, PcdService.LOCATION, "MBean method could not been invoked: {0}", new Object[]{ e.getMessage() }, e);
      PcdService.LOCATION.traceThrowableT(PcdService.SEVERITY_ERROR, "MBean method could not been invoked: {0}", new Object[]{ e.getMessage() }, e);
    }
    
    if ( ret == 0 ) {
      message = "Counter for .. " + stringBuffer.toString() + " : has been reset";
    } else {
      message = "Counter  for .. " + stringBuffer.toString() + " : could not be reset";
    }
    return message;
  }

  /**
   * Resets all the cache statistic counter for all caches available.
   *
   * @return message with information about all cache names and result of reset operation for all caches.
   */
  private String resetAllCounters() {
    String retString = "";
    String[] softCachesApplicationNames = getSoftCachesApplicationNames();
    if ( softCachesApplicationNames != null ) {
      for( int i = 0; i < softCachesApplicationNames.length; i++ ) {
        // Each cache is reset independently, so one failure does not stop the rest; each result
        // goes on its own line.
        retString += resetCounters(softCachesApplicationNames[ i ]) + "\n";
      }
    }
    return retString;
  }

  public String getHelpMessage() {
    String softCachesApplicationNames = getSoftCachesApplicationNamesList();
    return "    Usage: PCD_CACHE_INFO_RESET <cacheName>\n"
        + "    Parameters:\n"
        + "      <cacheName>   - Reset the counter for the cache statistic. \n"
        + "                      possible param values: \n\n" + ( softCachesApplicationNames )
        + "\n" + "                      or -a for all applications \n";
  }

  public String getName() {
    return "PCD_CACHE_INFO_RESET";
  }

}
