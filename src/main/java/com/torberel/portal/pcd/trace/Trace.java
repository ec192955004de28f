package com.torberel.portal.pcd.trace;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class supports tracing functionality for server side usage of PCD
 * classes. For client (stand alone) side of the PCD it is only a trivial
 * implementation.
 */
public class Trace implements ITrace, IConfigurable {
  /**
   * Severity 1; a location at this level lets only severe messages through, since levelIsActive
   * passes severities up to and including the level.
   */
  public static final int BARRIER_DEFAULT = 1; // only severe messages should
                                               // be put on standard log
  // This prefix is used as prefix for tracing levels in the configuration
  private static final String CFG_PARAMETER_PREFIX = "Pcd.Tracelevel.";

  /**
   * Eagerly built singleton; one of the init methods must run before getLocation, otherwise the
   * locations table is still null.
   */
  private static final Trace INSTANCE = new Trace();
  private Hashtable<String, ILocation> locations; // hashtable of
                                                     // PcdLocations with their
                                                     // names as keys
  private IConfiguration config;

  // Strings representing a trace level. These must not change, as they are
  // also used in the configuration.
  private static final String sSEVERE = "Severe";
  private static final String sWARNING = "Warning";
  private static final String sINFO = "Info";
  private static final String sDEBUG = "Debug";

  private PrintStream traceOut; // stream where the trace output is written

  private IPcdLogger logger = null; // Reference to the SAP Logger implementation. Null, if a logger is not used.

  // Returns the singleton instance.
  public static Trace getInstance() {
    return INSTANCE;
  }

  private Trace() {
  } // end Trace()

  ///////// methods specific for Server usage:

  /**
   * Activates tracing usage on server side inside the portal runtime and sets
   * the logger to be used. This method must be called before any message of
   * the PCD is logged.
   * 
	 */
  public void initForServerUsage(IPcdLogger theLogger) {
    // Each init call replaces the table, so locations handed out earlier are no longer found or
    // updated by configuration.
    locations = new Hashtable<>();
    traceOut = System.out;
    logger = theLogger;
  }// end initForServerUsage

  ///////// methods specific for Standalone usage:

  /**
   * Registers this object with the configuration administration object on usage
   * of the PCD outside of the portal runtime. This method must be called before
   * any message of the PCD is logged.
   * 
	 */
  public void initForStandaloneUsage(IConfigurationService configAdmin, IPcdLogger theLogger) {
    locations = new Hashtable<>();
    traceOut = System.out;
    configAdmin.register(this);
    // A null logger keeps any logger set before instead of clearing it.
    if (theLogger != null) {
      logger = theLogger;
    }
  }// end initForStandaloneUsage

  /**
   * Return a PcdLocation belonging to a Java class. If a location with the same
   * parameter was already created, it will be returned. If no active SAP logger
   * is used, the location is created with the level BARRIER_DEFAULT unless the
   * configuration contains a parameter for setting the trace level.
   * 
   * @param locId
   *          Name of this tracing location - usually this is the fully qualified class name.
   * @return loc
   */
  public ILocation getLocation(String locId) {

    // The unsynchronized read is only a fast path; the synchronized create methods check again, so
    // two threads asking for the same new id still end up with one shared location.
    ILocation loc = locations.get(locId);
    if (loc == null) { // location does not yet exist
      // With an active logger no initial level or configured level is applied here; the logger
      // decides the effective severity.
      if ((logger != null) && logger.isSapLoggerActive()) {
        loc = getLocationWithCreate(locId); // log level will be manually set in the logger impl
      } else {
        loc = getLocationWithCreate(locId, BARRIER_DEFAULT);
      }
    }
    return loc;
  }// end getLocation

