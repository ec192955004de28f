/*
 * Queues deletes of a single unit attribute, keyed by unit id and attribute binary id. Each call
 * counts one pending entry.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteUnitAttrStatement extends TransactionStatement {

	DeleteUnitAttrStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getUnitAttributesTable().getSqlDeleteByIdAttrId();
	}

	void addBatch(
		byte unitId[],
		byte attrBinaryId[]) throws SQLException {

		// Both keys are passed through unchanged in the order the delete SQL expects.
		factory.getUnitAttributesTable().deleteByIdAttrId(
			getStatement(),
			unitId,
			attrBinaryId);

		batchCount++;
	}
}
