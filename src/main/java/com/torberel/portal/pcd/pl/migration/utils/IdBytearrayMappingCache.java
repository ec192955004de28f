/*
 * Translates numeric object IDs into the binary IDs stored in the ID mapping table and keeps
 * looked-up pairs in memory. getBytearrayToLongId answers the fixed sentinel IDs with PlBinaryId
 * constants. For any other ID it reads the map, and on a miss it loads a whole block of mappings
 * around the requested ID before reading the map again.
 */
package com.torberel.portal.pcd.pl.migration.utils;

import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * caches the mapping from long IDs to DB bytearray IDs
 */
public class IdBytearrayMappingCache {

  private String sqlStatement;

  private Map<Long, byte[]> hashmap = new HashMap<Long, byte[]>();

  public IdBytearrayMappingCache(String epTmpIdMapping) {
    super();
    this.sqlStatement = "SELECT " + "LONGID" + ", " + "BINID" + " FROM " + epTmpIdMapping + " WHERE "
        + "LONGID" + ">? AND " + "LONGID" + "<=?";
  }

  public byte[] getBytearrayToLongId(Connection conn, long id) throws SQLException {

    if (id == -2000L) {
      return PlBinaryId.NO_UNIT.getBinaryValue();
    }

    if (id == -1000L) {
      return PlBinaryId.NO_PARENT.getBinaryValue();
    }

    if (id == 0L) {
      return PlBinaryId.DATA_AREA.getBinaryValue();
    }

    if (id == -1L) {
      return PlBinaryId.USER_AREA.getBinaryValue();
    }

    if (id == -2L) {
      return PlBinaryId.SCHEMA_AREA.getBinaryValue();
    }

    // An ID absent from the mapping table is still absent after the load, so null is returned and
    // every later call for it queries again.
    byte[] cachedValue = hashmap.get(id);
    if (cachedValue == null) {
      readIntoIdBytearrayMappingCache(conn, id);
      cachedValue = hashmap.get(id);
    }
    return cachedValue;
  }

  private void readIntoIdBytearrayMappingCache(Connection conn, long id) throws SQLException {
    // The map is emptied once it holds more than 100000 entries, which bounds memory at the cost
    // of re-reading.
    if (hashmap.size() > 100000) {
      hashmap.clear();
    }
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      long selId;
      byte[] byteArray;
      stmt = conn.prepareStatement(this.sqlStatement);
      // Loads LONGID in the range (id-100, id+900], a window of 1000 IDs; for id 5000 that is 4901
      // to 5900.
      stmt.setLong(1, id - 100L);
      stmt.setLong(2, id + 900L);
      rs = stmt.executeQuery();
      while (rs.next()) {
        selId = rs.getLong(1);
        byteArray = rs.getBytes(2);
        hashmap.put(selId, byteArray);
      }

    } finally {
      PlUtilities.getInstance().closeStatement(stmt, rs);
    }
  }

  public void clear() {
    hashmap.clear();
  }
}
