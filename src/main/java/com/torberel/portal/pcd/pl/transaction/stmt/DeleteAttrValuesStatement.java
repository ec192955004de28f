/*
 * Queues deletes of one attribute's value rows, keyed by object id, attribute binary id and delta
 * link type. Each call counts one pending entry.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class DeleteAttrValuesStatement extends TransactionStatement {

	DeleteAttrValuesStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeValuesTable().getSqlDeleteAttribute();
	}

	void addBatch(
		byte[] id,
		byte[] attrBinaryId,
		int deltaLinkType) throws SQLException {

		// The keys match those of DeleteAttrHeaderStatement, so a header and its values can be
		// removed with the same arguments.
		factory.getAttributeValuesTable().deleteAttribute(
			getStatement(),
			id,
			attrBinaryId,
			deltaLinkType);

		batchCount++;
	}
}
