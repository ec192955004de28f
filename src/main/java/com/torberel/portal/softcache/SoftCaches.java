package com.torberel.portal.softcache;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation for a Level 1 or 2, hierarchical soft caches.
 * 
 */
public class SoftCaches implements ISoftCaches {
  
  public String appName;
  private SoftCachesAdministration admin;
  
  private INotificationCommunication notificationCommunication;
  private ICacheManager cacheManager;
  private boolean useWeakReference = false;  
  private ITrace trace; 
  private ILocation loc;
  protected IKeyFactory keyFactory;
  private ReferenceQueue objectReferenceQueue;
  private ReferenceQueue softCacheReferenceQueue; 
  private SoftCacheStatistic softCacheStatistic;
  private long timestampSoftCacheStatistic = System.currentTimeMillis();
  private boolean editableInBrowser;  
  
  
  /** Layer 1 - containing a collection of 2nd Level SoftCache. */
  private ConcurrentHashMap softCacheInstances;

  /** Creates the soft caches of an application. */
  protected SoftCaches(ITrace trace, String traceId, String appName, SoftCachesAdministration softCachesAdministration, INotificationCommunication notificationCommunication) {
    // Runs the private constructor first so that the map, both reference queues and the statistic
    // exist before any other field is set.
    this();
    this.trace = trace;
    this.loc = trace.getLocation(traceId + "." + appName);
    this.appName = appName;
    this.admin = softCachesAdministration;
    this.notificationCommunication = notificationCommunication;
    this.editableInBrowser = true;   
  }
  
  /** Creates the soft caches of an application with a cache manager,
  * which is also handed to the cache optimizer of the administration.
  */
  protected SoftCaches(ITrace trace, String traceId, String appName, SoftCachesAdministration softCachesAdministration, INotificationCommunication notificationCommunication, ICacheManager manager) {
   this(trace, traceId, appName, softCachesAdministration, notificationCommunication);   
   cacheManager = manager;
   // A null manager is allowed. In that case neither the manager nor the administration's cache
   // optimizer is wired to these caches.
   if (cacheManager != null) {
     cacheManager.setCache(this);
     admin.setCacheManagerInCacheOptimizer(cacheManager);
   }  
    
  }

  /** Default constructor for this class, only called by constructor. */
  private SoftCaches() {    
    softCacheInstances = new ConcurrentHashMap();  
    objectReferenceQueue = new ReferenceQueue();
    softCacheReferenceQueue = new ReferenceQueue();
    softCacheStatistic = new SoftCacheStatistic();
  }

  /**
   * Returns the SoftCache for given Id if it already exists, otherwise it is created if second parameter is set.
   * Optimised double-checked locking pattern.
   * 
   * @param cacheId
   * @param create
   * @return the SoftCache or null
   */
  public ISoftCache getCache(Object cacheId, boolean create) {

    // Check #1
    SoftCache theSoftCache = getCache(cacheId);

    // create if not found, but requested
    if (theSoftCache == null && create) {
      synchronized (this) {
        // Check #2
        theSoftCache = getCache(cacheId);
        // A soft reference whose target was collected also reads as null here. In that case it is
        // overwritten by a fresh hard-referenced cache.
        if (theSoftCache == null) {
          // create
          theSoftCache = newSoftCache(cacheId);
          // add to collection of ALL caches
          softCacheInstances.put(cacheId, theSoftCache);
        }
      }
    }
    // return SoftCache or null
    return theSoftCache;
  }

  private SoftCache getCache(Object cacheId) {
    Object obj = softCacheInstances.get(cacheId);
    SoftCache theSoftCache = null;    
    if (obj != null) {
      // Map values are either a hard-referenced SoftCache or a SoftReference to one. A reference
      // that has been cleared gives null, which is the same result as an absent id.
      if (obj instanceof SoftCache) {
        theSoftCache = (SoftCache) obj;
      } else if (obj instanceof SoftReference) {        
        theSoftCache = (SoftCache) ((SoftReference) obj).get();
      } 
    }    
    return theSoftCache;
  }
  
