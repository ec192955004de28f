/*
 * Implements the PCD_CACHE_INFO shell command, which prints soft-cache statistics read from a
 * cache monitor MBean. exec looks at the arguments. With none, or with a help flag, it prints
 * usage that lists the current cache names. "-a" reports every cache, and a single name that
 * matches a known cache reports only that cache. Each report calls six getters on the MBean
 * through the inherited mbs and objectName, passing the cache name as the only String argument.
 */
package com.sap.tc.pcd.shell;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.shell.Environment;
import com.sap.tc.pcd.srv.PcdService;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class CacheInfoCommand extends CacheInfoCommandBase {

  public CacheInfoCommand( ApplicationServiceContext p_serviceContext ) {
    super(p_serviceContext);
  }

  /**
   * Outputs monitored cache data for the cache(s). Allows caches to be selected by name (parameter).
   *
   * @param p_env The shell environment
   * @param p_shellInputStream The input stream
   * @param p_shellOutputStream The output stream
   * @param p_urlAndName An array with arguments
   */
  public void exec( Environment p_env, InputStream p_shellInputStream, OutputStream p_shellOutputStream,
      String[] p_urlAndName ) {

    // Autoflush is on, so each println reaches the shell stream at once.
    PrintWriter writer = new PrintWriter(p_shellOutputStream, true);

    try {
      if ( p_urlAndName.length == 0 ) {
        writer.println(
            getHelpMessage()
        );
        return;
      }

      // With two or more arguments no branch matches and the command writes nothing.
      if ( p_urlAndName.length == 1 ) {
        if ( p_urlAndName[ 0 ].equalsIgnoreCase("-h") ||
            p_urlAndName[ 0 ].equalsIgnoreCase("-help") || p_urlAndName[ 0 ].equals("-?") ) {
          writer.println(
              getHelpMessage()
          );
        } else if ( p_urlAndName[ 0 ].equalsIgnoreCase("-a") ) {
          writer.println(
              getSoftCacheDataForAll()
          );
        } else if ( checkApplicationNames(p_urlAndName[ 0 ]) ) {
          writer.println(
              getSoftCacheData(p_urlAndName[ 0 ])
          );
        } else {
          writer.println(
              " Parameter or application name doesn't exist"
          );
        }
      }
    } catch( Throwable e ) {
      // Any failure, including a missing MBean, goes to the shell output as a stack trace rather
      // than being thrown.
      e.printStackTrace(writer);
    }
  }

  /**
   * Gets soft cache monitor data for current cache with <code>applicationName</code> as name.
   *
   * @param applicationName application name that gives a cache
   * @return monitored data for the cache <code>applicationName</code>
   */
  private String getSoftCacheData( String applicationName ) {
    // Counters start at zero. If a later invoke fails, values already read are kept and the rest
    // stay zero, so a report is still returned.
    long numberOfCacheRequests = 0l;
    long numberOfCacheHits = 0l;
    long numberOfInvalidatedObjects = 0l;
    long numberOfEvictedObjects = 0l;
    int cacheSize = 0;
    int hitRatio = 0;

    Object[] param = new Object[]{applicationName};
    // The signature names the parameter type so the MBean server can pick the String overload of
    // each operation.
    String[] signature = new String[]{String.class.getName()};
    try {
      // A null or non-Long result makes the unboxing cast throw, and the catch below handles that
      // like any other invoke failure.
      numberOfCacheHits = (Long)mbs.invoke(objectName, "getNumberOfCacheHits", param, signature);
      numberOfCacheRequests =
      (Long)mbs.invoke(objectName, "getNumberOfCacheRequests", param, signature);
      numberOfInvalidatedObjects =
      (Long)mbs.invoke(objectName, "getNumberOfInvalidatedObjects", param, signature);
      numberOfEvictedObjects = (Long)mbs.invoke(objectName, "getNumberOfEvictedObjects", param,
          signature);
      cacheSize = (Integer)mbs.invoke(objectName, "getSize", param, signature);
      hitRatio = (Integer)mbs.invoke(objectName, "getHitRatio", param, signature);
    } catch( Exception e ) {
      PcdService.CATEGORY.logThrowableT(PcdService.SEVERITY_ERROR, PcdService.LOCATION, "MBean method could not been invoked: {0}", new Object[]{ e.getMessage() }, e);
      PcdService.LOCATION.traceThrowableT(PcdService.SEVERITY_ERROR, "MBean method could not been invoked", e );
    }
    
    return "----------------------------------------\n" + "   Cache hits               : " + numberOfCacheHits
        + "\n" + "   Cache requests           : " + numberOfCacheRequests + "\n"
        + "   Invalidated objects      : " + numberOfInvalidatedObjects + "\n"
        + "   Evicted objects          : " + numberOfEvictedObjects + "\n" + "   Number of cached objects : "
        + cacheSize + "\n" + "   Hit ratio                : " + hitRatio + "%\n"
        + "----------------------------------------\n";
  }

  /**
   * Gets soft cache monitor data for all caches available.
   *
   * @return monitored data for all caches available
   */
  private String getSoftCacheDataForAll() {
    String retString = "";
    // The names come back sorted. If they cannot be read, the method returns an empty string. For
    // n caches it makes 6n+1 MBean calls.
    String[] softCachesApplicationNames = getSoftCachesApplicationNames();
    if ( softCachesApplicationNames != null ) {
      for( int i = 0; i < softCachesApplicationNames.length; i++ ) {
        // Each block is a blank line, the cache name, then its framed statistics, for example
        // "\nA\n----…".
        retString += "\n" + softCachesApplicationNames[ i ] + "\n"
            + getSoftCacheData(softCachesApplicationNames[ i ]);
      }
    }
    return retString;
  }

  public String getHelpMessage() {
    // The help text also queries the MBean, so the list of cache values is empty when it is
    // unreachable.
    String softCachesApplicationNames = getSoftCachesApplicationNamesList();
    return "    Usage: PCD_CACHE_INFO <cacheName>\n"
        + "    Parameters:\n"
        + "      <cacheName>   - Shows cache monitored data to the cache application. \n"
        + "                      possible param values: \n\n" + ( softCachesApplicationNames )
        + "\n" + "                      or -a for all applications \n";
  }

  public String getName() {
    return "PCD_CACHE_INFO";
  }

}
