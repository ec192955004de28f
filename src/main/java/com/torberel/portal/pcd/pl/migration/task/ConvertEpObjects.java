/*
 * Copies object rows from the old EP_OBJECTS table into the new one, replacing long ids with
 * binary ids taken from the temporary id mapping table. It first removes rows of the new table
 * whose id appears in the mapping, so a rerun does not insert those objects twice. It then reads
 * the join of old objects and the mapping and inserts the rows in batches. Each parent id comes
 * from a cached lookup, or is derived from the parent's name and namespace when the lookup yields
 * null.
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
import java.sql.Types;

public class ConvertEpObjects extends AbsMigrationTask {

	@Override
	protected void doExecute(PcdMigrationContext context)
			throws SQLException {
		// convert EP_OBJECTS table

		trace("convert EP_OBJECTS table");
		Connection conn = context.getConnection();
		PcdMigrationConfig config = context.getConfig();
	
		// The count only decides whether the cleanup delete runs; an empty new table skips it.
		String stmtStr = "SELECT COUNT(*) FROM "+config.getEpObjectsNew();
		PreparedStatement stmt = conn.prepareStatement(stmtStr);
		ResultSet rs = stmt.executeQuery();
		if (! rs.next() ) {
			throw new PlRuntimeException(stmtStr+"delivers no result");
		} 
		int numPlObjects = rs.getInt(1);
		closeStatement(stmt, rs);
		
		if (numPlObjects != 0) {
			trace("delete old already converted entries in new EP_OBJECTS table");
			// Only rows whose ID is a mapped BINID are deleted; other rows of the new table stay.
			stmt = conn.prepareStatement("DELETE FROM "+config.getEpObjectsNew()+
				" WHERE ID IN (SELECT BINID FROM "+config.getEpTmpIdMapping()+")");
			stmt.executeUpdate();
			closeStatement(stmt);
			trace("delete old already converted entries in new EP_OBJECTS table finished");
		}

		trace("do the conversion for every PlObject");
		PreparedStatement stmtInsertEpObjectNew = null;
		PreparedStatement stmtSelectEpObjectsOld = null;
		rs = null;
		try {
			String insert = "INSERT INTO "+config.getEpObjectsNew()+
				"(ID,SUBTREE_ROOT_ID,PARENT_ID,NAME,OBJECT_TYPE,XFS_TYPE,"+
				"CLASS_TYPE,NAMESPACE_ID,DELTA_LINK_STATE) VALUES(?,?,?,?,?,?,?,?,?)";
			stmtInsertEpObjectNew = conn.prepareStatement(insert);
			// The inner join on O.ID=I.LONGID means old objects without a mapping entry are not
			// copied; the name and subtree root come from the mapping table, not from the old
			// objects.
			String select =	new StringBuilder()
				.append("SELECT ")
				.append("I.BINID,I.BIN_SUBTR_ROOT_ID,O.PARENT_ID,I.STRINGNAME,"+
					"O.OBJECT_TYPE,O.XFS_TYPE,O.CLASS_TYPE,O.NAMESPACE_ID,O.DELTA_LINK_STATE")
				.append(" FROM ")
				.append(config.getEpObjectsOld()).append(" AS O,")
				.append(config.getEpTmpIdMapping()).append(" AS I")
				.append(" WHERE O.ID=I.LONGID").toString();
			stmtSelectEpObjectsOld = conn.prepareStatement(select);
			rs = stmtSelectEpObjectsOld.executeQuery();
			int batchSize = 0;
			while (rs.next()) {
				byte[] binId = rs.getBytes(1);
				byte[] binSubtreeRootId = rs.getBytes(2);
				long parentId = rs.getLong(3);
				String atomicName = rs.getString(4);
				int objectType = rs.getInt(5);
				int xfsType = rs.getInt(6);
				String classType = rs.getString(7);
				int namespaceId = rs.getInt(8);
				int deltaLinkState = rs.getInt(9);
	
				// When no binary id is found for the parent, one is computed from the parent's
				// name and this object's namespace id.
				byte[] binParentId = getBytearrayToLongIdViaCache(conn,parentId); 
				if (binParentId == null) {
					String parentName = getName(conn,parentId);
					binParentId = PlBinaryId.getDigestOptimizeAscii(parentName, namespaceId);
				}
				stmtInsertEpObjectNew.setBytes(1, binId);
				stmtInsertEpObjectNew.setBytes(2, binSubtreeRootId);
				stmtInsertEpObjectNew.setBytes(3, binParentId);
				stmtInsertEpObjectNew.setString(4, atomicName);
				stmtInsertEpObjectNew.setInt(5, objectType);
				stmtInsertEpObjectNew.setInt(6, xfsType);
				// A null class type and an empty one are both stored as NULL.
				if ((classType == null) || (classType.length() == 0))
					stmtInsertEpObjectNew.setNull(7, Types.VARCHAR);
				else
					stmtInsertEpObjectNew.setString(7, classType);
				stmtInsertEpObjectNew.setInt(8, namespaceId);
				stmtInsertEpObjectNew.setInt(9, deltaLinkState);

				stmtInsertEpObjectNew.addBatch(); 
				// The pre-increment sends a batch after every 101 added rows; the flush below
				// sends the remainder.
				if (++batchSize > 100) {
					stmtInsertEpObjectNew.executeBatch();
					batchSize = 0;
				}
			}
			if (batchSize > 0) {
				stmtInsertEpObjectNew.executeBatch();
				batchSize = 0;
			}
		} finally {
			closeStatement(stmtSelectEpObjectsOld, rs);
			closeStatement(stmtInsertEpObjectNew);
		}
		trace("convert EP_OBJECTS table finished");		
		
	}


}
