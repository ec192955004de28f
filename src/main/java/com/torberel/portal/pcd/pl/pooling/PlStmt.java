/*
 * Wraps a driver PreparedStatement, prepared on a pooled connection wrapper, so the statement can
 * be handed back to that wrapper on close and reused for the same SQL text. Close does not close
 * the driver statement. It clears the batch, marks this object closed and passes it back to the
 * connection keyed by its SQL, and a later reopen clears the flag again. Most calls check the
 * closed flag and then delegate. Execute calls first mark the connection as having an open
 * transaction. With tracing on, parameter values are stored per position, substituted into the SQL
 * and sent to the pool factory's trace together with the connection count, and the modifying calls
 * also record the SQL on the connection. Many newer JDBC methods throw the unchecked
 * UnsupportedOperationException instead of delegating.
 */
package com.torberel.portal.pcd.pl.pooling;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

final class PlStmt implements PreparedStatement {
	/**
	 * Trace slots are indexed directly by the 1-based JDBC parameter position, so slot 0 stays
	 * unused and positions 1 to 49 fit.
	 */
	private static final int MAX_TRACE_STMT_POS = 50;
	/**
	 * Supplies the driver connection at construction, takes this statement back in close(), and
	 * receives the open-transaction flag and the last modifying SQL.
	 */
	private PlConnection m_connection = null;
	/**
	 * Set by close() and cleared by reopen(); checkIsClosed() uses it to reject calls while the
	 * object sits in the connection's pool.
	 */
	private boolean m_isClosed = false;
	private PreparedStatement m_preparedStmt = null;
	/**
	 * SQL text used for three things: preparing the driver statement, the key under which close()
	 * hands this object back, and the template for trace output.
	 */
	private String m_preparePattern = null;
	private boolean mm_traceOn = false;
	private String[] mm_tracePos = null;
	/**
	 * One-shot marker for the first trace line after creation or reopen; traceIsNew() consumes it.
	 */
	private String m_traceStmtNewStr = "stmt is new";

	/**
	 * The driver statement is prepared at once, so any SQLException from the driver propagates out
	 * of the constructor.
	 */
	PlStmt(PlConnection p_connection, String p_preparePattern) throws SQLException {
		m_connection = p_connection;
		m_preparePattern = p_preparePattern;
		m_preparedStmt = m_connection.getConnection().prepareStatement(m_preparePattern);
	}

	/**
	 * Same as the plain constructor, but passes the result set type and concurrency on to the
	 * driver's prepareStatement.
	 */
	PlStmt(PlConnection p_connection, String p_preparePattern, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		m_connection = p_connection;
		m_preparePattern = p_preparePattern;
		m_preparedStmt = m_connection.getConnection().prepareStatement(m_preparePattern, resultSetType,
				resultSetConcurrency);
	}

	/**
	 * The trace array is allocated lazily, only the first time tracing is switched on. Switching
	 * tracing off keeps the array and its values, so re-enabling it can show values stored
	 * earlier.
	 */
	protected void setTraceOn(final boolean on) {
		mm_traceOn = on;
		if (mm_traceOn && mm_tracePos == null) {
			mm_tracePos = new String[MAX_TRACE_STMT_POS];
		}

	}

	/**
	 * Used for long values and, by widening, for byte, short and int values. Nothing is stored
	 * while tracing is off.
	 */
	private void tracePos(final int pos, final long value) {
		if (mm_traceOn) {
			mm_tracePos[pos] = Long.toString(value);
		}
	}

	/**
	 * A null value is stored as null, and traceComposeStmt() later prints it as "__unknown", the
	 * same as a position never set.
	 */
	private void tracePos(final int pos, final String value) {
		if (mm_traceOn) {
			mm_tracePos[pos] = value;
		}
	}

