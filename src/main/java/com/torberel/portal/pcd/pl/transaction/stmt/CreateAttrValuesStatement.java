/*
 * Queues inserts into the attribute values table for attributes that hold more than one value. The
 * number of entries counted per attribute comes from the table helper and is not fixed at one.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class CreateAttrValuesStatement extends TransactionStatement {

	CreateAttrValuesStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getAttributeValuesTable().getSqlInsert();
	}

	void addBatch(
		PlObject obj,
		PlAttribute attr,
		int deltaLinkType)
		throws SQLException {

		if (attr.size() <= 1) {
			// Attributes with at most one value get no rows in the values table.
			return;
		}

		// The count rises by whatever insertAttribute returns, so one attribute can add several
		// pending entries. For example, a return of 3 raises a count of 2 to 5.
		batchCount += factory.getAttributeValuesTable().insertAttribute(
			getStatement(),
			obj,
			attr,
			deltaLinkType);

	}
}
