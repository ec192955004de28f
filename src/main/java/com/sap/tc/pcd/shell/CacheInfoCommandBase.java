package com.sap.tc.pcd.shell;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.interfaces.shell.Command;
import com.sap.jmx.ObjectNameFactory;
import com.sap.tc.pcd.srv.PcdService;

import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Shared base for the PCD cache shell commands: finds the cache monitor MBean once and lists the
 * soft cache names it reports.
 */
public abstract class CacheInfoCommandBase implements Command {
  protected ApplicationServiceContext sc = null;
  /**
   * The only shell provider these commands declare support for.
   */
  protected String mm_shell = "InQMyShell";
  protected MBeanServer mbs ;
  protected ObjectName objectName;

  /**
   * Both lookups run in the constructor, so a missing "jmx" service stops the command from being
   * created at all.
   */
  public CacheInfoCommandBase( ApplicationServiceContext p_serviceContext ) {
    sc = p_serviceContext;
    mbs = this.getMBeanServer();
    // May be null when the name cannot be built; later invocations then fail and are logged by the
    // callers.
    objectName = this.getObjectName();
  }

  public String[] getSupportedShellProviderNames() {
    return new String[]{mm_shell};
  }

  public String getGroup() {
    return "PCD";
  }

  /**
   * Loads the MBeanServer from the ApplicationServiceContext
   * @return MBeanServer - the MBeanServer object
   */
  private MBeanServer getMBeanServer(){
    MBeanServer mbs;
    mbs =
      (MBeanServer) sc.getContainerContext().getObjectRegistry().getServiceInterface("jmx");
    // Failing here keeps a command from being built around a server it could never call.
    if (mbs == null) {
      throw new IllegalStateException(
        "Could not get MBeanServer from Object Registry. Service \"jmx\" not available.");
    }
    return mbs;
  }

  /**
   * Builds the ObjectName of the cache monitor MBean
   * @return ObjectName - the ObjectName of the cache monitor MBean, null if it could not be built
   */
  private ObjectName getObjectName(){
    ObjectName nameForServerChildPerNode = null;
    try {
      // The name is built per node, so each command talks to the monitor on the node it runs on.
      nameForServerChildPerNode = 
                ObjectNameFactory.getNameForServerChildPerNode("PCDServiceResourceMBean",
                      "CacheMonitor", null, null);
    } catch (MalformedObjectNameException e) {
      PcdService.CATEGORY.logThrowableT(PcdService.SEVERITY_ERROR, PcdService.LOCATION, "PCDServiceResourceMBean was not found: {0}", new Object[]{ e.getMessage() }, e);
      PcdService.LOCATION.traceThrowableT(PcdService.SEVERITY_ERROR, "PCDServiceResourceMBean was not found.", e );
    }
    return nameForServerChildPerNode;
  }

  /**
   * Requires soft cache application names.
   *
   * @return a sorted array with names of the soft caches available, null if no names could be obtained
   */
  protected String[] getSoftCachesApplicationNames() {
    // The MBean returns one comma-separated string; a null result leaves the array null, which
    // every caller checks.
    String softCachesApplicationNames = "";
    String[] softCachesApplicationNamesArray = null;
    try {
      softCachesApplicationNames =
        (String) mbs.invoke(objectName, "getSoftCachesApplicationNames", null, null);
      if ( softCachesApplicationNames != null ) {
        // An empty string splits into a single empty name rather than an empty array.
        softCachesApplicationNamesArray = softCachesApplicationNames.split(",");
        // Sorting fixes the order used in help listings and in the -a loops.
        Arrays.sort(softCachesApplicationNamesArray);
      }
    } catch( Exception e ) {
      PcdService.CATEGORY.logThrowableT(PcdService.SEVERITY_ERROR, PcdService.LOCATION, "MBean method could not been invoked: {0}", new Object[]{ e.getMessage() }, e);
      PcdService.LOCATION.traceThrowableT(PcdService.SEVERITY_ERROR, "MBean method could not been invoked.", e );
    }
    return softCachesApplicationNamesArray;
  }

  /**
   * Gets list of caches for help messages
   * @return list of caches, otherwise empty string if no one exists
   */
  protected String getSoftCachesApplicationNamesList() {
    // Empty when no names are available, so the help text then shows no values.
    String softCachesApplicationNames = "";
    String[] softCachesApplicationNamesArray = getSoftCachesApplicationNames();
    if ( softCachesApplicationNamesArray != null ) {
      for( int i = 0; i < softCachesApplicationNamesArray.length; i++ ) {
        // Each name goes on its own line, indented with three tabs to line up with the help
        // column.
        softCachesApplicationNames += "\t\t\t" + softCachesApplicationNamesArray[ i ] + "\n";
      }
    }
    return softCachesApplicationNames;
  }

  /**
   * Checks if application with <code>applicationName</code> exists.
   * @param applicationName name of the cache
   * @return <code>true<code> if cache with given <code>applicationName</code> name exists,
   * <code>false<code> otherwise
   */
  protected boolean checkApplicationNames( String applicationName ) {
    // Every call queries the MBean again instead of caching the list.
    boolean ret = false;
    String[] appName = getSoftCachesApplicationNames();
    if ( appName != null ) {
      for( int i = 0; i < appName.length; i++ ) {
        if ( appName[ i ].equalsIgnoreCase(applicationName) ) {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }
}
