package com.torberel.portal.softcache;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.internal.IJmxProxy;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;

/**
 * This class provides methods for the administration of all caches.
 * It offers a method getNewSoftCachesInstance to get a proprietary cache.
 * 
 * @see ICacheManager
 */
public class SoftCachesAdministration implements ISoftCachesAdministration, IConfigurable,SoftCachesAdministrationMBean {

  /** Config key for tick length */
	private static final String TICK_LENGTH_KEY = "Pcd.SoftCache.OptimizerTickLength";
	/** Default for tick length */
	private static final int TICK_LENGTH_DEFAULT = 300000;
	/** Tick length */
	private int tickLength = TICK_LENGTH_DEFAULT;

	/** Config key wait after start-up */
	private static final String WAIT_AFTER_VM_STARTUP_KEY = "Pcd.SoftCache.OptimizerWaitAfterVmStartup";
	/** Default for wait after start-up */
	private static final int WAIT_AFTER_VM_STARTUP_DEFAULT = 300000;
	/** Wait after start-up */
	private int waitAfterVmStartup = WAIT_AFTER_VM_STARTUP_DEFAULT;

  /** Config key for hard reference limit */
	private static final String HARD_REFERENCE_LIMIT_KEY = "Pcd.SoftCache.HardReferenceLimit";
	/** Default for hard reference limit */
	private static final int HARD_REFERENCE_LIMIT_DEFAULT = 1000;
	/** Hard reference limit */
	private int hardReferenceLimit = HARD_REFERENCE_LIMIT_DEFAULT;

  /** Config key for clean-up interval */
	private static final String CLEAN_INTERVAL_KEY = "Pcd.SoftCache.OptimizerCleanUpInterval";
	/** Default for clean-up interval */
  private static final int CLEAN_INTERVAL_DEFAULT = 120500;
  /** Minimum for clean-up interval */
  private static final int CLEAN_INTERVAL_MINIMUM = 500;
  /** clean-up interval */
  private int cleanInterval = CLEAN_INTERVAL_DEFAULT;
  
  /** Trace ID for clean-up */
	protected static final String TRACE_ID_CLEANUP = "SoftCache.CleanUp";

	/** Trace ID for access-trace */
	protected static final String TRACE_ID_ACCESS = "SoftCache.Access";

  /** Trace ID for cross-server communication */
	public static final String TRACE_ID_CROSSSERVER = "SoftCache.CrossServer";

	/** Singleton instance */
	private static final SoftCachesAdministration INSTANCE = new SoftCachesAdministration();
	/** All generated ISoftCaches objects are stored in this map. */
  public Hashtable weaklyReferencedSoftCaches;
  /** trace */
  private ITrace trace;
  /** location for access trace */
	private ILocation accessLocation;
  private ILocation dumpLocation;
  private INotificationCommunication notificationCommunication;
  private CacheCleaner cacheCleaner;
  private CacheOptimizer cacheOptimizer;
  private IJmxProxy jmxProxy;
	
	/**
	 * Constructor - private. To get a SoftCaches object use
	 * <Code>getNewSoftCachesInstance</Code>. 
	 * 
	 * @see #getNewSoftCachesInstance
	 * @see #isSharedMemoryAvailable
	 */
	private SoftCachesAdministration() {
	}

	/**
	 * This method initializes the object.
	 */
	public void init(ITrace aTrace, IConfigurationService aConfigService, INotificationCommunication aNotificationCommunication, IJmxProxy aJmxProxy) {
    this.weaklyReferencedSoftCaches = new Hashtable();
    this.trace = aTrace;
    this.accessLocation = trace.getLocation(TRACE_ID_ACCESS);
    this.dumpLocation = trace.getLocation("SoftCache.Dumps");
  	this.notificationCommunication = aNotificationCommunication;
    aConfigService.register(this);
    // start new cleaner
    this.cacheCleaner = new CacheCleaner(this, aTrace);
    this.cacheCleaner.start();
    // Without a JMX proxy the caches still work; only the monitoring bean is absent.
    if (aJmxProxy != null) {
    	try {
        this.jmxProxy = aJmxProxy;
    		jmxProxy.registerMBean(this, "CacheMonitor");
   		}
   	  catch (InstanceAlreadyExistsException ex1) {
   		  //delete old mbean and register a new one
  		  try {
  		  	jmxProxy.unregisterMBean("CacheMonitor");
   		    jmxProxy.registerMBean(this, "CacheMonitor");
  		  }
  		  catch (JMException ex2) {
  		    trace.message(3, accessLocation, "[com.torberel.portal.softcache.SoftCachesAdministration] Error occured during start up of PCD Monitoring.");
  		  }
   	  }
  		catch(JMException ex2) {
	    	trace.message(3, accessLocation, "[com.torberel.portal.softcache.SoftCachesAdministration] Error occured during start up of PCD Monitoring.");
		  }
    }
    else{
    	trace.message(4, accessLocation, "[com.torberel.portal.softcache.SoftCachesAdministration] JeeJmxProxy could not be initialized.");
    }
	}

