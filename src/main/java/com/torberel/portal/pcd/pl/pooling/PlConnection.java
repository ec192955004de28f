/*
 * Wraps one physical JDBC Connection so that PlConnectionPool can reuse it. close() does not close
 * the wrapped connection. It rolls back any open transaction, records the close time and hands the
 * wrapper back to the pool, and only delete() closes the physical connection. Prepared statements
 * are cached per SQL text in a table on the wrapper: prepareStatement takes a cached PlStmt out
 * and reopens it, and statements return to the cache through addStatement. A transaction-open flag
 * is set by the statement-creating methods and cleared by commit and rollback, and close uses it
 * to decide whether to roll back.
 */
package com.torberel.portal.pcd.pl.pooling;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

final class PlConnection implements Connection {
    /**
     * Sequence number taken from the static counter, used to identify this wrapper in trace
     * output.
     */
    private int m_connectionCount;
    /**
     * Holds "commit" or "rollback" after those calls, or whatever setLastModifyingSql stored; the
     * pool prints it when it traces its contents.
     */
    private String m_lastModifyingSql = null;
    /**
     * Starts true, so the first close of a fresh wrapper always rolls back.
     */
    private boolean m_transactionOpen = true;
    /**
     * Stays 0 until the first close; the cleanup pass compares it against its time limit.
     */
    private long m_lastCloseTimeMillis = 0;
    /**
     * Keyed by the exact SQL text, so at most one idle statement is cached per text.
     */
    private Hashtable<String, PreparedStatement> m_stmtPoolTable;
    private Connection m_connection;
    private PlConnectionPool m_connectionPool;
    /**
     * Shared by all instances; each constructor call takes its current value and increments it.
     */
    private static int globalConnectionCount = 0;

    PlConnection(Connection connection, PlConnectionPool pool) throws SQLException {
        m_connection = connection;
        m_connectionPool = pool;
        m_stmtPoolTable = new Hashtable<>();
        // Auto-commit is turned off so that work stays inside a transaction that commit, rollback
        // and the rollback in close can act on.
        if (connection.getAutoCommit()) {
            setAutoCommit(false);
        }

        m_connectionCount = globalConnectionCount++;
    }

    /**
     * If a statement for the same SQL text was already cached, put replaces it and the displaced
     * one's wrapped statement is closed. If the table then exceeds the factory's maximum, the
     * whole cache is emptied rather than just one entry. For example, with a maximum of 50, adding
     * a 51st distinct text closes all 51. A failure while emptying is rethrown unchecked.
     */
    void addStatement(String preparePattern, PlStmt stmt) throws SQLException {
        Object oldObj = m_stmtPoolTable.put(preparePattern, stmt);
        if (oldObj != null) {
            PlStmt oldStmt = (PlStmt)oldObj;
            oldStmt.closeWrappedStatement();
        }

        if (m_stmtPoolTable.size() > PlPoolFactory.getInstance().getMaxStmtPoolSize()) {
            try {
                deleteAllStmts();
            } catch (SQLException e) {
                throw new RuntimeException("cannot delete PlStmts: " + e.getMessage(), e);
            }
        }

    }

    /**
     * Removing entries while walking the keys works because a Hashtable key Enumeration is not
     * fail-fast. If one close throws, the entries not yet reached stay cached.
     */
    private void deleteAllStmts() throws SQLException {
        Enumeration<String> actEnum = m_stmtPoolTable.keys();
        while (actEnum.hasMoreElements()) {
            String key = actEnum.nextElement();
            PlStmt stmt = (PlStmt)m_stmtPoolTable.remove(key);
            stmt.closeWrappedStatement();
        }

    }

    /**
     * Returns the wrapper to the pool instead of closing it. The rollback comes first so the next
     * borrower never sees uncommitted work, and if the rollback throws, the wrapper is not
     * returned. The close time is stamped before the pool gets the wrapper so that a cleanup pass
     * sees the new time.
     */
    public void close() throws SQLException {
        PlPoolFactory factory = PlPoolFactory.getInstance();
        if (m_transactionOpen) {
            this.rollback();
        }

        if (factory.getTrace().levelIsActive(4, factory.getTraceLocation())) {
            factory.sqlTrace("close connection " + m_connectionCount);
        }

        m_lastCloseTimeMillis = System.currentTimeMillis();
        m_connectionPool.addConnection(this);
    }

    private void closeWrappedConnection() throws SQLException {
        m_connection.close();
    }

    /**
     * Cached statements are closed before the physical connection they belong to; the pool calls
     * this when it discards a wrapper.
     */
    void delete() throws SQLException {
        this.deleteAllStmts();
        this.closeWrappedConnection();
    }

    int getConnectionCount() {
        return m_connectionCount;
    }

    String getLastModifyingSql() {
        return m_lastModifyingSql;
    }

    void setLastModifyingSql(String sql) {
        m_lastModifyingSql = sql;
    }

