/*
 * Queues inserts of hierarchy objects on one lazily prepared statement, counting one pending entry
 * per object so the shared executeBatch knows there is work.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.HierarchyObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class CreateHierarchyObjStatement extends TransactionStatement {

	CreateHierarchyObjStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getHierarchyObjectsTable().getSqlInsert();
	}

	void addBatch(HierarchyObject hierarchyObj) throws SQLException {
		factory.getHierarchyObjectsTable().insert(
			getStatement(),
			hierarchyObj);

		// One object is counted as one entry, and executeBatch later resets the count to zero.
		batchCount++;
	}
}
