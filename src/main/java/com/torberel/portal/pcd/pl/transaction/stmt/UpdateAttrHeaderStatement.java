/*
 * Queues updates of attribute header rows on a lazily prepared statement, counting one pending
 * entry per attribute.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class UpdateAttrHeaderStatement extends TransactionStatement {

	UpdateAttrHeaderStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeHeadersTable().getSqlUpdate();
	}

	void addBatch(
		PlObject obj,
		PlAttribute attr,
		int deltaLinkType)
		throws SQLException {

		// This calls the same storeAttribute as CreateAttrHeaderStatement but passes true instead
		// of false. The flag has to agree with the update SQL returned by getSql.
		factory.getAttributeHeadersTable().storeAttribute(
			getStatement(),
			obj,
			attr,
			deltaLinkType,
			true);

		batchCount++;
	}
}