  /**
   * see method with 1 argument
   * A newly created location gets the initial output level, unless the
   * configuration contains a parameter for setting the trace level.
   */
  public ILocation getLocation(String locId, int initialOutputLevel) {
    // Unlike the one-argument form, this always applies the initial or configured level, even when
    // a logger is active, and then passes it to the logger.
    ILocation loc = locations.get(locId);
    if (loc == null) { // location does not yet exist
        loc = getLocationWithCreate(locId, initialOutputLevel);
    }

    return loc;
  }// end getLocation

  /**
   * Return a PcdLocation belonging to a Java class. If a location with the same
   * parameter was already created, it will be returned. The output level of a
   * new location is not set here.
   * 
   * @param locId
   *          Name of this tracing location - usually this is the fully qualified class name.
   * @return loc
   */
  private synchronized ILocation getLocationWithCreate(String locId) {
    // Re-checked under the lock because another thread may have created the location between the
    // caller's lookup and this call.
    ILocation loc = locations.get(locId);
    if (loc != null) {
      return loc;
    }

    loc = new PcdLocation(locId,logger);

    // Insert the new location into the collection of known locations
    locations.put(locId, loc);

    return loc;
  }// end getLocationWithCreate

  /**
   * Return a PcdLocation belonging to a Java class. If a location with the same
   * parameter was already created, it will be returned. If the configuration
   * contains a parameter for setting the trace level, it will set the loglevel
   * of this location. Otherwise the initial output level is used.
   * 
   * @param locId
   *          Name of this tracing location - usually this is the fully qualified class name.
   * @param initialOutputLevel
   *            initial default severity level which shall be used in case the location is not explicitely defined via configuration parameter.
   * @return
   */
  private synchronized ILocation getLocationWithCreate(String locId, int initialOutputLevel) {

    // Same double check as the one-argument variant; an existing location keeps its level and
    // initialOutputLevel is ignored.
    ILocation loc = locations.get(locId);
    if (loc != null) {
      return loc;
    }

    loc = new PcdLocation(locId,logger);

    // Determine & set the configured trace level:
    int outputLevel = initialOutputLevel;
    // A configured value overrides initialOutputLevel; for example, property Pcd.Tracelevel.a.B =
    // "debug" gives level 4 whatever the caller passed.
    if (config != null) {
      String value = config.getProperty(getParamName(locId));
      if (value != null) {
        outputLevel = getLevelAsInt(value);
      }
    }
    // The level is set before the location is published in the table, so other threads never see
    // it at its default level of 0, which would suppress every message.
    loc.setOutputLevel(outputLevel);

    // Insert the new location into the collection of known locations
    locations.put(locId, loc);

    return loc;
  }// end getLocationWithCreate

  /**
   * Updates all existing locations with the given configuration and keeps it
   * for locations created later.
   */
  public void updateConfiguration(IConfiguration configuration) {
    // The configuration is stored first so locations created during or after the loop also pick it
    // up; each key is looked up again after that.
    config = configuration;

    // iterate over a copy of the locations
    Iterator locIds = ((Hashtable) locations.clone()).keySet().iterator();
    // Loop through all logger locations to update their output level
    String locId;
    // Runs over a snapshot of the keys, so locations added at the same time cannot disturb the
    // iteration; locations with no property keep their current level.
    while (locIds.hasNext()) {
      locId = (String) locIds.next();
      String value = config.getProperty(getParamName(locId));
      if (value != null) {
        int outputLevel = getLevelAsInt(value);
        ((PcdLocation) locations.get(locId))
            .setOutputLevel(outputLevel);
      }
    }
  }// end updateConfiguration

  /**
   * Creates the name of a configuration parameter from a given location prefix.
   * 
   * @param locId
   *          to create the parameter name.
   * @return String paramName
   */
  private String getParamName(String locId) {
    // Example: locId "a.B" gives "Pcd.Tracelevel.a.B".
    return CFG_PARAMETER_PREFIX + locId;
  }// end getParamName

  public String getName() {
    return "Pcd Trace";
  }// end getName