  /**
   * Returns Iterator over keys of all instances of soft-cache in the softcache collection.
   */
  public Iterator getAll() {
    // iterate over a copy of collection
    return new ConcurrentHashMap(softCacheInstances).keySet().iterator();
  }

  /**
   * Removes strong and soft references to SoftCaches matching the specified cacheId pattern. <br>
   * <br>
   * A cacheId pattern either is a cacheId or a String which ends with '*'. <br>
   * <br>
   * 
   * @param pattern
   */
  public void removeInstances(String pattern) {
    removeInstances(pattern, "[SoftCaches.removeInstances] called with pattern \"" + pattern + "\".");
  }

  /**
   * Removes strong and soft references to SoftCaches matching the specified cacheId pattern.
   * 
   * Informs its listeners (the objects that are present in the cache) about this action. When the listener gets this
   * notification he can do some housekeeping in order to clean up the cache. The 2nd parameter is passed to each
   * ISoftCacheObject of the removed caches.
   * 
   * @param pattern
   *          a cacheId or a String which ends with '*'.
   * @param message
   *          can be null, this is the application custom message which is passed back to the cache listener.
   */
  public void removeInstances(String pattern, String message) {
    // A pattern counts as a prefix pattern only when its last character is '*'. Any other string
    // is removed as an exact id, and a null pattern throws NullPointerException.
    if (pattern.endsWith("*")) {
      // String ends with '*'
      // iterate over all cacheIds fulfilling the pattern      
      
      ArrayList objectBuffer = new ArrayList();
      Iterator it = getCacheIds(pattern);
      synchronized (softCacheInstances) {
        while (it.hasNext()) {
          
          Object cacheId = it.next();
          Object obj = softCacheInstances.remove(cacheId);                    
          // Notification is opt-in. With a null message, the caches are still removed but none of
          // their objects are collected or notified.
          if ((obj != null) && (message != null)) {
            // we only collect the cached objects for notification purposes
            // if a message is provided
            // => notification disabled if message is null
            SoftCache theSoftCache;
            if (obj instanceof SoftCache) {
              theSoftCache = (SoftCache) obj;
            } else if (obj instanceof SoftReference) {
              theSoftCache = (SoftCache) ((SoftReference) obj).get();
            } else {
              // should really never ever happen
              throw new RuntimeException("[SoftCaches] Assert: Illegal object in SoftCaches.");
            }            
            // A soft-referenced cache that was already collected yields null and has no objects
            // left to notify.
            if (theSoftCache != null) {
              Iterator iter = theSoftCache.getAllKeys();
              while (iter.hasNext()) {
                Object element = theSoftCache.get(iter.next());                
                if(element instanceof ISoftCacheObject) {
                  objectBuffer.add(element);
                } 
              }             
            }          
          }          
          trace.message(4, loc, "[softcache.Softcaches] \"", appName, "\" / SoftCache instance \"", cacheId, "\" removed. ");
        }
      }

      // notify the objects of the removed caches outside the lock
      Iterator iter = objectBuffer.iterator();
     
      while(iter.hasNext()) {
        ISoftCacheObject element = (ISoftCacheObject) iter.next();
        element.notify(message);        
      }       
    } else {
      // just the one SoftCache instance shall be removed
      if (softCacheInstances.remove(pattern) != null) {
        trace.message(4, loc, "[softcache.Softcaches] \"", appName, "\": SoftCache instance \"", pattern, "\" removed. ");
      }
    }
   
  }
 
  
  public Iterator getCacheIds(String pattern) {
    
     Vector result = new Vector();
    if (pattern.endsWith("*")) {
                    
      // bounds of the key range starting with the prefix before '*'
      String from = pattern.substring(0, pattern.length() - 1) + (char)1;
      String toExcl = pattern.substring(0, pattern.length() - 1) + (char)65535;      
      synchronized (softCacheInstances) {
        for (Iterator it = softCacheInstances.keySet().iterator(); it.hasNext();) {
          Object cacheId = it.next();         
          if (cacheId instanceof String) {
            String cacheIdStr = (String) cacheId;
            if (cacheIdStr.compareTo(from) > 0 && cacheIdStr.compareTo(toExcl) < 0) {
              result.add(cacheIdStr);
            }
          } else if (cacheId instanceof IMatchable) {
            IMatchable cacheIdMatchable = (IMatchable) cacheId;
            if (cacheIdMatchable.matches(from, toExcl)) {
              result.add(cacheIdMatchable);
            }
          } else {            
            // Any other key type is skipped and traced at level 1 with a stack trace, so a prefix
            // removal never touches such caches.
            trace.message(1, loc, "[softcache.Softcaches] Unsupported object key in the SoftCaches.getCacheIds() method. ", appName,  "\" / SoftCache \"", cacheId, new RuntimeException());
          }
        }
      }
    } else {
      // Without a trailing '*', the pattern is returned as the only id, whether or not a cache
      // with that id exists.
      result.add(pattern);
    }
    
    return result.iterator();

  }

