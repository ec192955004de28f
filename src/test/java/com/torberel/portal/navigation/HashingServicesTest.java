package com.torberel.portal.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.engine.services.jndi.InitialContextFactoryImpl;

import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * URL hashing: a long URL becomes its "navurl://" key, kept in NAV_HASHEDURLS of the data source
 * that the server's naming holds under /jdbc/notx/SAP/EP_PRT, and is found again from the key.
 */
public class HashingServicesTest {

    /**
     * HashingServices finds its data source through JNDI, so an H2 pool is bound under the
     * portal's name before any test runs.
     */
    @BeforeClass
    public static void bindDataSource() throws Exception {
        // A factory set from outside is kept. InitialContextFactoryImpl is only the fallback.
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between pool connections. INIT runs
        // the table script on every new connection, so that script has to tolerate existing
        // tables.
        new InitialContext().rebind("/jdbc/notx/SAP/EP_PRT", JdbcConnectionPool.create("jdbc:h2:mem:navhash;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:com/torberel/portal/navigation/nav_hashedurls_h2.sql'", "sa", ""));
    }

    @Test
    public void longUrlIsHashedPersistedAndResolvedAgain() {
        String url = "pcd:portal_content/every_user/general/eu_role/com.sap.portal.home/frontpage?a=" + String.join("", java.util.Collections.nCopies(300, "x"));
        String key = new HashingServices().getHashedValue(url, true);
        assertEquals("navurl://" + HashingUtil.getHashedValue(url), key);

        // another instance has nothing in memory: the key is read back from the database
        HashingServices other = new HashingServices();
        assertEquals(url, other.getOriginalValue(key, true));
        Map all = other.getAllHashedValues(null);
        assertEquals(url, all.get(key.substring("navurl://".length())));
        // names without the prefix are no keys and come back as they are
        assertEquals("pcd:portal_content/home", other.getOriginalValue("pcd:portal_content/home", true));

        // clearDB empties the table, so even a fresh instance resolves the key to null.
        other.clearDB(null);
        assertNull(new HashingServices().getOriginalValue(key, true));
        assertTrue(other.getAllHashedValues(null).isEmpty());
    }
}