	// setzt alle Parameter in den Ausfhrungsstatement ein
	private String traceComposeStmt() {
		// Each '?' in the pattern takes the next slot in order, with no SQL parsing, so a '?'
		// inside a quoted literal in the pattern also consumes a slot. Values are inserted without
		// quotes. Example: "UPDATE t SET a=? WHERE id=?" with slot 1 "x" and slot 2 "7" becomes
		// "UPDATE t SET a=x WHERE id=7".
		StringBuffer buf = new StringBuffer(m_preparePattern);
		int length = buf.length();
		int pos = 1;
		int i;
		for (i = 0; i < length; i++) {
			if (buf.charAt(i) == '?') {
				String str = mm_tracePos[pos++];
				if (str == null) {
					str = "__unknown";
				}
				buf.replace(i, i + 1, str);
				// The loop bound must follow the buffer. Replacing one '?' at index 15 with "abc"
				// grows the buffer by 2, and the index then moves to 17, so the loop's increment
				// resumes at 18, right after the inserted text.
				length = buf.length();
				// skip the inserted value so that a '?' inside it is not replaced again
				i += str.length() - 1;
			}
		}
		return buf.toString();
	}

	// Aufruf nur zu Traceing-Zwecken, wenn Programmfluss dorthin
	// umgelenkt wird.
	private String traceIsNew() {
		// Returns the marker once with a leading space, then nulls it, so later trace lines end
		// with a single space. After reopen(null) no marker appears at all.
		if (m_traceStmtNewStr != null) {
			String s = m_traceStmtNewStr;
			m_traceStmtNewStr = null;
			return " " + s;
		}
		return " ";
	}

	// throw Exception, if statement is closed
	private void checkIsClosed() throws SQLException {
		// Every delegating method that calls this fails with an SQLException once close() has run
		// and until reopen() is called.
		if (m_isClosed) {
			throw new SQLException("PlStmt: Statement is closed");
		}
	}

	/**
	 * The trace line is written before the driver runs the statement, so a failing update is still
	 * traced. The last modifying SQL is recorded only while tracing is on.
	 */
	public int executeUpdate() throws SQLException {
		checkIsClosed();
		if (mm_traceOn) {
			PlPoolFactory ptf = PlPoolFactory.getInstance();
			String s = traceComposeStmt();
			ptf.sqlTrace("executeUpdate " + s + " // connection " + m_connection.getConnectionCount() + traceIsNew());
			m_connection.setLastModifyingSql(s);
		}
		// The transaction flag is set before delegating, so it stays set even when the driver
		// throws.
		m_connection.setOpenTransaction();
		return m_preparedStmt.executeUpdate();
	}

	/**
	 * Queries are traced and mark an open transaction, but unlike execute and executeUpdate they
	 * do not record the last modifying SQL.
	 */
	public ResultSet executeQuery() throws SQLException {
		checkIsClosed();
		if (mm_traceOn) {
			PlPoolFactory ptf = PlPoolFactory.getInstance();
			String s = traceComposeStmt();
			ptf.sqlTrace("executeQuery " + s + " // connection " + m_connection.getConnectionCount() + traceIsNew());
		}
		m_connection.setOpenTransaction();
		return m_preparedStmt.executeQuery();
	}

