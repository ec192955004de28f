/*
 * Queues deletes of one attribute's header rows, selected by object id, attribute binary id and
 * delta link type. Each call counts one pending entry.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteAttrHeaderStatement extends TransactionStatement {

	DeleteAttrHeaderStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeHeadersTable().getSqlDeleteAttribute();
	}

	void addBatch(
		byte[] id,
		byte[] attrBinaryId,
		int deltaLinkType) throws SQLException {

		// The three keys are passed straight to the table helper in the order its delete SQL
		// expects.
		factory.getAttributeHeadersTable().deleteAttribute(
			getStatement(),
			id,
			attrBinaryId,
			deltaLinkType);

		batchCount++;
	}
}