    /**
     * Throws the unchecked UnsupportedOperationException, not SQLException.
     */
    public boolean isClosed() throws SQLException {
        throw new UnsupportedOperationException("Connection.isClosed not supported");
    }

    public boolean getAutoCommit() throws SQLException {
        return m_connection.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        m_connection.setAutoCommit(autoCommit);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        m_connection.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return m_connection.isReadOnly();
    }

    public void setTransactionIsolation(int transactionIsolation) throws SQLException {
        m_connection.setTransactionIsolation(transactionIsolation);
    }

    public int getTransactionIsolation() throws SQLException {
        return m_connection.getTransactionIsolation();
    }

    /**
     * Marks a transaction as open so that the next close rolls it back, for work that does not go
     * through the statement methods here.
     */
    void setOpenTransaction() {
        m_transactionOpen = true;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return m_connection.getMetaData();
    }

    /**
     * The flag is cleared only if the wrapped commit returns normally; if it throws, the flag
     * stays set and close will roll back.
     */
    public void commit() throws SQLException {
        m_connection.commit();
        m_lastModifyingSql = "commit";
        m_transactionOpen = false;
    }

    public void rollback() throws SQLException {
        m_connection.rollback();
        m_lastModifyingSql = "rollback";
        m_transactionOpen = false;
    }

    /**
     * Work done directly on the returned connection does not set the transaction flag.
     */
    Connection getConnection() {
        return m_connection;
    }

    long getLastClosedTime() {
        return m_lastCloseTimeMillis;
    }

    /**
     * Plain statements are not cached; they come straight from the wrapped connection.
     */
    public Statement createStatement() throws SQLException {
        this.m_transactionOpen = true;
        return m_connection.createStatement();
    }

	/**
	 * Taking the statement out of the cache, rather than reading it, means a second prepare of the
	 * same text while the first is still in use gets a new PlStmt instead of sharing one. Tracing
	 * is decided again on every call from the factory's SQL trace switch.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PlStmt stmt;
		Object obj = m_stmtPoolTable.remove(sql);
		if (obj != null) {
			stmt = (PlStmt) obj;
			stmt.reopen("retrieved statement from PL statement pool");
		} else {
			stmt = new PlStmt(this, sql);
		}

		PlPoolFactory factory = PlPoolFactory.getInstance();
		if (factory.isSqlTraceActive()) {
			stmt.setTraceOn(true);
		} else {
			stmt.setTraceOn(false);
		}

		this.m_transactionOpen = true;

		return stmt;
	}

    public CallableStatement prepareCall(String sql) throws SQLException {
        this.m_transactionOpen = true;
        return m_connection.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        return m_connection.nativeSQL(sql);
    }

    public void setCatalog(String catalog) throws SQLException {
        m_connection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return m_connection.getCatalog();
    }

    public SQLWarning getWarnings() throws SQLException {
        return m_connection.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        m_connection.clearWarnings();
    }

    /**
     * Overloads that throw here raise the unchecked UnsupportedOperationException, so code that
     * catches only SQLException does not handle them; the same holds for the holdability, key,
     * savepoint and JDBC 4 methods below.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new UnsupportedOperationException("createStatement(int resultSetType, int resultSetConcurrency) not supported");
    }

    /**
     * A cached statement is reused only if its result set type and concurrency match the request.
     * For example, a cached forward-only statement requested as scroll-insensitive is reopened,
     * then its wrapped statement is closed and a new PlStmt is built. Here tracing follows trace
     * level 4 instead of the factory's SQL trace switch.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PlStmt stmt;
        Object obj = m_stmtPoolTable.remove(sql);
        if (obj != null) {
            stmt = (PlStmt)obj;
            stmt.reopen("retrieved statement from PL statement pool");
            if (stmt.getResultSetType() != resultSetType || stmt.getResultSetConcurrency() != resultSetConcurrency) {
                stmt.closeWrappedStatement();
                stmt = new PlStmt(this, sql, resultSetType, resultSetConcurrency);
            }
        } else {
            stmt = new PlStmt(this, sql, resultSetType, resultSetConcurrency);
        }

        PlPoolFactory factory = PlPoolFactory.getInstance();
        if (factory.getTrace().levelIsActive(4, factory.getTraceLocation())) {
            stmt.setTraceOn(true);
        } else {
            stmt.setTraceOn(false);
        }

        this.m_transactionOpen = true;
        return stmt;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.m_transactionOpen = true;
        return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return m_connection.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        m_connection.setTypeMap(map);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public int getHoldability() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public void setHoldability(int holdability) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public Blob createBlob() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public Clob createClob() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public NClob createNClob() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public Properties getClientInfo() throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public String getClientInfo(String name) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public boolean isValid(int timeout) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
    }

    /**
     * Schema and network-timeout calls go straight to the wrapped connection and do not touch the
     * transaction flag.
     */
    public void setSchema(String schema) throws SQLException {
        m_connection.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return m_connection.getSchema();
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        m_connection.abort(executor);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        m_connection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return m_connection.getNetworkTimeout();
    }
}
