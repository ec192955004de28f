package com.torberel.portal.softcache;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implements a soft cache that holds its objects through soft or weak
 * references, so that the garbage collector can evict them when memory is needed.
 */

public class SoftCache implements ISoftCache {

    /**
     * These counters are plain ints updated with += outside any lock, so concurrent access can
     * lose counts. They are exposed through the getters as long.
     */
    protected int numberOfCacheRequests = 0;
    protected int numberOfCacheHits = 0;
    protected int numberOfInvalidatedObjects = 0;
    protected int numberOfEvictedObjects = 0;

    /**
     * Values are Reference objects, either soft or weak, chosen by softCaches.useWeakReference().
     * Readers must call get() and handle a cleared referent.
     */
    private ConcurrentHashMap cache = new ConcurrentHashMap();
    private Object cacheId;
    private SoftCaches softCaches;
    /**
     * Set when the last entry is removed, and cleared again by the next put. It mirrors the flag
     * last passed to softCaches.putSoftCache.
     */
    private boolean softReferenced = false;
    protected ITrace trace;
    protected ILocation loc;

    /**
     * Creates a soft cache with the given identification belonging to the given SoftCaches store.
     */
    protected SoftCache(Object aName,SoftCaches aSoftCaches) {
        this.cacheId = aName;
        softCaches = aSoftCaches;
        trace = softCaches.getTrace();
        loc = softCaches.getLocation();
    }

    /**
     * Returns an iterator of all valid objects. This method copies the content of
     * the cache to a new map. The iterator object traverses the content of this Map.
     * The Cache content will not be changed only in case of GC invalidates entries they
     * will not be found either in the hashtable and also not in the iterator object.
     * But if the cache content will changed during the traversal then
     * this iterator can only be used to iterate over the hashtable content
     * (Kind of use this iterator as a simple enumeration only).
     * @return Iterator
     */
    public Iterator getAll() {
        // This is a snapshot copy, so later puts and removes do not show up. The entries are still
        // References, and their referents may be cleared while iterating.
        ConcurrentHashMap tempHash = new ConcurrentHashMap(cache);
        return tempHash.entrySet().iterator();
    }

    /**
     * Returns all keys.
     * @return Iterator
     */
    public Iterator getAllKeys() {
        return getObjectIds();
    }

    /**
     * Returns the SoftReference to the object associated with key.
     * @param key The key of the object.
     * @return Reference
     */
    public SoftReference getSoftReference(Object key) {
        // Returns null and logs when the cache runs in weak mode, because the stored values would
        // be WeakReferences.
        if( !softCaches.useWeakReference()) {
            return (SoftReference) cache.get(key);
        }
        else {
            softCaches.getTrace().logMessage(1, "PTL.log.00.0641",
                                   softCaches.getLocation(), "[softcache.Softcaches] The cache ", softCaches.getApplicationName(),
                                   " supports only SoftReference - object: ", cacheId, ", ", key);
            return null;
        }
    }

    /**
     * This method returns the WeakReference from the cache instance.
     * @param aKey The key for the object.
     * @return WeakReference
     */
    public WeakReference getWeakReference(Object aKey) {
        if( softCaches.useWeakReference()) {
            return (WeakReference) cache.get(aKey);
        }
        else {
            softCaches.getTrace().logMessage(1, "PTL.log.00.0642",
                                   softCaches.getLocation(), "[softcache.Softcaches] The cache ", softCaches.getApplicationName(),
                                   " supports only WeakReference - object: ", cacheId, ", ", aKey);
            return null;
        }
    }

