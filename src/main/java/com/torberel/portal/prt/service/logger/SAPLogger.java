package com.torberel.portal.prt.service.logger;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Container for the locations and the categories of the logging framework that are used in the
 * portal runtime.
 */
public class SAPLogger
{
	/**
	 * Portal root prefix to be used in the <code>Location</code> definitions.
	 * Corresponds to the <code>com.sap.portal.</code> package. 
	 */
	public final static String PORTAL_LOCATION_PREFIX = "com.sap.portal.";
	/**
	 * Every PRT location name below is built on this prefix, so all of them sit under the
	 * com.sap.portal.prt subtree of PORTAL_LOCATION_PREFIX. Changing it renames every location at
	 * once.
	 */
	private final static String PRT_LOCATION_PREFIX = "com.sap.portal.prt.";

	/**
	 *	Location ID related to the portal request logging
	 */
	private final static String PRT_LOCATION_REQUEST = PRT_LOCATION_PREFIX + "request";
	
	/**
	 *	Location for Hooks package
	 */
	private final static String PRT_LOCATION_HOOKS = PRT_LOCATION_REQUEST + ".hooks";
	/**
	 *	Location for POM package
	 */
	private final static String PRT_LOCATION_POM = PRT_LOCATION_REQUEST + ".pom";
	/**
	 *	Location for Events package
	 */
	private final static String PRT_LOCATION_EVENTS = PRT_LOCATION_REQUEST + ".events";
	/**
	 *	Location for Cache package
	 */
	private final static String PRT_LOCATION_CACHE = PRT_LOCATION_REQUEST + ".cache";

	/**
	 *	Location for Cache/Persistency for package
	 */
	private final static String PRT_LOCATION_CACHE_PERSISTENCY = PRT_LOCATION_REQUEST + ".cache.persistency";

	/**
	 *	Location for Dispatcher package
	 */
	private final static String PRT_LOCATION_DISPATCHER = PRT_LOCATION_PREFIX + "dispatcher";
	/**
	 *	Location for Extension package
	 */
	private final static String PRT_LOCATION_EXTENSION = PRT_LOCATION_PREFIX + "runtime.extension";
	/**
	 *	Location for Resource package
	 */
	private final static String PRT_LOCATION_RESOURCE = PRT_LOCATION_PREFIX + "runtime.resource";

	//===================================================================================
	// PRT related locations
	
	/**
	 *	Location ID related to the portal request async logging
	 */
	private final static String PRT_LOCATION_ASYNC = PRT_LOCATION_REQUEST + ".async";
	/**
	 *	Location ID related to the portal runtime logging
	 */
	private final static String PRT_LOCATION_RUNTIME = PRT_LOCATION_PREFIX + "runtime";
	/**
	 *	Location ID related to broker logging
	 */
	private final static String PRT_LOCATION_BROKER = PRT_LOCATION_PREFIX + "runtime.broker";
	/*
	 *	Location ID related to loader logging
	 */
	private final static String PRT_LOCATION_LOADER = PRT_LOCATION_PREFIX + "runtime.loader";
	/**
	 *	Location ID related to services logging
	 */
	private final static String PRT_LOCATION_SERVICES = PRT_LOCATION_PREFIX + "runtime.services";
	/**
	 *	Location ID related to facilities logging
	 */
	private final static String PRT_LOCATION_FACILITIES = PRT_LOCATION_PREFIX + "runtime.services.facilities";
	/**
	 *	Location ID related to servlet_jsp logging
	 */
	private final static String PRT_LOCATION_SERVLET_JSP = PRT_LOCATION_PREFIX + "runtime.servlet_jsp";
	/**
	 *	Location ID related to deployment logging
	 */
	private final static String PRT_LOCATION_DEPLOYMENT = PRT_LOCATION_PREFIX + "runtime.deployment";
	/**
	 *	Location ID related to naming logging
	 */
	private final static String PRT_LOCATION_NAMING = PRT_LOCATION_PREFIX + "naming";
	/**
	 *	Location ID related to notification logging
	 */
	private final static String PRT_LOCATION_NOTIFICATION = PRT_LOCATION_PREFIX + "notification";
	/**
	 *	Location ID related to cluster information logging
	 */
	private final static String PRT_LOCATION_CLUSTERINFORMATION = PRT_LOCATION_PREFIX + "clusterinformation";

	/**
	 *	Location ID related to PAR migration logging
	 */
	private final static String PRT_LOCATION_PARMIGRATION = PRT_LOCATION_PREFIX + "parmigration";
	/**
	 *	Location ID related to connection logging
	 */
	private final static String PRT_LOCATION_CONNECTION = PRT_LOCATION_PREFIX + "connection";

	/**
	 *	Location ID related to prtSystem logging
	 */
	private final static String PRT_LOCATION_PRTSYSTEM = PRT_LOCATION_PREFIX + "prtsystem";

	/**
	 *	The location for the portal request logging category
	 *	<code>com.sap.portal.prt.request.async</code>. 
	 */
	public final static Location LOC_ASYNC = Location.getLocation(PRT_LOCATION_ASYNC);
	/**
	 *	The location for the portal request logging category <code>com.sap.portal.prt.request</code>.
	 */
	public final static Location LOC_REQUEST = Location.getLocation(PRT_LOCATION_REQUEST);
	