  public synchronized void shutdown() {
  	try {
  		// Both background threads are stopped before the references are cleared; after shutdown
  		// every method that uses trace or the table will throw NullPointerException until init is
  		// called again.
  		this.cacheCleaner.stop();
  		if (this.cacheOptimizer != null) {
  		  this.cacheOptimizer.stop();
  		}
  		if (jmxProxy != null) {
  			jmxProxy.unregisterMBean("CacheMonitor");
  		}
	    this.cacheCleaner = null;
	    this.cacheOptimizer = null;
	  	this.notificationCommunication = null;
	    this.trace = null;
	    this.accessLocation = null;
	    this.weaklyReferencedSoftCaches = null;
	    this.dumpLocation = null;
  	}
	  catch (JMException ex) {
	  	// If unregistering fails, the fields above are not cleared, so trace is still usable here.
	  	trace.message(3, accessLocation, "[com.torberel.portal.softcache.SoftCachesAdministration] Error occured during stop of PCD Monitoring.");
	  }
  }

	/**
	 * @return the unique Instance of this class
	 */
	public static SoftCachesAdministration getInstance() {
		// The single instance is created when the class loads, but stays unusable until init has
		// been called.
		return SoftCachesAdministration.INSTANCE;
	}

	protected void setCacheManagerInCacheOptimizer(ICacheManager cacheManager) {
  	if (cacheOptimizer != null) {
	    this.cacheOptimizer.setCacheManager(cacheManager);
  	}
  	else {
  		// Reached when no instance was created with a cache manager yet, because only that path
  		// creates the optimizer.
  		ILocation resourceLocation = trace.getLocation(TRACE_ID_ACCESS);
  		trace.severe(resourceLocation, "[softcache.SoftCachesAdministration] The cache optimizer is not initialized!");
  	}
  }

	/**
	 * @return the tick length (in ms)
	 */
	public int getTickLength() {
		return tickLength;
	}

