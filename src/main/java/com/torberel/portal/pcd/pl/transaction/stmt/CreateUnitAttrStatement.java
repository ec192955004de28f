/*
 * Queues inserts of single unit attributes keyed by a unit id on a lazily prepared statement. Each
 * call counts one pending entry for the shared executeBatch.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

import javax.naming.directory.InvalidAttributesException;

final class CreateUnitAttrStatement extends TransactionStatement {

	CreateUnitAttrStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getUnitAttributesTable().getSqlInsert();
	}

	void addBatch(
		byte unitId[],
		PlAttribute attr)
		throws SQLException, InvalidAttributesException {

		// An InvalidAttributesException from store propagates before the count is raised, so a
		// rejected attribute is not counted.
		factory.getUnitAttributesTable().store(
			getStatement(),
			unitId,
			attr,
			false);

		batchCount++;
	}
}
