/*
 * Queues deletes of hierarchy objects by id, counting one pending entry per id on a lazily
 * prepared statement.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteHierarchyObjByIdStatement extends TransactionStatement {

	
	DeleteHierarchyObjByIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getHierarchyObjectsTable().getSqlDeleteById();
	}

	void addBatch(final byte id[]) throws SQLException {
		factory.getHierarchyObjectsTable().deleteById(getStatement(), id);
		batchCount++;
	}
}