	/**
	 *	The location for the portal request logging category
	 *	<code>com.sap.portal.prt.request.hooks</code>.
	 */
	public final static Location LOC_HOOKS = Location.getLocation(PRT_LOCATION_HOOKS);
	
	/**
	 *	The location for the portal request logging category
	 *	<code>com.sap.portal.prt.request.pom</code>.
	 */
	public final static Location LOC_POM = Location.getLocation(PRT_LOCATION_POM);
	
	/**
	 *	The location for the portal request logging category
	 *	<code>com.sap.portal.prt.request.events</code>.
	 */
	public final static Location LOC_EVENTS = Location.getLocation(PRT_LOCATION_EVENTS);

	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.request.cache</code>.
	 */
	public final static Location LOC_CACHE = Location.getLocation(PRT_LOCATION_CACHE);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.request.cache.persistency</code>.
	 */
	public final static Location LOC_CACHE_PERSISTENCY = Location.getLocation(PRT_LOCATION_CACHE_PERSISTENCY);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.dispatcher</code>.
	 */
	public final static Location LOC_DISPATCHER = Location.getLocation(PRT_LOCATION_DISPATCHER);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.extension</code>.
	 */
	public final static Location LOC_EXTENSION = Location.getLocation(PRT_LOCATION_EXTENSION);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.resource</code>.
	 */
	public final static Location LOC_RESOURCE = Location.getLocation(PRT_LOCATION_RESOURCE);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime</code>.
	 */
	public final static Location LOC_RUNTIME = Location.getLocation(PRT_LOCATION_RUNTIME);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.broker</code>.
	 */
	public final static Location LOC_BROKER = Location.getLocation(PRT_LOCATION_BROKER);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.loader</code>.
	 */
	public final static Location LOC_LOADER = Location.getLocation(PRT_LOCATION_LOADER);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.services</code>.
	 */
	public final static Location LOC_SERVICES = Location.getLocation(PRT_LOCATION_SERVICES);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.services.facilities</code>.
	 */
	public final static Location LOC_FACILITIES = Location.getLocation(PRT_LOCATION_FACILITIES);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.servlet_jsp</code>.
	 */
	public final static Location LOC_SERVLET_JSP = Location.getLocation(PRT_LOCATION_SERVLET_JSP);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.runtime.deployment</code>.
	 */
	public final static Location LOC_DEPLOYMENT = Location.getLocation(PRT_LOCATION_DEPLOYMENT);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.naming</code>.
	 */
	public final static Location LOC_NAMING = Location.getLocation(PRT_LOCATION_NAMING);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.notification</code>.
	 */
	public final static Location LOC_NOTIFICATION = Location.getLocation(PRT_LOCATION_NOTIFICATION);

	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.clusterinformation</code>.
	 */
	public final static Location LOC_CLUSTERINFORMATION = Location.getLocation(PRT_LOCATION_CLUSTERINFORMATION);

	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.parmigration</code>.
	 */
	public final static Location LOC_PARMIGRATION = Location.getLocation(PRT_LOCATION_PARMIGRATION);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.connection</code>.
	 */
	public final static Location LOC_CONNECTION = Location.getLocation(PRT_LOCATION_CONNECTION);
	
	/**
	 *	The location for the portal logging category
	 *	<code>com.sap.portal.prt.prtsystem</code>.
	 */
	public final static Location LOC_PRTSYSTEM = Location.getLocation(PRT_LOCATION_PRTSYSTEM);
	
	/**
	 * Location ID for NWA logging: com.sap.portal.prt.nwa.
	 */
	private final static String PRT_LOCATION_NWA = PRT_LOCATION_PREFIX + "nwa";
	/**
	 * The location for the portal logging category com.sap.portal.prt.nwa.
	 */
	public final static Location LOC_NWA = Location.getLocation(PRT_LOCATION_NWA);

	/**
	 * The category for server internal messages, i.e. error messages.
	 */
	public final static Category CAT_SERVER =  Category.SYS_SERVER;

	/**
	 * Represents SEVERITY_ERROR.
	 */
	public final static int SEV_ERROR =  500;
	
	/**
	 * Represents SEVERITY_WARNING.
	 */
	public final static int SEV_WARNING =  400;
	
	/**
	 * Represents SEVERITY_INFO.
	 */
	public final static int SEV_INFO =  300;
	
	/**
	 * Represents SEVERITY_DEBUG.
	 */
	public final static int SEV_DEBUG =  100;

	
	/**
	 * Returns true if <code>level</code> is the same as or higher than the effective severity
	 * of the location. 
	 * Use this method instead of Location.isXXXEnabled() methods.
	 * @param location - the location to be checked for effective severity  
	 * @param level - the level to be compared with
	 * @return true if the given level is the same or higher than the effective severity of the location
	 */
	public static boolean isLevelActive(final Location location, int level)
	{
		// The comparison is numeric, so a higher SEV_ value means more severe. For example,
		// SEV_WARNING (400) is active when the effective severity is 400 or lower, but not when it
		// is 500.
		return (level>=location.getEffectiveSeverity());
	}

}
