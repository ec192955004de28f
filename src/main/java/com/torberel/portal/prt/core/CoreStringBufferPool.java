/*
 * Supplies StringBuffer pools by name: install sets the shared factory once, and the factory
 * creates a pool the first time a name is asked for, then reuses it after that.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.util.StringBufferPool;

/**
 * The factory behind StringBufferPool: keeps one pool per name.
 */
public class CoreStringBufferPool extends StringBufferPool
{
    private CoreStringBufferPool(int bufferInitialCapacity, int bufferInitialNbInstances, int bufferMaxSize)
    {
        super(bufferInitialCapacity, bufferInitialNbInstances, bufferMaxSize);
    }

    static synchronized void install()
    {
        // Runs at most once because the method is static and synchronized; later calls keep the
        // first factory, which starts with no pooled buffers.
        if (m_corePoolFactory == null)
            m_corePoolFactory = new CoreStringBufferPool(STRINGBUFFER_INITIALCAPACITY, 0, STRINGBUFFER_MAX_POOLSIZE);
    }

    protected StringBufferPool createInstanceInternal(String name, int bufferIntialCapacity, int bufferInitialNbInstances, int bufferMaxSize)
    {
        synchronized (mm_namedPools) {
            StringBufferPool pool = new CoreStringBufferPool(bufferIntialCapacity, bufferInitialNbInstances, bufferMaxSize);
            // put replaces any pool already stored under the name.
            mm_namedPools.put(name, pool);
            return pool;
        }
    }

    protected StringBufferPool getInstanceInternal()
    {
        return getInstanceInternal(DEFAULT_POOL_NAME);
    }

    protected StringBufferPool getInstanceInternal(String name)
    {
        synchronized (mm_namedPools) {
            StringBufferPool pool = (StringBufferPool) mm_namedPools.get(name);
            // The lock is reentrant, so createInstanceInternal can take it again, and the check
            // and the create stay one step for a name.
            return pool != null ? pool : createInstanceInternal(name, STRINGBUFFER_INITIALCAPACITY, STRINGBUFFER_INITIALNBINSTANCES, STRINGBUFFER_MAX_POOLSIZE);
        }
    }
}
