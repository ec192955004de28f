/*
 * Queues deletes by subtree segment id against the attributes table of one object type, counting
 * one pending entry per id.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteObjectTypeAttrsBySubtreeSegmentIdStatement extends TransactionStatement {

	/**
	 * This type supplies the table for both getSql and the delete call. TransactionStatements
	 * keeps one instance per type id in that type's first slot.
	 */
	PlObjectType plObjectType;

	DeleteObjectTypeAttrsBySubtreeSegmentIdStatement(
		TransactionHandle transactionHandle,
		PlObjectType plObjectType) {

		super(transactionHandle);
		this.plObjectType = plObjectType;
	}

	String getSql() {
		return plObjectType.getAttributesObjectsTable().getSqlDeleteBySubtreeSegmentId();
	}

	void addBatch(byte id[]) throws SQLException {

		plObjectType.getAttributesObjectsTable().deleteBySubtreeSegmentId(
			getStatement(),
			id);

		batchCount++;
	}
}
