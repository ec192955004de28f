/*
 * Runs the lock manager against an in-memory H2 database built from a schema script, with one
 * pool, trace and application ID shared by all tests. Setup opens the pool and initializes the
 * lock manager factory with it; teardown stops the lock statements and the factory before the pool
 * they were given. The tests cover creating, refreshing, listing, taking and releasing a lock, the
 * errors for non-owners, and takeover of an expired lock.
 */
package com.sap.portal.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.trace.Trace;

public class LockManagerTest {

    private static final String APP = "com.sap.portal.pcd";
    private static PlPoolFactory pool;

    @BeforeClass
    public static void initialize() throws SQLException {
        Trace trace = Trace.getInstance();
        trace.initForServerUsage(null);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs even with no
        // connection open, and INIT runs the schema script on each new connection.
        pool = PlPoolFactory.getInstanceFromJdbcUrl("org.h2.Driver",
                "jdbc:h2:mem:locks;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/sap/portal/locks/ep_locks_h2.sql'", "sa", "");
        pool.setTrace(trace);
        LockManagerFactory.getInstance().initialize(pool, trace);
    }

    @AfterClass
    public static void shutdown() {
        LockStatements.getInstance().shutdown();
        LockManagerFactory.getInstance().shutdown();
        pool.shutdown();
    }

    @Test
    public void lockIsCreatedTakenRefreshedListedAndReleased() {
        ILockManager manager = LockManagerFactory.getInstance().getLockManager(APP);
        ILock lock = manager.create("pcd:portal_content/demo", "userA", "session1", "editing");
        assertEquals(LockState.ACTIVE, lock.getState());
        lock.refresh("userA", "session1");

        List byUser = manager.listByUser("userA");
        assertEquals(1, byUser.size());
        assertEquals("editing", ((ILock) byUser.get(0)).getDescription());
        // The trailing * makes this a pattern over resource IDs, which here finds the lock just
        // created.
        List byResource = manager.listByResource("pcd:portal_content/*");
        assertEquals(1, byResource.size());
        assertEquals("pcd:portal_content/demo", ((ILock) byResource.get(0)).getResourceId());

        try {
            // Without the flag argument, another owner's take is refused with
            // LockNotOwnerException.
            manager.get("pcd:portal_content/demo").take("userB", "session2", "mine now");
            fail("a protected lock must not be taken by another owner");
        } catch (LockNotOwnerException expected) {
        }
        // The owner's take with true keeps the lock and replaces its description, as the next read
        // through the manager shows.
        ILock taken = lock.take("userA", "session1", "still editing", true);
        assertEquals("still editing", manager.get("pcd:portal_content/demo").getDescription());

        taken.release("userA", "session1");
        // The first lock object reports INACTIVE even though the release went through the object
        // that take returned.
        assertEquals(LockState.INACTIVE, lock.getState());
        assertEquals(0, manager.listByUser("userA").size());
    }

    @Test
    public void onlyTheOwnerKeepsAndReleasesALock() {
        ILockManager manager = LockManagerFactory.getInstance().getLockManager(APP);
        ILock lock = manager.create("pcd:portal_content/owned", "userA", "session1", null);
        try {
            manager.create("pcd:portal_content/owned", "userB", "session2", null);
            fail("a locked resource must not be locked again");
        } catch (LockingException expected) {
        }
        try {
            manager.get("pcd:portal_content/owned").release("userB", "session2");
            fail("only the owner may release");
        } catch (LockingException expected) {
        }
        // With true, another owner does take the lock, and the first holder's object turns BROKEN.
        manager.get("pcd:portal_content/owned").take("userB", "session2", "admin", true);
        assertEquals(LockState.BROKEN, lock.getState());
        manager.get("pcd:portal_content/owned").release("userB", "session2");
        try {
            manager.get("pcd:portal_content/owned");
            fail("a released lock is gone from the registry");
        } catch (LockNotFoundException expected) {
        }
    }

    @Test
    public void anExpiredLockIsTakenOverByTheNextCreate() {
        LockManagerFactory factory = LockManagerFactory.getInstance();
        ILockManager manager = factory.getLockManager(APP);
        // A lifespan of 0 lets the first lock expire at once, so the second create by another user
        // takes over instead of failing.
        factory.updateConfiguration(configuration("Pcd.Locks.LockLifespan", "0"));
        try {
            manager.create("pcd:portal_content/expired", "userA", "session1", null);
            ILock second = manager.create("pcd:portal_content/expired", "userB", "session2", null);
            assertEquals("userB", second.getUserId());
        } finally {
            // Restored in finally so a failed assertion can't leave the later tests with locks
            // that expire at once.
            factory.updateConfiguration(configuration("Pcd.Locks.LockLifespan", "72000000"));
        }
        assertEquals("userB", manager.get("pcd:portal_content/expired").getUserId());
        // The factory lists APP among its applications once a manager has been requested for it.
        assertTrue(factory.getApplicationIds().contains(APP));
    }

    /**
     * Builds a configuration holding one property; other keys give the caller's default, the long
     * getter throws NumberFormatException on a non-numeric value, and the boolean getter reads
     * anything but "true" in any case as false.
     */
    private static IConfiguration configuration(String key, String value) {
        final Properties props = new Properties();
        props.setProperty(key, value);
        return new IConfiguration() {
            public String getProperty(String k) {
                return props.getProperty(k);
            }
            public String getProperty(String k, String defValue) {
                return props.getProperty(k, defValue);
            }
            public long getLongProperty(String k, long dflt) {
                return Long.parseLong(props.getProperty(k, String.valueOf(dflt)));
            }
            public boolean getBooleanProperty(String k, boolean dflt) {
                return Boolean.parseBoolean(props.getProperty(k, String.valueOf(dflt)));
            }
            public Properties getProperties() {
                return props;
            }
        };
    }
}
