/*
 * Keeps one lazily created statement for each kind of database operation within a single
 * transaction handle, stored in a flat array indexed by fixed constants. Slots 0 to 16 cover the
 * hierarchy object, unit attribute, attribute header and attribute value tables. From slot 17 on,
 * each object type id owns a block of four slots for its own attributes table. Callers fetch a
 * statement through get or getObjTypeStatement and queue rows on it. They may then check
 * getMaxBatchCount, run executeBatches, and finally closeStatements. Every statement is built with
 * the same handle, so all of them prepare their SQL on that handle's connection.
 */
package com.torberel.portal.pcd.pl.transaction.stmt;

import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;
import java.util.Arrays;

final class TransactionStatements {

	// constants for indices corresponding to statements

	protected final static int DELETE_HIERARCHY_OBJ_BY_SUBTREE_SEGMENT_ID = 0;
	protected final static int DELETE_HIERARCHY_OBJ_BY_ID = 1;
	protected final static int CREATE_HIERARCHY_OBJ = 2;
	protected final static int UPDATE_HIERARCHY_OBJ = 3;

	protected final static int DELETE_UNIT_ATTRS_BY_ID = 4;
	protected final static int DELETE_UNIT_ATTR = 5;
	protected final static int CREATE_UNIT_ATTR = 6;
	protected final static int UPDATE_UNIT_ATTR = 7;

	protected final static int DELETE_ATTR_HEADERS_BY_SUBTREE_SEGMENT_ID = 8;
	protected final static int DELETE_ATTR_HEADERS_BY_ID = 9;
	protected final static int DELETE_ATTR_HEADER = 10;
	protected final static int CREATE_ATTR_HEADER = 11;
	protected final static int UPDATE_ATTR_HEADER = 12;

	protected final static int DELETE_ATTR_VALUES_BY_SUBTREE_SEGMENT_ID = 13;
	protected final static int DELETE_ATTR_VALUES_BY_ID = 14;
	protected final static int DELETE_ATTR_VALUES = 15;
	protected final static int CREATE_ATTR_VALUES = 16;

	/**
	 * Object type blocks start here, right after the 17 fixed slots numbered 0 to 16.
	 */
	protected final static int FIRST_OBJ_TYPE_STATEMENT = 17;

	protected final static int OBJ_TYPE_STATEMENT_DELETE_BY_SUBTREE_SEGMENT_ID = 0;
	protected final static int OBJ_TYPE_STATEMENT_DELETE_BY_ID = 1;
	protected final static int OBJ_TYPE_STATEMENT_CREATE = 2;
	protected final static int OBJ_TYPE_STATEMENT_UPDATE = 3;
	/**
	 * This equals the literal 4 used in getObjTypeStatement's position formula, and both describe
	 * the size of each object type block.
	 */
	protected final static int MAX_STATEMENTS_PER_OBJ_TYPE = 4;

	/**
	 * 21 is 17 fixed slots plus one block of four; the array grows when a higher object type id
	 * needs more slots.
	 */
	protected final static int MAX_STATEMENTS = 21;

	// statements in array
	private TransactionStatement[] transactionStatements =
		new TransactionStatement[MAX_STATEMENTS];

	/**
	 * This handle is shared by every statement created below, so all batches run on one
	 * connection.
	 */
	TransactionHandle transactionHandle;

	public TransactionHandle getTransactionHandle() {
		return transactionHandle;
	}

	TransactionStatements(TransactionHandle transactionHandle) {
		this.transactionHandle = transactionHandle;
	}

