package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.List;
import java.util.Vector;

/**
 * Singleton class to collect all configuration variables for the XFS level of the PCD Generic Layer.
 */
public class XfsConfiguration implements IConfigurable {
	
	/**
	 * The single instance is built eagerly during class loading, so every caller shares one set of
	 * values that updateConfiguration overwrites in place.
	 */
	private static final XfsConfiguration INSTANCE=new XfsConfiguration();
	public static XfsConfiguration getInstance(){
		return INSTANCE;
	}
	private XfsConfiguration(){
		//empty private constructor
	}

	/**
	 * Stays null until setXfsFactory is called; updateConfiguration only pushes the object class
	 * levels to the factory once it is set.
	 */
	private XfsFactory xfsFactory = null;

	// trace ids for XFS Generic Layer

	/** XFS Generic Layer notification, use XFS payload */
	public final static String TRACE_ID_XFS_NOTIFICATION = "Gl.Notification.Xfs";

	/** Registration of XFS Generic Layer notifications. */
	public final static String TRACE_ID_XFS_NOTIFICATION_REGISTRATION = "Gl.Notification.Xfs.Registration";

	/** XFS Generic Layer notification, use basic payload */
	public final static String TRACE_ID_BASIC_NOTIFICATION = "Gl.Notification.Basic";

	/** Trace for the Notification Engine */
	public final static String TRACE_ID_NOTIFICATION_ENGINE = "Gl.Notification.Engine";

	/** Trace for the XFS cache optimizer */
	public final static String TRACE_ID_CACHE_OPTIMIZER = "Gl.Xfs.Cache.Optimizer";

	/**
	 * No Javadoc here; this id feeds xfsSearchLocation.
	 */
	public final static String TRACE_ID_SEARCH = "Gl.Xfs.Search";

	/**
	 * Private, unlike the other trace ids; callers reach the location only through
	 * getDlExpansionLocation.
	 */
	private static final String TRACE_ID_DL_EXPANSION = "Gl.Xfs.DeltalinkExpansion";

	/** basic layer access */
	public final static String TRACE_ID_BASIC_ACCESS = "Gl.Basic.Access";

	/** basic layer connect/disconnect */
	public final static String TRACE_ID_BASIC_CONNECT = "Gl.Basic.Connect";

	/** Location for XFS notification */
	private ILocation xfsNotifLocation;

	/** Location for XFS notification registration */
	private ILocation xfsNotifRegistrationLocation;

	/** Location for basic notification */
	private ILocation basicNotifLocation;

	/** Location for Notification Engine */
	private ILocation notifEngineLocation;

	/** Location for XFS search level */
	private ILocation xfsSearchLocation;

	/** Location for XFS DL expansion level */
	private ILocation xfsDlExpansionLocation;

	/** Location for Basic Layer Access */
	private ILocation basicAccessLocation;

	/** Location for Basic Layer Connect/Disconnect */
	private ILocation basicConnectLocation;

	// constants for repository management properties

	/**
	 * Startup latency of notifications in milliseconds.
	 */
	private static final String NOTIF_LATENCY_KEY = "Pcd.Xfs.Notification.StartupLatency";

	/** default value in case no configuration is available */
	private static final int NOTIF_LATENCY_DEFAULT = 240000;

	/** property (in milliseconds) */
	private int notificationLatency = NOTIF_LATENCY_DEFAULT;

	/**
	 * Heartbeat for HTTP-based notifications.
	 */
	private static final String NOTIF_HEARTBEAT_KEY = "Pcd.Xfs.Notification.Heartbeat";

	/** default value in case no configuration is available */
	private static final int NOTIF_HEARTBEAT_DEFAULT = 3000;

	/** property (in milliseconds) */
	private int notificationHeartbeat = NOTIF_HEARTBEAT_DEFAULT;

