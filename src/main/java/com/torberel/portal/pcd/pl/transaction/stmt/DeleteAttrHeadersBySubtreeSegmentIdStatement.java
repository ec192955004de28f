/*
 * Queues deletes of attribute header rows selected by a subtree segment id, counting one pending
 * entry per id. The rows affected by a single entry may be many.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteAttrHeadersBySubtreeSegmentIdStatement extends TransactionStatement {

	DeleteAttrHeadersBySubtreeSegmentIdStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeHeadersTable().getSqlDeleteBySubtreeSegmentId();
	}

	void addBatch(final byte[] id) throws SQLException {
		factory.getAttributeHeadersTable().deleteBySubtreeSegmentId(getStatement(), id);
		batchCount++;
	}
}
