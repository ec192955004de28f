package com.torberel.portal.pcd.gl.admin;

import com.sap.tc.logging.Category;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xml.EscapedString;
import com.torberel.portal.pcd.pl.PcdName;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class is used to trace administration events.
 */
public class AdminTraceability {


  private AdminTraceability() { //not allowing any outside instances
  }


  /**
   * Trace a general event database event
   * @param notifItem
   * @param unitName
   */	
  public static void traceEvent(NotifItem notifItem, PcdName unitName)  {
    // The event is traced only when both the object-class filter and the severity-dependent path
    // filter match.
    String objectClass = notifItem.getObjectClass();
    boolean matchesAFilter = shouldTrace(objectClass, unitName.toString());
    if (matchesAFilter) {
      AdminTraceData atd = new AdminTraceData(notifItem, unitName);
      trace(atd);
    }
  }

 /**
   * Trace any event with content of target database object
   * @param atd
   */
  public static void traceEvent(AdminTraceData atd)  {
    // Bypasses the filters entirely and uses the external logging format.
    trace(atd,atd.getLogSeverity());
  }

  /**
   * Trace a PCD event
   * @param mod
   * @param oClass
   * @param user
   * @param unitName
   * @throws IllegalArgumentException
   */
  public static void traceEvent(String mod, String oClass, String user, PcdName unitName) throws IllegalArgumentException {
    boolean matchesAFilter = shouldTrace(oClass, unitName.toString());
    if (matchesAFilter) {
      AdminTraceData atd = new AdminTraceData(mod, oClass, user, unitName);
      trace(atd);
    }
  }

  /**
   * Evaluates if we should log according to the filter
   * @param oClass
   * @param unitPath
   * @return boolean value
   * @throws IllegalArgumentException
   */
  private static boolean shouldTrace(String oClass, String unitPath) throws IllegalArgumentException {
    // Path filters are checked only after an object class matched; an empty class-filter list
    // therefore traces nothing.
    boolean matchesAFilter = false;
    Collection<StringPatternMatcher> oClassPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityOClassFilter();
    Iterator<StringPatternMatcher> iter = oClassPatternMatchers.iterator();
    // Stops at the first matching pattern.
    while(iter.hasNext() && (!matchesAFilter)){
      StringPatternMatcher currSPM = iter.next();
      if(currSPM.isMatching(oClass)) {
        matchesAFilter = true;
      }
    }

    if (matchesAFilter) {
      // The category's current effective severity picks which path-filter list applies.
      int effectiveSeverity = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityCategory().getEffectiveSeverity();
      // A severity with no case below selects no path list, so nothing is traced.
      matchesAFilter = getIsMatchesFilterPathAccordingToSeverity(effectiveSeverity, unitPath);
    }

    return matchesAFilter;

  }

  /**
   * Performs the majority of the filter evaluation activity
   * @param effectiveSeverity
   * @param unitPath
   * @return true if matches, false otherwise
   * @throws IllegalArgumentException
   */
  private static boolean getIsMatchesFilterPathAccordingToSeverity(int effectiveSeverity,String unitPath) throws IllegalArgumentException {
    boolean matchesAFilter = false;
    Collection<StringPatternMatcher> pathsPatternMatchers = null;
    // Severities 0 and 100 both use the debug path list; any other value not listed traces nothing.
    switch(effectiveSeverity) {
		case 0  : pathsPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityPathsFilterDebug(); break;
		case 200  : pathsPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityPathsFilterPath(); break;
		case 300  : pathsPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityPathsFilterInfo(); break;
		case 400  : pathsPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityPathsFilterWarning(); break;
		case 500  : pathsPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityPathsFilterError(); break;
		case 100  : pathsPatternMatchers = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityPathsFilterDebug(); break;
		default: pathsPatternMatchers = null; break;
    }

    // A missing path list for the chosen severity means nothing is traced.
    if (pathsPatternMatchers != null) {
      Iterator<StringPatternMatcher> iter = pathsPatternMatchers.iterator();
      while(iter.hasNext() && (!matchesAFilter)){
        StringPatternMatcher currSPM = iter.next();
        if(currSPM.isMatching(unitPath)) {
          matchesAFilter = true;
        }
      }
    }
    else {
      matchesAFilter = false;
    }

    return matchesAFilter;
  }


