package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;

import javax.naming.directory.InvalidAttributesException;

/**
 * Same as CreateUnitAttrStatement except that it uses the update SQL and passes true to store.
 */
final class UpdateUnitAttrStatement extends TransactionStatement {

	UpdateUnitAttrStatement(TransactionHandle transactionHandle) {
		super(transactionHandle);
	}

	String getSql() {
		return factory.getUnitAttributesTable().getSqlUpdate();
	}

	void addBatch(
		byte unitId[],
		PlAttribute attr)
		throws SQLException, InvalidAttributesException {

		factory.getUnitAttributesTable().store(
			getStatement(),
			unitId,
			attr,
			true);

		// Reached only when store returns; on SQLException or InvalidAttributesException the count
		// stays as it was.
		batchCount++;
	}
}
