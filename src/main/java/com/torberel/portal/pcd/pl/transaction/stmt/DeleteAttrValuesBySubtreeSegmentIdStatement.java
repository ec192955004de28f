/*
 * Queues deletes of attribute value rows selected by a subtree segment id, counting one pending
 * entry per id. The rows affected by a single entry may be many.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteAttrValuesBySubtreeSegmentIdStatement extends TransactionStatement {

	DeleteAttrValuesBySubtreeSegmentIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeValuesTable().getSqlDeleteBySubtreeSegmentId();
	}

	void addBatch(final byte[] id) throws SQLException {
		factory.getAttributeValuesTable().deleteBySubtreeSegmentId(getStatement(), id);
		batchCount++;
	}
}
