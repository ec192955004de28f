/*
 * Queues one hierarchy-object update into the transaction's batched statement: getSql supplies the
 * hierarchy-objects table's update SQL, and each addBatch has that table bind the object to the
 * statement, then counts it in batchCount.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.HierarchyObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

/**
 * Same as CreateHierarchyObjStatement except that it uses the update SQL.
 */
final class UpdateHierarchyObjStatement extends TransactionStatement {

	UpdateHierarchyObjStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getHierarchyObjectsTable().getSqlUpdate();
	}

	void addBatch(HierarchyObject hierarchyObj) throws SQLException {

		factory.getHierarchyObjectsTable().update(
			getStatement(),
			hierarchyObj);

		batchCount++;
	}
}