  /**
   * Releases all objects (and owned objects) of all SoftCache.
   */
  public synchronized void releaseAllItems() {
    // Only the map is cleared. Cached objects are not notified, unlike in removeInstances with a
    // message.
    softCacheInstances.clear();
  }

  /**
   * Triggers the sending of a notification through the notification communication.
   */
  public void createNotification(int actionType, Object cacheId, Object objectKey, String applMessage) {
    notificationCommunication.createNotification(actionType , appName, cacheId, objectKey, applMessage);
  }

	/**
	 * Removes all floating soft references, i.e. all references to objects that have actually been garbage collected,
	 * for all caches and cache instances this SoftCaches reference.<br>
	 * <br>
	 */
  public void doCleanUp() {
  	
    ILocation cleanupLocation = trace.getLocation("SoftCache.CleanUp");
    int refCount = 0;
    long startTs = System.currentTimeMillis();
    long endTs = 0L;
    
    if (trace.levelIsActive(4, cleanupLocation)) {
      trace.message(4, cleanupLocation, "Starting soft cache cleanup for application " + appName);
    }
            
    // the following calls acquire individual locks for the SoftCache instances, i.e.
    // do not look at a consistent state of the SoftCaches-Layer!
      
    refCount = processObjectReferenceQueue(cleanupLocation);
    
    if (trace.levelIsActive(3, cleanupLocation)) {
      endTs = System.currentTimeMillis();
      trace.message(3, cleanupLocation, "Soft cache cleanup for application ", appName, ": " + refCount, " objects in " + (endTs - startTs), "ms.");
      startTs = endTs;
    }

    refCount = processSoftCacheReferenceQueue();
    
    if (trace.levelIsActive(3, cleanupLocation)) {
      StringBuffer sb = new StringBuffer(200);
      sb.append("Soft cache cleanup for application ");
      sb.append(appName);
      sb.append(": ");
      sb.append(refCount);
      sb.append(" SoftCache instances in ");
      sb.append(System.currentTimeMillis() - startTs);
      sb.append("ms.");
      trace.message(3, cleanupLocation, sb.toString());
    }    
    
    // trace caches that do not have any entries but are still hard-referenced - just for debugging purposes
    
    if (trace.levelIsActive(3, cleanupLocation)) {
      Iterator it = getAll();
      while(it.hasNext()) {
        Object id = it.next();     
        SoftCache sc = getCache(id);
        if(sc != null) {
          synchronized(sc) {
            // The cache is locked so that its size and soft-referenced flag are read together,
            // consistent with processObjectReferenceQueue.
            if(sc.size()==0 && !sc.isSoftReferenced()) {
              trace.info(cleanupLocation, "[SoftCaches.cleanup] Unexpected state detected: empty SoftCache, but hard-referenced at "  + this.getApplicationName() +", " + sc.getCacheId());
            }
          }
        }
      }
    }
  }