	/**
	 * @return the wait after VM start-up time (in ms)
	 */
	public int getWaitAfterVmStartup() {
		return waitAfterVmStartup;
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(com.torberel.portal.pcd.config.IConfiguration)
	 */
	public void updateConfiguration(IConfiguration config) {
	  try {
	  	Object value = config.getProperty(TICK_LENGTH_KEY);
	  	// The property is concatenated with "" before parsing, so a missing (null) value becomes
	  	// the text "null", fails to parse and falls back to the default instead of escaping the
	  	// catch.
	  	this.tickLength = Integer.valueOf(value + "").intValue();
	  }
	  catch (NumberFormatException ex) {
  		this.tickLength = TICK_LENGTH_DEFAULT;
	  }

	  try {
  		// Only NumberFormatException is caught; a property that is not a String would throw
  		// ClassCastException out of this method and skip the remaining keys.
  		this.waitAfterVmStartup = Integer.valueOf(config.getProperty(WAIT_AFTER_VM_STARTUP_KEY)).intValue();
  	}
  	catch (NumberFormatException ex) {
  		this.waitAfterVmStartup = WAIT_AFTER_VM_STARTUP_DEFAULT;
  	}

	  try {
  		this.hardReferenceLimit = Integer.valueOf(config.getProperty(HARD_REFERENCE_LIMIT_KEY)).intValue();
  	}
  	catch (NumberFormatException ex) {
  		this.hardReferenceLimit = HARD_REFERENCE_LIMIT_DEFAULT;
  	}
		
		try {
      this.cleanInterval = Integer.parseInt(config.getProperty(CLEAN_INTERVAL_KEY));
      // Values below 500 ms are raised to 500, so a configured 0 or negative interval yields a 500
      // ms clean-up cycle; an unparsable value yields the default of 120500 ms instead.
      if (this.cleanInterval < CLEAN_INTERVAL_MINIMUM) {
        this.cleanInterval = CLEAN_INTERVAL_MINIMUM;
      }
		}
		catch (NumberFormatException ex) {
			this.cleanInterval = CLEAN_INTERVAL_DEFAULT;
		}
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters()
	 */
	public List getConfigurationParameters() {
    // Capacity 4 matches the four configuration parameters reported.
    Vector result = new Vector(4);
    
    result.add(new Parameter(TICK_LENGTH_KEY, tickLength + ""));
    result.add(new Parameter(WAIT_AFTER_VM_STARTUP_KEY, waitAfterVmStartup + ""));
    result.add(new Parameter(HARD_REFERENCE_LIMIT_KEY, hardReferenceLimit + ""));
    result.add(new Parameter(CLEAN_INTERVAL_KEY, Integer.toString(this.cleanInterval)));
    
    return result;
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.config.IConfigurable#getName()
	 */
	public String getName() {
		return "SoftCache Service";
	}

  /**
   * Factory method for SoftCaches objects. Each calling application has to get its
   * own SoftCaches instance. The SoftCaches instance has to be kept in an attribute of
   * the calling class. If the SoftCaches instance is not used any longer call doCleanUp
   * of this instance.
   * @param 	applicationName an arbitrary identifier, identifying the calling application
   * @return	the SoftCaches object that is used for cache management, or null if
   *          the application already has a live instance
   */
  public synchronized ISoftCaches getNewSoftCachesInstance(String applicationName) {
    WeakReference wr = (WeakReference)this.weaklyReferencedSoftCaches.get(applicationName);
    // One live instance per application name: a second request returns null while the earlier
    // instance is still strongly reachable somewhere; once it has been collected the name can be
    // reused.
    if ((wr != null) && (wr.get() != null)) {
    	return null;
    }

	  SoftCaches theSoftCaches = new SoftCaches(trace, TRACE_ID_ACCESS, applicationName, this, this.notificationCommunication);
    // Only a weak reference is stored, so this table never keeps a SoftCaches object alive; the
    // caller must hold it.
    this.weaklyReferencedSoftCaches.put(applicationName, new WeakReference(theSoftCaches));
    return theSoftCaches;
  }
  
  /* (non-Javadoc)
   * @see com.torberel.portal.softcache.ISoftCachesAdministration#getNewSoftCachesInstance(java.lang.String, com.torberel.portal.softcache.ICacheManager)
   */
  public ISoftCaches getNewSoftCachesInstance(String applicationName, ICacheManager cacheManager) {
    // Unlike the one-argument variant, this method is not synchronized, so two concurrent calls
    // for the same name can both pass this check and the later put replaces the first reference.
    WeakReference wr = (WeakReference)this.weaklyReferencedSoftCaches.get(applicationName);
    if ((wr != null) && (wr.get() != null)) {
      return null;
    }

  	// The optimizer thread is started lazily, only when the first cache manager is supplied, and
  	// then shared by all later instances.
  	if (cacheOptimizer == null) {
      this.cacheOptimizer = new CacheOptimizer(this, trace);
      cacheOptimizer.start();
  	}
  	SoftCaches theSoftCaches = new SoftCaches(trace, TRACE_ID_ACCESS, applicationName, this, this.notificationCommunication, cacheManager);
    this.weaklyReferencedSoftCaches.put(applicationName, new WeakReference(theSoftCaches));
    return theSoftCaches;
  }

  public String getDefaultTraceId() {
  	return TRACE_ID_ACCESS;
  }

  /**
   * Release and remove all instances in all caches of all applications.
   */
  public synchronized void releaseAllItems() {
    // Iterates over a copy of the keys because entries whose application was garbage collected are
    // removed from the live table inside the loop.
    Hashtable tableClone = (Hashtable)this.weaklyReferencedSoftCaches.clone();
    
    Enumeration keyEnum = tableClone.keys();
    while (keyEnum.hasMoreElements()) {
      String key = (String)keyEnum.nextElement();
      // Looks up the live table, not the clone; this holds only because the method is synchronized
      // with the other writers that take the lock.
      WeakReference wr = (WeakReference)this.weaklyReferencedSoftCaches.get(key);
      SoftCaches softCaches = (SoftCaches)wr.get();
      if (softCaches != null) {
      	softCaches.releaseAllItems();
      }
      else {
      	// clean up (we have an invalid weak reference)
      	this.weaklyReferencedSoftCaches.remove(key);
      }
    }

    if (trace.levelIsActive(4, accessLocation)) {
      // At level 4 an exception is attached only so the trace records the stack of the caller that
      // cleared everything; nothing failed.
      trace.message(4, accessLocation, "[com.torberel.portal.softcache.SoftCachesAdministration] All instances from all caches removed.", new Exception("No error, just for logging!"));
    }
    else  if (trace.levelIsActive(3, accessLocation)) {
      trace.message(3, accessLocation, "[com.torberel.portal.softcache.SoftCachesAdministration] All instances from all caches removed.");
    }
  }

  /**
   * Callback method for the notification receiver. It removes and/or notifies the
   * given object in the local cache of the given application and the given cache ID.
   * 
   * @param 	actionType			action type 
   * @param 	pApplicationName	the application's name
   * @param 	pCacheId					the cache-id
   * @param 	pObjectKey				the object's key
   * @param 	applMessage				the application message passed on notification
   * 
   */
	public void handleNotification(int actionType, String pApplicationName, String pCacheId, String pObjectKey, String applMessage) {
    ILocation crossServerLocation = trace.getLocation(TRACE_ID_CROSSSERVER);
    // actionType indexes actionTypeDescr directly, so a value outside that array throws before any
    // lookup is done.
    trace.message(3, crossServerLocation, "[softcache.Administration] Received message \"", ISoftCache.actionTypeDescr[actionType], "\" for: Application=\"", pApplicationName, "\", Cache-ID=\"", pCacheId, "\", Object-key=\"", pObjectKey + "\". ");
    
    WeakReference wref = (WeakReference)this.weaklyReferencedSoftCaches.get(pApplicationName);
    if (wref != null) {
      SoftCaches softCaches = (SoftCaches)wref.get();
      if (softCaches != null) {
      	Object cacheId = null, objectKey = null;
      	// With a key factory the transmitted string keys are mapped back to the application's own
      	// key objects; otherwise the strings are used as keys unchanged.
      	if (softCaches.keyFactory != null) {
      	  cacheId = softCaches.keyFactory.getCacheId(pCacheId);
      	  objectKey = softCaches.keyFactory.getObjectId(pObjectKey);
      	}
      	else {
      		cacheId = pCacheId;
      		objectKey = pObjectKey;
      	}
      	SoftCache softCache = (SoftCache)softCaches.getCache(cacheId, false);
      	if (softCache != null) {
      		// Notifications for objects not present locally are only traced; 0 removes, 1
      		// notifies, 2 does both, and any other action type is ignored.
      		if (softCache.get(objectKey) == null) {
            trace.message(4, crossServerLocation, "[softcache.Administration] Did not find the specified object: \"", objectKey, "\". ");
      		}
      		else if (actionType == 0) {
            softCache.remove(objectKey);
      		}
      		else if (actionType == 1) {
      			softCache.notify(applMessage, objectKey);
      		}
      		else if (actionType == 2) {
      			softCache.removeAndNotify(applMessage, objectKey);
      		}
      	}
      	else {
          trace.message(4, crossServerLocation, "[softcache.Administration] Did not find the cache for the specified cacheId: \"", pCacheId, "\". ");
      	}
      }
      else {
        // object was garbage collected, remove reference
        trace.message(4, crossServerLocation, "[softcache.Administration] Did not find the target application (2): \"", pApplicationName, "\". ");
        // The application's instance was collected, so its stale entry is dropped here.
        this.weaklyReferencedSoftCaches.remove(pApplicationName);
      }
    }
    else {
      trace.message(4, crossServerLocation, "[softcache.Administration] Did not find the target application (1): \"", pApplicationName, "\". ");
    }
	}
  
	public void notifyNow() {
		this.notificationCommunication.notifyNow();
	}
	
	public void triggerNotifyNow() {
		this.notificationCommunication.triggerNotifyNow();
	}
	
	/**
	 * Method <CODE>getCleanInterval</CODE> returns the value of the clean 
   * interval used by the cache cleaning timer.
	 *
	 * @return   a <CODE>int</CODE> value
	 */
	public int getCleanInterval() {
		return this.cleanInterval;
	}
	
  /**
   * Timer called cleanup of all registered SoftCaches objects.
   */
  public void doCleanUp() {
    // do the clean up
    ILocation loc = trace.getLocation(TRACE_ID_CLEANUP);
    long begin = System.currentTimeMillis();
    // A copy is iterated so that caches being registered or removed concurrently do not disturb
    // the enumeration; a failure in one instance is traced and the others are still cleaned.
    Hashtable tableClone = (Hashtable)this.weaklyReferencedSoftCaches.clone();
    Iterator it = tableClone.values().iterator();
    while (it.hasNext()) {
      try {
        Reference ref = (Reference)it.next();
        SoftCaches softCachesInstance = (SoftCaches)ref.get();
        if (softCachesInstance != null) {
          softCachesInstance.doCleanUp();          
        }
      } 
      catch (Exception ex) {
      	trace.severe(loc, "[SoftCachesAdministration.doCleanup] Cleanup failed for a SoftCaches instance!", ex);
      }
    }
    trace.info(loc, "[SoftCachesAdministration.doCleanup] Cleanup took " + (System.currentTimeMillis()-begin) + "ms.");
  }
  
	/**
	 * @return always false
	 */
	public boolean isSharedMemoryAvailable() {
		return false;
	}

	public Object getServiceInfo() {
		return this.weaklyReferencedSoftCaches;
	}
	
	public String getSoftCachesApplicationNames(){
		Enumeration en = weaklyReferencedSoftCaches.keys();
		StringBuffer appNames = new StringBuffer();
		while (en.hasMoreElements()) {
			// Every name, including the last, is followed by a comma; an empty table gives an
			// empty string.
			appNames.append(en.nextElement().toString()+",");
		}
		return appNames.toString();
	}
	
	public SoftCacheStatistic getCummulatedNumberOfSoftCacheStatistic(String applicationName)
	{
		// Returns null for an unknown or collected application; the statistic getters below then
		// throw NullPointerException rather than report zero.
		SoftCaches softCaches = getSoftCaches(applicationName);
		if(softCaches !=null){
			return softCaches.getCummulatedNumberOfSoftCacheStatistic();
		}
		return null;
	}
	
	public long getNumberOfCacheHits(String applicationName){		
		return getCummulatedNumberOfSoftCacheStatistic(applicationName).getNumberOfCacheHits();
	}
	
	public long getNumberOfCacheRequests(String applicationName){		
		return getCummulatedNumberOfSoftCacheStatistic(applicationName).getNumberOfCacheRequests();
	}
	
	public long getNumberOfInvalidatedObjects(String applicationName){
		return getCummulatedNumberOfSoftCacheStatistic(applicationName).getNumberOfInvalidatedObjects();		
	}

	public long getNumberOfEvictedObjects(String applicationName){
		return getCummulatedNumberOfSoftCacheStatistic(applicationName).getNumberOfEvictedObjects();
	}
	
	/**
	 * Method <CODE>getSize</CODE> returns the size of cache
	 *
	 * @return   a <CODE>int</CODE> value
	 */
	public int getSize(String applicationName){		
		return getCummulatedNumberOfSoftCacheStatistic(applicationName).getSize();
	}

	public int getHitRatio(String applicationName){		
		return getCummulatedNumberOfSoftCacheStatistic(applicationName).getHitRatio();
	}
	
	private SoftCaches getSoftCaches(String applicationName)
	{
    WeakReference wr = (WeakReference)this.weaklyReferencedSoftCaches.get(applicationName);
    SoftCaches result = null;
    if (wr != null) {
      result = (SoftCaches)wr.get();
  	}
    return result;
	}
	/**
	 * The return value is always 0, whether or not the application was found.
	 */
	public int resetCounters(String applicationName) {
		SoftCaches softCaches = getSoftCaches(applicationName);
		if(softCaches!=null){
			softCaches.resetCounter();
		}
		return  0;
	}

	public int dumpCacheKeys(String applicationName) {
		SoftCaches softCaches = getSoftCaches(applicationName);
		if(softCaches!=null){
			softCaches.traceAllKeys(dumpLocation);
		}
		return  0;
	}
}
