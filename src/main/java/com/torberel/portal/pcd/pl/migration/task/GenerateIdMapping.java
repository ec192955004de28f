/*
 * Fills the temporary id mapping table so that each old object's numeric id is linked to a binary
 * id and its atomic name, then records each object's binary subtree root. The table is emptied
 * first, so a rerun starts from no rows. The first pass reads every old object row, derives a
 * binary id, and batch-inserts LONGID, BINID and STRINGNAME. The second pass updates
 * BIN_SUBTR_ROOT_ID on the rows written by the first pass. HandleMovedObjects and
 * HandleOverrideUrls read these mapping rows, and HandleMovedObjects rewrites them.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GenerateIdMapping extends AbsMigrationTask {
	
	@Override
	protected void doExecute(PcdMigrationContext context) throws SQLException {
		trace("generate id conversion records");

		Connection conn = context.getConnection();
        PcdMigrationConfig config = context.getConfig();		
        
		int numPlObjects;
		String stmtStr = "SELECT COUNT(*) FROM " + config.getEpTmpIdMapping();
		PreparedStatement stmt = conn.prepareStatement(stmtStr);
		ResultSet rs = stmt.executeQuery();
		// A COUNT(*) query without grouping returns exactly one row, so an empty result is treated
		// as an error. The count is used only to decide whether the DELETE below is needed.
		if (!rs.next())
			throw new PlRuntimeException(stmtStr + "delivers no result");
 		numPlObjects = rs.getInt(1);
		closeStatement(stmt, rs);

		if (numPlObjects != 0) {
			trace("delete old entries in temporary table for all PlObjects");
			stmt = conn.prepareStatement("DELETE FROM " + config.getEpTmpIdMapping());
			stmt.executeUpdate();
			closeStatement(stmt);
			trace("delete old entries in temporary table for all PlObjects finished");
		}

		trace("do the conversion for every PlObject");
		PreparedStatement stmtWriteMappingRecord = null;
		PreparedStatement stmtGetHierarchy = null;
		rs = null;
		try {
			String s = "INSERT INTO " + config.getEpTmpIdMapping() + "(LONGID,BINID,STRINGNAME) VALUES(?,?,?)";
			stmtWriteMappingRecord = conn.prepareStatement(s);
			stmtGetHierarchy = conn.prepareStatement("SELECT ID,PARENT_ID,NAME,NAMESPACE_ID FROM " + config.getEpObjectsOld());
			rs = stmtGetHierarchy.executeQuery();
			byte[] binaryId;
			int batchSize = 0;
			while (rs.next()) {
				long id = rs.getLong(1);
				long parentId = rs.getLong(2);
				String atomicName = rs.getString(3);
				int namespaceId = rs.getInt(4);
				// Ids 0, -1, -2 and -3 get the fixed binary values of the four area constants.
				// Every other id is hashed from the name that getName builds and from the row's
				// namespace.
				if (id == 0) {
					String name = "DataArea";
					binaryId = PlBinaryId.DATA_AREA.getBinaryValue();
				} else if (id == -1) {
					String name = "UserArea";
					binaryId = PlBinaryId.USER_AREA.getBinaryValue();
				} else if (id == -2) {
					String name = "SchemaArea";
					binaryId = PlBinaryId.SCHEMA_AREA.getBinaryValue();
				} else if (id == -3) {
					String name = "UcdArea";
					binaryId = PlBinaryId.UCD_AREA.getBinaryValue();
				} else {
					String name = getName(conn, id, parentId, atomicName);
					binaryId = PlBinaryId.getDigestOptimizeAscii(name, namespaceId);
				}

				stmtWriteMappingRecord.setLong(1, id);
				stmtWriteMappingRecord.setBytes(2, binaryId);
				// STRINGNAME stores only the atomic NAME column, not the name that was hashed.
				stmtWriteMappingRecord.setString(3, atomicName);
				stmtWriteMappingRecord.addBatch();
				// The count is tested after it is incremented, so a batch is sent once 101 rows
				// are pending. With 250 rows, batches of 101 and 101 go out here and the remaining
				// 48 go out after the loop.
				if (++batchSize > 100) {
					stmtWriteMappingRecord.executeBatch();
					batchSize = 0;
				}
			}
			// Sends the last partial batch. Without this step, up to 100 trailing rows would never
			// be inserted.
			if (batchSize > 0) {
				stmtWriteMappingRecord.executeBatch();
				batchSize = 0;
			}
		} finally {
			closeStatement(stmtGetHierarchy, rs);
			closeStatement(stmtWriteMappingRecord);
		}

		trace("set subtree roots");
		PreparedStatement stmtGetSubtreeRoots = null;
		PreparedStatement stmtGetPlainFolders = null;
		PreparedStatement stmtUpdateSubtreeRootId = null;
		ResultSet rsSubtreeRoots = null;
		ResultSet rsPlainFolders = null;
		try {
			// One counter serves both loops below. Plain-folder updates still pending when the
			// first loop ends are sent together with the subtree-root updates, and the final flush
			// covers both.
			int batchSize = 0;
			String updateSubtreeRootId = "UPDATE " + config.getEpTmpIdMapping() + " SET BIN_SUBTR_ROOT_ID=? WHERE LONGID=?";
			stmtUpdateSubtreeRootId = conn.prepareStatement(updateSubtreeRootId);
			// Rows whose SUBTREE_ROOT_ID is -2000 get the NO_UNIT binary value. All other rows get
			// the binary form of their subtree root's id.
			String getPlainFolders = "SELECT ID FROM " + config.getEpObjectsOld() + " WHERE SUBTREE_ROOT_ID=-2000";
			stmtGetPlainFolders = conn.prepareStatement(getPlainFolders);
			String getSubtreeRoots = "SELECT ID,SUBTREE_ROOT_ID FROM " + config.getEpObjectsOld() + " WHERE SUBTREE_ROOT_ID<>-2000";
			stmtGetSubtreeRoots = conn.prepareStatement(getSubtreeRoots);

			rsPlainFolders = stmtGetPlainFolders.executeQuery();
			while (rsPlainFolders.next()) {
				long id = rsPlainFolders.getLong(1);
				stmtUpdateSubtreeRootId.setBytes(1, PlBinaryId.NO_UNIT.getBinaryValue());
				stmtUpdateSubtreeRootId.setLong(2, id);
				stmtUpdateSubtreeRootId.addBatch();
				if (++batchSize > 100) {
					stmtUpdateSubtreeRootId.executeBatch(); 
					batchSize = 0;
				}
			}

			rsSubtreeRoots = stmtGetSubtreeRoots.executeQuery();
			while (rsSubtreeRoots.next()) {
				long id = rsSubtreeRoots.getLong(1);
				long subtreeRootId = rsSubtreeRoots.getLong(2);
				// getBytearrayToLongIdViaCache turns the numeric subtree root into its binary
				// form. It is called only after the insert pass has written every mapping row.
				byte[] binRootId = getBytearrayToLongIdViaCache(conn, subtreeRootId);
				stmtUpdateSubtreeRootId.setBytes(1, binRootId);
				stmtUpdateSubtreeRootId.setLong(2, id);
				stmtUpdateSubtreeRootId.addBatch();
				if (++batchSize > 100) {
					stmtUpdateSubtreeRootId.executeBatch(); 
					batchSize = 0;
				}
			}
			if (batchSize > 0) {
				stmtUpdateSubtreeRootId.executeBatch(); 
				batchSize = 0;
			}
		} finally {
			closeStatement(stmtGetPlainFolders, rsPlainFolders);
			closeStatement(stmtGetSubtreeRoots, rsSubtreeRoots);
			closeStatement(stmtUpdateSubtreeRootId);
		}
	}
}
