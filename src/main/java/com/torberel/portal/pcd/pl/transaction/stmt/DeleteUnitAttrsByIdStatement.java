/*
 * Queues deletes of all unit attributes for one unit id, counting one pending entry per id on a
 * lazily prepared statement.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteUnitAttrsByIdStatement extends TransactionStatement {

	DeleteUnitAttrsByIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getUnitAttributesTable().getSqlDeleteById();
	}

	void addBatch(byte id[]) throws SQLException {

		factory.getUnitAttributesTable().deleteById(getStatement(), id);
		batchCount++;
	}
}
