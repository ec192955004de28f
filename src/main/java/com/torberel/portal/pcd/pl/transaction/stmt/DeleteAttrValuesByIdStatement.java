/*
 * Queues deletes of all attribute value rows for one object id, counting one pending entry per id
 * on a lazily prepared statement.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteAttrValuesByIdStatement extends TransactionStatement {

	DeleteAttrValuesByIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeValuesTable().getSqlDeleteById();
	}

	void addBatch(final byte[] id) throws SQLException {
		factory.getAttributeValuesTable().deleteById(getStatement(), id);
		batchCount++;
	}
}