  /**
   * Traces a database event in the detailed event format.
   * @param atd
   */
  private static void trace(AdminTraceData atd) {
	  // With no category configured, the event is dropped without error.
	  Category category = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityCategory();
		if(category != null) {
			String message = parseMessage(atd);
			// Always written at info level regardless of the severity that selected the filter.
			category.infoT(AdminTraceabilityConfiguration.getInstance().getLocation(),message, new Object[0]);
		}
  }

  /**
   * Traces an event in the external logging format.
   * The severity is currently not evaluated.
   * @param atd
   * @param severity
   */
  private static void trace(AdminTraceData atd, int severity) {
		// The severity argument is not used; the message is always written at info level.
		Category category = AdminTraceabilityConfiguration.getInstance().getAdminTraceabilityCategory();
		if(category != null) {
			String message = parseMessageForExternalLogging(atd);
			category.infoT(AdminTraceabilityConfiguration.getInstance().getLocation(),message, new Object[0]);
		}
  }

/**
 * Method to compile message to external log
 * @param atd
 * @return escaped message
 */
  private static String parseMessageForExternalLogging (AdminTraceData atd) {
		// Empty or null source, info and target are replaced with placeholder text so that each
		// bracket is filled; the user is printed as it is.
		StringBuilder message = new StringBuilder(200);
		String applicationSource = atd.getApplicationSource();
		if (applicationSource == null || "".equals(applicationSource))
			applicationSource = "unknown";
		String additionalInfo = atd.getAdditionalInfo();
		if (additionalInfo == null || "".equals(additionalInfo))
			additionalInfo = "No additional info";
		String targetName = atd.getUnitName();
		if (targetName == null || "".equals(targetName))
			targetName  = "unknown";
		message.append("User ["+ atd.getUser() + "] " );
		message.append("performed an [" + atd.getOperation()+ "] operation on target object [");
		message.append(targetName +"]");
		message.append(" in application [" + applicationSource +"]. ");
		message.append("Additional Info: ["+additionalInfo+"].");
		message.append("\n");
		// The whole message, including the trailing newline, is escaped before it is logged.
		return EscapedString.escapeString(message.toString());		
	}


  /**
   * Splits the event message into the following format.
   * Operation: <op>
   * Unit Internal Name: <internal name>
   * Unit Name: <unit name>
   * Object Class: <Object class>
   * Unit Object Class: <Unit Object Class>
   * By User: <user name>
   * List of attributes that were modified.
   * @param atd a AdminTraceData argument
   * @return message with all info about the action needed to be traced
   */
  private static String parseMessage(AdminTraceData atd) {

    StringBuilder message = new StringBuilder(200);
    message.append("\tOperation: ");
    message.append(atd.getOperation());


    // The internal-name line is present only when the trace data carries one.
    String unitInternalName = atd.getUnitInternalName();
    if (unitInternalName != null) {
      message.append("\n\tUnit Internal Name: ");
      message.append(unitInternalName);
    }

    message.append("\n\tUnit Name: ");
    message.append(atd.getUnitName());

    message.append("\n\tObject Class: ");
    message.append(atd.getObjectClass());

    message.append("\n\tUnit Object Class: ");
    message.append(atd.getUnitObjectClass());

    message.append("\n\tBy User: ");
    message.append(atd.getUser());

    // One tab-indented line per modified attribute; the list is absent for events built without
    // ModificationItems.
    if (atd.getAttributes() != null) {
      for (String attribute : atd.getAttributes()) {
        message.append("\n\t");
        message.append(attribute);
      }
    }

    message.append("\n");

    return EscapedString.escapeString(message.toString());
  }

}