    /**
     * This method returns the cache entry and removes it if its referent has been cleared.
     * @param aKey The key of the cache entry.
     * @return The cache entry
     */
    public Object get(Object aKey) {
        Reference reference;
        Object obj;

        // Every call counts as a request, including misses.
        numberOfCacheRequests += 1;
        if( softCaches.useWeakReference()) {
            reference = (WeakReference) cache.get(aKey);
        }
        else {
            reference = (SoftReference) cache.get(aKey);
        }
        if (reference == null) {
            if( trace.levelIsActive(4,loc) ) {
                StringBuffer sb = new StringBuffer(100);
                sb.append("GET-MISS: ");
                sb.append(softCaches.getApplicationName());
                sb.append(": ");
                sb.append(this.cacheId);
                sb.append(" -> ");
                sb.append(aKey);
                // The Exception is built only to carry a caller stack trace into the debug trace.
                trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
            }
            else if( trace.levelIsActive(3,loc) ) {
                trace.message(3, loc, "GET-MISS: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",aKey );
            }
            return null;
        }
        else {
            obj = reference.get();
            if( obj == null ) {
                // A cleared referent counts as eviction and drops the key, so the next lookup for
                // it is a plain miss.
                cache.remove(aKey);
                numberOfEvictedObjects++;
                if( trace.levelIsActive(4,loc) ) {
                    StringBuffer sb = new StringBuffer(100);
                    sb.append("GET-MISS-EVICTED: ");
                    sb.append(softCaches.getApplicationName());
                    sb.append(": ");
                    sb.append(this.cacheId);
                    sb.append(" -> ");
                    sb.append(aKey);
                    trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
                }
                else if( trace.levelIsActive(3,loc) ) {
                    trace.message(3, loc, "GET-MISS-EVICTED: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",aKey );
                }
                return null;
            }

            if( softCaches.getCacheManager() != null ) {
                // The cast requires soft mode with a RemovableSoftReference value. In weak mode
                // with a cache manager set, it throws ClassCastException.
                softCaches.getCacheManager().updateWeight((RemovableSoftReference)reference);
            }
            if( trace.levelIsActive(4,loc) ) {
                StringBuffer sb = new StringBuffer(100);
                sb.append("GET-HIT: ");
                sb.append(softCaches.getApplicationName());
                sb.append(": ");
                sb.append(this.cacheId);
                sb.append(" -> ");
                sb.append(aKey);
                trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
            }
            else if( trace.levelIsActive(3,loc) ) {
                trace.message(3, loc, "GET-HIT: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",aKey );
            }
            numberOfCacheHits += 1;
            return obj;
        }
    }

    /**
     * The elements in the cache has a periodic cleanup mechanism for evicted objects.
     * Additionally the cache has provided the internal storage structure for an
     * garbage collector oriented mechanism. The algorithm needs to increase
     * the weight of objects, if it is accessed. The operation of the normal
     * get method is more expensive. This is the reason
     * to provide this additional, lightweight access method.
     * @param aKey The key of the cache entry.
     * @return The cache entry.
     */
    public Object getNoCleanup(Object aKey) {
        // Unlike get(), a cleared referent is neither removed nor counted as evicted. It still
        // counts as a hit and returns null.
        Reference reference;
        Object obj;

        numberOfCacheRequests += 1;
        if( softCaches.useWeakReference()) {
            reference = (WeakReference) cache.get(aKey);
        }
        else {
            reference = (SoftReference) cache.get(aKey);
        }
        if (reference == null) {
            return null;
        }

        numberOfCacheHits += 1;
        if( softCaches.getCacheManager() != null ) {
            softCaches.getCacheManager().updateWeight((RemovableSoftReference)reference);
        }
        return reference.get();
    }

    /**
     * Returns all object ids (keys).
     * @return Iterator
     */
    public Iterator getObjectIds() {
        HashSet tempSet = new HashSet(cache.keySet());
        return tempSet.iterator();
    }

    public void releaseAllItems() {
        cache.clear();
    }

