/*
 * Queues deletes of hierarchy objects selected by a subtree segment id, counting one pending entry
 * per id. The rows affected by a single entry may be many.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteHierarchyObjBySubtreeSegmentIdStatement extends TransactionStatement {

	
	DeleteHierarchyObjBySubtreeSegmentIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getHierarchyObjectsTable().getSqlDeleteBySubtreeSegmentId();
	}

	void addBatch(final byte id[]) throws SQLException {
		factory.getHierarchyObjectsTable().deleteBySubtreeSegmentId(getStatement(), id);
		batchCount++;
	}
}
