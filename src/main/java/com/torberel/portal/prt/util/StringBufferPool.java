/*
 * Lends and takes back RecyclableStringBuffer objects through the pooling inherited from
 * AbstractPool, and offers static factory methods for the default pool and named pools. Every
 * static entry point and internal helper first checks that m_corePoolFactory has been assigned,
 * throwing IllegalStateException otherwise. It then hands pool lookup and creation to that core
 * factory instance. get resizes a buffer to the caller's capacity. release resizes it to zero and
 * pools it again only when the buffer reports itself releasable.
 */
package com.torberel.portal.prt.util;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.util.HashMap;

public class StringBufferPool extends AbstractPool
{

    //============ Factory Methods =====================================
    
    
    protected static StringBufferPool m_corePoolFactory = null;

    /**
     * Map of named pools. deleteInstance removes an entry under the class lock, and removing a
     * name that is not present changes nothing.
     */
    protected static HashMap mm_namedPools =
        new HashMap();

    public static StringBufferPool getInstance()
    {
        ensureInitialized();
        return m_corePoolFactory.getInstanceInternal(DEFAULT_POOL_NAME);
    }

    protected static void ensureInitialized()
    {
        if (m_corePoolFactory == null)
            throw new IllegalStateException("StringBufferPool factory not initialized.");
    }
    
    public static StringBufferPool getInstance(String name)
    {
        ensureInitialized();
        return m_corePoolFactory.getInstanceInternal(name);
    }

    /**
     * The shorter createInstance overloads fill in the missing arguments from the constants below:
     * zero buffers created up front and at most 50 pooled. For example, createInstance("x", 256)
     * asks the core factory for a pool of 256-capacity buffers with 0 initial instances and a
     * maximum of 50.
     */
    public static StringBufferPool createInstance(
        String name,
        int bufferIntialCapacity)
    {
        ensureInitialized();
        return m_corePoolFactory.createInstanceInternal(
            name,
            bufferIntialCapacity,
            STRINGBUFFER_INITIALNBINSTANCES,
            STRINGBUFFER_MAX_POOLSIZE);
    }

    public static StringBufferPool createInstance(
        String name,
        int bufferIntialCapacity,
        int bufferInitialNbInstances)
    {
        ensureInitialized();
        return m_corePoolFactory.createInstanceInternal(
            name,
            bufferIntialCapacity,
            bufferInitialNbInstances,
            STRINGBUFFER_MAX_POOLSIZE);
    }

    public static StringBufferPool createInstance(
        String name,
        int bufferIntialCapacity,
        int bufferInitialNbInstances,
        int bufferMaxSize)
    {
        ensureInitialized();
        return m_corePoolFactory.createInstanceInternal(
            name,
            bufferIntialCapacity,
            bufferInitialNbInstances,
            bufferMaxSize);
    }

    public static synchronized void deleteInstance(String name)
    {
        ensureInitialized();
        mm_namedPools.remove(name);
    }


    protected final static String DEFAULT_POOL_NAME = 
        "com.sap.portal.runtime.pool.StringBufferPool";
    
    protected final static int STRINGBUFFER_INITIALCAPACITY = 16;

    protected final static int STRINGBUFFER_INITIALNBINSTANCES = 0;

    protected final static int STRINGBUFFER_MAX_POOLSIZE = 50;

    protected String mm_poolName;

   
    /**
     * Construct the initial pool
     *
     */

    protected StringBufferPool(
        int bufferInitialCapacity,
        int bufferInitialNbInstances,
        int bufferMaxSize)
        
    {
        super(bufferInitialCapacity, bufferInitialNbInstances, bufferMaxSize);
    }

    /**
     * Clears the buffer's releasable flag and its inner buffer's shared flag, and accepts every
     * object by always returning true.
     */
    protected boolean validatePoolObject(Object o)
    {
        RecyclableStringBuffer strbuf = (RecyclableStringBuffer) o;
        strbuf.m_isReleasable = false;
        strbuf.getBuffer().m_shared = false;
        return true;
    }
    
    protected Object createPoolObject() throws Exception
    {
        return new RecyclableStringBuffer(this);
    }
    
    protected void expirePoolObject(Object o)
    {
    }

    /**
     * If taking an object from the pool fails, the failure is logged as a warning only while the
     * debug logger is active, and a new buffer is built directly instead. The caller gets a
     * PortalRuntimeException only if that creation also fails.
     */
    public RecyclableStringBuffer get(int newCapacity)
    {
        try {
            RecyclableStringBuffer strbuf = (RecyclableStringBuffer) getPoolObject();
            // The buffer is reallocated to the requested capacity before it is handed out, whether
            // it came from the pool or from the fallback path.
            strbuf.realloc(newCapacity);
            return strbuf;
        } catch (Exception e) {
            ILogger logger =
                PortalRuntime.getLogger("debug_logger");
            if (logger.isActive()) {
                PortalRuntimeException prException =
                    new PortalRuntimeException(e);
                logger.warning(
                    this,
                    prException,
                    "Error in get(" + newCapacity + ")");
            }
            RecyclableStringBuffer strbuf = null;
            try {
                strbuf = (RecyclableStringBuffer) createPoolObject();
            } catch (Exception e1) {
                throw new PortalRuntimeException(
                    "Cannot create RecyclableStringBuffer.",
                    e1);
            }
            strbuf.realloc(newCapacity);
            return strbuf;
        }
    }
    
    /**
     * A null argument is ignored. The buffer's own release() runs first, and isReleasable then
     * decides whether it goes back; a buffer still not releasable stays out of the pool. Before
     * pooling, realloc(0) shrinks it and the flag is cleared, so the next user starts from a
     * non-releasable state.
     */
    public void release(RecyclableStringBuffer rStrBuf)
    {
        if (rStrBuf == null)
            return;
            
        rStrBuf.release();
        if (rStrBuf.isReleasable())
        {
            rStrBuf.realloc(0);
            rStrBuf.m_isReleasable = false;
	        releasePoolObject(rStrBuf);
        }
    }


    String getName() {
        return mm_poolName;
    }

    void setName(String name) {
        mm_poolName = name;
    }

    /**
     * These instance helpers use none of this pool's own state. Each forwards to the same core
     * factory as the static methods, with the same defaults for omitted arguments.
     */
    protected StringBufferPool createInstanceInternal(String name, int bufferIntialCapacity)
    {
        ensureInitialized();
        return m_corePoolFactory.createInstanceInternal(
            name,
            bufferIntialCapacity,
            STRINGBUFFER_INITIALNBINSTANCES,
            STRINGBUFFER_MAX_POOLSIZE);
    }

    protected StringBufferPool createInstanceInternal(String name, int bufferIntialCapacity, int bufferInitialNbInstances)
    {
        ensureInitialized();
        return m_corePoolFactory.createInstanceInternal(
            name,
            bufferIntialCapacity,
            bufferInitialNbInstances,
            STRINGBUFFER_MAX_POOLSIZE);
    }

    protected StringBufferPool createInstanceInternal(String name, int bufferIntialCapacity, int bufferInitialNbInstances, int bufferMaxSize)
    {
        ensureInitialized();
        return m_corePoolFactory.createInstanceInternal(
            name,
            bufferIntialCapacity,
            bufferInitialNbInstances,
            bufferMaxSize);
    }

    protected StringBufferPool getInstanceInternal()
    {
        ensureInitialized();
        return m_corePoolFactory.getInstanceInternal();
    }


    protected StringBufferPool getInstanceInternal(String name)
    {
        ensureInitialized();
        return m_corePoolFactory.getInstanceInternal(name);
    }

}
