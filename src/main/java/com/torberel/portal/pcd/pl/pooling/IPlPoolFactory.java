package com.torberel.portal.pcd.pl.pooling;

import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Interface that should implement each class serving as provider of
 * a connection (with cached prepared statements) to PL.
 */

public interface IPlPoolFactory {

    /**
     * Connections come from this factory; prepared statements are obtained per connection through
     * getStmt, so a statement belongs to the connection passed in.
     */
    Connection getConnection() throws SQLException;

    /**
     * Takes the connection the statement will run on together with the SQL text.
     */
    PreparedStatement getStmt(Connection conn, String sql) throws SQLException;

    Timestamp getUTCTimestamp(int type) throws SQLException;

    void setTrace(ITrace Trace);

    ITrace getTrace();

    void sqlTraceLevelChanged();

    /**
     * Setters and getters pair up except the keeping period, read back through
     * getMinConnectionKeepingPeriod.
     */
    void setMaxConnPoolSize(int maxConnPoolSize);

    void setMaxStmtPoolSize(int maxStmtPoolSize);

    void setConnPoolCleanupInterval(int connPoolCleanupInterval);

    void setMinConnKeepingPeriod(int minConnKeepingPeriod);

    int getMaxConnPoolSize();

    int getMaxStmtPoolSize();

    //holds the interval for the connection pool cleanups
    int getConnPoolCleanupInterval();

    //holds the min connection keeping period
    int getMinConnectionKeepingPeriod();
}
