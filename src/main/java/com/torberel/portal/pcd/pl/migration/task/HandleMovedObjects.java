/*
 * Rewrites rows of the temporary id mapping table so that configured objects, and everything
 * beneath them, migrate under a new location. moveObject handles each configured pair of old and
 * new names. It gives the object's mapping row the binary id of the new name and recomputes its
 * subtree root. updateChildren then walks the old hierarchy and rebinds every descendant under the
 * new path. Finally validateNameExist makes sure each ancestor of the new location exists,
 * inserting plain folder rows into the new objects table where neither schema has one.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.naming.InvalidNameException;

public class HandleMovedObjects extends AbsMigrationTask {

	@Override
	protected void doExecute(PcdMigrationContext context) throws SQLException {
		trace("preforming adjustments in id mapping table for objects that migrating to a diferent location");
		
        // Each entry holds the old name at index 0 and the new name at index 1. An invalid name is
        // rethrown as PcdRuntimeException, which stops the loop, so later entries are not
        // processed.
        String[][] movedUrls = context.getConfig().getMovedUrls();
        
		for (int i = 0; i < movedUrls.length; ++i) {
			try {
				moveObject(context, movedUrls[i][0], movedUrls[i][1]);
			} catch (InvalidNameException e) {
				throw new PcdRuntimeException(e);
			}
		}
		
		// Cleared once, after every move has rewritten BINID and BIN_SUBTR_ROOT_ID values in the
		// mapping table.
		clearBytearrayToLongIdCache();
	}

	
	private void moveObject(PcdMigrationContext context, String oldName, String newName) throws SQLException, InvalidNameException {
		Connection conn = context.getConnection();
        PcdMigrationConfig config = context.getConfig();
		
        trace("processing object in location '" + oldName + "', its new location: '" + newName + "'.");
        
        // The move is refused if the new schema already holds an object whose binary id matches
        // the new name's digest.
        byte[] newId = PlBinaryId.getDigestOptimizeAscii(newName, 0);
        PreparedStatement stat = conn.prepareStatement("SELECT 1 FROM " + config.getEpObjectsNew() + " WHERE ID=?");
        stat.setBytes(1, newId);
        ResultSet rs = stat.executeQuery();
        if (rs.next()) {
        	trace("location '" + newName + "' exist, can't move '" + oldName + "' " + "to this location!!!");
        	return;
        }
        
        // The old name is hashed with namespace 0, so only objects whose mapping row was built
        // with namespace 0 can match.
        byte[] oldId = PlBinaryId.getDigestOptimizeAscii(oldName, 0);
        stat = conn.prepareStatement("SELECT LONGID,BIN_SUBTR_ROOT_ID FROM " + config.getEpTmpIdMapping() + " WHERE BINID=?");
        stat.setBytes(1, oldId);
        rs = stat.executeQuery();
        if (!rs.next()) {
        	trace("location '" + oldName + "' does not exist in old schema, ignoring...");
        	return;
        }
        
        long longId = rs.getLong(1);
        byte[] oldSubtreeId = rs.getBytes(2);
        
        byte[] subtreeId;
        // Only plain folders and unit roots may move. A folder keeps NO_UNIT, and a unit root
        // (subtree root equal to its own id) becomes the root of its new id. Anything inside a
        // unit is skipped. Example: moving unit root a/u to b/u sets both BINID and
        // BIN_SUBTR_ROOT_ID to the digest of b/u.
        if (Arrays.equals(PlBinaryId.NO_UNIT.getBinaryValue(), oldSubtreeId))
        	subtreeId = PlBinaryId.NO_UNIT.getBinaryValue();
        else if (Arrays.equals(oldSubtreeId, oldId))
        	subtreeId = newId;
        else {
        	trace("location '" + oldName + "' is part of a unit. move can be done only on folders or unit roots. skipping...");
        	return;
        }
        
        PcdName pcdName = new PcdName(newName);
        String atominName = pcdName.getAtomicName();
		trace(1, "adjusting id mappition for object in location '" + oldName + "'.");
		// STRINGNAME takes the last segment of the new name, because the move can change the
		// object's own name as well as its parent.
		stat = conn.prepareStatement("UPDATE " + config.getEpTmpIdMapping() + " SET BINID=?, STRINGNAME=?, BIN_SUBTR_ROOT_ID=? WHERE LONGID=?");
        stat.setBytes(1, newId);
        stat.setString(2, atominName);
        stat.setBytes(3, subtreeId);
        stat.setLong(4, longId);
        stat.executeUpdate();
        

        trace(1, "adjusting id mappition for object childern");
		// pcdName holds the full new name here. updateChildren appends and removes child segments
		// on it and leaves it as it was.
		updateChildren(conn, config, pcdName, longId, subtreeId);
		
		// Drops the last segment so the existence check starts at the new parent. A one-segment
		// new name leaves an empty name, and the check returns at once.
		pcdName.remove(pcdName.size() - 1);
		
		trace(1, "validate that new location id mappition for object childern");
		validateNameExist(conn, config, pcdName);
        
        trace("done processing object in location '" + oldName + "', its new location: '" + newName + "'.");
	}


	/**
	 * Makes sure the given name and all its ancestors exist, creating missing ones as plain folders in the new schema.
	 */
	private void validateNameExist(Connection conn, PcdMigrationConfig config, PcdName pcdName) throws SQLException {
		// An empty name ends the recursion above the top-level segment.
		if (pcdName.size() <= 0)
			return;
		
		byte[] id = PlBinaryId.getDigest(pcdName, 0);
        PreparedStatement stat = conn.prepareStatement("SELECT 1 FROM " + config.getEpObjectsNew() + " WHERE ID=?");
        stat.setBytes(1, id);
        ResultSet rs = stat.executeQuery();
        if (rs.next()) {
        	trace(2, "name already exist in new schema " + pcdName.toString() + ". no need to create it!");
        	return;
        }
        
        // A name already present as BINID in the mapping table counts as existing, so no row is
        // inserted for it.
        stat = conn.prepareStatement("SELECT 1 FROM " + config.getEpTmpIdMapping() + " WHERE BINID=?");
        stat.setBytes(1, id);
        rs = stat.executeQuery();
        if (rs.next()) {
        	trace(2, "name already exist in old schema " + pcdName.toString() + ". no need to create it!");
        	return;
        }
        
        PcdName parentName = pcdName.getParentName();
        // Recursing on the parent first inserts missing ancestors top-down, so a parent row is
        // written before its child. Example: for x/y with neither name present in either table, x
        // is inserted before x/y.
        validateNameExist(conn, config, parentName);
        
        String insert = "INSERT INTO " + config.getEpObjectsNew() + "(ID,SUBTREE_ROOT_ID,PARENT_ID,NAME,OBJECT_TYPE,XFS_TYPE,CLASS_TYPE,NAMESPACE_ID,DELTA_LINK_STATE) VALUES(?,?,?,?,?,?,?,?,?)";
        PreparedStatement stmtInsertEpObjectNew = conn.prepareStatement(insert);
        stmtInsertEpObjectNew.setBytes(1, id);
        // New rows are plain folders: the subtree root is NO_UNIT, PARENT_ID is the digest of the
        // parent name, and the other columns take fixed values.
        stmtInsertEpObjectNew.setBytes(2, PlBinaryId.NO_UNIT.getBinaryValue());
        stmtInsertEpObjectNew.setBytes(3, PlBinaryId.getDigest(parentName, 0));
        stmtInsertEpObjectNew.setString(4, pcdName.getAtomicName());
        stmtInsertEpObjectNew.setInt(5, 0);
        stmtInsertEpObjectNew.setInt(6, 1);
        stmtInsertEpObjectNew.setString(7, "com.sap.portal.pcd.gl.GlContext");
        stmtInsertEpObjectNew.setInt(8, 0);
        stmtInsertEpObjectNew.setInt(9, 0);
        stmtInsertEpObjectNew.executeUpdate();
	}


	/**
	 * Walks the old hierarchy depth first from longId. Each child's mapping row gets the digest of
	 * newName plus the child's atomic name, and a recomputed subtree root. STRINGNAME is left
	 * unchanged because children keep their names.
	 */
	private void updateChildren(Connection conn, PcdMigrationConfig config, PcdName newName, long longId, byte[] subtreeId) throws SQLException, InvalidNameException {
		PreparedStatement stat = conn.prepareStatement("SELECT ID, SUBTREE_ROOT_ID, NAME FROM " + config.getEpObjectsOld() + " WHERE PARENT_ID=?");
		stat.setLong(1, longId);
		ResultSet rs = stat.executeQuery();
		
		PreparedStatement upstat = conn.prepareStatement("UPDATE " + config.getEpTmpIdMapping() + " SET BINID=?, BIN_SUBTR_ROOT_ID=? WHERE LONGID=?");
		while (rs.next()) {
			long        childLongId      = rs.getLong  (1);
			String      atomicName       = rs.getString(3);
	
			newName.add(atomicName);

			byte[] childId = PlBinaryId.getDigest(newName, 0);
			byte[] childSubtreeId;
			// Inside a unit, every descendant shares the unit root's id. Under a plain folder, a
			// child whose old SUBTREE_ROOT_ID is -2000 stays NO_UNIT, and any other child becomes
			// its own subtree root.
			if (!Arrays.equals(PlBinaryId.NO_UNIT.getBinaryValue(), subtreeId)) 
				childSubtreeId = subtreeId;
			else {
				long childLongSubtreeId = rs.getLong(2);
				if (childLongSubtreeId == -2000)
					childSubtreeId = PlBinaryId.NO_UNIT.getBinaryValue();
				else
					childSubtreeId = childId;
			}
        
	        upstat.setBytes(1, childId);
	        upstat.setBytes(2, childSubtreeId);
	        upstat.setLong( 3, childLongId);
	        upstat.executeUpdate();
			
			// The child's subtree id is passed down, so a child that became its own root is the
			// subtree root for its descendants.
			updateChildren(conn, config, newName, childLongId, childSubtreeId);
			// Removing the segment after the recursion restores newName for the next sibling and
			// for the caller.
			newName.remove(newName.size() - 1);
		}
		rs.close();
		stat.close();
		upstat.close();
	}
}
