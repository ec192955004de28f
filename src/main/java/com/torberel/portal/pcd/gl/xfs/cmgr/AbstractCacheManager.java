/*
 * Shared base for the cache managers. It holds the soft-cache registry injected by setCache, the
 * trace injected by setTracer, and an info-trace flag. Subclasses supply getSoftReference.
 * ManageableSoftReference reads getTrace, getLocation and isInfoTraceActive to trace its reference
 * switches. setTracer has to be called before getLocation is used, because getLocation asks the
 * stored trace for a fixed location name.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.ICacheManager;
import com.torberel.portal.softcache.ISoftCaches;
import com.torberel.portal.softcache.RemovableSoftReference;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public abstract class AbstractCacheManager implements ICacheManager {
    protected ISoftCaches cache;
    ITrace trace;
    /**
     * Stays false unless a subclass sets it; CacheManager.traverse refreshes it from the trace
     * level on every pass.
     */
    protected boolean infoActive=false;

    public final void setCache(ISoftCaches cache) {
        this.cache = cache;
    }
    
    public final void setTracer(ITrace trace) {
        this.trace = trace;
    }
    
    protected ITrace getTrace() {
        return this.trace;
    }
    protected ILocation getLocation() {
        return this.trace.getLocation("Gl.Xfs.Cache.Optimizer");
    }

    protected boolean isInfoTraceActive() {
        return this.infoActive;
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.softcache.ICacheManager#getSoftReference(java.lang.Object, java.lang.ref.ReferenceQueue, java.lang.Object, java.lang.Object, java.lang.ref.SoftReference)
     */
    public abstract RemovableSoftReference getSoftReference(Object obj, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId, SoftReference oldSoftReference);

} // end class
