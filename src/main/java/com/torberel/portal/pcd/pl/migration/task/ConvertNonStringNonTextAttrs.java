/*
 * Copies attribute headers and values whose ATTR_VAL_TYPE is neither 4 nor 6 from the old tables
 * to the new ones, using INSERT ... SELECT statements that run inside the database instead of
 * moving rows through Java. As in the object conversion, it first deletes new-table rows whose ID
 * is in the temporary id mapping, when the new header table is not empty. Object ids and attribute
 * name numbers are replaced by binary ids through the two mapping tables, and the subtree root id
 * comes from the object mapping. Afterwards, in both new tables, a non-null BIN_VALUE with
 * VALUE_LENGTH 0 is set to NULL.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ConvertNonStringNonTextAttrs extends AbsMigrationTask {

	@Override
	protected void doExecute(PcdMigrationContext context)
			throws SQLException  {

		Connection conn = context.getConnection();
		PcdMigrationConfig config = context.getConfig();
	
		// check whether old data were already converted in new tables
		String stmtStr = "SELECT COUNT(*) FROM "+config.getEpAttrHeadersNew();
		PreparedStatement stmt = conn.prepareStatement(stmtStr);
		ResultSet rs = stmt.executeQuery();
		if (! rs.next() ) {
			throw new PlRuntimeException(stmtStr+"delivers no result");
		} 
		int numAttrHeaders = rs.getInt(1);
		closeStatement(stmt, rs);
		
		// Both deletes depend only on the header count, so the values table is cleaned only when
		// the header table has rows.
		if (numAttrHeaders != 0) {
			trace("delete old already converted entries in new EP_ATTR_HEADERS and EP_ATTR_VALUES table");
			stmt = conn.prepareStatement("DELETE FROM "+config.getEpAttrHeadersNew()+
					" WHERE ID IN (SELECT BINID FROM "+config.getEpTmpIdMapping()+")");
			stmt.executeUpdate();
			closeStatement(stmt);
			stmt = conn.prepareStatement("DELETE FROM "+config.getEpAttrValuesNew()+
					" WHERE ID IN (SELECT BINID FROM "+config.getEpTmpIdMapping()+")");
			stmt.executeUpdate();
			closeStatement(stmt);
			trace("delete old already converted entries in new EP_ATTR_HEADERS and EP_ATTR_VALUES table finished");
		}

		//	 migrate all non-string, non-text PcdAttributes
		trace("migrate the attribute headers and values with mass operations");
		// These bounds drive the range loop below, which filters on the old long ids H.ID and
		// V.ID.
		long minObjId = getMinObjectId(conn); 
		long maxObjId = getMaxObjectId(conn);
		
		PreparedStatement stmtConvertEpAttrHeadersNonTextsNonStrings = null;
		PreparedStatement stmtConvertEpAttrValuesNonTextsNonStrings = null;
		try {

			// Inner joins with both mapping tables mean headers lacking a mapping entry for their
			// object or their attribute name number are not copied.
			String select = "SELECT I.BINID,A.BINID,H.DELTA_LINK_TYPE,I.BIN_SUBTR_ROOT_ID,H.ORDERED,H.ATTR_VAL_TYPE,"+
				"H.INHERITANCE_TYPE,H.STORAGE_TYPE,H.VALUE_COUNT,H.VALUE_LENGTH,H.INT_VALUE,H.DOUBLE_VALUE,H.BIN_VALUE "+
				"from "+config.getEpAttrHeadersOld()+" AS H, "+config.getEpTmpIdMapping()+" AS I, "+
				config.getEpTmpAttrIdMapping()+	" AS A "+
				"WHERE H.ID=I.LONGID AND H.ATTR_NAME_NUM=A.INTID AND H.ATTR_VAL_TYPE<>6 AND H.ATTR_VAL_TYPE<>4 AND H.ID>=? AND H.ID<?";
			String insert = "INSERT INTO "+config.getEpAttrHeadersNew()+
				" (ID,ATTR_NAME_NUM,DELTA_LINK_TYPE,SUBTREE_ROOT_ID,ORDERED,ATTR_VAL_TYPE,"+
				"INHERITANCE_TYPE,STORAGE_TYPE,VALUE_COUNT,VALUE_LENGTH,INT_VALUE,DOUBLE_VALUE,BIN_VALUE) "+select;
			stmtConvertEpAttrHeadersNonTextsNonStrings = conn.prepareStatement(insert);
			
			// Value rows carry no type, so they are joined to their header on ID, ATTR_NAME_NUM
			// and DELTA_LINK_TYPE to apply the same type filter.
			select = "SELECT I.BINID,A.BINID,V.DELTA_LINK_TYPE,V.SORT_INDEX,I.BIN_SUBTR_ROOT_ID,"+
				"V.VALUE_LENGTH,V.INT_VALUE,V.DOUBLE_VALUE,V.BIN_VALUE FROM "+
				config.getEpAttrHeadersOld()+" AS H, "+config.getEpAttrValuesOld()+" AS V, "+
				config.getEpTmpIdMapping()+" AS I, "+config.getEpTmpAttrIdMapping()+" AS A "+
				"where H.ID=V.ID AND H.ATTR_NAME_NUM=V.ATTR_NAME_NUM AND H.DELTA_LINK_TYPE=V.DELTA_LINK_TYPE "+
				"AND H.ID=I.LONGID AND H.ATTR_NAME_NUM=A.INTID AND H.ATTR_VAL_TYPE<>6 AND H.ATTR_VAL_TYPE<>4 AND V.ID>=? AND V.ID<?";
			insert = "INSERT INTO "+config.getEpAttrValuesNew()+
				" (ID,ATTR_NAME_NUM,DELTA_LINK_TYPE,SORT_INDEX,SUBTREE_ROOT_ID,VALUE_LENGTH,"+
				"INT_VALUE,DOUBLE_VALUE,BIN_VALUE) "+select;
			stmtConvertEpAttrValuesNonTextsNonStrings = conn.prepareStatement(insert);
			
			// This must be positive; otherwise currentMinId never grows and the loop does not end.
			int massOperNum = config.getNumObjsPerMassOperation(); 
			// Object IDs are processed in half-open ranges [min, min + n) to keep each mass
			// statement small; e.g. min 0, max 2500, n 1000 gives 0-1000, 1000-2000, 2000-3000.
			// The last range begins at or below maxObjId, so a row whose ID equals maxObjId is copied.
			for (long currentMinId = minObjId; currentMinId <= maxObjId; currentMinId += massOperNum) {
				long currentMaxId = currentMinId + massOperNum; 
				stmtConvertEpAttrHeadersNonTextsNonStrings.setLong(1, currentMinId);
				stmtConvertEpAttrHeadersNonTextsNonStrings.setLong(2, currentMaxId);
				// Headers and values of one range are both inserted before the next range starts.
				stmtConvertEpAttrHeadersNonTextsNonStrings.executeUpdate();
				
				stmtConvertEpAttrValuesNonTextsNonStrings.setLong(1, currentMinId);
				stmtConvertEpAttrValuesNonTextsNonStrings.setLong(2, currentMaxId);
				stmtConvertEpAttrValuesNonTextsNonStrings.executeUpdate();
			}
		}
		finally {
			closeStatement(stmtConvertEpAttrHeadersNonTextsNonStrings);
			closeStatement(stmtConvertEpAttrValuesNonTextsNonStrings);
		}
		
		// remove empty BLOBs within attributes
		trace("remove empty BLOBs");
		PreparedStatement stmtRemoveEmptyBlobsHeaders = null;
		PreparedStatement stmtRemoveEmptyBlobsValues = null;
		try {
			// This update covers every row of the new tables, not only the rows inserted above.
			String updateHeaders = "UPDATE "+config.getEpAttrHeadersNew()+
					" SET BIN_VALUE=? WHERE (NOT (BIN_VALUE IS NULL)) AND VALUE_LENGTH=0";
			stmtRemoveEmptyBlobsHeaders = conn.prepareStatement(updateHeaders);
			// setNull with Types.BLOB binds SQL NULL, clearing the zero-length binary values.
			stmtRemoveEmptyBlobsHeaders.setNull(1, Types.BLOB);
			stmtRemoveEmptyBlobsHeaders.executeUpdate();
	
			String updateValues = "UPDATE "+config.getEpAttrValuesNew()+
					" SET BIN_VALUE=? WHERE (NOT (BIN_VALUE IS NULL)) AND VALUE_LENGTH=0";
			stmtRemoveEmptyBlobsValues = conn.prepareStatement(updateValues);
			stmtRemoveEmptyBlobsValues.setNull(1, Types.BLOB);
			stmtRemoveEmptyBlobsValues.executeUpdate();
		}
		finally {
			closeStatement(stmtRemoveEmptyBlobsHeaders);
			closeStatement(stmtRemoveEmptyBlobsValues);
		}
		
	}

}
