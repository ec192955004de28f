/*
 * Keeps idle PlConnection wrappers as a stack and hands them out last-in, first-out.
 * getPooledConnection pops the most recently returned wrapper or builds a new one from the data
 * source proxy. PlConnection.close pushes a wrapper back through addConnection. A daemon
 * CleanupThread started by the constructor calls removeOldConnections periodically. The public
 * methods that touch the list are synchronized on the pool, so the cleanup thread and borrowers
 * take turns on it.
 */
package com.torberel.portal.pcd.pl.pooling;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class PlConnectionPool
{
  private final List<PlConnection> m_pool = new ArrayList<>();
  private CleanupThread m_CleanupThread = new CleanupThread(this);

  private PlDataSourceProxy mm_openSqlDatasource;

  public PlConnectionPool(PlDataSourceProxy openSqlDatasource)
  {
    // As a daemon thread, the endless cleanup loop does not keep the JVM running.
    this.m_CleanupThread.setDaemon(true);
    this.m_CleanupThread.start();
    this.mm_openSqlDatasource = openSqlDatasource;
  }

  CleanupThread getCleanupThread() {
    return this.m_CleanupThread;
  }

  public synchronized PlConnection getPooledConnection() throws SQLException {
    PlPoolFactory factory = PlPoolFactory.getInstance();
    boolean sqlTraceActive = factory.isSqlTraceActive();

    int size = this.m_pool.size();
    PlConnection pdbCon;
    // Taking from the end makes reuse last-in, first-out and avoids shifting the ArrayList.
    // Wrappers that sit unused drift toward the front, where cleanup finds them old.
    if (size > 0) {
      int lastPos = size - 1;
      pdbCon = this.m_pool.get(lastPos);
      this.m_pool.remove(lastPos);
      if (sqlTraceActive) factory.sqlTrace("Retrieved a connection from pool, connectionCount = " + pdbCon.getConnectionCount());
    } else {
      // With no idle wrapper and no proxy, the call fails with an unchecked exception instead of
      // returning null.
      if (this.mm_openSqlDatasource == null) {
        throw new RuntimeException("open sql datasource not yet initialized");
      }
      Connection conn = this.mm_openSqlDatasource.getJdbcConnection();
      pdbCon = new PlConnection(conn, this);
      if (sqlTraceActive) factory.sqlTrace("Create a new Connection, connectionCount = " + pdbCon.getConnectionCount());

    }

    return pdbCon;
  }

  /**
   * Keeps only wrappers closed strictly after keepTime, moving them to the front in their original
   * order and deleting the rest, then cuts the tail from the end. For example, [A old, B new, C
   * old] becomes [B, B, C] with newCount 1, and removing indices 2 and 1 leaves [B]. A failed
   * delete is logged, and that wrapper is dropped anyway.
   */
  public synchronized void removeOldConnections(long keepTime) {
    int size = this.m_pool.size();
    int newCount = 0;
    PlPoolFactory factory;
    try {
      factory = PlPoolFactory.getInstance();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    boolean sqlTraceActive = factory.isSqlTraceActive();
    // compact the connections to keep to the front of the list, deleting the others
    for (int currentCount = 0; currentCount < size; currentCount++) {
      PlConnection plConn = this.m_pool.get(currentCount);
      if (plConn.getLastClosedTime() > keepTime) {
        this.m_pool.set(newCount, this.m_pool.get(currentCount));
        newCount++;
      } else {
        if (sqlTraceActive) {
          factory.sqlTraceNoHistogram("SQL Trace Remove connection " + plConn.getConnectionCount() + " from connection pool");
        }
        try {
          plConn.delete();
        } catch (SQLException e) {
          factory.getTrace().severe(factory.getTraceLocation(), "PlConnectionPool: Unexpected error when closing wrapped connection." + e.getMessage());
        }
      }
    }
    for (int i = size - 1; i >= newCount; i--) {
      this.m_pool.remove(i);
    }
    if (sqlTraceActive)
      factory.sqlTraceNoHistogram("Number of connections in pool: " + getCount());
  }

  private int getCount()
  {
    return this.m_pool.size();
  }

  /**
   * Pops and deletes from the end. If a delete throws, the loop stops; the failing wrapper is
   * already out of the list and the remaining ones stay pooled.
   */
  public synchronized void deleteAll() throws SQLException {
    if (this.m_pool == null) return;
    this.tracePoolInfo();
    while (true) {
      int size = this.m_pool.size();
      if (size == 0) break;
      int lastPos = size - 1;
      PlConnection pdbCon = this.m_pool.get(lastPos);
      this.m_pool.remove(lastPos);
      pdbCon.delete();
    }
  }

  public synchronized void addConnection(PlConnection connection) throws SQLException
  {
    // The size is checked before adding, so the pool can hold up to the maximum plus one. With a
    // maximum of 10, returns add freely up to 11, and the next return adds a 12th and then deletes
    // all of them.
    if (this.getCount() > PlPoolFactory.getInstance().getMaxConnPoolSize()) {
      this.m_pool.add(connection);
      try {
        this.deleteAll();
      } catch (SQLException e) {
        throw new RuntimeException("cannot clear connection pool: " + e.getMessage(), e);
      }
    } else {
      this.m_pool.add(connection);
    }
  }

  private synchronized void tracePoolInfo() throws SQLException {
    PlPoolFactory factory = PlPoolFactory.getInstance();
    int size = this.m_pool.size();
    factory.sqlTrace("Pl Connection Pool Info");
    for (int i = 0; i < size; i++) {
      PlConnection plConn = this.m_pool.get(i);
      factory.sqlTrace("connection " + i + plConn.getLastModifyingSql());
    }
  }
}
