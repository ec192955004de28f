/*
 * Tests the soft cache administration singleton, which one class-level setup wires to the trace,
 * to a configuration service that answers every lookup with its default, and to a notification
 * channel that records each outgoing notification as a "type|application|cache|key" string. One
 * test puts, reads, clears and removes entries. It then checks the per-application counters, the
 * key dump written through the trace, and the counter reset. The other test checks that a second
 * live instance is refused, that notifications go out and come in, and that entries are removed by
 * wildcard pattern. Both tests share the singleton and SENT under different application names.
 */
package com.torberel.portal.softcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.trace.Trace;

public class SoftCachesAdministrationTest {

    /**
     * Process-wide instance: what init sets up here stays in place for both tests.
     */
    private static final SoftCachesAdministration ADMIN = SoftCachesAdministration.getInstance();
    /**
     * One entry per notification the administration hands to the channel, in order; the second
     * test reads the last one.
     */
    private static final List<String> SENT = new ArrayList<String>();

    @BeforeClass
    public static void init() {
        // The trace is set up before init receives it, and the dump assertion later reads its
        // output.
        Trace.getInstance().initForServerUsage(null);
        ADMIN.init(Trace.getInstance(), new ConfigService(), new INotificationCommunication() {
            public void createNotification(int actionType, String applicationName, Object cacheId, Object objectKey, String message) {
                // The message argument is not recorded; for example, type 0, application
                // "cluster", cache "objects" and key "b/1" give "0|cluster|objects|b/1".
                SENT.add(actionType + "|" + applicationName + "|" + cacheId + "|" + objectKey);
            }
            // Both trigger methods do nothing, so notifications are only recorded here.
            public void triggerNotifyNow() {
            }
            public void notifyNow() {
            }
        }, null);
    }

    @Test
    public void cachedObjectsAreServedCountedEvictedAndAdministered() throws Exception {
        ISoftCaches caches = ADMIN.getNewSoftCachesInstance("demo");
        ISoftCache cache = caches.getCache("objects", true);
        // assertSame below checks identity, so the cache must hand back this very object, not an
        // equal copy.
        Object value = new StringBuilder("value");
        cache.put("k1", value);
        cache.put("k2", "second");
        cache.put("k3", "third");
        assertSame(value, cache.get("k1"));
        assertNull(cache.get("missing"));

        // Clearing the soft reference stands for the collector reclaiming k2's value, without
        // needing memory pressure.
        cache.getSoftReference("k2").clear();
        assertNull("an entry whose referent was collected is evicted", cache.get("k2"));
        assertEquals("third", cache.remove("k3"));

        Thread.sleep(600);
        // Three requests are the gets of k1, "missing" and k2; remove is not counted. Only k1
        // hits, and 1 hit in 3 requests is a ratio of 33 as a whole percentage. k2 is the evicted
        // object, k3 the invalidated one, and k1 alone remains, so the size is 1.
        assertEquals(3, ADMIN.getNumberOfCacheRequests("demo"));
        assertEquals(1, ADMIN.getNumberOfCacheHits("demo"));
        assertEquals(33, ADMIN.getHitRatio("demo"));
        assertEquals(1, ADMIN.getNumberOfEvictedObjects("demo"));
        assertEquals(1, ADMIN.getNumberOfInvalidatedObjects("demo"));
        assertEquals(1, ADMIN.getSize("demo"));
        assertTrue(ADMIN.getSoftCachesApplicationNames().contains("demo"));

        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // Trace output goes into dump; the finally restores System.out even if the dump throws.
        Trace.getInstance().setTraceOut(new PrintStream(dump));
        // Level 3 on the "SoftCache.Dumps" location is what lets the dump lines reach the captured
        // output checked below.
        Trace.getInstance().getLocation("SoftCache.Dumps").setOutputLevel(3);
        try {
            ADMIN.dumpCacheKeys("demo");
        } finally {
            Trace.getInstance().setTraceOut(System.out);
        }
        // Dump line format: "DUMP: <application>: <cache> -> <key>".
        assertTrue(dump.toString().contains("DUMP: demo: objects -> k1"));

        ADMIN.resetCounters("demo");
        assertEquals(0, ADMIN.getNumberOfCacheRequests("demo"));
    }

    @Test
    public void invalidationReachesOtherNodesAndRemovesByPattern() {
        ISoftCaches caches = ADMIN.getNewSoftCachesInstance("cluster");
        // While the first instance for "cluster" is live, asking again returns null instead of a
        // second instance.
        assertNull("an application gets only one live soft caches instance", ADMIN.getNewSoftCachesInstance("cluster"));
        ISoftCache cache = caches.getCache("objects", true);
        cache.put("a/1", "x");
        cache.put("a/2", "y");
        cache.put("b/1", "z");
        // The cache fills in its own application and cache id, so only the type and key are passed
        // here.
        cache.createNotification(0, "b/1", null);
        assertEquals("0|cluster|objects|b/1", SENT.get(SENT.size() - 1));

        // Feeding action type 0 back through handleNotification removes b/1 from this node's
        // cache.
        ADMIN.handleNotification(0, "cluster", "objects", "b/1", null);
        assertNull(cache.get("b/1"));
        ((SoftCache) cache).removeInstances("a/*");
        assertNull(cache.get("a/1"));
        assertNull(cache.get("a/2"));
    }

    /**
     * Configuration backed by an empty Properties. Long and boolean lookups return the given
     * default. register calls updateConfiguration at once, so a client has its configuration from
     * registration on.
     */
    private static class ConfigService implements IConfigurationService {
        private final IConfiguration configuration = new IConfiguration() {
            private final Properties props = new Properties();
            public String getProperty(String key) {
                return props.getProperty(key);
            }
            public String getProperty(String key, String defValue) {
                return props.getProperty(key, defValue);
            }
            public long getLongProperty(String key, long dflt) {
                return dflt;
            }
            public boolean getBooleanProperty(String key, boolean dflt) {
                return dflt;
            }
            public Properties getProperties() {
                return props;
            }
        };
        public IConfiguration getConfiguration() {
            return configuration;
        }
        public List getRegisteredClients() {
            return null;
        }
        public void register(IConfigurable configurable) {
            configurable.updateConfiguration(configuration);
        }
        public void unregister(IConfigurable configurable) {
        }
        public void rereadConfigurationFiles() {
        }
    }
}
