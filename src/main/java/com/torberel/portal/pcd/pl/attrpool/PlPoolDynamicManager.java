/*
 * Owns the pool and policy used for attribute lookups and replaces them on timers. When active,
 * init builds a PlAttributePool, which is rebuilt every poolTTL minutes if that value is positive.
 * It also builds a PlPoolDynamicPolicy, which gives way after dynamicPolicyDuration minutes to a
 * PlPoolStaticPolicy. If dynamicPolicyInterval is positive, that static policy is in turn replaced
 * by a new dynamic one after the interval, and the cycle repeats. update and every timer callback
 * hold the write lock, while get and getState hold the read lock, so a lookup never overlaps a
 * swap. When inactive, the no-op pool and policy are installed and pending timers are
 * unregistered.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.gl.admin.GlConfigAdmin;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PlPoolDynamicManager extends PlAbsPoolManager {
    /**
     * Shown by getState in place of a replacement date when no timer is pending.
     */
    private static final String NEVER = "Never";
    /**
     * Converts minutes to milliseconds, so 30 minutes becomes 1,800,000 ms.
     */
    private static final long MIN2MILLI = 60l * 1000l;

    public static final IConfigurable.Parameter PRP_ACTIVE = new IConfigurable.Parameter("Pcd.Pl.AttributePool.DynamicManager.Active", "true");
    public static final long DFLT_DYNAMIC_POLICY_DURATION = 30l;
    public static final IConfigurable.Parameter PRP_DYNAMIC_POLICY_DURATION = new IConfigurable.Parameter("Pcd.Pl.AttributePool.DynamicManager.DynamicPolicyDurationMin", String.valueOf(DFLT_DYNAMIC_POLICY_DURATION));
    /**
     * 360 minutes of static policy between two dynamic phases.
     */
    public static final long DFLT_DYNAMIC_POLICY_INTERVAL = 6l * 60l;
    public static final IConfigurable.Parameter PRP_DYNAMIC_POLICY_INTERVAL = new IConfigurable.Parameter("Pcd.Pl.AttributePool.DynamicManager.DynamicPolicyIntervalMin", String.valueOf(DFLT_DYNAMIC_POLICY_INTERVAL));
    /**
     * createPool schedules a rebuild only for a positive TTL, so this default of -1 keeps one pool
     * for good.
     */
    public static final long DFLT_POOL_TTL = -1;
    public static final IConfigurable.Parameter PRP_POOL_TTL = new IConfigurable.Parameter("Pcd.Pl.AttributePool.DynamicManager.PoolTimeToLiveMin", String.valueOf(DFLT_POOL_TTL));

    /**
     * get and getState take the read lock; update and each timer callback take the write lock and
     * also synchronize on this lock object.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();


    /**
     * Replaced as a whole rather than changed in place; volatile so the getters, which take no
     * lock, see the latest instance.
     */
    private volatile IPlAttributePool pool;
    private volatile IPlAttributePoolPolicy policy;
    /**
     * Starts true, so a configuration without the active key leaves pooling on.
     */
    private boolean active = true;
    private long poolTTL = DFLT_POOL_TTL;//in minutes unlimited init
    private long dynamicPolicyDuration = DFLT_DYNAMIC_POLICY_DURATION;//in minutes default init
    private long dynamicPolicyInterval = DFLT_DYNAMIC_POLICY_INTERVAL;//in minutes default init
    /**
     * Timer listeners that are registered and not yet run. AbsTask adds itself here when
     * constructed, so the list must exist before any task is built; inactivate unregisters
     * whatever remains and sets it to null.
     */
    private List<IPcdTimeoutListener> tasks;
    /**
     * Holds either the Date of the next scheduled replacement or NEVER; typed Serializable so it
     * can hold both for getState.
     */
    private volatile Serializable poolTimeToDie;
    private volatile Serializable policyTimeToDie;


    @Override
    protected IPlAttributePoolPolicy getPolicy() {
        return policy;
    }

    @Override
    protected IPlAttributePool getPool() {
        return pool;
    }

    @Override
    protected void init(IConfiguration config) {
        // Reads the manager's own keys first, because active and the timer lengths decide what
        // gets built.
        updateMyConfig(config);
        if (active) {
            // A fresh list must exist before createPool and createDynamicPolicy construct AbsTask
            // instances, whose constructor adds to it.
            tasks = new LinkedList<IPcdTimeoutListener>();
            createPool(config);
            createDynamicPolicy(config);
        } else {
            inactivate();
        }
    }

    @Override
    protected void update(IConfiguration config) {
        writeLock.lock();
        try {
            // The write lock keeps lookups out during the change, and the monitor on lock is the
            // same one the timer callbacks take.
            synchronized (lock) {
                updateConfig(config);
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public PlAttribute get(PlAttribute attribute) {
        readLock.lock();
        try {
            return super.get(attribute);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Each getter is passed the current value as its default, so a missing key leaves that setting
     * unchanged. Returns true only when active flipped, for example from true to false.
     */
    private boolean updateMyConfig(IConfiguration config) {
        trace.message(3, location, "PoolDynamicManager.updateConfiguration", " updating configuration...");
        boolean oldStatus = active;
        active = config.getBooleanProperty(PRP_ACTIVE.getKey(), active);
        trace.message(3, location, "PoolDynamicManager.updateConfiguration ", PRP_ACTIVE.getKey(), "=", Boolean.valueOf(active));
        poolTTL = config.getLongProperty(PRP_POOL_TTL.getKey(), poolTTL);
        trace.message(3, location, "PoolDynamicManager.updateConfiguration ", PRP_POOL_TTL.getKey(), "=", Long.valueOf(poolTTL));
        dynamicPolicyDuration = config.getLongProperty(PRP_DYNAMIC_POLICY_DURATION.getKey(), dynamicPolicyDuration);
        trace.message(3, location, "PoolDynamicManager.updateConfiguration ", PRP_DYNAMIC_POLICY_DURATION.getKey(), "=", Long.valueOf(dynamicPolicyDuration));
        dynamicPolicyInterval = config.getLongProperty(PRP_DYNAMIC_POLICY_INTERVAL.getKey(), dynamicPolicyInterval);
        trace.message(3, location, "PoolDynamicManager.updateConfiguration ", PRP_DYNAMIC_POLICY_INTERVAL.getKey(), "=", Long.valueOf(dynamicPolicyInterval));
        return oldStatus != active;
    }

    /**
     * A flip of active rebuilds or tears down everything. Otherwise the existing pool and policy
     * only reread their settings, so new timer lengths apply only to timers registered later.
     */
    private void updateConfig(IConfiguration config) {
        trace.message(3, location, "PoolDynamicManager.updateConfiguration", " updating manager configuration...");
        if (updateMyConfig(config)) {
            if (active) {
                trace.message(3, location, "PoolDynamicManager.updateConfiguration", " activating pool...");
                init(config);
            } else {
                trace.message(3, location, "PoolDynamicManager.updateConfiguration", " in-activating pool...");
                inactivate();
            }
        } else {
            trace.message(3, location, "PoolDynamicManager.updateConfiguration", " updating pool configuration...");
            pool.updateConfiguration(config);
            trace.message(3, location, "PoolDynamicManager.updateConfiguration", " updating policy configuration...");
            policy.updateConfiguration(config);
        }
    }

    /**
     * Unregistering the pending timers means none of them recreates a real pool or policy. Timer
     * lengths go back to their defaults and both replacement times show NEVER.
     */
    private void inactivate() {
        trace.message(3, location, "PoolDynamicManager.inactivate", " inactivating pool...");
        if (pool != null) {
            pool.close();
        }
        // The no-op pool takes over right after the old one is closed, so lookups go on returning
        // their argument.
        pool = new PlDummyPool();
        if (policy != null) {
            policy.close();
        }
        if (tasks != null) {
            IPcdTimeoutManager timeoutMngr = PlFactory.getInstance().getTimeoutManager();
            for (IPcdTimeoutListener task : tasks) {
                timeoutMngr.unregisterTimeoutListener(task);
            }
            tasks = null;
        }
        policy = new PlPoolDummyPolicy();
        poolTTL = DFLT_POOL_TTL;//in minutes unlimited init
        dynamicPolicyDuration = DFLT_DYNAMIC_POLICY_DURATION;//in minutes default init
        dynamicPolicyInterval = DFLT_DYNAMIC_POLICY_INTERVAL;//in minutes default init
        policyTimeToDie = NEVER;
        poolTimeToDie = NEVER;
    }


    /**
     * Closing the previous pool discards its cached attributes, so lookups start again against an
     * empty map.
     */
    private void createPool(IConfiguration config) {
        trace.message(3, location, "PoolDynamicManager.createPool", " creating new pool...");
        if (pool != null) {
            pool.close();
        }
        pool = new PlAttributePool();
        // Configuring the new pool is what creates its map, so this must happen before the pool
        // serves a lookup.
        pool.updateConfiguration(config);
        if (poolTTL > 0) {
            trace.message(3, location, "PoolDynamicManager.createPool", " schedualing next delay:", Long.valueOf(poolTTL));
            // When it fires, the task rebuilds the pool from the current global configuration, and
            // that rebuild schedules the next one; with poolTTL 60 the pool is replaced about once
            // an hour.
            PlFactory.getInstance().getTimeoutManager().registerTimeoutListener(new AbsTask() {
                @Override
                void doTask() {
                    createPool(GlConfigAdmin.getInstance().getConfiguration());
                }
            }, poolTTL * MIN2MILLI, 0L);
            // Kept only for getState; for example poolTTL 60 records now plus 3,600,000 ms.
            poolTimeToDie = new Date((poolTTL * MIN2MILLI) + System.currentTimeMillis());
        } else {
            poolTimeToDie = NEVER;
            trace.message(3, location, "PoolDynamicManager.createPool", " pool ttl not defined, not schedualing!");
        }
        trace.message(3, location, "PoolDynamicManager.createPool", " done creating new pool!");
    }

    /**
     * Unlike the pool and the static policy, the dynamic phase is always scheduled to end, and it
     * falls back to 30 minutes when the duration is zero or negative.
     */
    private void createDynamicPolicy(IConfiguration config) {
        trace.message(3, location, "PoolDynamicManager.createDynamicPolicy", " pool new dynamic policy...");
        if (policy != null) {
            policy.close();
        }
        policy = new PlPoolDynamicPolicy();
        policy.updateConfiguration(config);
        if (dynamicPolicyDuration <= 0) {
            trace.message(3, location, "PoolDynamicManager.createDynamicPolicy", " duration not defined setting default...");
            // Writing the field, not a local, also changes the value getState-related timing and
            // later dynamic phases use.
            dynamicPolicyDuration = DFLT_DYNAMIC_POLICY_DURATION;
        }
        trace.message(3, location, "PoolDynamicManager.createDynamicPolicy", " schedualing next delay:", Long.valueOf(dynamicPolicyDuration));
        PlFactory.getInstance().getTimeoutManager().registerTimeoutListener(new AbsTask() {
            @Override
            void doTask() {
                // When the dynamic phase ends, a static policy built from the current global
                // configuration takes over.
                createStaticPolicy(GlConfigAdmin.getInstance().getConfiguration());
            }
        }, dynamicPolicyDuration * MIN2MILLI, 0L);
        policyTimeToDie = new Date((dynamicPolicyDuration * MIN2MILLI) + System.currentTimeMillis());
        trace.message(3, location, "PoolDynamicManager.createDynamicPolicy", " done creating new dynamic policy!");
    }

    /**
     * With a positive interval a new dynamic policy follows after that many minutes. Otherwise no
     * timer is registered and the static policy stays in place.
     */
    private void createStaticPolicy(IConfiguration config) {
        trace.message(3, location, "PoolDynamicManager.createStaticPolicy", " creating new static policy...");
        if (policy != null) {
            policy.close();
        }
        policy = new PlPoolStaticPolicy();
        policy.updateConfiguration(config);
        if (dynamicPolicyInterval > 0) {
            trace.message(3, location, "PoolDynamicManager.createStaticPolicy", " schedualing next delay:", Long.valueOf(dynamicPolicyInterval));
            PlFactory.getInstance().getTimeoutManager().registerTimeoutListener(new AbsTask() {
                @Override
                void doTask() {
                    createDynamicPolicy(GlConfigAdmin.getInstance().getConfiguration());
                }
            }, dynamicPolicyInterval * MIN2MILLI, 0L);
            policyTimeToDie = new Date((dynamicPolicyInterval * MIN2MILLI) + System.currentTimeMillis());
        } else {
            policyTimeToDie = NEVER;
            trace.message(3, location, "PoolDynamicManager.createStaticPolicy", " dynamic policy interval not defined, not schedualing!");
        }
        trace.message(3, location, "PoolDynamicManager.createStaticPolicy", " done creating new static policy!");
    }

    /**
     * Base for the timer listeners above. Its constructor registers it in tasks, so it may only be
     * built while tasks is non-null, that is while active.
     */
    private abstract class AbsTask implements IPcdTimeoutListener {

        public AbsTask() {
            tasks.add(this);
        }

        public boolean check() {
            return true;
        }

        /**
         * Runs under the same write lock and monitor as update, so a swap never overlaps a
         * configuration change or a lookup. doTask is skipped once pooling has been switched off,
         * and the task then removes itself from tasks.
         */
        public void timeout() {
            writeLock.lock();
            try {
                synchronized (lock) {
                    if (active) {
                        doTask();
                    }
                    tasks.remove(this);
                }
            } finally {
                writeLock.unlock();
            }
        }

        abstract void doTask();
    }

    @Override
    protected List<IConfigurable.Parameter> getMyConfigurationParameters() {
        // Adds the manager's four keys to those reported by the base class.
        List<IConfigurable.Parameter> list = super.getMyConfigurationParameters();
        list.add(PRP_ACTIVE);
        list.add(PRP_POOL_TTL);
        list.add(PRP_DYNAMIC_POLICY_DURATION);
        list.add(PRP_DYNAMIC_POLICY_INTERVAL);
        return list;
    }

    @Override
    public IPlAttributePoolBaseObj.State getState() {
        // The read lock makes the pool, the policy and their replacement times a consistent
        // snapshot rather than one taken mid-swap.
        readLock.lock();
        try {
            IPlAttributePoolBaseObj.State state = super.getState();

            state.addItem("Pool Implementation", getPool().getName());
            state.addItem("Pool schedule to be replaced on", poolTimeToDie);
            state.addItem("Policy Implementation", getPolicy().getName());
            state.addItem("Policy schedule to be replaced on", policyTimeToDie);
            return state;
        } finally {
            readLock.unlock();
        }
    }

}
