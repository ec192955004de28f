/*
 * Keeps a bounded concurrent map of canonical PlAttribute instances, so that equal attributes can
 * be replaced by one shared instance. get only looks up; pool looks up and, on a miss, stores the
 * argument while the map holds fewer than maxSize entries. Both methods add one to a total counter
 * on every call and to a pooled counter on every hit or insert. The first updateConfiguration call
 * builds the map, so it must come before get, pool, size or clear.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PlAttributePool extends PlAbsAttributePool {


    /**
     * Maps each attribute to its canonical instance, which is the key itself; null until the first
     * updateConfiguration.
     */
    private Map<PlAttribute, PlAttribute> pool;
    /**
     * Upper bound on entries; inserts stop at this size, and nothing is ever evicted.
     */
    private int maxSize = 1000;
    private ITrace trace;
    private ILocation location;
    /**
     * Counts every get and pool call, while atomicPooled counts only hits and inserts; for example
     * 10 calls with 4 hits and 3 inserts leave 10 here and 7 there.
     */
    private AtomicLong atomicTotal = new AtomicLong(0l);
    private AtomicLong atomicPooled = new AtomicLong(0l);

    public PlAttributePool() {
        trace = PlFactory.getInstance().getTrace();
        location = trace.getLocation("Pl.AttributePool");
    }

    /**
     * gets an equivilant object from the pool or the passed attribute if not found
     *
     * @param attribute
     * @return PlAttribute
     */
    public PlAttribute get(PlAttribute attribute) {
        atomicTotal.incrementAndGet();
        PlAttribute res = pool.get(attribute);
        // A miss returns the caller's own instance and is not counted as pooled.
        if (res == null) {
            return attribute;
        }
        atomicPooled.incrementAndGet();
        return res;
    }

    /**
     * Insert an object to the pool
     *
     * @param attribute
     * @return PlAttribute - already existing attribute or the passed attribute instance in case of insert
     */
    public PlAttribute pool(PlAttribute attribute) {
        atomicTotal.incrementAndGet();
        PlAttribute res = pool.get(attribute);
        if (res == null) {
            // When the map is full the attribute is returned without being stored or counted as
            // pooled.
            if (size() < maxSize) {
                atomicPooled.incrementAndGet();
                pool.put(attribute, attribute);
                trace.message(4, location, "PlAttributePool.pool", " additing attribute to pool:", attribute);
            }
            return attribute;
        }
        atomicPooled.incrementAndGet();
        return res;

    }

    @Override
    public List<IConfigurable.Parameter> getConfigurationParameters() {
        List<IConfigurable.Parameter> list = super.getConfigurationParameters();
        list.add(PRP_POOL_INITIAL_SIZE);
        list.add(PRP_POOL_MAX_SIZE);
        return list;
    }

    @Override
    public void updateConfiguration(IConfiguration config) {
        super.updateConfiguration(config);
        trace.message(3, location, "PlAttributePool.updateConfiguration ", "updating configuration...");
        // Only the first call builds the map, so later changes to the initial size do not affect
        // an existing pool.
        if (pool == null) {
            String key = PRP_POOL_INITIAL_SIZE.getKey();
            String sProp = config.getProperty(key);
            // A missing or empty value falls back to the parameter's default; a non-numeric value
            // makes parseInt throw.
            if (sProp == null || sProp.length() <= 0) {
                sProp = PRP_POOL_INITIAL_SIZE.getValue();
            }
            trace.message(3, location, "PlAttributePool.updateConfiguration ", "initializing pool. ", key, "=", sProp);

            pool = new ConcurrentHashMap<PlAttribute, PlAttribute>(Integer.parseInt(sProp));
        }

        String key = PRP_POOL_MAX_SIZE.getKey();
        String sProp = config.getProperty(key);
        if (sProp != null && sProp.length() > 0) {
            maxSize = Integer.parseInt(sProp);
            // Lowering the limit below the current size only warns: existing entries stay, and no
            // insert happens until clear empties the map.
            if (maxSize < size()) {
                trace.message(2, location, "PlAttributePool.updateConfiguration ", "new configured maximum size is less then the current pool size!", key, "=", Integer.valueOf(maxSize));
            }
        }
        trace.message(3, location, "PlAttributePool.updateConfiguration ", key, "=", Integer.valueOf(maxSize));
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int size() {
        return pool.size();
    }

    public long getPooledAttributeCount() {
        return atomicPooled.get();
    }

    public long getTotalAttributeCount() {
        return atomicTotal.get();
    }

    /**
     * Drops the map and both counters, so close must be the last call made on this instance.
     */
    public void close() {
        pool = null;
        atomicPooled = null;
        atomicTotal = null;
    }

    /**
     * Empties the map and resets both counters but keeps maxSize, so the pool stays usable.
     */
    public void clear() {
        pool.clear();
        atomicPooled.set(0l);
        atomicTotal.set(0l);
    }
}
