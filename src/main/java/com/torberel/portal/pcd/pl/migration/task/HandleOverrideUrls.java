/*
 * Deletes units from the new schema when a configured override path names them and the old schema
 * has an object with the same binary id. Each path is resolved segment by segment from the data
 * area in the new objects table. A path ending on a unit root is taken as is. A path ending on a
 * plain folder is expanded by findUnitRoots into the unit roots below it. The collected ids are
 * kept only if the mapping table holds a matching BINID, and for each kept id the unit's rows are
 * removed from five new-schema tables.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HandleOverrideUrls extends AbsMigrationTask {
	
	@Override
	protected void doExecute(PcdMigrationContext context) throws SQLException {
		Connection conn = context.getConnection();
        PcdMigrationConfig config = context.getConfig();
        
		trace("searching objects to override...");
		// Maps each unit root id to the path shown in trace output. The map keeps insertion order.
		Map<byte[], String> overrideIds = new LinkedHashMap<byte[], String>(); 
		String[] overrideUrls = config.getOverrideUrls();

		PreparedStatement pstmt = conn.prepareStatement("SELECT ID, SUBTREE_ROOT_ID FROM " + config.getEpObjectsNew() + " WHERE PARENT_ID = ? AND NAME = ? ");
		try {
			for (int i = 0; i < overrideUrls.length; i++) {
				String[] path = overrideUrls[i].split("/");
				
				byte[] parentId = PlBinaryId.DATA_AREA.getBinaryValue();
				byte[] subtreeId = null;
				trace("processing '" + overrideUrls[i] + "'");
				// The walk stops as soon as a segment is not found, because parentId becomes null.
				for (int j = 0; j < path.length && parentId != null; j++) {
					// This check runs before the next segment is looked up. If the node just
					// reached is its own subtree root, it is a unit root, and the path may not go
					// deeper. Example: for a/u/x with u a unit root, the check rejects the path at
					// x, while a/u is accepted. On the first step subtreeId is null, so the check
					// is false.
					if (Arrays.equals(parentId, subtreeId)) {
						parentId = null;
						trace(1, "invalid object path, " + overrideUrls[i] +
								" Url should be either plain folder or unit root. ignoring...");
						break;
					}

					pstmt.setBytes(1, parentId);
					pstmt.setString(2, path[j]);
					ResultSet rs = pstmt.executeQuery();
					if (rs.next()) {
						trace(1, "found '" + path[j] + "'");
						parentId = rs.getBytes(1);
						subtreeId = rs.getBytes(2);
					} else {
						trace(1, "not found '" + path[j] + "'");
						parentId = null;
						subtreeId = null;
					}
				}
				
				if (parentId == null) {
					trace(1, "url '" + overrideUrls[i] + "' not found. ignoring...");
				} else if (Arrays.equals(parentId, subtreeId)) {
					trace(1, "adding '" + overrideUrls[i] + "' to override list. size:" + overrideIds.size());
					overrideIds.put(parentId, overrideUrls[i]);
				} else {
					trace(1, "url '" + overrideUrls[i] + "' is a folder. searching for unit roots");
					findUnitRoots(parentId, overrideIds, conn, overrideUrls[i], config);
				}
			}
		} finally {
			closeStatement(pstmt);
		}
		
		trace("found " + overrideIds.size() + " objects that might be overridden. searching for matching objects in old database...");
		List<byte[]> ids2delete = new LinkedList<byte[]>();
		try {
			// Only ids that also appear as BINID in the mapping table are deleted, so a unit with
			// no old counterpart stays in the new schema.
			pstmt = conn.prepareStatement("SELECT 1 FROM " + config.getEpTmpIdMapping() + " WHERE BINID = ?");
			for (byte[] id : overrideIds.keySet()) {
				pstmt.setBytes(1, id);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					trace("found matching object for '" + overrideIds.get(id) + "' in old schema, adding to delete list!");
					ids2delete.add(id);
				} else {
					trace("did not found matching object for '" + overrideIds.get(id) + "' in old schema, this object will not be added to delete list!");
				}
			}
		} finally {
			closeStatement(pstmt);
		}

		if (ids2delete.size() <= 0) {
			trace("no objects to delete from new schema...");
		} else {
			trace("deleting " + ids2delete.size() + " objects in new schema");
			// tableNames and whereColl are parallel arrays. Entry i deletes rows of table i whose
			// column whereColl[i] equals the unit root id, and the objects table comes last.
			// Matching objects on SUBTREE_ROOT_ID removes the whole unit, not only its root.
			String[] tableNames = new String[] {
					config.getEpAttrValuesNew(), 
					config.getEpAttrHeadersNew(), 
					config.getEpUnitAttrsNew(), 
					config.getEpAttrs1New(), 
					config.getEpObjectsNew()};
			
			String[] whereColl = new String[] {"SUBTREE_ROOT_ID", "SUBTREE_ROOT_ID", "ID", "ID", "SUBTREE_ROOT_ID"};
			int[] tblDeleteCount = new int[tableNames.length];
	
			PreparedStatement[] deleteStmts = new PreparedStatement[tableNames.length];
			try {
				for (int i = 0; i < deleteStmts.length; ++i) {
					deleteStmts[i] = conn.prepareStatement("DELETE FROM " + tableNames[i] + " WHERE " + whereColl[i] + " = ?");
				}
		
				for (byte[] id : ids2delete) {
					for (int i = 0; i < deleteStmts.length; ++i) {
						deleteStmts[i].setBytes(1, id);
						// executeUpdate returns the number of rows affected. The counts are summed
						// per table across all ids for the trace below.
						tblDeleteCount[i] += deleteStmts[i].executeUpdate();
					}
				}
			} finally {
				for (PreparedStatement preparedStatement : deleteStmts) {
					closeStatement(preparedStatement);
				}
			}
			
			for (int i = 0; i < tblDeleteCount.length; i++) {
				trace(tblDeleteCount[i] + " rows deleted from table " + tableNames[i]);
			}
		}
	}

	/**
	 * Searches the new objects table depth first. A child that is its own subtree root is added
	 * with its path and not descended into. Any other child is searched recursively, so every unit
	 * root reachable through non-root nodes is collected.
	 */
	private void findUnitRoots(byte[] rootId, Map<byte[], String> result, Connection conn, String parentPath, PcdMigrationConfig config) throws SQLException {
		PreparedStatement pstmt = null;
		String stmt = "SELECT ID, SUBTREE_ROOT_ID, NAME FROM " + config.getEpObjectsNew() + " WHERE PARENT_ID = ?";
		byte[] subtreeId = null;
		byte[] parentId = rootId;
		try {
			pstmt = conn.prepareStatement(stmt);
			pstmt.setBytes(1, parentId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				parentId = rs.getBytes(1);
				subtreeId = rs.getBytes(2);
				String name = parentPath + "/" + rs.getString(3);
				if (Arrays.equals(parentId, subtreeId)) {
					trace(2, "adding '" + name + "' to override list!!!" + result.size());
					result.put(parentId, name);
				}
				else {
					findUnitRoots(parentId, result, conn, name, config);
				}
			}
		} finally {
			closeStatement(pstmt);
		}
	}
}
