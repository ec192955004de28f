package com.sap.tc.pcd.proxies;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.IPcdLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes PCD trace and log calls to SAP logging, under locations prefixed with com.sap.portal.pcd.
 */
public class PcdSAPLogger implements IPcdLogger {
    /** All registred internal locations are stored here. */    
    private static ConcurrentHashMap<String,Location> locations = new ConcurrentHashMap<String,Location>();
    /** Prefix to be used for all portal internal locations. */
    public static final String PCD_DEFAULT_LOCATION_PREFIX = "com.sap.portal.pcd."; //NOI18N    
    /** Category used for PCD log messages. */
    private static Category pcdCategory;
    
    static {
        pcdCategory = Category.SYS_SERVER;
    }
    
    public PcdSAPLogger() {}

    /** Bind an internal PcdLocation object to a TC logging location object.
     *  @param location internal PCD logging location implementation.
     */
    synchronized public void bindSapLocation(ILocation location) {
        // A second binding with the same name replaces the earlier entry.
        locations.put(location.getLocationName(),
                      Location.getLocation(PCD_DEFAULT_LOCATION_PREFIX +
                                           location.getLocationName()));
    }

    /** Tells whether the SAP logging implementation is used.
     *  @return always true.
     */
    public boolean isSapLoggerActive() {
        return true;
    }

    /**  
     * Sets the effective severity for a location.
     *
     *  @param location Location - location to be changed.
     *  @param level int - severity level. 
     */
    public void setEffectiveSeverity(ILocation location, int level) 
    {
      getTcLocation(location).setEffectiveSeverity(convertToSapSeverity(level));
    }

    /**  
     * Gets the effective severity for a location.
     *
     *  @param location Location - location to be queried.
     *  @return int - the effective severity for the location. 
     */
    public int getEffectiveSeverity(ILocation location) 
    {
        // Round trip from levels to severities and back: 3 gives 300 gives 3, while a stored
        // severity of 200 also comes back as 3.
        return convertToTraceLevel(getTcLocation(location).getEffectiveSeverity());
    }

    /**  
     * logs a message.
     *
     *  @param   severity int - severity (1 error, 2 warning, 3 info, 4 debug).
     *  @param   location Location - logging location.
     *  @param   message Object - message to be logged.
     */    
    public void message(int severity, ILocation location, Object message) {
        // Unknown levels are logged as info.
        switch (severity) {
            case 1:
                getTcLocation(location).errorT(message.toString());
                break;
            case 2:
                getTcLocation(location).warningT(message.toString());
                break;
            case 3:
                getTcLocation(location).infoT(message.toString());
                break;
            case 4:
                getTcLocation(location).debugT(message.toString());
                break;
            default:
                // INFO by default ...
                getTcLocation(location).infoT(message.toString());
                break;
        }
    }

    /**  
     * logs a message with a throwable.
     *
     *  @param   severity int - severity (1 error, 2 warning, 3 info, 4 debug).
     *  @param   location Location - logging location.
     *  @param   message Object - message to be logged.
     *  @param   exception Throwable - throwable to be traced.
     */    
    public void message(int severity, ILocation location, Object message,
                        Throwable exception) {
      // The severity is converted first, so unknown levels are traced at 300, which is info.
      getTcLocation(location).traceThrowableT(
          convertToSapSeverity(severity), message.toString(), exception);
    }

    private static Location getTcLocation(ILocation location) {
        return locations.get(location.getLocationName());
    }
  
  /**    
   *  Log a message with a certain Severity.
   * 
   *  @param severity int - severity (1 error, 2 warning, 3 info, 4 debug)
   *  @param msgCode String - message id, used for errors if present
   *  @param location Location - logging location
   *  @param message Object - the message
   */    
  public void logMessage(int severity, String msgCode, ILocation location, Object message) {
    
    switch (severity) {
    case 1:
        // The message-code path is used only for errors that have a code.
        if (msgCode != null) {
            // 500: SAP error severity
            SimpleLogger.log(Severity.ERROR, pcdCategory, 
                             getTcLocation(location), msgCode, message.toString());
        }
        else {
            pcdCategory.errorT(getTcLocation(location), message.toString());
        }
        break;
    case 2:
        pcdCategory.warningT(getTcLocation(location), message.toString());
        break;
    case 3:
        pcdCategory.infoT(getTcLocation(location), message.toString());
        break;
    case 4:
        // 100: SAP debug severity
        pcdCategory.logT(Severity.DEBUG, getTcLocation(location), message.toString());
        break;
    default:
        // INFO by default ...
        pcdCategory.infoT(getTcLocation(location), message.toString());
        break;
      }
  }

    // Maps trace levels 1-4 to SAP severities
    private int convertToSapSeverity(int severity)  {
        int returnValue;
        switch (severity) {
        case 1:
            returnValue = Severity.ERROR;
            break;
        case 2:
            returnValue = Severity.WARNING;
            break;
        case 3:
            returnValue = Severity.INFO;
            break;
        case 4:
            returnValue = Severity.DEBUG;
            break;
        default:
            returnValue = Severity.INFO;
            break;
        }

        return returnValue;
    }

    // Maps SAP severities to trace levels 1-4
    private int convertToTraceLevel(int severity)  {
        int returnValue;
        switch (severity) {
        case Severity.ALL:
        case Severity.DEBUG:
            returnValue = 4;
            break;
        case Severity.PATH:
        case Severity.INFO:
            returnValue = 3;
            break;
        case Severity.WARNING:
            returnValue = 2;
            break;
        case Severity.ERROR:
        case Severity.FATAL:
            returnValue = 1;
            break;
        default:
            returnValue = 3;
            break;
        }

        return returnValue;
    }
    
  
}
