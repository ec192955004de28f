/*
 * Wraps one named cache region and the group inside it that stores navigation objects, reading its
 * lifetime and size limits from the configuration of the navigation cache service. A single shared
 * instance is built in the static block, and its constructor calls createCache, tracing any error
 * instead of rethrowing it. createCache looks up the region, defines it when absent or, with the
 * force flag, closes and redefines it, and then fetches it again. put, get, remove, invalidate and
 * recreate all act on the same group, and put stamps each object with the current lifetime.
 */
package com.torberel.portal.navigation.cache;

import com.sap.util.cache.CacheRegion;
import com.sap.util.cache.CacheRegionFactory;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * The cache handler makes it possible to create cache regions for the navigation, to invalitdate them
 * and to add or remove entitites from the cache.
 * 
 */
public class CacheHandler{

  /**
   * Set once in the static block; getInstance only returns it.
   */
  private static CacheHandler instance;
  private static final String NAVIGATION_REGION_NAME = "com.sap.portal.navigation.service";
  private static final String NAVIGATION_GROUP = "InitialAndNodes";

  private CacheRegion navigationRegion = null;

  private static PPLogger logger = null;

  /**
   * Time-to-live in milliseconds once createCache has run; it starts at 0, so with no lifetime
   * property the first run gives 0 / 60000 * 60000 = 0.
   */
  private int cacheLifeTime;

  static {
    try {
      logger = new PPLogger("/Server", "com.sap.portal.navigation.cache");
      instance = new CacheHandler();

    } catch (Exception e) {
      logger.traceThrowableT(TracingConsts.DEBUG, "CacheHandler::static", e);
    }
  } // static

  public static CacheHandler getInstance() throws Exception {
    return instance;
  }

  
  public CacheHandler() {// Init
    try {
      createCache(false);
    } catch (Exception e) {
      logger.traceThrowableT(TracingConsts.DEBUG, "CacheHandler()", e);
    }

  }

  /**
   * Re-reads the configuration on every call; _force only matters when the region already exists.
   */
  public final void createCache(boolean _force) throws Exception {
    int maxCacheSize = 5000;

    ICacheNavigationService theCacheResource = (ICacheNavigationService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation_cache");
    Properties theCacheProps = theCacheResource.getConfigurationProperties();
    // An absent property keeps the current value; a value may be an Integer or a string. The value
    // is in minutes and becomes milliseconds: 30 gives 1800000.
    cacheLifeTime = intProperty(theCacheProps, "portal.navigation.cache.lifetime", cacheLifeTime / (60 * 1000));
    cacheLifeTime = cacheLifeTime * 60 * 1000;
    maxCacheSize = intProperty(theCacheProps, "portal.navigation.cache.maxsize", maxCacheSize);

    int startOfEviction = 1;
    // the upper limt for the cache size is 70 % of the critical limit
    int upperLimit = (maxCacheSize * 70) / 100;

    // With the default maxsize of 5000, the three thresholds become 1, 3500 and 5000.
    Properties confProps = new Properties();
    confProps.setProperty("_COUNT_START_OF_EVICTION_THRESHOLD", "" + startOfEviction);
    confProps.setProperty("_COUNT_UPPER_LIMIT_THRESHOLD", "" + upperLimit);
    confProps.setProperty("_COUNT_CRITICAL_LIMIT_THRESHOLD", "" + maxCacheSize);

    confProps.setProperty("_INVALIDATION_SCOPE", Byte.toString((byte) 2));
    confProps.setProperty("_REGION_SCOPE", Byte.toString((byte) 2));
    confProps.setProperty("_LOGGING_MODE", "false");
    confProps.setProperty("_SYNCHRONOUS", "false");

    // If the lookup throws, navigationRegion keeps its previous value, which is null on the first
    // call, so the region is then defined below.
    try {
      navigationRegion = CacheRegionFactory.getInstance().getCacheRegion(NAVIGATION_REGION_NAME);
    } catch (Exception e) {
      logger.traceThrowableT(TracingConsts.DEBUG, "createCache()", e);

    }

    if (navigationRegion == null) {
      logger.trace(TracingConsts.DEBUG, "NavigationCache", "Creating the cache. expiration time set to " + cacheLifeTime + " minutes. Max cache size set to " + maxCacheSize + " objects.");
      CacheRegionFactory.getInstance().defineRegion(NAVIGATION_REGION_NAME, "HashMapStorage", "SimpleLRU", confProps);
    } else {
      // force recreation
      if (_force) {
        try {
          logger.trace(TracingConsts.DEBUG, "NavigationCache", "ReCreating the cache. expiration time set to " + cacheLifeTime + " minutes. Max cache size set to " + maxCacheSize + " objects.");
          // The old region is closed before it is redefined under the same name; an error here is
          // only traced, and the final fetch below still runs.
          navigationRegion.close();
          CacheRegionFactory.getInstance().defineRegion(NAVIGATION_REGION_NAME, "HashMapStorage", "SimpleLRU", confProps);
        } catch (Exception e) {
          logger.traceThrowableT(TracingConsts.DEBUG, "createCache()", e);

        }
      }
    }

    // Fetched again in every branch, so the field refers to the region as it now stands, including
    // one just defined.
    navigationRegion = CacheRegionFactory.getInstance().getCacheRegion(NAVIGATION_REGION_NAME);
  }

  /**
   * A value that is present but not numeric makes parseInt throw NumberFormatException, which
   * createCache passes on to its caller.
   */
  private static int intProperty(Properties props, String key, int defaultValue) {
    Object value = props.get(key);
    if (value == null) {
      return defaultValue;
    }
    return Integer.parseInt(value.toString().trim());
  }

  public void put(String key, Object o) throws Exception {
        
    HashMap hm = new HashMap();
    // The time-to-live is read from the current cacheLifeTime on each put.
    hm.put("_ttl", cacheLifeTime);
    navigationRegion.getCacheGroup(NAVIGATION_GROUP).put(key, o, hm);
  }

  public Object get(String key) throws Exception {
      return navigationRegion.getCacheGroup(NAVIGATION_GROUP).get(key);
  }
/**
 * get the keys of all cache elements
 * 
 * @throws Exception
 */
  public Set get() throws Exception {
      return navigationRegion.getCacheGroup(NAVIGATION_GROUP).keySet();
  }

  public void remove(String key) throws Exception {
     navigationRegion.getCacheGroup(NAVIGATION_GROUP).remove(key);
  }

  // invalidates the entire cache
  public void invalidate() throws Exception {
    // Clears only the navigation group, leaving the region and its configuration in place.
    navigationRegion.getCacheGroup(NAVIGATION_GROUP).clear();

  }

  public void recreate() throws Exception {
    // Invalidates every key of the group through the region's cache control, then forces
    // createCache to close and redefine the region with freshly read configuration.
    navigationRegion.getCacheControl().invalidateBundle(navigationRegion.getCacheGroup(NAVIGATION_GROUP).keySet());
    createCache(true);
  }

}
