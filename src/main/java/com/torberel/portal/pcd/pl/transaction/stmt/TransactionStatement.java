package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base class for one lazily prepared, batched statement; subclasses must increment batchCount for
 * every row they queue.
 */
abstract class TransactionStatement {

	private TransactionHandle transactionHandle;
	private PreparedStatement stmt = null;
	PlFactory factory = PlFactory.getInstance();
	int batchCount = 0;

	TransactionStatement(TransactionHandle transactionHandle) {
		this.transactionHandle = transactionHandle;
	}

	/**
	 * Executes the batched commands of stmt, if any, and resets batchCount to 0.
	 */
	void executeBatch() throws SQLException {
		// The check is needed because stmt stays null until the first getStatement call, so
		// executing with no queued rows would fail.
		if (batchCount > 0) {
			stmt.executeBatch();
			batchCount = 0;
		}
	}

	/**
	 * Returns the SQL used to create the prepared statement in getStatement().
	 */
	abstract String getSql() throws SQLException;

	/**
	 * Creates the prepared SQL statement lazily on first call.
	 */
	PreparedStatement getStatement() throws SQLException {
		if (stmt == null) {
			stmt = transactionHandle.getConnection().prepareStatement(getSql());
		}
		return stmt;
	}

	/**
	 * Closes the prepared statement if it was created.
	 */
	void close() throws SQLException {
		// Closing does not null out stmt, so a later getStatement call would return the closed
		// statement.
		if (stmt != null) {
			stmt.close();
		}
	}
}