	/**
	 * @param statementNum - use the constants DELETE_HIERARCHY_OBJ_BY_SUBTREE_SEGMENT_ID ... defined above
	 * @return transactionStatements[statementNum]
	 */
	TransactionStatement get(int statementNum) {
		// on first access the statement is created and stored inside array

		if (transactionStatements[statementNum] == null) {

			// Only indices 0 to 16 are valid here. An index past the array's current end throws
			// ArrayIndexOutOfBoundsException before the switch is reached, and an empty slot with
			// no matching case reaches the default.
			switch (statementNum) {

				case DELETE_HIERARCHY_OBJ_BY_SUBTREE_SEGMENT_ID :
					transactionStatements[statementNum] =
						new DeleteHierarchyObjBySubtreeSegmentIdStatement(transactionHandle);
					break;

				case DELETE_HIERARCHY_OBJ_BY_ID :
					transactionStatements[statementNum] =
						new DeleteHierarchyObjByIdStatement(transactionHandle);
					break;

				case CREATE_HIERARCHY_OBJ :
					transactionStatements[statementNum] =
						new CreateHierarchyObjStatement(transactionHandle);
					break;

				case UPDATE_HIERARCHY_OBJ :
					transactionStatements[statementNum] =
						new UpdateHierarchyObjStatement(transactionHandle);
					break;

				case DELETE_UNIT_ATTRS_BY_ID :
					transactionStatements[statementNum] =
						new DeleteUnitAttrsByIdStatement(transactionHandle);
					break;

				case DELETE_UNIT_ATTR :
					transactionStatements[statementNum] =
						new DeleteUnitAttrStatement(transactionHandle);
					break;

				case CREATE_UNIT_ATTR :
					transactionStatements[statementNum] =
						new CreateUnitAttrStatement(transactionHandle);
					break;

				case UPDATE_UNIT_ATTR :
					transactionStatements[statementNum] =
						new UpdateUnitAttrStatement(transactionHandle);
					break;

				case DELETE_ATTR_HEADERS_BY_SUBTREE_SEGMENT_ID :
					transactionStatements[statementNum] =
						new DeleteAttrHeadersBySubtreeSegmentIdStatement(transactionHandle);
					break;

				case DELETE_ATTR_HEADERS_BY_ID :
					transactionStatements[statementNum] =
						new DeleteAttrHeadersByIdStatement(transactionHandle);
					break;
					
				case DELETE_ATTR_HEADER :
					transactionStatements[statementNum] =
						new DeleteAttrHeaderStatement(transactionHandle);
					break;

				case CREATE_ATTR_HEADER :
					transactionStatements[statementNum] =
						new CreateAttrHeaderStatement(transactionHandle);
					break;

				case UPDATE_ATTR_HEADER :
					transactionStatements[statementNum] =
						new UpdateAttrHeaderStatement(transactionHandle);
					break;

				case DELETE_ATTR_VALUES_BY_SUBTREE_SEGMENT_ID :
					transactionStatements[statementNum] =
						new DeleteAttrValuesBySubtreeSegmentIdStatement(transactionHandle);
					break;

				case DELETE_ATTR_VALUES_BY_ID :
					transactionStatements[statementNum] =
						new DeleteAttrValuesByIdStatement(transactionHandle);
					break;

				case DELETE_ATTR_VALUES :
					transactionStatements[statementNum] =
						new DeleteAttrValuesStatement(transactionHandle);
					break;

				case CREATE_ATTR_VALUES :
					transactionStatements[statementNum] =
						new CreateAttrValuesStatement(transactionHandle);
					break;

				// Indices 17 to 20 fall here while their slots are still empty, because they
				// belong to object type blocks.
				default :
					throw new PlRuntimeException("no such statementNum, objTypeStatementNum = " + statementNum);
			}

		}
		// Later calls with the same index return this same instance, so its pending count
		// accumulates across calls.
		return transactionStatements[statementNum];
	}