  /**
   * Returns a list of current trace levels in the configuration format for all
   * local locations. This is called if this object is registered to be a
   * configurable.
   */
  public List getConfigurationParameters() {
    Vector pars = new Vector();

    // iterate over a copy of the locations
    Iterator locIds = ((Hashtable) locations.clone()).keySet().iterator();
    // Loop through all logger locations to write their output level
    String locId;
    String param;
    int value;
    // Each level is written as its name, so the output can be read back by getLevelAsInt.
    while (locIds.hasNext()) {
      locId = (String) locIds.next();
      param = CFG_PARAMETER_PREFIX + locId;
      value = ((PcdLocation) locations.get(locId))
          .getOutputLevel();
      pars.add(new IConfigurable.Parameter(param, getLevelAsString(value)));
    }

    return pars;

  }// end getConfigurationParameters

  public void setTraceOut(PrintStream out) {
    traceOut = out;
  }

  /*
   * Writes a message that was logged from a PcdLocation object to the log
   * medium
   * 
   * @param int severity: Severity of the new message (log level)
   * 
   * @param ILocation loc: The location where the new message
   *        occurs
   * 
   * @param Object message: Message object that is created PRIOR to this
   *        method being called - use the object's toString to get the actual
   *        message
   */
  public void message(int severity, ILocation loc, Object message) {
    if (levelIsActive(severity, loc)) {
      if (logger != null) {
        logger.message(severity, loc, message);
      } else {
        // Locking on the stream keeps the six prints of one line together across threads; the form
        // is "Severe # name # thread # text".
        synchronized (traceOut) { // so that no other thread can interfere with the output
          traceOut.print(getLevelAsString(severity));
          traceOut.print(" # ");
          traceOut.print(loc.getLocationName());
          traceOut.print(" # ");
          traceOut.print(Thread.currentThread());
          traceOut.print(" # ");
          // A null message throws a NullPointerException here.
          traceOut.println(message.toString()); // message is at the end, as it might contain new line characters
        }
      }
    }
  }

