/*
 * Queues attribute inserts into the attributes table of one object type. Both the SQL and the
 * storing come from that type's own table, and each call counts one pending entry.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

final class CreateObjectTypeAttrsStatement extends TransactionStatement {

	/**
	 * This is the type whose attributes table supplies both the SQL and the store call.
	 * TransactionStatements keeps a separate instance for each type id.
	 */
	PlObjectType plObjectType;

	CreateObjectTypeAttrsStatement(
		TransactionHandle transactionHandle,
		PlObjectType plObjectType) {

		super(transactionHandle);
		this.plObjectType = plObjectType;
	}

	String getSql() {
		return plObjectType.getAttributesObjectsTable().getSqlInsertObjTypeAttrs();
	}

	void addBatch(
		PlObject obj,
		PlAttributes attrs) throws SQLException {

		// This passes false where UpdateObjectTypeAttrsStatement's sibling code paths use the same
		// store call. The flag must match the insert SQL chosen in getSql.
		plObjectType.getAttributesObjectsTable().store(
			getStatement(),
			obj,
			attrs,
			false);

		batchCount++;
	}
}
