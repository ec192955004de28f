/*
 * Builds slash-separated path names of objects in the old objects table by walking up the
 * PARENT_ID chain. getName(conn, id) reads the object row and passes its ID, parent and name to
 * the four-argument getName. That method maps the special IDs 0, -1, -2 and -3 to fixed prefixes,
 * stops at a parent ID of zero or below, and otherwise prepends the parent's path. The parent's
 * path comes from the cache or is built recursively from the parent row, and every path built this
 * way is cached under its object ID.
 */
package com.torberel.portal.pcd.pl.migration.utils;

import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class IdNameMappingCache {

  private String sqlStatement;

  private Map<Long, String> hashmap = new HashMap<Long, String>();

  public IdNameMappingCache(String epObjectsOld) {
    super();
    this.sqlStatement = "SELECT ID,PARENT_ID,NAME FROM " + epObjectsOld + " WHERE ID=?";
  }

  private void setNameToLongId(long id, String value) {
    // The cache is emptied when it holds more than 1000 entries before the insert, so it never
    // exceeds 1001 entries.
    if (hashmap.size() > 1000) {
      hashmap.clear();
    }
    hashmap.put(new Long(id), value);
  }

  public String getName(Connection conn, long id, long parentId, String atomicName) throws SQLException {
    if (id == 0L) {
      return "";
    } else if (id == 0xFFFFFFFFFFFFFFFFL) { // -1
      return ":UserArea/";
    } else if (id == 0xFFFFFFFFFFFFFFFEL) { // -2
      return ":SchemaArea/";
    } else if (id == 0xFFFFFFFFFFFFFFFDL) { // -3
      return ":UcdArea/";
    } else if (parentId <= 0L) {
      // no regular parent object: return atomic name only
      return atomicName;
    } else {
      // get recursively name of parent and append atomicName:
      String parentName = hashmap.get(new Long(parentId));
      // On a cache miss the parent row is read and its path is built by the same method. For
      // object 5 named a under parent 3 named root, whose parent is 0, the recursion returns root
      // and the result is root/a, cached under 5.
      if (parentName == null) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
          long selId;
          long selParentId;
          String selAtomicName;
          stmt = conn.prepareStatement(this.sqlStatement);
          stmt.setLong(1, parentId);
          rs = stmt.executeQuery();
          if (rs.next()) {
            selId = rs.getLong(1);
            selParentId = rs.getLong(2);
            selAtomicName = rs.getString(3);
          } else {
            throw new PlRuntimeException("could not select object with ID=" + parentId);
          }
          // This call runs before the finally block, so one statement per uncached ancestor stays
          // open during the walk.
          parentName = this.getName(conn, selId, selParentId, selAtomicName);
        } finally {
          PlUtilities.getInstance().closeStatement(stmt, rs);
        }
      }
      String name = parentName + "/" + atomicName;
      setNameToLongId(id, name);
      return name;
    }
  }

  public String getName(Connection conn, long id) throws SQLException {
    // Special IDs and objects with a parent ID of zero or below are never cached, so looking them
    // up here always queries the table.
    String nameFromCache = this.hashmap.get(new Long(id));
    if (nameFromCache != null) {
      return nameFromCache;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;
    long selId;
    long selParentId;
    String selAtomicName;
    try {
      stmt = conn.prepareStatement(this.sqlStatement);
      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      if (rs.next()) {
        selId = rs.getLong(1);
        selParentId = rs.getLong(2);
        selAtomicName = rs.getString(3);
      } else {
        throw new PlRuntimeException("could not select object with ID=" + id);
      }
    } finally {
      PlUtilities.getInstance().closeStatement(stmt, rs);
    }
    return this.getName(conn, selId, selParentId, selAtomicName);
  }
}