	/**
	 * Minimum age of changes sent in HTTP-based notifications.
	 */
	private static final String NOTIF_MINIMUMAGE_KEY = "Pcd.Xfs.Notification.MinimumAge";

	/** default value in case no configuration is available */
	private static final int NOTIF_MINIMUMAGE_DEFAULT = 3000;

	/** property (in milliseconds) */
	private int notificationMinimumAge = NOTIF_MINIMUMAGE_DEFAULT;

	/** Default number for Xfs Search Maximum Count - use in case of illegal search setting */
	private static final String SEARCH_MAXCOUNT_KEY = "Pcd.Xfs.SearchMaxCountDefault";

	/** default value in case no configuration is available */
	private static final long SEARCH_MAXCOUNT_DEFAULT = 0;

	/**
	 * Zero by default, and also the value kept when the configured text is not a valid long.
	 */
	private long searchMaxCount = SEARCH_MAXCOUNT_DEFAULT;

	/** Default number for Xfs Search Maximum Time - use in case of illegal search setting */
	private static final String SEARCH_MAXTIME_KEY = "Pcd.Xfs.SearchMaxTimeDefault";

	/** default value in case no configuration is available */
	private static final int SEARCH_MAXTIME_DEFAULT = 0;

	/**
	 * Zero by default, and also the value kept when the configured text is not a valid int.
	 */
	private int searchMaxTime = SEARCH_MAXTIME_DEFAULT;

	/** determines whether the cache optimizer should be started. */
	private boolean startCacheOptimizer;

	/**
	 * Kept as text because it is handed to getProperty as the fallback and parsed by
	 * Boolean.valueOf.
	 */
	private final static String START_CACHE_OPTIMIZER_DEFAULT = "true";

	private static final String START_CACHE_OPTIMIZER_KEY = "Pcd.Xfs.Cache.StartCacheOptimizer";

	/** this value sets the number of hard references for the XFS cache. */
	private static final String HARD_REFERENCE_LIMIT_KEY = "Pcd.Xfs.Cache.HardReferenceLimit";

	/** default value in case no configuration is available */
	private static final int HARD_REFERENCE_LIMIT_DEFAULT = 1000;

	/** property */
	private int hardReferenceLimit = HARD_REFERENCE_LIMIT_DEFAULT;

	/**
	 * by which TTL values should objects on level 1 be
	 *  filtered in the cache optimization process.
	 */
	private String objectClassLevel1 = null;

	/**
	 * Read without a default, so the level stays null when the key is missing, and
	 * getConfigurationParameters then reports the text "null".
	 */
	private static final String OBJECT_CLASS_LEVEL_1_KEY = "Pcd.Xfs.Cache.ObjectClassLevel1";

	private String objectClassLevel2 = null;

	private static final String OBJECT_CLASS_LEVEL_2_KEY = "Pcd.Xfs.Cache.ObjectClassLevel2";

	private String objectClassLevelMinusOne = null;

	private static final String OBJECT_CLASS_LEVEL_MINUS_ONE_KEY = "Pcd.Xfs.Cache.ObjectClassLevelMinusOne";

	/**
	 * this value sets whether the XFS cache uses hard references only.
	 */
	private static final String CACHE_HARDREF_ONLY_KEY = "Pcd.Xfs.Cache.UseHardReferencesOnly";

	/** default value in case no configuration is available */
	private static final boolean CACHE_HARDREF_ONLY_DEFAULT = false;

	/** property */
	private boolean useHardReferencesForXfsCache = CACHE_HARDREF_ONLY_DEFAULT;

	/** The maximum length of messages that can be sent using the bulk notification method */
    private static final String BULK_NOTIFICATION_MESSAGE_LENGTH_KEY="Pcd.Xfs.BulkNotificationMessageLength";
    
	/** default value in case no configuration is available */
    private static final int BULK_NOTIFICATION_MESSAGE_LENGTH_DEFAULT=500000;
    