  private int processObjectReferenceQueue(ILocation cleanupLocation) {
    RemovableSoftReference ref = null; 
    int refCount = 0;
    // Drains the queue without blocking. poll returns null once the queue is empty, which ends the
    // loop. A failure on one reference is traced and the loop goes on with the next one.
    do {
      try {
        ref = (RemovableSoftReference) objectReferenceQueue.poll();
        if (ref == null) {
          break;
        }
        refCount++;
        // The object reference carries the id of the cache it came from. The cache may already be
        // gone, either removed or collected, and then the queued reference is only counted.
        SoftCache softCache = (SoftCache) getCache(ref.getCacheId(), false);
        if (softCache != null) {
          // lock the SoftCache while removing the dangling reference
          synchronized (softCache) {
            softCache.removeDanglingSoftReference(ref.getObjectId(), cleanupLocation);
            // if SoftCache is now empty, let it be soft-referenced            
            if (softCache.size() == 0) {
              softCache.setSoftReferenced(true);
              putSoftCache(softCache, true);
            }
          }
        }
      } catch (Exception ex) {
        trace.message(1, trace.getLocation("SoftCache.CleanUp"), "Failed to remove empty soft reference from cache.", ex);
      }
    } while (ref != null);
    return refCount;
  }
  
  private int processSoftCacheReferenceQueue() {
    RemovableSoftReference ref = null; 
    int refCount = 0;
    do {
      try {
        ref = (RemovableSoftReference) softCacheReferenceQueue.poll();
        if (ref == null) {
          break;
        }
        refCount++;
        // access softCacheInstances only in synchronized block
        synchronized (this) {
          Object obj = softCacheInstances.get(ref.getCacheId());
          // The instanceof check is false for null, so the explicit null test adds nothing.
          // Hard-referenced SoftCache entries are never removed here.
          if (obj != null && obj instanceof RemovableSoftReference) {
            // object can be soft referenced or strong referenced
            // cleanup only for soft referenced objects
            RemovableSoftReference cacheRef = (RemovableSoftReference)obj;
            // The slot may have been replaced since this reference was queued, for example by a
            // new hard-referenced cache or a newer soft reference. It is removed only when the
            // reference currently in the map is itself cleared.
            if (cacheRef.get() == null) {
              softCacheInstances.remove(ref.getCacheId());
            }
          }
        }
      } catch (Exception ex) {
        trace.message(1, trace.getLocation("SoftCache.CleanUp"), "Failed to remove empty soft cache from caches.", ex);
      }
    } while (ref != null);
    return refCount;
  }
  

  SoftCache putSoftCache(SoftCache aSoftCache, boolean asSoftReference) {
      // Registers the cache under its own id and returns the previous live entry. A previous
      // soft-referenced entry whose target was already collected comes back as null, the same as
      // having no previous entry.
      Object oldObj = null;
      if (asSoftReference) {
        // The soft reference is registered with softCacheReferenceQueue and carries the cache id.
        // This lets processSoftCacheReferenceQueue find the map slot once the garbage collector
        // clears the reference.
        oldObj = softCacheInstances.put(aSoftCache.getCacheId(), new RemovableSoftReference(aSoftCache, softCacheReferenceQueue, aSoftCache.getCacheId(), null));
      } else { // hard reference
        oldObj = softCacheInstances.put(aSoftCache.getCacheId(), aSoftCache);
      }     
      
      if (oldObj instanceof SoftReference) {        
        return (SoftCache) ((SoftReference) oldObj).get();
      } else {
        return (SoftCache) oldObj;
      }
  }

