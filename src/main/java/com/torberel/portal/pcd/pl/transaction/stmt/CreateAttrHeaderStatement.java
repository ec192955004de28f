/*
 * Queues inserts into the attribute header table on one statement that is prepared lazily from
 * getSql. Each addBatch call counts as one pending entry for executeBatch in the base class.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class CreateAttrHeaderStatement extends TransactionStatement {

	CreateAttrHeaderStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeHeadersTable().getSqlInsert();
	}

	void addBatch(
		PlObject obj,
		PlAttribute attr,
		int deltaLinkType)
		throws SQLException {

		factory.getAttributeHeadersTable().storeAttribute(
			getStatement(),
			obj,
			attr,
			deltaLinkType,
			false);

		// The count must rise by one for each entry queued, so that executeBatch runs this
		// statement and getMaxBatchCount reports it.
		batchCount++;
	}
}
