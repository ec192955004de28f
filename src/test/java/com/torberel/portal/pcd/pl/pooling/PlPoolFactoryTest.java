/*
 * Checks the connection pool built by PlPoolFactory over an in-memory H2 database: a closed
 * connection and its prepared statement come back as the same objects, work not committed before
 * close is rolled back, and the factory refuses a second set of parameters. One factory is created
 * before all tests and shut down after them, so every test shares its pool and database. Each test
 * creates its own table, so the tests do not depend on running in a given order.
 */
package com.torberel.portal.pcd.pl.pooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torberel.portal.pcd.trace.Trace;

public class PlPoolFactoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the whole JVM, so tables and
     * committed rows survive when the pooled connections are closed.
     */
    private static final String URL = "jdbc:h2:mem:pooltest;DB_CLOSE_DELAY=-1";
    private static PlPoolFactory factory;

    @BeforeClass
    public static void startPool() throws SQLException {
        // The trace is set up before the factory exists, and the factory is then handed that same
        // trace instance.
        Trace.getInstance().initForServerUsage(null);
        // The parameters given here bind the shared factory; factoryIsBoundToItsFirstParameters
        // relies on calling it again with exactly these four values.
        factory = PlPoolFactory.getInstanceFromJdbcUrl("org.h2.Driver", URL, "sa", "");
        factory.setTrace(Trace.getInstance());
    }

    @AfterClass
    public static void stopPool() {
        factory.shutdown();
    }

    @Test
    public void pooledConnectionsAndStatementsAreHandedOutAgain() throws SQLException {
        Connection conn = factory.getConnection();
        conn.createStatement().execute("CREATE TABLE PL_ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20))");
        // The statement is taken through the factory for this connection, so it is pooled and can
        // be handed out again by prepareStatement with the same SQL.
        PreparedStatement insert = factory.getStmt(conn, "INSERT INTO PL_ITEMS VALUES (?, ?)");
        insert.setInt(1, 1);
        insert.setString(2, "committed");
        assertEquals(1, insert.executeUpdate());
        insert.close();
        // Row 1 is committed before close; only row 2, inserted later without a commit, should
        // vanish.
        conn.commit();
        conn.close();

        Connection again = factory.getConnection();
        // Closing returned the connection to the pool rather than ending it, so the next request
        // gets the very same object.
        assertSame(conn, again);
        PreparedStatement pooled = again.prepareStatement("INSERT INTO PL_ITEMS VALUES (?, ?)");
        assertSame(insert, pooled);
        pooled.setInt(1, 2);
        pooled.setString(2, "left open");
        // No commit follows this insert, so the close below rolls it back and the count seen
        // afterwards stays 1, not 2.
        pooled.executeUpdate();
        pooled.close();
        again.close();

        Connection reader = factory.getConnection();
        ResultSet rs = reader.prepareStatement("SELECT COUNT(*) FROM PL_ITEMS").executeQuery();
        rs.next();
        assertEquals("work not committed before close is rolled back", 1, rs.getInt(1));
        reader.close();
    }

    @Test
    public void plainStatementWorkAfterCommitIsRolledBackAtClose() throws SQLException {
        Connection conn = factory.getConnection();
        conn.createStatement().execute("CREATE TABLE PL_PLAIN (ID INT PRIMARY KEY)");
        // The commit makes the table durable, so only the plain-statement insert that follows is
        // left uncommitted and the count expected at close is 0.
        conn.commit();
        Statement insert = conn.createStatement();
        insert.executeUpdate("INSERT INTO PL_PLAIN VALUES (1)");
        insert.close();
        conn.close();

        Connection reader = factory.getConnection();
        ResultSet rs = reader.prepareStatement("SELECT COUNT(*) FROM PL_PLAIN").executeQuery();
        rs.next();
        assertEquals("work not committed before close is rolled back", 0, rs.getInt(1));
        reader.close();
    }

    @Test
    public void factoryIsBoundToItsFirstParameters() throws SQLException {
        assertSame(factory, PlPoolFactory.getInstanceFromJdbcUrl("org.h2.Driver", URL, "sa", ""));
        try {
            // Only the URL differs from the first call, and that alone is enough for the call to
            // be refused with an SQLException.
            PlPoolFactory.getInstanceFromJdbcUrl("org.h2.Driver", "jdbc:h2:mem:other", "sa", "");
            fail("a second pool with other parameters must be refused");
        } catch (SQLException expected) {
        }
    }
}