  /**
   * Private helper method for creating a new {@link SoftCache} instance. <br>
   * <br>
   * 
   * @param aCacheId
   * @return {@link SoftCache} instance
   */
  private SoftCache newSoftCache(Object aCacheId) {
    return new SoftCache(aCacheId, this);
  }

  /**
   * Returns the trace location of these soft caches.
   */
  public ILocation getLocation() {
    return loc;
  }

  public String getTraceId() {
    return loc.getLocationName();
  }

  public void setTraceId(String traceId) {
    // Replaces the location with the given trace id as it stands. Unlike the constructor, the
    // application name is not appended.
    this.loc = trace.getLocation(traceId);
  }

  public ITrace getTrace() {
    return trace;
  }

  /**
   * Sets the default key factory for this cache.
   * 
   * @param keyFactory
   */
  public void setKeyFactory(IKeyFactory keyFactory) {
    this.keyFactory = keyFactory;
  }

  /**
   * Returns the default key-factory for this cache.
   * 
   * @return the default key factory
   */
  public IKeyFactory getKeyFactory() {
    return keyFactory;
  }

  public String getApplicationName() {    
    return appName; 
  }
  
  public long getCummulatedNumberOfCacheHits() {
    Iterator it;
    long numberOfCacheHits = 0;
    
    for(it = softCacheInstances.keySet().iterator();it.hasNext();)  {     
        
      Object cacheId = it.next();
      
      ISoftCache sc = null;
      // Soft-referenced entries fail the cast and are resolved through the reference instead. A
      // cleared reference contributes nothing to the sum. The same pattern is used in the other
      // aggregate methods below.
      try {
        sc =  (ISoftCache) softCacheInstances.get(cacheId);
      } catch (ClassCastException e) {        
        // If the entry was removed between keySet iteration and this second lookup, rsc is null
        // and a NullPointerException follows.
        RemovableSoftReference rsc = (RemovableSoftReference) softCacheInstances.get(cacheId);
        sc = (SoftCache)getCache(rsc.getCacheId(),false);        
      }
            
      if(sc != null) {
        numberOfCacheHits += sc.getNumberOfCacheHits();
      }
    }
    return numberOfCacheHits;
  } 
  
  public long getCummulatedNumberOfCacheRequests() {
    Iterator it;
    long numberOfCacheRequests = 0;
    
    for(it = softCacheInstances.keySet().iterator();it.hasNext();)  {     
        
      Object cacheId = it.next();
      
      SoftCache sc = null;
      try {
        sc =  (SoftCache) softCacheInstances.get(cacheId);
      } catch (ClassCastException e) {        
        RemovableSoftReference rsc = (RemovableSoftReference) softCacheInstances.get(cacheId);
        sc = (SoftCache)getCache(rsc.getCacheId(),false);        
      }
            
      if(sc != null) {
        numberOfCacheRequests += sc.getNumberOfCacheRequests();
      }
    }
    return numberOfCacheRequests;
  }  
  
