package com.torberel.portal.navigation;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Main class of the Hashing Services module.
 *  Manages creating a hashed value of a given URL and retrieval of a 
 *  hashed value. 
 *  It provides both a locale cache and a shared cache (DB) of hashed values.
 */

public class HashingServices {
	/**
	 * Shared by every instance, so all of them trace to the same location and category.
	 */
	private static PPLogger mm_logger = new PPLogger("/Server",
													 "com.sap.portal.navigation.services");
	/**
	 * A static lock shared by every instance; it only serializes the eviction pass, while single
	 * map operations rely on the synchronized map itself.
	 */
	private static Object updateLoadedURLsSem = "updateLoadedURLsSem";
	/**
	 * Holds both directions in one map: original to hashed and hashed to original, so each URL
	 * costs up to two entries against the size limit.
	 */
	private Map loadedURLs;
	private int mm_maxHashedUrlsInMem = 80000;
	private int mm_numOfHashedUrlsToDel = 10000;
	private IPrincipal technicalUser = null;
	private MessageDigest messageDigest = null;

    public static final String USE_HASH_PROPERTY = "use.hashed.urls";
    public static final String MAX_HASH_MEM_ENTRIES = "Hashed URL's maximum memory entries";
    public static final String NUM_OF_HASH_ENTRIES_TO_DEL = "Hashed URL's number of entries to delete when reached maximum size";
	/**
	 * Static and set by the first instance whose init reaches it; later instances reuse it.
	 */
	private static HashingServicesDBHandler hashingServicesDBHandler;

	/**
	 * Constructor. 
	 */
	public HashingServices () {
		init();
	}
	
	/**
	 * Makes a unique hashed value out of the given original value.
	 * If a hashed value of such original value was created by this object before,
	 * then return the previously created hashed value. Otherwise, create a new hashed value, register it
	 * in the local cache and in the persistent one.
	 * 
	 * @param originalValue
	 * value of which a correlated hashed value is requested.
	 * 
	 * @param persistData
	 * not used.
	 * @return
	 * the hashed value, prefixed with "navurl://".
	 */
	public String getHashedValue(String originalValue, boolean persistData) {
		mm_logger.trace(TracingConsts.DEBUG, "getHashedValue", "Getting hashed value for:{0}", originalValue);
		
		String hashedValue = _getFromLocalMemory(originalValue);
		
		// An empty cached value is treated like a miss and recomputed.
		if (hashedValue == null || hashedValue.length() == 0) { // URL not found in local memory, so compute its hashed value.
			hashedValue = getHashedValue(originalValue);
			_addToLocalMemory(originalValue, hashedValue);
			// The reverse entry is added only if the hash is not yet a key, so an existing
			// hashed-to-original mapping is never overwritten.
			if (_getFromLocalMemory(hashedValue) == null) {
				_addToLocalMemory(hashedValue, originalValue);
			}
			// Called on every local miss; the insert itself is skipped when the DB already holds
			// this hash.
			_addHashedValueToDB(hashedValue, originalValue);
		}
		
		// The prefix is what getOriginalValue checks for; callers must pass the returned form back
		// unchanged.
		return "navurl://" + hashedValue;	
	
	}
	
	/**
	 * Returns the original value out of a given hashed value.
	 * 
	 * @param hashedValue
	 * the hashed value, prefixed with "navurl://".
	 * @param persistData
	 * not used.
	 * @return
	 * the original value that is correlated with the given 'hashedValue',
	 * retrieved from the local cache or the DB.
	 * If 'hashedValue' has no "navurl://" prefix, it is returned unchanged.
	 * Otherwise, if no original value is found, null is returned.
	 */
	public String getOriginalValue(String hashedValue, boolean persistData) {
		mm_logger.trace(TracingConsts.DEBUG, "getOriginalValue", "Getting original value for:{0}", hashedValue);
		String originalValue = hashedValue; // assign default hashed value.
		// Null, empty or unprefixed input skips both lookups and is returned as given.
		if (hashedValue != null && hashedValue.length() > 0 && hashedValue.startsWith("navurl://")) {
			String hashedValueWithoutPrefix = hashedValue.substring("navurl://".length());
			originalValue = _getFromLocalMemory(hashedValueWithoutPrefix);
			if (originalValue == null) { // URL not found in local memory, so get the original URL from the URL table.
				originalValue = _getOriginalValueFromDB(hashedValueWithoutPrefix);
				if (originalValue != null) {
					// Only the hashed-to-original direction is cached here, since only that was
					// looked up.
					_addToLocalMemory(hashedValueWithoutPrefix, originalValue);
				}
			}
		}
		
		return originalValue;
	}
	