    /** property
	 * @optional */
    private int bulkNotificationMessageLength = BULK_NOTIFICATION_MESSAGE_LENGTH_DEFAULT;
    
    /** Controls whether basic personalization objects are used.
     */
    public static final String USE_BASIC_PERS_OBJECTS_KEY="Pcd.Xfs.UseBasicPersonalizationObjects";
    /** default value in case no configuration is available */
    public static final boolean USE_BASIC_PERS_OBJECTS_DEFAULT=true;
    /** property
	 * @optional */
    private boolean useBasicPersObjects=USE_BASIC_PERS_OBJECTS_DEFAULT;

	// end properties

	/* (non-Javadoc)
	 *
	 * @see com.torberel.portal.pcd.config.IConfigurable#getName() */
	public String getName() {
		return "Xfs level of the Pcd Generic Layer";
	}

	/* (non-Javadoc)
	 *
	 * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters() */
	public List getConfigurationParameters() {
		Vector pars = new Vector();

		// Each value is turned into text by concatenating with the empty string; a null object
		// class level shows up as "null".
		pars.add(new Parameter(NOTIF_LATENCY_KEY, notificationLatency + ""));
		pars.add(new Parameter(NOTIF_HEARTBEAT_KEY, notificationHeartbeat + ""));
		pars.add(new Parameter(NOTIF_MINIMUMAGE_KEY, notificationMinimumAge + ""));

		pars.add(new Parameter(SEARCH_MAXCOUNT_KEY, searchMaxCount + ""));
		pars.add(new Parameter(SEARCH_MAXTIME_KEY, searchMaxTime + ""));

		pars.add(new Parameter(START_CACHE_OPTIMIZER_KEY, startCacheOptimizer + ""));
		pars.add(new Parameter(HARD_REFERENCE_LIMIT_KEY, hardReferenceLimit + ""));
		pars.add(new Parameter(OBJECT_CLASS_LEVEL_1_KEY, objectClassLevel1 + ""));
		pars.add(new Parameter(OBJECT_CLASS_LEVEL_2_KEY, objectClassLevel2 + ""));
		pars.add(new Parameter(OBJECT_CLASS_LEVEL_MINUS_ONE_KEY, objectClassLevelMinusOne + ""));
		pars.add(new Parameter(CACHE_HARDREF_ONLY_KEY, useHardReferencesForXfsCache + ""));
        pars.add(new Parameter(BULK_NOTIFICATION_MESSAGE_LENGTH_KEY, bulkNotificationMessageLength + ""));
        pars.add(new Parameter(USE_BASIC_PERS_OBJECTS_KEY, useBasicPersObjects + ""));
        

		return pars;
	}

