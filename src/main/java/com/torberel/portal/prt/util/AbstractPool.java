/*
 * Keeps a bounded list of idle objects that subclasses create, validate and expire. getPoolObject
 * takes the oldest idle object or creates a fresh one, and releasePoolObject puts objects back
 * until the list holds mm_maxPoolSize entries, expiring the rest. The idle list is only touched
 * while holding the pool's monitor; create, validate and expire calls run outside it.
 */
package com.torberel.portal.prt.util;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractPool
{
    private static final int DEFAULT_MAX_POOLSIZE = 100;
    protected int mm_maxPoolSize;
    protected List mm_unlocked;
    
    public AbstractPool(final int initialCapacity) {
        this(initialCapacity, 0, DEFAULT_MAX_POOLSIZE);
    }
    
    public AbstractPool(final int initialCapacity, final int nbInitialInstance) {
        this(initialCapacity, nbInitialInstance, DEFAULT_MAX_POOLSIZE);
    }
    
    /**
     * Pre-fills the pool with min(maxNumberObjects, nbInitialInstance) objects by creating and
     * releasing each one; a creation that throws is skipped, so fewer may end up stored.
     */
    public AbstractPool(final int initialCapacity, final int nbInitialInstance, final int maxNumberObjects) {
        this.mm_maxPoolSize = 0;
        this.mm_maxPoolSize = maxNumberObjects;
        this.mm_unlocked = new LinkedList();
        for (int nbInstances = Math.min(maxNumberObjects, nbInitialInstance), i = 0; i < nbInstances; ++i) {
            try {
                final Object poolObj = this.createPoolObject();
                this.releasePoolObject(poolObj);
            }
            catch (Exception ex) {
                continue;
            }
        }
    }
    
    protected abstract Object createPoolObject() throws Exception;
    
    protected abstract boolean validatePoolObject(final Object poolObj);
    
    protected abstract void expirePoolObject(final Object poolObj);
    
    /**
     * Validation happens after the lock is released; an invalid object is expired and the call
     * repeats, so a run of stale idle objects is drained one by one before a new object is
     * created.
     */
    public Object getPoolObject() throws Exception {
        Object poolObj = null;
        synchronized (this) {
            final int size = this.mm_unlocked.size();
            if (size > 0) {
                poolObj = this.mm_unlocked.remove(0);
                this.updateController(poolObj, false);
            }
        }
        if (poolObj != null) {
            if (this.validatePoolObject(poolObj)) {
                return poolObj;
            }
            this.expirePoolObject(poolObj);
            return this.getPoolObject();
        }
        else {
            poolObj = this.createPoolObject();
            return poolObj;
        }
    }
    
    public void releasePoolObject(final Object o) {
        if (o == null) {
            return;
        }
        boolean canPutInPool;
        synchronized (this) {
            // A limit of -1 means the idle list has no bound.
            canPutInPool = ((this.mm_maxPoolSize == -1) ? true : (this.mm_unlocked.size() < this.mm_maxPoolSize));
            if (canPutInPool) {
                this.mm_unlocked.add(o);
                this.updateController(o, true);
                return;
            }
        }
        this.expirePoolObject(o);
    }
    
    /**
     * Hook run under the pool lock: add is true when an object enters the idle list and false when
     * it leaves it.
     */
    protected void updateController(final Object buffer, final boolean add) {
    }
}