    /**
     * This method puts a object with a key into the cache. If this key is already
     * existing, then the existing object will be overwritten. The existing object will be returned
     * else NULL.
     * @param key The key of the object to store.
     * @param obj The object to store.
     * @return Old object or NULL
     */
    public Object put(Object key, Object obj) {
        // The new reference is built before the lock and replaces any existing entry for the key.
        // The previous referent is returned if it is still reachable.
        RemovableSoftReference softReference = null;
        WeakReference weakReference = null;
        Reference reference = null;

        if( softCaches.useWeakReference()) {
            reference = (WeakReference)cache.get(key);
            weakReference = new ManagableWeakReference(obj,softCaches.getObjectReferenceQueue(),cacheId, key);
        }
        else {
            reference = (SoftReference)cache.get(key);
            if (softCaches.getCacheManager() != null) {
                // In soft mode the cache manager builds the reference and also receives the
                // previous reference for the key.
                softReference = softCaches.getCacheManager().getSoftReference(obj,
                    softCaches.getObjectReferenceQueue(), cacheId, key, (SoftReference) reference);
            }
            else {
                softReference = new RemovableSoftReference(obj, softCaches.getObjectReferenceQueue(), cacheId, key);
            }
        }
        synchronized(cache) {
            if( softCaches.useWeakReference() ){
                cache.put(key, weakReference);
            }
            else {
                cache.put(key, softReference);
            }
        }
        synchronized(this) {
            // Adding an entry tells SoftCaches, with false, to stop treating this cache as softly
            // referenced.
            if (this.isSoftReferenced() ) {
                softCaches.putSoftCache(this, false);
                setSoftReferenced(false);
            }
        }
        if( trace.levelIsActive(4,loc) ) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("PUT: ");
            sb.append(softCaches.getApplicationName());
            sb.append(": ");
            sb.append(this.cacheId);
            sb.append(" -> ");
            sb.append(key);
            trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
        }
        else if( trace.levelIsActive(3,loc) ) {
            trace.message(3, loc, "PUT: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",key );
        }
        if( reference != null ){
            return reference.get();
        }
        else {
            return null;
        }
    }

    /**
     * Removes all objects matching the pattern. The pattern can contain only
     * "*" character at the end of the key. To exactly remove one object, the
     * pattern does not need to end with "*"
     * @param pattern - matching pattern
     */
    public void removeInstances(String pattern) {
        this.removeInstances( pattern, "[SoftCache.removeInstances] called with pattern \"" + pattern + "\"." );
    }

    /**
     * Removes all objects matching the pattern. The pattern can contain only
     * "*" character at the end of the key.
     * @param pattern - matching pattern
     * @param message - if this message is not null, ISoftCacheObject will be
     *        notified about this removal
     */
    public void removeInstances(String pattern, String message) {
        if( pattern.endsWith("*")) {
            boolean objectsRemoved = false;
            String from = pattern.substring(0,pattern.length()-1) + (char)1;
            String toExcl = pattern.substring(0,pattern.length()-1) + (char)65535;
            // Locking the map does not block the unlocked ConcurrentHashMap writes made elsewhere.
            // The iteration stays valid because the map's iterators tolerate concurrent change.
            synchronized( this.cache ) {
                Iterator iter = this.cache.keySet().iterator();
                Object obj;
                while( iter.hasNext() ) {
                    Object key = iter.next();
                    if( key instanceof String ) {
                        String keyString = (String)key;
                        if( keyString.compareTo(from) > 0
                            && keyString.compareTo(toExcl) < 0 ){
                            obj = cache.remove(key);
                            if( obj != null && message != null ){
                                // Notification fires only if a message was given and at least one
                                // key actually matched.
                                objectsRemoved = true;
                            }
                            if( trace.levelIsActive(4,loc) ) {
                                StringBuffer sb = new StringBuffer(100);
                                sb.append("INTERACTIVE REMOVE: ");
                                sb.append(softCaches.getApplicationName());
                                sb.append(": ");
                                sb.append(this.cacheId);
                                sb.append(" -> ");
                                sb.append(key);
                                trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
                            }
                            else if( trace.levelIsActive(3,loc) ) {
                                trace.message(3, loc, "INTERACTIVE REMOVE: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",key );
                            }
                        }
                    }
                    else if( key instanceof IMatchable ) {
                        IMatchable keyMatch = (IMatchable)key;
                        if( keyMatch.matches(from,toExcl)) {
                            obj = cache.remove(keyMatch);
                            if( obj != null && message != null ){
                                objectsRemoved = true;
                            }
                            if( trace.levelIsActive(4,loc) ) {
                                StringBuffer sb = new StringBuffer(100);
                                sb.append("INTERACTIVE REMOVE: ");
                                sb.append(softCaches.getApplicationName());
                                sb.append(": ");
                                sb.append(this.cacheId);
                                sb.append(" -> ");
                                sb.append(keyMatch);
                                trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
                            }
                            else if( trace.levelIsActive(3,loc) ) {
                                trace.message(3, loc, "INTERACTIVE REMOVE: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",keyMatch );
                            }
                        }
                    }
                    else {
                        // Keys that are neither String nor IMatchable are only traced and kept.
                        softCaches.getTrace().message( 1, softCaches.getLocation(),
                                                       "[softcache.Softcache] Unsupported object key in the SoftCache.removeInstances()"
                                                       + " method. Application ", softCaches.getApplicationName(),
                                                       "\" / SoftCache \"", this.cacheId,
                                                       "\": Object \"", key, "\"", new RuntimeException() );
                    }
                }
            }
            // Notifies the cache itself, not the removed objects, and only if this cache
            // implements ISoftCacheObject.
            if( objectsRemoved && (this instanceof ISoftCacheObject) ) {
                ISoftCacheObject element = (ISoftCacheObject)this;
                element.notify(message);
            }
        }
        else {
            // Without a trailing "*" the pattern is removed as an exact key. Nothing is notified
            // and the empty check of remove() is not done.
            Object obj = cache.remove(pattern);
            if( obj != null ){
                if( trace.levelIsActive(4,loc) ) {
                    StringBuffer sb = new StringBuffer(100);
                    sb.append("INTERACTIVE REMOVE: ");
                    sb.append(softCaches.getApplicationName());
                    sb.append(": ");
                    sb.append(this.cacheId);
                    sb.append(" -> ");
                    sb.append(pattern);
                    trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
                }
                else if( trace.levelIsActive(3,loc) ) {
                    trace.message(3, loc, "INTERACTIVE REMOVE: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",pattern );
                }
            }
        }
    }

    /**
     * Removes a object with a key from the cache , if the key is already associated with a object,
     * the object will be kicked. The key will be kicked anyway.
     * @param key The key of the object to remove.
     * @return Object
     */
    public Object remove(Object key) {
        Reference reference= (Reference)this.cache.remove(key);
        Object obj;
        // A key whose referent was already collected is removed but not counted as invalidated.
        obj = (reference == null) ? null : reference.get();
        if( obj != null) {
            numberOfInvalidatedObjects++;
        }
        synchronized( this ) {
            // An empty cache is handed back to SoftCaches with true and marked softly referenced.
            // The next put reverses this.
            if( size() == 0 ) {
                setSoftReferenced( true );
                softCaches.putSoftCache(this, true);
            }
        }
        if( trace.levelIsActive(4,loc) ) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("REMOVE: ");
            sb.append(softCaches.getApplicationName());
            sb.append(": ");
            sb.append(this.cacheId);
            sb.append(" -> ");
            sb.append(key);
            trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
        }
        else if( trace.levelIsActive(3,loc) ) {
            trace.message(3, loc, "REMOVE: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",key );
        }
        return obj;
    }

    /**
     * Removes the entry for the key if its referent has already been cleared.
     * @param key The dangling key.
     */
    protected void removeDanglingSoftReference(Object key, ILocation cleanupLocation) {
        Reference reference;

        synchronized(cache) {
            reference = (Reference)cache.get(key);
            // Checked and removed under the cache lock so a value put between the get and the
            // remove is not dropped. A live entry is left untouched.
            if( (reference != null) && (reference.get() == null) ) {
                cache.remove(key);
                numberOfEvictedObjects++;
                if( trace.levelIsActive(4,loc) ) {
                    StringBuffer sb = new StringBuffer(100);
                    sb.append("EVICT: ");
                    sb.append(softCaches.getApplicationName());
                    sb.append(": ");
                    sb.append(this.cacheId);
                    sb.append(" -> ");
                    sb.append(key);
                    trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
                }
                else if( trace.levelIsActive(3,loc) ) {
                    trace.message(3, loc, "EVICT: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",key );
                }
            }
        }
    }

    public void notify(String aMessage, Object aObjectKey) {
        // Uses the full get(), so it updates statistics and may evict a cleared entry.
        Object objectFromCache = this.get(aObjectKey);
        if( objectFromCache instanceof ISoftCacheObject ) {
            ISoftCacheObject softCacheObject = (ISoftCacheObject)objectFromCache;
            softCacheObject.notify(aMessage);
            this.softCaches.getTrace().message( 4, this.softCaches.getLocation(),
                                                "[softcache.Softcache] \"", softCaches.getApplicationName(),
                                                "\" / SoftCache \"", this.cacheId,
                                                "\": Found object \"", aObjectKey, "\". Succesfully notified!" );
        }
        else {
            this.softCaches.getTrace().message( 4, this.softCaches.getLocation(),
                                                "[softcache.Softcache] \"", softCaches.getApplicationName(),
                                                "\" / SoftCache \"", this.cacheId,
                                                "\": Object \"", aObjectKey, "\" was not an ISoftCacheObject. Notify failed!" );
        }
    }

    /**
     * Removes a object with a key from the cache , if the key is already associated
     * with a object, the object will be removed. The key will be removed anyway.
     * The method ISoftCacheObject.notify will be called, if the object stored inside the cache
     * implements the ISoftCacheObject interface.
     * @param aMessage - Message passed to notify only in case the object from cache implements ISoftCacheObject
     * @param aObjectKey The key of the object to remove.
     * @return Object
     */
    public Object removeAndNotify(String aMessage, Object aObjectKey) {
        // Unlike remove(), this does not check for an empty cache. It traces only when the object
        // is an ISoftCacheObject.
        Reference reference= (Reference)this.cache.remove(aObjectKey);
        Object obj;
        obj = (reference == null) ? null : reference.get();
        if( obj != null) {
            numberOfInvalidatedObjects++;
            if( obj instanceof ISoftCacheObject ) {
                ISoftCacheObject softCacheObject = (ISoftCacheObject)obj;
                softCacheObject.notify(aMessage);
                if( trace.levelIsActive(4,loc) ) {
                    StringBuffer sb = new StringBuffer(100);
                    sb.append("REMOVE: ");
                    sb.append(softCaches.getApplicationName());
                    sb.append(": ");
                    sb.append(this.cacheId);
                    sb.append(" -> ");
                    sb.append(aObjectKey);
                    trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE") );
                }
                else if( trace.levelIsActive(3,loc) ) {
                    trace.message(3, loc, "REMOVE: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",aObjectKey );
                }
            }
        }
        return obj;
    }

    /**
     * For explicit notification lists
     */
    public void createNotification( int actionType, Object aObjectKey, String aApplicationMessage ) {
        softCaches.createNotification( actionType, cacheId, aObjectKey, aApplicationMessage );
    }

    /**
     * Returns the number of elements in the cache. This is the maximal number of entries
     * that are currently in the cache. This number includes the number of evicted entries!
     * @return int The size of the cache.
     */
    public int size() {
        // Counts entries whose referents may already have been cleared.
        return cache.size();
    }

    /**
     * Get the identification of the Cache.
     * @return The cache id.
     */
    public Object getCacheId() {
        return cacheId;
    }

    public boolean isSoftReferenced() {
        return softReferenced;
    }

    public void setSoftReferenced(boolean softReferenced) {
        this.softReferenced = softReferenced;
    }
    public long getNumberOfCacheHits() {
        return numberOfCacheHits;
    }

    public long getNumberOfCacheRequests() {
        return numberOfCacheRequests;
    }

    /**
     * Returns the same counter as getNumberOfInvalidatedObjects.
     */
    public long getNumberOfRemovedObjects() {
        return numberOfInvalidatedObjects;
    }

    /**
     * Returns the number of invalidated objects, which are the removed
     * objects by the code of the application
     */
    public long getNumberOfInvalidatedObjects() {
        return numberOfInvalidatedObjects;
    }

    /**
     * Returns the number of evicted objects, which are the removed
     * elements by the GC mechanism
     */
    public long getNumberOfEvictedObjects() {
        return numberOfEvictedObjects;
    }

    public void resetCounter() {
        numberOfCacheRequests = 0;
        numberOfCacheHits = 0;
        numberOfInvalidatedObjects = 0;
        numberOfEvictedObjects = 0;
    }

    public void traceAllKeys(ILocation dumpLocation) {
        Iterator it = getAllKeys();
        // An empty cache still writes one line naming the cache, with no key.
        if( !it.hasNext() ) {
            trace.message(3,dumpLocation,"DUMP: ", softCaches.getApplicationName(), ": ", this.cacheId );
        }
        while( it.hasNext()) {
            Object objKey = it.next();
            trace.message(3,dumpLocation,"DUMP: ", softCaches.getApplicationName(), ": ", this.cacheId, " -> ",objKey );
        }
    }

    public boolean getEditableInBrowser() {
        if (softCaches != null) {
            return softCaches.getEditableInBrowser();
        }
        else {
            return true;
        }
    }
}