	/* (non-Javadoc)
	 *
	 * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(IConfiguration) */
	public void updateConfiguration(IConfiguration configuration) {
	    ITrace trace=Pcd.getInstance().getTrace();

	   	// Boolean.valueOf yields false for any text other than "true" in any case, so a misspelled
	   	// value turns the optimizer off instead of falling back to the default.
	   	startCacheOptimizer =
			Boolean.valueOf(configuration.getProperty(START_CACHE_OPTIMIZER_KEY, START_CACHE_OPTIMIZER_DEFAULT)).booleanValue();
		objectClassLevel1 = configuration.getProperty(OBJECT_CLASS_LEVEL_1_KEY);
		objectClassLevel2 = configuration.getProperty(OBJECT_CLASS_LEVEL_2_KEY);
		objectClassLevelMinusOne = configuration.getProperty(OBJECT_CLASS_LEVEL_MINUS_ONE_KEY);

		try {
			// No default is passed to getProperty here, so a missing key relies on
			// Integer.parseInt rejecting null with NumberFormatException, which sets the limit
			// back to 1000.
			hardReferenceLimit = Integer.parseInt(configuration.getProperty(HARD_REFERENCE_LIMIT_KEY));
		} catch (NumberFormatException e) {
			hardReferenceLimit = HARD_REFERENCE_LIMIT_DEFAULT;
		}

		try {
			// Both a missing key and unparsable text end at the default of 240000 ms; negative
			// numbers parse and are kept.
			notificationLatency = Integer.parseInt(configuration.getProperty(NOTIF_LATENCY_KEY, NOTIF_LATENCY_DEFAULT + ""));
		} catch (NumberFormatException e) {
			notificationLatency = NOTIF_LATENCY_DEFAULT;
		}

		try {
			notificationHeartbeat = Integer.parseInt(configuration.getProperty(NOTIF_HEARTBEAT_KEY, NOTIF_HEARTBEAT_DEFAULT + ""));
		} catch (NumberFormatException e) {
			notificationHeartbeat = NOTIF_HEARTBEAT_DEFAULT;
		}
		try {
			notificationMinimumAge = Integer.parseInt(configuration.getProperty(NOTIF_MINIMUMAGE_KEY, NOTIF_MINIMUMAGE_DEFAULT + ""));
		} catch (NumberFormatException e) {
			notificationMinimumAge = NOTIF_MINIMUMAGE_DEFAULT;
		}

		try {
			searchMaxCount = Long.parseLong(configuration.getProperty(SEARCH_MAXCOUNT_KEY, SEARCH_MAXCOUNT_DEFAULT + ""));
		} catch (NumberFormatException e) {
			searchMaxCount = SEARCH_MAXCOUNT_DEFAULT;
		}

		try {
			searchMaxTime = Integer.parseInt(configuration.getProperty(SEARCH_MAXTIME_KEY, SEARCH_MAXTIME_DEFAULT + ""));
		} catch (NumberFormatException e) {
			searchMaxTime = SEARCH_MAXTIME_DEFAULT;
		}

		// As with the optimizer flag, any text other than "true" gives false.
		useHardReferencesForXfsCache =
			Boolean.valueOf(configuration.getProperty(CACHE_HARDREF_ONLY_KEY, CACHE_HARDREF_ONLY_DEFAULT+"")).booleanValue();

        try {
            bulkNotificationMessageLength=Integer.parseInt(configuration.getProperty(BULK_NOTIFICATION_MESSAGE_LENGTH_KEY,BULK_NOTIFICATION_MESSAGE_LENGTH_DEFAULT+""));
        } catch (NumberFormatException e) {
            bulkNotificationMessageLength=BULK_NOTIFICATION_MESSAGE_LENGTH_DEFAULT;
        }

        useBasicPersObjects=
        	Boolean.valueOf(configuration.getProperty(USE_BASIC_PERS_OBJECTS_KEY,USE_BASIC_PERS_OBJECTS_DEFAULT+"")).booleanValue();

        // Pushes the freshly read levels to a factory that is already registered; a factory set
        // later is configured by setXfsFactory.
        if (xfsFactory != null) {
			configureXfsFactory();
		}

		// Trace locations are looked up again on every update, so getters return null before the
		// first update and after shutdown.
		xfsNotifLocation = trace.getLocation(TRACE_ID_XFS_NOTIFICATION);
		xfsNotifRegistrationLocation = trace.getLocation(TRACE_ID_XFS_NOTIFICATION_REGISTRATION);
		basicNotifLocation = trace.getLocation(TRACE_ID_BASIC_NOTIFICATION);
		basicAccessLocation = trace.getLocation(TRACE_ID_BASIC_ACCESS);
		basicConnectLocation = trace.getLocation(TRACE_ID_BASIC_CONNECT);
		notifEngineLocation = trace.getLocation(TRACE_ID_NOTIFICATION_ENGINE);
        xfsSearchLocation=trace.getLocation(TRACE_ID_SEARCH);
        xfsDlExpansionLocation=trace.getLocation(TRACE_ID_DL_EXPANSION);
	}

