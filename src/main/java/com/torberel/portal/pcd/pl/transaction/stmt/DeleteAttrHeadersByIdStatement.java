/*
 * Queues deletes of all attribute header rows for one object id, counting one pending entry per id
 * on a lazily prepared statement.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteAttrHeadersByIdStatement extends TransactionStatement {

	DeleteAttrHeadersByIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeHeadersTable().getSqlDeleteById();
	}

	void addBatch(final byte[] id) throws SQLException {
		factory.getAttributeHeadersTable().deleteById(getStatement(), id);
		batchCount++;
	}
}
