/*
 * Adds counting on top of the static policy's answer. When the static status is 0, the first
 * request for an attribute records a counter at 1 and each later request adds one; once the count
 * exceeds minCount, the status returned becomes 1. At most maxDynamicSize attributes are tracked.
 * Counters last only as long as this instance, and close discards them.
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

public class PlPoolDynamicPolicy extends PlPoolStaticPolicy {
    // number of times an attribute was checked
    class Counter {
        /**
         * Starts at 1 because a counter is created on the first request for its attribute.
         */
        int count = 1;

        Counter() {
        }
    }

    public static final int DFLT_MIN_REF_COUNT = 10;
    public static final int DFLT_MAX_DYNAMIC_SIZE = 10000;

    public static final IConfigurable.Parameter PRP_MIN_REF_COUNT = new IConfigurable.Parameter("Pcd.Pl.AttributePool.DynamicPolicy.MinRefCount", String.valueOf(DFLT_MIN_REF_COUNT));
    public static final IConfigurable.Parameter PRP_MAX_DYNAMIC_SIZE = new IConfigurable.Parameter("Pcd.Pl.AttributePool.DynamicPolicy.MaxSize", String.valueOf(DFLT_MAX_DYNAMIC_SIZE));

    private Map<PlAttribute, Counter> map = new ConcurrentHashMap<PlAttribute, Counter>();

    private volatile int minCount;
    private volatile int maxDynamicSize;
    private ITrace trace;
    private ILocation location;

    public PlPoolDynamicPolicy() {
        trace = PlFactory.getInstance().getTrace();
        location = trace.getLocation("Pl.AttributePool");
    }

    @Override
    public int getPoolStatus(PlAttribute attribute) {
        // Only attributes the static rules answer with 0 are counted, and any other status passes
        // through. With minCount 10, requests one to ten return 0 and the eleventh returns 1.
        int sts = super.getPoolStatus(attribute);
        if (sts == 0) {
            Counter cnt = map.get(attribute);
            if (cnt == null) {
                // Once the map is full, new attributes are not tracked and so never reach 1 here,
                // while counters already stored keep growing.
                if (map.size() < maxDynamicSize) {
                    map.put(attribute, new Counter());
                } else {
                    trace.message(2, location, "DynamicPoolPolicy.getPoolStatus ", "maximum dynamic size is reached, new attribute will be ignored!!!");
                }
            } else {
                // The increment runs under the counter's monitor so concurrent requests for one
                // attribute are all counted.
                synchronized (cnt) {
                    cnt.count++;
                }
                if (cnt.count > minCount) {
                    return 1;
                }
            }
        }
        return sts;
    }

    @Override
    public List<IConfigurable.Parameter> getConfigurationParameters() {
        List<IConfigurable.Parameter> list = super.getConfigurationParameters();
        list.add(PRP_MIN_REF_COUNT);
        list.add(PRP_MAX_DYNAMIC_SIZE);
        return list;
    }

    @Override
    public void updateConfiguration(IConfiguration config) {
        trace.message(3, location, "DynamicPoolPolicy.updateConfiguration ", "updating configuration...");
        super.updateConfiguration(config);
        // A missing key yields the parameter's default. An empty value leaves the field as it was,
        // which on a fresh instance is 0.
        String sProp = config.getProperty(PRP_MIN_REF_COUNT.getKey(), PRP_MIN_REF_COUNT.getValue());
        if (sProp.length() > 0) {
            minCount = Integer.parseInt(sProp);
        }
        trace.message(3, location, "DynamicPoolPolicy.updateConfiguration ", PRP_MIN_REF_COUNT.getKey(), "=", Integer.valueOf(minCount));
        sProp = config.getProperty(PRP_MAX_DYNAMIC_SIZE.getKey(), PRP_MAX_DYNAMIC_SIZE.getValue());
        if (sProp.length() > 0) {
            maxDynamicSize = Integer.parseInt(sProp);
        }
        trace.message(3, location, "DynamicPoolPolicy.updateConfiguration ", PRP_MAX_DYNAMIC_SIZE.getKey(), "=", Integer.valueOf(maxDynamicSize));
    }

    @Override
    public void close() {
        // Drops the counters, so getPoolStatus and getState need a map that no longer exists;
        // close must be the last call.
        super.close();
        trace = null;
        location = null;
        map = null;
    }

    @Override
    public IPlAttributePoolBaseObj.State getState() {
        IPlAttributePoolBaseObj.State state = super.getState();
        // Reports how many attributes are being counted, next to the two limits.
        state.addItem("Policy Size",map.size());
        state.addItem("Policy Maximum Size",maxDynamicSize);
        state.addItem("Policy Minimum Reference Count",minCount);
        return state;
    }
}