	/**
	 * Must not run while xfsFactory is null; both callers make sure it is set.
	 */
	private void configureXfsFactory() {
		xfsFactory.setObjectClassLevel1(objectClassLevel1);
		xfsFactory.setObjectClassLevel2(objectClassLevel2);
		xfsFactory.setObjectClassLevelMinusOne(objectClassLevelMinusOne);
	}

	public boolean getStartCacheOptimizer() {
		return startCacheOptimizer;
	}

	public int getHardReferenceLimit() {
		return hardReferenceLimit;
	}

	public String getObjectClassLevel1() {
		return objectClassLevel1;
	}

	public String getObjectClassLevel2() {
		return objectClassLevel2;
	}

	public String getObjectClassLevelMinusOne() {
		return objectClassLevelMinusOne;
	}

	public int getNotificationLatency() {
		return notificationLatency;
	}

	public int getNotificationHeartBeat() {
		return notificationHeartbeat;
	}

	public int getNotificationMinimumAge() {
		return notificationMinimumAge;
	}

	public boolean getUseHardReferencesForXfsCache() {
		return useHardReferencesForXfsCache;
	}

	/**
	 * Configures the new factory straight away from the current values, so a factory registered
	 * after updateConfiguration still gets the object class levels.
	 */
	protected void setXfsFactory(XfsFactory aXfsFactory) {
		xfsFactory = aXfsFactory;
		configureXfsFactory();
	}

	/** Gives default number for search size - to be used in case of an illegal value
	 * set in searches
	 */
	public long getSearchMaxCount() {
		return searchMaxCount;
	}

	/** Gives default number for search duration - to be used in case of an illegal value
	 * set in searches
	 */
	public int getSearchMaxTime() {
		return searchMaxTime;
	}

	/**
	 * Returns the basicNotifLocation.
	 * @return ILocation
	 */
	public ILocation getBasicNotifLocation() {
		return basicNotifLocation;
	}

	/**
	 * Returns the basicAccessLocation.
	 * @return ILocation
	 */
	public ILocation getBasicAccessLocation() {
		return basicAccessLocation;
	}

	/**
	 * Returns the basicConnectLocation.
	 * @return ILocation
	 */
	public ILocation getBasicConnectLocation() {
		return basicConnectLocation;
	}

	/**
	 * Returns the notifEngineLocation.
	 * @return ILocation
	 */
	public ILocation getNotifEngineLocation() {
		return notifEngineLocation;
	}

	/**
	 * Returns the xfsNotifLocation.
	 * @return ILocation
	 */
	public ILocation getXfsNotifLocation() {
		return xfsNotifLocation;
	}

	/**
	 * Returns the xfsNotifRegistrationLocation.
	 * @return ILocation
	 */
	public ILocation getXfsNotifRegistrationLocation() {
		return xfsNotifRegistrationLocation;
	}

	/**
	 * Returns the xfsSearchLocation.
	 * @return ILocation
	 */
	public ILocation getXfsSearchLocation() {
		return xfsSearchLocation;
	}


	/**
	 * gives the DL expansion location
	 * @return ILocation
	 */
	public ILocation getDlExpansionLocation(){
	    return xfsDlExpansionLocation;
	}

    /**
     * returns the maximum length of bulk notifications.
     * @return the maximum message length
     */
    public int getBulkNotificationMessageLength(){
        return bulkNotificationMessageLength;
    }

	/**
	 * @return true if basic personalization objects are used
	 */
	public boolean useBasicPersObjects() {
		return useBasicPersObjects;
	}

	/**
	 * Only some locations and the factory are cleared; the XFS notification, notification
	 * registration, basic connect and DL expansion locations keep their last values until the next
	 * update.
	 */
	public void shutdown(){
		basicNotifLocation=null;
		basicAccessLocation=null;
		notifEngineLocation=null;
		xfsSearchLocation=null;
		xfsFactory=null;
	}

}