	public boolean getMoreResults() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getMoreResults();
	}

	public ResultSet getResultSet() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getResultSet();
	}

	/**
	 * Treated like executeUpdate: traced, recorded as the last modifying SQL when tracing is on,
	 * and marks an open transaction before delegating.
	 */
	public boolean execute() throws SQLException {
		checkIsClosed();
		if (mm_traceOn) {
			PlPoolFactory ptf = PlPoolFactory.getInstance();
			String s = traceComposeStmt();
			ptf.sqlTrace("execute " + s + " // connection " + m_connection.getConnectionCount() + traceIsNew());
			m_connection.setLastModifyingSql(s);
		}
		m_connection.setOpenTransaction();
		return m_preparedStmt.execute();
	}

	/**
	 * The driver call comes first, so a set that throws leaves the trace slot with its earlier
	 * value.
	 */
	public void setByte(final int pos, final byte by) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setByte(pos, by);
		tracePos(pos, by);
	}

	/**
	 * Only the length is traced, e.g. "byte array:16", never the content.
	 */
	public void setBytes(final int pos, final byte[] x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setBytes(pos, x);
		if (mm_traceOn) {
			tracePos(pos, "byte array:" + x.length);
		}
	}

	public void setInt(final int pos, final int i) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setInt(pos, i);
		tracePos(pos, i);
	}

	public void setLong(final int pos, final long i) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setLong(pos, i);
		tracePos(pos, i);
	}

	/**
	 * The double is converted to text here because tracePos has only long and String overloads,
	 * and a double would not widen to long.
	 */
	public void setDouble(final int pos, final double x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setDouble(pos, x);
		if (mm_traceOn) {
			tracePos(pos, Double.toString(x));
		}
	}

	public void setString(final int pos, final String p_s) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setString(pos, p_s);
		tracePos(pos, p_s);
	}

	/**
	 * Stream and LOB setters store only a placeholder, with the declared length where one is
	 * given, because the content cannot be read without consuming it.
	 */
	public void setBinaryStream(final int pos, final InputStream inputStream, final int length) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setBinaryStream(pos, inputStream, length);
		if (mm_traceOn) {
			tracePos(pos, "binary stream:" + length);
		}
	}

	public void setBlob(final int pos, final Blob x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setBlob(pos, x);
		if (mm_traceOn) {
			tracePos(pos, "blob");
		}
	}

	public void setCharacterStream(final int pos, final Reader p_reader, final int length) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setCharacterStream(pos, p_reader, length);
		if (mm_traceOn) {
			tracePos(pos, "character stream:" + length);
		}
	}

	/**
	 * Both setNull overloads trace the literal text NULL, whatever the SQL type.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setNull(parameterIndex, sqlType);
		tracePos(parameterIndex, "NULL");
	}

	/**
	 * Each added row is traced as a complete statement from the current slots. A slot that is not
	 * set again for the next row keeps showing the previous row's value.
	 */
	public void addBatch() throws SQLException {
		checkIsClosed();
		m_preparedStmt.addBatch();
		if (mm_traceOn) {
			PlPoolFactory ptf = PlPoolFactory.getInstance();
			ptf.sqlTrace("addBatch " + traceComposeStmt() + " // connection "
					+ m_connection.getConnectionCount() + traceIsNew());
		}

	}

	/**
	 * Only the word executeBatch is traced, and the last modifying SQL is the raw pattern with its
	 * '?' marks, not substituted values.
	 */
	public int[] executeBatch() throws SQLException {
		checkIsClosed();
		if (mm_traceOn) {
			PlPoolFactory ptf = PlPoolFactory.getInstance();
			ptf.sqlTrace("executeBatch");
			m_connection.setLastModifyingSql(m_preparePattern);
		}
		m_connection.setOpenTransaction();
		return m_preparedStmt.executeBatch();
	}

	/**
	 * Repeated calls return at once, so the statement is handed back to the connection only once.
	 * The batch is cleared so pending rows do not carry over to the next user. Parameters, trace
	 * slots and driver settings are not reset.
	 */
	public void close() throws SQLException {
		if (m_isClosed) {
			return;
		}
		m_preparedStmt.clearBatch();
		m_isClosed = true;
		m_connection.addStatement(m_preparePattern, this);
	}

	/**
	 * Makes a pooled statement usable again. The given string becomes the marker for the next
	 * trace line and may be null.
	 */
	void reopen(final String s) {
		m_isClosed = false;
		m_traceStmtNewStr = s;
	}

	// closes the underlying database statement
	public void closeWrappedStatement() throws SQLException {
		// m_isClosed is not changed here, so this object still passes checkIsClosed() while the
		// driver statement is closed.
		m_preparedStmt.close();
	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setNull(paramIndex, sqlType, typeName);
		tracePos(paramIndex, "NULL");
	}

	/**
	 * The time, timestamp, date, array, ref, object, decimal, float and boolean setters below do
	 * not trace. Their slots keep an earlier value or print "__unknown".
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setTime(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setTimestamp(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setTimestamp(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setDate(parameterIndex, x, cal);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setDate(parameterIndex, x);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getMetaData();
	}

	public void setArray(int i, Array x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setArray(i, x);
	}

	public void setClob(int i, Clob x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setClob(i, x);
		if (mm_traceOn) {
			tracePos(i, "clob");
		}
	}

	public void setRef(int i, Ref x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setRef(i, x);
	}

	public void setObject(int i, Object x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setObject(i, x);
	}

	public void setObject(int i, Object x, int targetSqlType) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setObject(i, x, targetSqlType);
	}

	public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setObject(i, x, targetSqlType, scale);
	}

	/**
	 * Clears only the driver's parameters; the trace slots keep their old values.
	 */
	public void clearParameters() throws SQLException {
		checkIsClosed();
		m_preparedStmt.clearParameters();
	}

	/**
	 * Throws without checking the closed flag, so it fails the same way whether or not the
	 * statement is open.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new UnsupportedOperationException(" deprecated method not implemented");

	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setAsciiStream(parameterIndex, x, length);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setBigDecimal(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setFloat(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
        checkIsClosed();      
        m_preparedStmt.setShort(parameterIndex, x);
        tracePos(parameterIndex, x);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setBoolean(parameterIndex, x);
	}

	/**
	 * Throws unchecked, so callers cannot reach either the pooled wrapper or the driver connection
	 * through a statement.
	 */
	public Connection getConnection() throws SQLException {
		throw new UnsupportedOperationException(" getConnection method not implemented");
	}

	public void clearBatch() throws SQLException {
		checkIsClosed();
		m_preparedStmt.clearBatch();
	}

	/**
	 * Adds the given SQL straight to the driver batch, with no trace line.
	 */
	public void addBatch(String sql) throws SQLException {
		checkIsClosed();
		m_preparedStmt.addBatch(sql);
	}

	public int getResultSetType() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getResultSetType();
	}

	public int getResultSetConcurrency() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getResultSetConcurrency();
	}

	public int getFetchSize() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getFetchSize();
	}

	public void setFetchSize(int rows) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setFetchSize(rows);
	}

	public int getFetchDirection() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getFetchDirection();
	}

	public void setFetchDirection(int direction) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setFetchDirection(direction);
	}

	public int getUpdateCount() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getUpdateCount();
	}

	/**
	 * Runs the given SQL, not the prepared pattern. It marks an open transaction but is neither
	 * traced nor recorded as the last modifying SQL. The same holds for executeUpdate(String) and
	 * executeQuery(String).
	 */
	public boolean execute(String sql) throws SQLException {
		checkIsClosed();
		m_connection.setOpenTransaction();
		return m_preparedStmt.execute(sql);
	}

	public void setCursorName(String name) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setCursorName(name);
	}

	public void clearWarnings() throws SQLException {
		checkIsClosed();
		m_preparedStmt.clearWarnings();
	}

	public SQLWarning getWarnings() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getWarnings();
	}

	public void cancel() throws SQLException {
		checkIsClosed();
		m_preparedStmt.cancel();
	}

	/**
	 * Settings such as the timeout, fetch size and max rows go to the driver statement, which
	 * close() keeps open, so they persist when the statement is reused.
	 */
	public void setQueryTimeout(int seconds) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setQueryTimeout(seconds);

	}

	public int getQueryTimeout() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getQueryTimeout();
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setEscapeProcessing(enable);
	}

	public void setMaxRows(int max) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setMaxRows(max);
	}

	public int getMaxRows() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getMaxRows();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		checkIsClosed();
		m_preparedStmt.setMaxFieldSize(max);
	}

	public int getMaxFieldSize() throws SQLException {
		checkIsClosed();
		return m_preparedStmt.getMaxFieldSize();
	}

	public int executeUpdate(String sql) throws SQLException {
		checkIsClosed();
		m_connection.setOpenTransaction();
		return m_preparedStmt.executeUpdate(sql);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		checkIsClosed();
		m_connection.setOpenTransaction();
		return m_preparedStmt.executeQuery(sql);
	}

	/**
	 * These methods throw the unchecked UnsupportedOperationException rather than SQLException, so
	 * handlers that catch only SQLException do not catch it.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.4 extension method is not implemented");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	/**
	 * Throws as well, so callers cannot query the closed state that checkIsClosed() enforces.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public boolean isPoolable() throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	/**
	 * Unwrapping is not offered, so the driver statement cannot be obtained through this
	 * interface.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new UnsupportedOperationException("This JDK 1.6 extension method is not implemented");
	}

	/**
	 * Delegates without a closed check. The setting lands on the driver statement, which close()
	 * does not close.
	 */
	@Override
	public void closeOnCompletion() throws SQLException {
		m_preparedStmt.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return m_preparedStmt.isCloseOnCompletion();
	}
}