	/**
	 * @param plObjType
	 * @param objTypeStatementNum - use constants OBJ_TYPE_STATEMENT_DELETE_BY_SUBTREE_SEGMENT_ID ... defined above
	 * @return transactionStatements[FIRST_OBJ_TYPE_STATEMENT + (objTypeNum - 1) * 4 + objTypeStatementNum]
	 */
	TransactionStatement getObjTypeStatement(
		PlObjectType plObjType,
		int objTypeStatementNum) {

		// The id selects the block. For example, id 3 starts at 17 + 2 * 4 = 25.
		int objTypeNum = plObjType.getId();

		// Id 0 or below would produce a position inside or before the fixed slots, so it is
		// rejected.
		if (objTypeNum <= 0) {
			throw new PlRuntimeException("number of PlObjectType must be at least 1");
		}

		// For example, id 1 with OBJ_TYPE_STATEMENT_UPDATE gives 17 + 0 + 3 = 20, while id 2 would
		// give 21 or more, which is past the initial end of the array, so the array is grown.
		int pos = FIRST_OBJ_TYPE_STATEMENT + (objTypeNum - 1) * 4 + objTypeStatementNum;

		// The array grows to exactly pos + 1, and new slots start as null. For example, id 3 with
		// OBJ_TYPE_STATEMENT_CREATE gives pos 27, so the length becomes 28. A later, higher id
		// copies the array again.
		if (pos >= transactionStatements.length) {
			transactionStatements = Arrays.copyOf(transactionStatements, pos + 1);
		}

		// on first access the statement is created and stored inside array

		if (transactionStatements[pos] == null) {
			// objTypeStatementNum must be 0 to 3, because the position is computed and the array
			// grown before this switch checks the value.
			switch (objTypeStatementNum) {

				case OBJ_TYPE_STATEMENT_DELETE_BY_SUBTREE_SEGMENT_ID :
					transactionStatements[pos] =
						new DeleteObjectTypeAttrsBySubtreeSegmentIdStatement(
							transactionHandle,
							plObjType);
					break;

				case OBJ_TYPE_STATEMENT_DELETE_BY_ID :
					transactionStatements[pos] =
						new DeleteObjectTypeAttrsByIdStatement(transactionHandle, plObjType);
					break;

				case OBJ_TYPE_STATEMENT_CREATE :
					transactionStatements[pos] =
						new CreateObjectTypeAttrsStatement(transactionHandle, plObjType);
					break;

				case OBJ_TYPE_STATEMENT_UPDATE :
					transactionStatements[pos] =
						new UpdateObjectTypeAttrsStatement(transactionHandle, plObjType);
					break;

				default :
					throw new PlRuntimeException("no such objTypeStatementNum, objTypeStatementNum = " + objTypeStatementNum);
			}
		}

		// The statement stays bound to the type it was first created with, so it is reused for
		// every later call with the same id.
		return transactionStatements[pos];
	}

	/**
	 * @return the maximum batch count
	 */
	int getMaxBatchCount() {
		// The result starts at 0, so it is 0 when no statement has been requested or every batch
		// has been executed.
		int max = 0;
		int currentCount;
		// This takes the largest pending count over the created statements. For example, counts 3,
		// 0 and 7 return 7.
		for (int i = 0; i < transactionStatements.length; i++) {
			if (transactionStatements[i] != null) {
				currentCount = transactionStatements[i].batchCount;
				max = (max < currentCount ? currentCount : max);
			}
		}
		return max;
	}

	/**
	 * Batches run in index order. The fixed slots go first: hierarchy, then unit attributes, then
	 * headers, then values, each with deletes before creates and updates. The object type blocks
	 * follow in id order. If one statement throws, the later ones are not run, while the earlier
	 * ones have already reset their counts.
	 */
	void executeBatches() throws SQLException {
		for (int i = 0; i < transactionStatements.length; i++) {
			if (transactionStatements[i] != null) {
				transactionStatements[i].executeBatch();
			}
		}
	}

	/**
	 * Empty slots are skipped here. A statement that was created but never prepared is skipped by
	 * its own close, since its prepared statement is still null.
	 */
	void closeStatements() throws SQLException {
		for (int i = 0; i < transactionStatements.length; i++) {
			if (transactionStatements[i] != null) {
				transactionStatements[i].close();
			}
		}
	}
}
