/*
 * Deletes rows of the old schema tables that point at missing rows: objects whose parent is gone,
 * attribute headers and relation attributes whose object is gone, and attribute values whose
 * header is gone. One select and one delete statement per case are prepared once and reused on
 * every pass. doExecute runs the four select-then-delete steps in a fixed order and repeats the
 * whole pass until no select returns a row, tracing the number of deleted rows per case. The
 * finally block closes all statements whether the passes finish or throw.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RemovePcdInconsistencies extends AbsMigrationTask {

  protected void doExecute(PcdMigrationContext context) throws SQLException {

    PreparedStatement selectParentlessObjectsStmt = null;
    PreparedStatement selectObjectlessAttributeHeadersStmt = null;
    PreparedStatement selectAttributelessValuesStmt = null;
    PreparedStatement selectObjectlessRelationAttributesStmt = null;

    PreparedStatement deleteParentlessObjectsStmt = null;
    PreparedStatement deleteObjectlessAttributeHeadersStmt = null;
    PreparedStatement deleteAttributelessValuesStmt = null;
    PreparedStatement deleteObjectlessRelationAttributesStmt = null;

    ResultSet rs = null;

    try {
      PcdMigrationConfig config = context.getConfig();
      Connection conn = context.getConnection();
      // The self-join finds objects whose parent row is missing. Rows with PARENT_ID -1000, the
      // value IdBytearrayMappingCache maps to NO_PARENT, are excluded through the bound parameter.
      String selectParentlessObjects = "SELECT DISTINCT C.ID FROM " + config.getEpObjectsOld() + " AS C LEFT OUTER JOIN "
          + config.getEpObjectsOld() + " AS P ON C.PARENT_ID=P.ID WHERE P.ID IS NULL AND C.PARENT_ID<>?";
      selectParentlessObjectsStmt = conn.prepareStatement(selectParentlessObjects);
      selectParentlessObjectsStmt.setLong(1, -1000L);
      deleteParentlessObjectsStmt = conn.prepareStatement("DELETE FROM " + config.getEpObjectsOld() + " WHERE ID=?");

      // A header is matched to an object by equal ID, so the delete by ID removes every header row
      // carrying the ID of a vanished object.
      String selectObjectlessAttributes = "SELECT DISTINCT H.ID FROM " + config.getEpAttrHeadersOld()
          + " AS H LEFT OUTER JOIN " + config.getEpObjectsOld() + " AS O ON H.ID=O.ID WHERE O.ID IS NULL";
      selectObjectlessAttributeHeadersStmt = conn.prepareStatement(selectObjectlessAttributes);
      deleteObjectlessAttributeHeadersStmt = conn.prepareStatement("DELETE FROM " + config.getEpAttrHeadersOld()
          + " WHERE ID=?");

      String selectObjectlessRelationAttributes = "SELECT DISTINCT R.ID FROM " + config.getEpAttrs1Old()
          + " AS R LEFT OUTER JOIN " + config.getEpObjectsOld() + " AS O ON R.ID=O.ID WHERE O.ID IS NULL";
      selectObjectlessRelationAttributesStmt = conn.prepareStatement(selectObjectlessRelationAttributes);
      deleteObjectlessRelationAttributesStmt = conn.prepareStatement("DELETE FROM " + config.getEpAttrs1Old()
          + " WHERE ID=?");

      // A value belongs to a header only when ID, ATTR_NAME_NUM and DELTA_LINK_TYPE all match, so
      // the delete is keyed by the same three columns; deleting by ID alone would also drop values
      // whose own header still exists.
      String selectAttributelessValues = "SELECT DISTINCT V.ID, V.ATTR_NAME_NUM, V.DELTA_LINK_TYPE FROM "
          + config.getEpAttrValuesOld() + " AS V LEFT OUTER JOIN " + config.getEpAttrHeadersOld()
          + " AS H ON H.ID=V.ID AND H.ATTR_NAME_NUM=V.ATTR_NAME_NUM AND H.DELTA_LINK_TYPE=V.DELTA_LINK_TYPE WHERE H.ID IS NULL";
      selectAttributelessValuesStmt = conn.prepareStatement(selectAttributelessValues);
      deleteAttributelessValuesStmt = conn.prepareStatement("DELETE FROM " + config.getEpAttrValuesOld()
          + " WHERE ID=? AND ATTR_NAME_NUM=? AND DELTA_LINK_TYPE=?");

      // Each deletion can create orphans at the next level: removing a parentless object leaves
      // its children parentless and its headers objectless, and removing headers orphans their
      // values. A chain of three object levels can therefore take one pass per level, and the loop
      // ends only after a pass in which all four selects return nothing.
      boolean doProcess = true;
      int counter = 0;
      while (doProcess) {
        doProcess = false;

        rs = selectParentlessObjectsStmt.executeQuery();
        while (rs.next()) {
          doProcess = true;
          long id = rs.getLong(1);
          deleteParentlessObjectsStmt.setLong(1, id);
          counter += deleteParentlessObjectsStmt.executeUpdate();
        }
        // rs is set to null after each close so that the finally block closes only a result set
        // that an exception left open.
        rs.close();
        rs = null;
        if (counter > 0) {
          trace(counter + " parentless objects deleted.");
          counter = 0;
        }

        rs = selectObjectlessAttributeHeadersStmt.executeQuery();
        while (rs.next()) {
          doProcess = true;
          long id = rs.getLong(1);
          deleteObjectlessAttributeHeadersStmt.setLong(1, id);
          counter += deleteObjectlessAttributeHeadersStmt.executeUpdate();
        }
        rs.close();
        rs = null;
        if (counter > 0) {
          trace(counter + " objectless attributes deleted.");
          counter = 0;
        }

        rs = selectObjectlessRelationAttributesStmt.executeQuery();
        while (rs.next()) {
          doProcess = true;
          long id = rs.getLong(1);
          deleteObjectlessRelationAttributesStmt.setLong(1, id);
          counter += deleteObjectlessRelationAttributesStmt.executeUpdate();
        }
        rs.close();
        rs = null;
        if (counter > 0) {
          trace(counter + " objects relation attributes deleted.");
          counter = 0;
        }

        // Values are handled last in each pass, so headers deleted earlier in the same pass
        // already count as missing.
        rs = selectAttributelessValuesStmt.executeQuery();
        while (rs.next()) {
          doProcess = true;
          long id = rs.getLong(1);
          int attrNameNum = rs.getInt(2);
          int deltaLinkType = rs.getInt(3);
          deleteAttributelessValuesStmt.setLong(1, id);
          deleteAttributelessValuesStmt.setInt(2, attrNameNum);
          deleteAttributelessValuesStmt.setInt(3, deltaLinkType);
          counter += deleteAttributelessValuesStmt.executeUpdate();
        }
        rs.close();
        rs = null;
        if (counter > 0) {
          trace(counter + " attributeless values deleted.");
          counter = 0;
        }
      }
    } finally {
      closeStatement(selectParentlessObjectsStmt, rs);
      closeStatement(selectObjectlessAttributeHeadersStmt, null);
      closeStatement(selectAttributelessValuesStmt, null);
      closeStatement(selectObjectlessRelationAttributesStmt, null);
      closeStatement(deleteParentlessObjectsStmt, null);
      closeStatement(deleteObjectlessAttributeHeadersStmt, null);
      closeStatement(deleteAttributelessValuesStmt, null);
      closeStatement(deleteObjectlessRelationAttributesStmt, null);
    }
  }
}