  public long getCummulatedNumberOfRemovedObjects() {
    Iterator it;
    long numberOfRemovedObjects = 0;
    
    for(it = softCacheInstances.keySet().iterator();it.hasNext();)  {     
        
      Object cacheId = it.next();
      
      SoftCache sc = null;
      try {
        sc =  (SoftCache) softCacheInstances.get(cacheId);
      } catch (ClassCastException e) {        
        RemovableSoftReference rsc = (RemovableSoftReference) softCacheInstances.get(cacheId);
        sc = (SoftCache)getCache(rsc.getCacheId(),false);        
      }
            
      if(sc != null) {
        numberOfRemovedObjects += sc.getNumberOfRemovedObjects();
      }
    }
    return numberOfRemovedObjects;
  } 
  
  
  public SoftCacheStatistic getCummulatedNumberOfSoftCacheStatistic() {
    // Only refresh - values > 500ms
    if(timestampSoftCacheStatistic + 500 < System.currentTimeMillis()) { 
          
      Iterator it = getAll();
      int cacheSize = 0;
      long numberOfCacheHits = 0;
      long numberOfCacheRequests = 0;            
      long numberOfInvalidatedObjects = 0;
      long numberOfEvictedObjects = 0;
      
      while(it.hasNext())  {     
          
        Object cacheId = it.next();
        
        SoftCache sc = null;
        try {
          sc =  (SoftCache) softCacheInstances.get(cacheId);
        } catch (ClassCastException e) {        
          RemovableSoftReference rsc = (RemovableSoftReference) softCacheInstances.get(cacheId);
          sc = (SoftCache)getCache(rsc.getCacheId(),false);        
        }
              
        if(sc != null) {
          numberOfCacheHits += sc.getNumberOfCacheHits();
          numberOfCacheRequests += sc.getNumberOfCacheRequests();
          numberOfInvalidatedObjects += sc.getNumberOfInvalidatedObjects();        
          numberOfEvictedObjects += sc.getNumberOfEvictedObjects();
          cacheSize += sc.size();
        }
      }
      softCacheStatistic.setNumberOfCacheHits(numberOfCacheHits);
      softCacheStatistic.setNumberOfCacheRequests(numberOfCacheRequests);
      softCacheStatistic.setNumberOfInvalidatedObjects(numberOfInvalidatedObjects);
      softCacheStatistic.setNumberOfEvictedObjects(numberOfEvictedObjects);
      softCacheStatistic.setSize(cacheSize);    
      
      timestampSoftCacheStatistic = System.currentTimeMillis();
    }
    return softCacheStatistic;
  }
  
  public void resetCounter() {
    Iterator it = getAll();    
    while(it.hasNext())  {     
        
      Object cacheId = it.next();      
      
      SoftCache sc = null;
      try {
        sc =  (SoftCache) softCacheInstances.get(cacheId);
      } catch (ClassCastException e) {        
        RemovableSoftReference rsc = (RemovableSoftReference) softCacheInstances.get(cacheId);
        sc = (SoftCache)getCache(rsc.getCacheId(),false);        
      }
            
      if(sc != null) {
        sc.resetCounter();        
      }
    }
    softCacheStatistic.resetAll();
  }
  
  /**
   * This counter is not synchronized, so concurrent callers can skip or repeat a reset.
   */
  private int cacheCallCounter = 0;
  
  protected boolean startSimpleLRUEviction() {
    // returns true on every 101st call to trigger an eviction run
    cacheCallCounter++;
    // The counter resets after exceeding 100, so true is returned on calls 101, 202, 303 and so
    // on.
    if (cacheCallCounter > 100) {
      cacheCallCounter = 0;   
      return true;
    } else {
      return false;
    }
  }
  
  protected ReferenceQueue getObjectReferenceQueue() {
    return objectReferenceQueue;
  }
  protected ReferenceQueue getSoftCacheReferenceQueue() {
    return softCacheReferenceQueue;
  }

  protected boolean useWeakReference() {
    return useWeakReference;
  }
  
  protected ICacheManager getCacheManager() {  
    return cacheManager;
  } 
  
public void traceAllKeys(ILocation dumpLocation) {
    
    Iterator it = getAll();
    while(it.hasNext())  {     
      Object cacheId = it.next();      
      SoftCache sc = null;
      try {
        sc =  (SoftCache) softCacheInstances.get(cacheId);
      } catch (ClassCastException e) {        
        RemovableSoftReference rsc = (RemovableSoftReference) softCacheInstances.get(cacheId);
        sc = (SoftCache)getCache(rsc.getCacheId(),false);        
      }
            
      if(sc != null) {
        sc.traceAllKeys(dumpLocation);
      }
    }    
  } 
  
  public boolean getEditableInBrowser() {
    return editableInBrowser;
  }

  public void setEditableInBrowser(boolean editableInBrowser) {
    this.editableInBrowser = editableInBrowser;
  }
  
}