  /*
   * To avoid unnecessary creation of a string in the calling class this method accepts multiple objects for a full message.
   */
  public void message(int severity, ILocation loc, Object part1, Object part2) {
    if (levelIsActive(severity, loc)) {
      // Pre-sizes the buffer; a null part adds 4 because StringBuffer appends it as "null".
      // Example: "ab", null gives a capacity of 6 and the text "abnull".
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length());
      // The StringBuffer is passed on as the message and only turned into text by toString at
      // output time.
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object part1, Object part2, Object part3) {
    if (levelIsActive(severity, loc)) {
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length())
              + (part3 == null ? 4 : part3.toString().length());
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2).append(part3);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4) {
    if (levelIsActive(severity, loc)) {
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length())
              + (part3 == null ? 4 : part3.toString().length())
              + (part4 == null ? 4 : part4.toString().length());
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2).append(part3).append(part4);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5) {
    if (levelIsActive(severity, loc)) {
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length())
              + (part3 == null ? 4 : part3.toString().length())
              + (part4 == null ? 4 : part4.toString().length())
              + (part5 == null ? 4 : part5.toString().length());
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2).append(part3).append(part4).append(part5);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {
    if (levelIsActive(severity, loc)) {
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length())
              + (part3 == null ? 4 : part3.toString().length())
              + (part4 == null ? 4 : part4.toString().length())
              + (part5 == null ? 4 : part5.toString().length())
              + (part6 == null ? 4 : part6.toString().length());
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {
    if (levelIsActive(severity, loc)) {
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length())
              + (part3 == null ? 4 : part3.toString().length())
              + (part4 == null ? 4 : part4.toString().length())
              + (part5 == null ? 4 : part5.toString().length())
              + (part6 == null ? 4 : part6.toString().length())
              + (part7 == null ? 4 : part7.toString().length());
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8) {
    if (levelIsActive(severity, loc)) {
      int len = (part1 == null ? 4 : part1.toString().length())
              + (part2 == null ? 4 : part2.toString().length())
              + (part3 == null ? 4 : part3.toString().length())
              + (part4 == null ? 4 : part4.toString().length())
              + (part5 == null ? 4 : part5.toString().length())
              + (part6 == null ? 4 : part6.toString().length())
              + (part7 == null ? 4 : part7.toString().length())
              + (part8 == null ? 4 : part8.toString().length());
      StringBuffer sb = new StringBuffer(len);
      sb.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7).append(part8);
      message(severity, loc, sb);
    }
  }

  public void message(int severity, ILocation loc, Object message, Throwable e) {
    if (levelIsActive(severity, loc)) {
      if (logger != null) {
        logger.message(severity, loc, message, e);
      } else {
        // indent the output according to the severity
        for (int i = 1; i < severity; i++) {
          traceOut.print(' ');
        }
        traceOut.println(message.toString());
        // A null throwable throws a NullPointerException here after the message has already been
        // printed.
        e.printStackTrace(traceOut);
      }
    }
  }

  /**
   * This method is intended for being used when a business relevant message must be written to an additional
   * associated log. Besides the normal logging activity, it writes the message also onto a special, additional business log.
   */
  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object message) {
    if (levelIsActive(severity, loc)) {
      if (logger != null) {
        // Without a logger the id is dropped and only the indented message is written to traceOut.
        logger.logMessage(severity, sapLogMessageId, loc, message);
      } else {
        // indent the output according to the severity
        for (int i = 1; i < severity; i++) {
          traceOut.print(' ');
        }
        traceOut.println(message.toString());
      }
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2) {
    if (levelIsActive(severity, loc)) {
      // As in the message overloads, a null part is written as "null".
      logMessage(severity, sapLogMessageId, loc, String.valueOf(part1) + String.valueOf(part2));
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3) {
    if (levelIsActive(severity, loc)) {
      // The buffer is pre-sized to the exact combined length; parts are converted to text twice.
      StringBuffer sb = new StringBuffer(String.valueOf(part1).length() + String.valueOf(part2).length() + String.valueOf(part3).length());
      sb.append(part1).append(part2).append(part3);
      logMessage(severity, sapLogMessageId, loc, sb);
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4) {
    if (levelIsActive(severity, loc)) {
      StringBuffer sb = new StringBuffer(String.valueOf(part1).length() + String.valueOf(part2).length()
          + String.valueOf(part3).length() + String.valueOf(part4).length());
      sb.append(part1).append(part2).append(part3).append(part4);
      logMessage(severity, sapLogMessageId, loc, sb);
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5) {
    if (levelIsActive(severity, loc)) {
      StringBuffer sb = new StringBuffer(String.valueOf(part1).length() + String.valueOf(part2).length()
          + String.valueOf(part3).length() + String.valueOf(part4).length() + String.valueOf(part5).length());
      sb.append(part1).append(part2).append(part3).append(part4).append(part5);
      logMessage(severity, sapLogMessageId, loc, sb);
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {
    if (levelIsActive(severity, loc)) {
      StringBuffer sb = new StringBuffer(String.valueOf(part1).length() + String.valueOf(part2).length()
          + String.valueOf(part3).length() + String.valueOf(part4).length() + String.valueOf(part5).length()
          + String.valueOf(part6).length());
      sb.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6);
      logMessage(severity, sapLogMessageId, loc, sb);
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {
    if (levelIsActive(severity, loc)) {
      StringBuffer sb = new StringBuffer(String.valueOf(part1).length() + String.valueOf(part2).length()
          + String.valueOf(part3).length() + String.valueOf(part4).length() + String.valueOf(part5).length()
          + String.valueOf(part6).length() + String.valueOf(part7).length());
      sb.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7);
      logMessage(severity, sapLogMessageId, loc, sb);
    }
  }

  public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8) {
    if (levelIsActive(severity, loc)) {
      StringBuffer sb = new StringBuffer(String.valueOf(part1).length() + String.valueOf(part2).length()
          + String.valueOf(part3).length() + String.valueOf(part4).length() + String.valueOf(part5).length()
          + String.valueOf(part6).length() + String.valueOf(part7).length() + String.valueOf(part8).length());
      sb.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7).append(part8);
      logMessage(severity, sapLogMessageId, loc, sb);
    }
  }

  public boolean levelIsActive(int severity, ILocation loc) {
    // The cast needs a PcdLocation and the level is read on every call, so level changes apply to
    // the next message. Level 0 or below turns off everything, because severities start at 1.
    int outputLevel = ((PcdLocation) loc).getOutputLevel();
    return (severity <= outputLevel);
  }// end levelIsActive

  public void severe(ILocation loc, Object message) {
    // The fixed severities 1 to 3 match the names Severe, Warning and Info in getLevelAsInt.
    message(1, loc, message);
  }// end severe

  public void severe(ILocation loc, Object message, Throwable e) {
    message(1, loc, message, e);
  }// end severe

  public void warning(ILocation loc, Object message) {
    message(2, loc, message);
  }// end warning

  public void info(ILocation loc, Object message) {
    message(3, loc, message);
  }// end info

  /**
   * Converts the level parameter (as given in a configuration) to an integer.
   * Lower-case and upper-case letters are treated as the same
   * character. Leading and trailing space characters are ignored. Numbers are
   * limited to the range 1 to 4. If not valid, the INFO level is assumed.
   * 
   * @param aLevel:
   *          the String that shall be resolved to an int value.
   * @return int the level as integer value.
   */
  public int getLevelAsInt(String aLevel) {
    int result;
    // A null argument throws a NullPointerException; only surrounding whitespace is trimmed.
    String level = aLevel.trim();
    try {
      result = Integer.parseInt(level);
      // Numbers are clamped to 1..4: "0" gives 1 and "9" gives 4. A number too big for int is not
      // clamped; it falls to the name check and ends up as 3.
      result = (result >= 1) ? result : 1; // result
                                           // to be
                                           // equal
                                           // or
                                           // higher
                                           // than
                                           // SEVERE.
      result = (result <= 4) ? result : 4;
    } catch (NumberFormatException e) {
      if (level.equalsIgnoreCase(Trace.sSEVERE)) {
        result = 1;
      } else if (level.equalsIgnoreCase(Trace.sWARNING)) {
        result = 2;
      } else if (level.equalsIgnoreCase(Trace.sINFO)) {
        result = 3;
      } else if (level.equalsIgnoreCase(Trace.sDEBUG)) {
        result = 4;
      } else {
        // Unknown text falls back to Info, so a typo in the configuration yields level 3 rather
        // than an error.
        result = 3;
      }
    } // end catch
    return result;
  }

  /**
   * Returns the String representation of the loglevel.
   * 
   * @param level
   *          The integer-level indicating the trace level to convert.
   * @return String representation of the integer level.
   */
  public String getLevelAsString(int level) {
    String result = "";
    switch (level) {
    case 1:
      result = Trace.sSEVERE;
      break;
    case 2:
      result = Trace.sWARNING;
      break;
    case 3:
      result = Trace.sINFO;
      break;
    case 4:
      result = Trace.sDEBUG;
      break;
    default:
      // Values outside 1..4 are clamped before the name lookup: 0 is shown as "Severe" and 7 as
      // "Debug". The recursion ends after one step.
      int trimmedLevel = (level >= 1) ? level
          : 1;
      trimmedLevel = (trimmedLevel <= 4) ? trimmedLevel
          : 4;
      result = getLevelAsString(trimmedLevel);
    }
    return result;
  }

  
  /**
   * Releases the references held by this instance so that they can be
   * garbage collected.
   */
  public void shutdown() {
    // After this, getLocation, updateConfiguration and getConfigurationParameters throw a
    // NullPointerException until an init method runs again; messages fall back to traceOut.
    locations = null;
    config = null;
    logger = null;
  }
  
} // end Trace
