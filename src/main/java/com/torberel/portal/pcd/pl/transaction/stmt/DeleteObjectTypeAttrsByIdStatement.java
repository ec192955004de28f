/*
 * Queues deletes by id against the attributes table of one object type, counting one pending entry
 * per id.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteObjectTypeAttrsByIdStatement extends TransactionStatement {

	/**
	 * This type supplies the table for both getSql and deleteById, so each instance serves only
	 * that type.
	 */
	PlObjectType plObjectType;

	DeleteObjectTypeAttrsByIdStatement(
		TransactionHandle transactionHandle,
		PlObjectType plObjectType) {

		super(transactionHandle);
		this.plObjectType = plObjectType;
	}

	String getSql() {
		return plObjectType.getAttributesObjectsTable().getSqlDeleteById();
	}

	void addBatch(byte id[]) throws SQLException {

		plObjectType.getAttributesObjectsTable().deleteById(
			getStatement(),
			id);

		batchCount++;
	}
}
