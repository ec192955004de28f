/*
 * Batches updates of an object's type-specific attributes. The attributes table comes from the
 * object type given at construction. getSql takes that table's update SQL, and addBatch has the
 * same table store one object's attributes into the statement, passing true, then counts the row
 * in batchCount.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

/**
 * Same as CreateObjectTypeAttrsStatement except that it uses the update SQL and passes true to
 * store.
 */
final class UpdateObjectTypeAttrsStatement extends TransactionStatement {

	PlObjectType plObjectType;

	UpdateObjectTypeAttrsStatement(
		TransactionHandle transactionHandle,
		PlObjectType plObjectType) {

		super(transactionHandle);
		this.plObjectType = plObjectType;
	}

	String getSql() {
		return plObjectType.getAttributesObjectsTable().getSqlUpdateObjTypeAttrs();
	}

	void addBatch(
		PlObject obj,
		PlAttributes attrs) throws SQLException {

		plObjectType.getAttributesObjectsTable().store(
			getStatement(),
			obj,
			attrs,
			true);

		batchCount++;
	}
}
