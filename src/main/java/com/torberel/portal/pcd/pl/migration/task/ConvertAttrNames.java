/*
 * Migrates attribute names from the old names table to the new one, replacing each integer
 * attribute id with a binary id derived from the full name by PlBinaryId.getDigestOptimizeAscii.
 * For each old row it records the integer id, binary id and name in the temporary attribute
 * id-mapping table, and it stores the name under the binary id in the new table, each only when
 * that binary id is not there yet. These checks mean a rerun after an interrupted attempt adds
 * only the missing rows. Old rows that share a full name collapse into one entry.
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

public class ConvertAttrNames extends AbsMigrationTask {
  protected void doExecute(PcdMigrationContext migrationContext) throws SQLException {
    Connection conn = migrationContext.getConnection();
    PcdMigrationConfig config = migrationContext.getConfig();

    String stmtStr = "SELECT COUNT(*) FROM " + config.getEpAttrNamesNew();
    PreparedStatement stmt = conn.prepareStatement(stmtStr);
    ResultSet rs = stmt.executeQuery();
    if (!rs.next()) {
      // can not happen because every count("SELECT COUNT(*)") delivers a result
      throw new PlRuntimeException(stmtStr + "delivers no result");
    }
    closeStatement(stmt, rs);

    // convert attribute name ids of table EP_ATTR_NAMES -------------------------------
    trace("do the conversion for every attribute name");
    PreparedStatement stmtInsertEpTmpAttrIdMapping = null;
    PreparedStatement stmtInsertEpAttrNamesNew = null;
    PreparedStatement stmtSelectEpAttrNamesOld = null;
    PreparedStatement stmtSelectEpTmpAttrIdMapping = null;
    PreparedStatement stmtSelectEpAttrNamesNew = null;
    rs = null;
    try {
      String insert = "INSERT INTO " + config.getEpTmpAttrIdMapping() + "(INTID,BINID,ATTRNAME) VALUES(?,?,?)";
      stmtInsertEpTmpAttrIdMapping = conn.prepareStatement(insert);
      insert = "INSERT INTO " + config.getEpAttrNamesNew() + "(ATTR_NAME_NUM,ATTR_NAME,ATTR_LARGE_NAME) VALUES(?,?,?)";
      stmtInsertEpAttrNamesNew = conn.prepareStatement(insert);
      // Assumes the old table has the ATTR_LARGE_NAME column; the flag is cleared below if the
      // three-column select cannot be prepared.
      boolean nw04Sp12OrHigher = true;
      String select = "SELECT ATTR_NAME_NUM,ATTR_NAME,ATTR_LARGE_NAME FROM " + config.getEpAttrNamesOld();
      try {
        stmtSelectEpAttrNamesOld = conn.prepareStatement(select);
      }
      catch (SQLException e) {
        // maybe because of missing ATTR_LARGE_NAME - no essential problem
        nw04Sp12OrHigher = false;
        // Fallback for an old table without the large-name column; column 3 is then never read and
        // the large name stays null.
        select = "SELECT ATTR_NAME_NUM,ATTR_NAME FROM " + config.getEpAttrNamesOld();
        stmtSelectEpAttrNamesOld = conn.prepareStatement(select);
      }
      stmtSelectEpTmpAttrIdMapping = conn.prepareStatement("SELECT BINID FROM " + config.getEpTmpAttrIdMapping()
        + " WHERE BINID=?");
      stmtSelectEpAttrNamesNew = conn.prepareStatement("SELECT ATTR_NAME_NUM FROM " + config.getEpAttrNamesNew()
        + " WHERE ATTR_NAME_NUM=?");

      // all attribute names of the old table EP_ATTR_NAMES are read by only one statement
      rs = stmtSelectEpAttrNamesOld.executeQuery();
      while (rs.next()) {                                     // for each attribute name row
        int intId = rs.getInt(1);
        String attrName = rs.getString(2);
        String attrLargeName = null;
        if (nw04Sp12OrHigher) {
          attrLargeName = rs.getString(3);
        }
        // A row with a large name is keyed by that name; otherwise it is keyed by the short name.
        String completeName = (attrLargeName != null) ? attrLargeName : attrName;
        byte[] binaryId = PlBinaryId.getDigestOptimizeAscii(completeName, 0);  // convert Strings to 'digest'

        // insert tracing entry (intId, binId, name) to be able to resolve the names of the binary ids;
        // every binary id is inserted only once into table EP_TMP_ATTR_ID_MAPPING
        ResultSet rsSelectEpTmpAttrIdMapping = null;
        // The lookup is by binary id, so two old rows with the same full name, say ids 5 and 9
        // both named "title", give the same binary id and only the row read first is recorded.
        boolean tmpAttrIdMappingFound = false;
        try {
          stmtSelectEpTmpAttrIdMapping.setBytes(1, binaryId);
          rsSelectEpTmpAttrIdMapping = stmtSelectEpTmpAttrIdMapping.executeQuery();
          if (rsSelectEpTmpAttrIdMapping.next()) {
            tmpAttrIdMappingFound = true;
          }
        }
        finally {
          closeResultSet(rsSelectEpTmpAttrIdMapping);
        }
        if (!tmpAttrIdMappingFound) {
          stmtInsertEpTmpAttrIdMapping.setInt(1, intId);
          stmtInsertEpTmpAttrIdMapping.setBytes(2, binaryId);
          stmtInsertEpTmpAttrIdMapping.setString(3, completeName); // for tracing purpose!
          stmtInsertEpTmpAttrIdMapping.executeUpdate();
        }

        // check, if table EP_ATTR_NAMES already holds this attribute name id
        // - if not found, put the converted attribute name (of old table) to table EP_ATTR_NAMES
        {
          ResultSet rsSelectEpAttrNamesNew = null;
          boolean foundEntryInNewTable = false;
          try {
            stmtSelectEpAttrNamesNew.setBytes(1, binaryId);
            rsSelectEpAttrNamesNew = stmtSelectEpAttrNamesNew.executeQuery();
            if (rsSelectEpAttrNamesNew.next()) {
              foundEntryInNewTable = true;
            }
          }
          finally {
            closeResultSet(rsSelectEpAttrNamesNew);
          }
          // The new table keeps the short name in ATTR_NAME and the large name separately, with
          // SQL NULL typed as CLOB when there is none.
          if (!foundEntryInNewTable) {
            stmtInsertEpAttrNamesNew.setBytes(1, binaryId);
            stmtInsertEpAttrNamesNew.setString(2, attrName);
            if (attrLargeName == null) {
              stmtInsertEpAttrNamesNew.setNull(3, Types.CLOB);
            }
            else {
              stmtInsertEpAttrNamesNew.setString(3, attrLargeName);
            }
            stmtInsertEpAttrNamesNew.executeUpdate();
          }
        }
      }
    }
    finally {
      // Closes every statement and the main result set whether the loop finishes or throws.
      closeStatement(stmtSelectEpAttrNamesOld, rs);
      closeStatement(stmtInsertEpAttrNamesNew);
      closeStatement(stmtInsertEpTmpAttrIdMapping);
      closeStatement(stmtSelectEpTmpAttrIdMapping);
      closeStatement(stmtSelectEpAttrNamesNew);
    }
  }

}
