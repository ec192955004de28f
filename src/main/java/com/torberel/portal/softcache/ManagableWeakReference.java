package com.torberel.portal.softcache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * This class is an extension of the java.lang.ref.WeakReference and is used by
 * the internal cache administration logic.
 */
public class ManagableWeakReference extends WeakReference {

    private Object cacheId;
    private Object objectId;
    /**
     * While set, this strong reference keeps the referent from being collected, so the weak
     * reference behaves as a hard one.
     */
    private Object hardRef = null;

    /**
     * Creates a new weak reference that refers to the given object and is
     * registered with the given queue.
     * cacheId The identification of the cache
     * objectId The addition identification of an object inside a cache
     */
    public ManagableWeakReference(Object aReferent, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId) {
        super(aReferent,aReferenceQueue);
        this.cacheId = aCacheId;
        this.objectId = aObjectId;
    }

    /**
     * Return the identification of the cache
     */
    public Object getCacheId() {
        return cacheId;
    }

    /**
     * Return the additional identification of an object inside a cache
     */
    public Object getObjectId() {
        return objectId;
    }

    public void setHardReference() {
        // Pins only the current referent. If it has already been cleared, this stores null and
        // nothing is pinned.
        hardRef = super.get();
    }

    public void removeHardReference() {
        hardRef = null;
    }

    /**
     * This method returns the hard reference to the cached object if there is one
     * otherwise super.get is returned
     * @return - cached object
     */
    public Object get() {
        // The pinned object wins over the weak referent, so get() stays non-null while the hard
        // reference is held.
        if( hardRef != null ){
            return hardRef;
        }
        else {
            return super.get();
        }
    }

}