	/**
	 * Returns a hashed value out of a given original str.
	 * 
	 * @param originalValue
	 * an original value
	 * @return
	 * a hashed value correlated with the given 'originalValue'.
	 */
	public final String getHashedValue(String originalValue) {
		// Interned so equal hashes share one String instance, which matches the interning in
		// _addToLocalMemory.
		return HashingUtil.getHashedValue(originalValue).intern();
	}
	
	/**
	 * Returns all the hashedValues from the DB.
	 * 
	 * @param user
	 * not used.
	 * @return
	 * a map containing hashed values as keys and their correlated 
	 * original values as values.
	 */
	public Map getAllHashedValues(IPrincipal user) {
		Map retMap = new HashMap();
		try {
			// If the DB call throws, the empty map created above is returned instead.
			retMap = hashingServicesDBHandler.getAllHashedValues();
		}
		catch (Exception e) {
			mm_logger.traceThrowableT(TracingConsts.DEBUG, "HashingServices:getAllHashedValues", e);
		}
		
		return retMap;
	}

	/**
	 * Synchronize the shared cache of hashed values (DB) with the navigation service.
	 * Get each nav name from the DB, check if it still resolves to a navigation node and if not delete its entry from this hashing service
	 * DB.
	 * 
	 * @param request
	 * not used.
	 */
	public void synchronizeHashedValues (IPortalComponentRequest request) {
		try {
			List names = hashingServicesDBHandler.getAllHashedNames();
			INavigationService navService = (INavigationService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
			String name;
			Iterator iter = names.iterator();
			while (iter.hasNext()) {
				name = (String)iter.next();
				String navName = "navurl://" + name;
				// Nodes are resolved as the technical user, so the result does not depend on the
				// caller's permissions.
				if (navService.getNode(_getEnvironment(), navName) == null) {
					// Deletes only from the DB; entries already in local memory stay until
					// evicted.
					hashingServicesDBHandler.deleteHashedValue(name);
				}
			}
		}
		catch (Exception e) {
			mm_logger.traceThrowableT(TracingConsts.DEBUG, "HashingServices:synchronizeDB", e);						
		}
	}
	
	private Hashtable _getEnvironment() {
		Hashtable environment = new Hashtable();
		environment.put("NavigationPrincipal", _getTechnicalUser());
		return environment;
	}
	
	/**
	 * Removes all values from the DB.
	 * 
	 * @param user
	 * not used.
	 */
	public void clearDB(IPrincipal user) {
		hashingServicesDBHandler.clearDB();
	}

	/**
	 * Retrieves the value stored for the given key in the loaded URLs.
	 * @param 	key - an original or hashed value
	 * @return	the correlated value, or null if none is stored
	 */
	private String _getFromLocalMemory (String key) {
		String value = null;
		Object valueObj = loadedURLs.get(key);
		if (valueObj != null) {
			value = (String)valueObj;
		}
		return value;
	}
	
	/**
	 * Adds a key/value pair to the loaded URLs, removing a batch of entries first
	 * when the maximum size is reached.
	 * @param 	key 	- an original or hashed value
	 * @param 	value	the correlated value
	 */
	private void _addToLocalMemory(String key, String value) {
    	mm_logger.trace(TracingConsts.DEBUG, "_addToLocalMemory", "Adding key: {0}, value:{1} to DB.", key, value);
    	// Checked once without the lock to avoid locking on every add, then again inside, so two
    	// threads reaching the limit together do not both evict a batch.
    	if (loadedURLs.size() >= mm_maxHashedUrlsInMem) {
    		synchronized (updateLoadedURLsSem) {
    			if (loadedURLs.size() >= mm_maxHashedUrlsInMem) {
    				Set keySet = loadedURLs.keySet();
    				if (keySet != null) {
    					synchronized (loadedURLs) {
    					Iterator iter = keySet.iterator();
    					// Removes the first entries in HashMap iteration order, which is not
    					// insertion or age order; a batch may split a pair, leaving one direction
    					// cached without the other.
    					for (int i = 0; i<mm_numOfHashedUrlsToDel && iter.hasNext(); i++) {
    						try {
    							iter.next();
    							iter.remove();
    						}
    						catch (Exception e) {
    							mm_logger.trace(TracingConsts.DEBUG, "_addToLocalMemory", "Error while trying to remove key");
    						}
    					}
    					}
    				}
    			}
    		}
    	}
		// The put happens outside the lock, so the map can briefly exceed the limit by a few
		// concurrent adds.
		loadedURLs.put(key.intern(), value.intern());
	}

	/**
	 * Return the original value of the given hashed value.
	 * @param hashedValue
	 * the hashed value, without prefix.
	 * @return
	 * the original value from the DB, or null if not found.
	 */
	private String _getOriginalValueFromDB(String hashedValue) {
		String originalValue = null;
	    
	    try {
			originalValue = hashingServicesDBHandler.getOriginalURL(hashedValue); 
	    }
	    catch (Exception e) {
	    	mm_logger.traceThrowableT(TracingConsts.DEBUG, "HashingServices:_getOriginalValueFromDB", e);				
	    }
	    return originalValue;
	}
	
    private void _addHashedValueToDB (String key, String value) {
		mm_logger.trace(TracingConsts.DEBUG, "_addHashedValueToDB", "Adding key: {0}, value:{1} to DB.", key, value);
    	// A DB read before each insert keeps one row per hash; a failed read returns null, and the
    	// insert is then still attempted.
    	if (_getOriginalValueFromDB(key) == null) { // add to table only if value doesn't already exist
    		hashingServicesDBHandler.insertHashedValue(key, value);
    	}
	}
	
	/**
	 * Initialize the class.
	 */
	public final void init() {
		// create the map:
	    loadedURLs = Collections.synchronizedMap(new HashMap(50000));  // use reasonably-sized synchronized map
	    try {
		    // The digest object is kept here but getHashedValue delegates to HashingUtil.
		    messageDigest = MessageDigest.getInstance("MD5");
		    // The handler is created once per class, not per instance.
		    if (hashingServicesDBHandler == null) {
		    	hashingServicesDBHandler = HashingServicesDBHandler.getInstance();
		    }
		    // no need to preload, instead cache when needed
	    }
		catch (Exception e) {
	    	mm_logger.traceThrowableT(TracingConsts.DEBUG, "HashingServices:init message digest", e);			
		}
	}
	
	private IPrincipal _getTechnicalUser()
	{
		mm_logger.trace(TracingConsts.DEBUG, "HashingServices",
						"_getTechnicalUser Starts");
		// Lazily resolved; a null result is not cached, so each call retries the lookup until it
		// succeeds.
		if (technicalUser == null) {
			technicalUser = (IPrincipal)_initTechnicalUser();
		}

		mm_logger.trace(TracingConsts.DEBUG, "HashingServices",
										 "_getTechnicalUser End");
		return technicalUser;
	}

	private Object _initTechnicalUser()
	{
		mm_logger.trace(TracingConsts.DEBUG, "HashingServices",
										"_initTechnicalUser. Starts");
		Object serviceUser = null;
	
		{
			try
			{
				
				
			 // Runs with this code's own privileges so the service-user lookup does not depend on
			 // the permissions of the calling code.
			 serviceUser = AccessController.doPrivileged(                                       new PrivilegedExceptionAction() 
		                                        {
                                               public Object run() throws UMException 
                                               {
												   IServiceUserFactory fact = UMFactory.getServiceUserFactory();
												   Object obj = fact.getServiceUser("pcd_service");
                                                   mm_logger.trace(TracingConsts.DEBUG, "HashingServices",
													   				"_initTechnicalUser. Return from inner class", "");
												   
                                                   return obj;							
												   
                                               }
								 		   });
				if (serviceUser != null) {
					mm_logger.trace(TracingConsts.DEBUG, "HashingServices",
									"_initTechnicalUser. End, service user is: {0}",
									serviceUser.toString());
					return serviceUser;
				}
			}
			catch (PrivilegedActionException e)
			{
				mm_logger.traceThrowableT(TracingConsts.DEBUG, "HashingServices",
									 e, "getPersonalizedInitialContext Failure: AbstractSLService.getTechnicalUser");
			}

		}
		mm_logger.trace(TracingConsts.DEBUG, "HashingServices",
									"_initTechnicalUser Ends returns null");
		return null;
	
	}	

	public void setMaxHashMemEntries(String maxHashedUrlsInMemProp) {
		int maxHashedUrlsInMem = 0;
		try {
			 maxHashedUrlsInMem = Integer.parseInt(maxHashedUrlsInMemProp);
			// Accepted only strictly between 2000 and 300000; other numbers keep the current limit
			// without notice.
			if (maxHashedUrlsInMem > 2000 && maxHashedUrlsInMem < 300000) {
				mm_maxHashedUrlsInMem = maxHashedUrlsInMem;				
			}
		}
		catch (NumberFormatException e) {
			mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler", "setMaxHashMemEntries");
		}
	}

	public void setNumOfHashEntriesToDel(String numOfHashedUrlsToDelProp) {
		int numOfHashedUrlsToDel = 0;
		try {
			numOfHashedUrlsToDel = Integer.parseInt(numOfHashedUrlsToDelProp);
			// Checked against the current maximum, so set the maximum first. With the default
			// 80000, only values from 8001 to 79999 are taken.
			if (numOfHashedUrlsToDel < mm_maxHashedUrlsInMem && numOfHashedUrlsToDel > mm_maxHashedUrlsInMem / 10) {
				mm_numOfHashedUrlsToDel = numOfHashedUrlsToDel;
			}
		}
		catch (NumberFormatException e) {
			mm_logger.trace(TracingConsts.DEBUG, "HashingServicesDBHandler", "setNumOfHashEntriesToDel");
		}
	}
}
