/*
 * Removes rows named in a consistency-check report from the persistence tables, as a console
 * command. The report is read from the logs directory, and each line is sorted by its first
 * comma-separated token into a set or list of ids. Every id is then bound into one of eight
 * batched DELETE statements on a single connection. Parentless objects are expanded with all their
 * descendants before their rows are queued. All batches run in one transaction, which is committed
 * only when the commit parameter is given and either no write locks exist or force is also given;
 * otherwise it is rolled back and only a row count is reported.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PlBinaryId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class RemoveInconsistencies implements CommandExecutable {
  private final static String SQL_DEL_OBJ_BY_ID =
      "DELETE FROM EP_OBJECTS3 WHERE ID = ?";

  private final static String SQL_DEL_ATTR_BY_OBJECTID =
      "DELETE FROM EP_ATTR_HEADERS3 WHERE ID = ?";

  private final static String SQL_DEL_UNIT_ATTRS_BY_OBJECTID =
      "DELETE FROM EP_UNIT_ATTRS3 WHERE ID = ?";

  private final static String SQL_DEL_REL_ATTR_BY_OBJECTID =
      "DELETE FROM EP_HORIZ_ATTRS1 WHERE ID = ?";

  private final static String SQL_DEL_ATTVAL_BY_OBJECTID =
      "DELETE FROM EP_ATTR_VALUES3 WHERE ID = ?";

  /**
   * Removes one value row; the three parameters come from one AttributelessValues key, bound in
   * the order id, attribute name number, delta link type.
   */
  private final static String SQL_DEL_ATTVAL =
      "DELETE FROM EP_ATTR_VALUES3 WHERE ID = ? AND ATTR_NAME_NUM = ? AND DELTA_LINK_TYPE = ?";

  /**
   * Unlike the other statements, this one and the next match on ATTR_NAME_NUM, so a
   * NamelessAttributes entry removes every header and value row carrying that name number, across
   * all objects.
   */
  private final static String SQL_DEL_NAMELESSHDR =
      "DELETE FROM EP_ATTR_HEADERS3 WHERE ATTR_NAME_NUM = ?";

  private final static String SQL_DEL_NAMELESSVAL =
      "DELETE FROM EP_ATTR_VALUES3 WHERE ATTR_NAME_NUM = ?";

  /**
   * Parameter 0 is the report file name relative to the logs directory, parameter 1 must be
   * exactly "commit" and parameter 2 exactly "force"; any other value counts as absent. The
   * returned list holds the output lines, and each early return carries one explanatory message.
   */
  public List<String> execute(Command aCommandObject) {
    List<String> v = new ArrayList<String>();
    String filename = aCommandObject.getParameter(0);
    if (filename == null) {
      v.add("You must specify a consistency check file from the logs directory");
      return v;
    }
    boolean doCommit = false;
    boolean doForce = false;
    String commit = aCommandObject.getParameter(1);
    if (commit != null) {
      doCommit = commit.equals("commit");
    }
    String force = aCommandObject.getParameter(2);
    if (force != null) {
      doForce = force.equals("force");
    }
    try {
      // With locks present, commit is demoted to a dry run unless force is given; for example
      // "check.txt commit" with 3 locks prints the caution, still runs the deletes, then rolls
      // them back. A failure of the lock query ends the command before the file is opened.
      int numLocks = DbUtilities.getInstance().doFindLocks().getData().size();
      if (numLocks > 0 && doCommit) {
        if (!doForce) {
          v.add("Caution! Applications are currently holding " + numLocks
              + " write locks.");
          v.add("Changes will not be commited");
          v
              .add("Use the force parameter to commit your changes anyway");
          doCommit = false;
        }
      }
    }
    catch (SQLException e1) {
      v.add("Could not check the locks");
      return v;
    }
    // The name is resolved against a logs directory under the working directory, so "check.txt"
    // becomes logs/check.txt on a system whose separator is '/'.
    String actFile = "logs" + File.separatorChar
        + filename;
    File file = new File(actFile);
    if (!file.exists()) {
      v.add("File: " + actFile + " does not exist");
      return v;
    }
    BufferedReader bufReader;
    try {
      bufReader = new BufferedReader(new FileReader(file));
    }
    catch (FileNotFoundException e) {
      v.add("FileNotFoundException: "
          + e.getMessage());
      return v;
    }
    // One collection per inconsistency type, each holding ids converted from their string form by
    // PlBinaryId.stringToByteArray.
    Set<byte[]> parentlessIds = new HashSet<byte[]>();
    Set<byte[]> objectlessAtts = new HashSet<byte[]>();
    Set<byte[]> objectlessAttsUnit = new HashSet<byte[]>();
    Set<byte[]> objectlessAttsRel = new HashSet<byte[]>();
    Set<byte[]> namelessAtts = new HashSet<byte[]>();
    // Each entry is a three-element key of object id bytes, attribute name number bytes and delta
    // link type as an Integer, read back by position when binding.
    List<List<Object>> attlessVals = new ArrayList<List<Object>>();
    String line = null;
    try {
      while ((line = bufReader.readLine()) != null) {
        StringTokenizer tok = new StringTokenizer(line, ",");
        String inconsistencyType = null;
        // An empty line yields no token and is skipped, and a line whose first token matches none
        // of the types below is ignored.
        try {
          inconsistencyType = tok.nextToken();
        }
        catch (NoSuchElementException e) {
          continue;
        }
        if (inconsistencyType.equals("ParentlessObjects")) {
          parentlessIds.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          continue;
        }
        if (inconsistencyType.equals("ObjectlessAttributes")) {
          objectlessAtts.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          continue;
        }

        if (inconsistencyType.equals("ObjectlessUnitAttributes")) {
          objectlessAttsUnit.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          continue;
        }
        if (inconsistencyType.equals("ObjectlessRelationAttributes")) {
          objectlessAttsRel.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          continue;
        }
        if (inconsistencyType.equals("NamelessAttributes")) {
          // The second field is skipped; only the third, the attribute name number, is kept.
          tok.nextToken();
          namelessAtts.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          continue;
        }
        if (inconsistencyType.equals("AttributelessValues")) {
          List<Object> key = new ArrayList<Object>();
          key.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          key.add(PlBinaryId.stringToByteArray(tok.nextToken()));
          // Example: "AttributelessValues,<id>,<num>,2" stores delta link type 2, while a
          // non-numeric fourth field ends the command through the NumberFormatException handler
          // before any database work.
          key.add(new Integer(Integer.parseInt(tok.nextToken())));
          attlessVals.add(key);
          continue;
        }
      }
    }
    catch (IOException e) {
      v.add("IOException while reading line, aborting");
      return v;
    }
    catch (NumberFormatException e) {
      v.add("NumberFormatException while reading line, aborting");
      return v;
    }
    PreparedStatement delObjectStmt = null;
    PreparedStatement delAttrHeaderStmt = null;
    PreparedStatement delUnitAttStmt = null;
    PreparedStatement delRelAttrStmt = null;
    PreparedStatement delAttValues = null;
    PreparedStatement delAttValuesSingle = null;
    PreparedStatement delNamelessHeaders = null;
    PreparedStatement delNamelessValues = null;
    Connection conn = null;
    try {
      DbUtilities utilities = DbUtilities.getInstance();
      Set<byte[]> objectIdsToDelete = new HashSet<byte[]>();
      conn = utilities.getConnection();
      // Committing first ends any open transaction on this connection, so the final commit or
      // rollback covers only the deletes batched below.
      conn.commit();
      delObjectStmt = conn.prepareStatement(SQL_DEL_OBJ_BY_ID);
      delAttrHeaderStmt = conn.prepareStatement(SQL_DEL_ATTR_BY_OBJECTID);
      delUnitAttStmt = conn.prepareStatement(SQL_DEL_UNIT_ATTRS_BY_OBJECTID);
      delRelAttrStmt = conn.prepareStatement(SQL_DEL_REL_ATTR_BY_OBJECTID);
      delAttValues = conn.prepareStatement(SQL_DEL_ATTVAL_BY_OBJECTID);
      delAttValuesSingle = conn.prepareStatement(SQL_DEL_ATTVAL);
      delNamelessHeaders = conn.prepareStatement(SQL_DEL_NAMELESSHDR);
      delNamelessValues = conn.prepareStatement(SQL_DEL_NAMELESSVAL);
      // Each parentless root is collected together with every descendant from the recursive child
      // search, whose rows carry the child id as a string in column 0.
      Iterator<byte[]> it = parentlessIds.iterator();
      while (it.hasNext()) {
        byte[] id = it.next();
        objectIdsToDelete.add(id);
        List<List<String>> childIds = utilities.doFindChildrenRecursive(id)
            .getData();
        for (int i = 0; i < childIds.size(); i++) {
          List<String> row = childIds.get(i);
          byte[] childId = PlBinaryId.stringToByteArray(row.get(0));
          objectIdsToDelete.add(childId);
        }
      }
      // Each collected object id is queued on the object, attribute header, relation attribute and
      // attribute value tables.
      it = objectIdsToDelete.iterator();
      while (it.hasNext()) {
        byte[] id = it.next();
        delObjectStmt.setBytes(1, id);
        delObjectStmt.addBatch();
        delAttrHeaderStmt.setBytes(1, id);
        delAttrHeaderStmt.addBatch();
        delRelAttrStmt.setBytes(1, id);
        delRelAttrStmt.addBatch();
        delAttValues.setBytes(1, id);
        delAttValues.addBatch();
      }
      it = objectlessAtts.iterator();
      while (it.hasNext()) {
        byte[] id = it.next();
        delAttrHeaderStmt.setBytes(1, id);
        delAttrHeaderStmt.addBatch();
        delAttValues.setBytes(1, id);
        delAttValues.addBatch();
      }
      // Unit attribute orphans are queued only on the unit attribute table.
      it = objectlessAttsUnit.iterator();
      while (it.hasNext()) {
        byte[] id = it.next();
        delUnitAttStmt.setBytes(1, id);
        delUnitAttStmt.addBatch();
      }
      it = objectlessAttsRel.iterator();
      while (it.hasNext()) {
        byte[] id = it.next();
        delRelAttrStmt.setBytes(1, id);
        delRelAttrStmt.addBatch();
        delAttValues.setBytes(1, id);
        delAttValues.addBatch();
      }
      Iterator<List<Object>> it2 = attlessVals.iterator();
      while (it2.hasNext()) {
        List<Object> key = it2.next();
        byte[] id = (byte[]) key.get(0);
        byte[] namenum = (byte[]) key.get(1);
        Integer dltype = (Integer) key.get(2);
        delAttValuesSingle.setBytes(1, id);
        delAttValuesSingle.setBytes(2, namenum);
        delAttValuesSingle.setInt(3, dltype.intValue());
        delAttValuesSingle.addBatch();
      }
      it = namelessAtts.iterator();
      while (it.hasNext()) {
        byte[] id = it.next();
        delNamelessHeaders.setBytes(1, id);
        delNamelessHeaders.addBatch();
        delNamelessValues.setBytes(1, id);
        delNamelessValues.addBatch();
      }
      // Batches run in a fixed order, objects first and single-value deletes last. Each returned
      // count array is folded into totalRows, so the reported figure is the sum over all eight
      // batches.
      int totalRows = 0;
      int[] affectedRows;
      affectedRows = delObjectStmt.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delAttrHeaderStmt.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delUnitAttStmt.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delRelAttrStmt.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delAttValues.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delNamelessHeaders.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delNamelessValues.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      affectedRows = delAttValuesSingle.executeBatch();
      totalRows = countTotalRows(totalRows, affectedRows);
      v.add("Total number of rows affected: "
          + totalRows);
      // The row total is reported either way; after a rollback it shows how many rows would have
      // been removed.
      if (doCommit) {
        conn.commit();
        v.add("Changes were commited");
      }
      else {
        conn.rollback();
        v.add("No commit requested, changes were not commited");
      }
      return v;
    }
    catch (Exception se) {
      v
          .add("Exception during removal of inconsistencies, rolling back the connection");
      se.printStackTrace();
      try {
        if (conn != null) {
          conn.rollback();
        }
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
      return v;
    }
  }

  /**
   * Adds each per-statement count of a batch result to the running total; for example 5 plus {1,
   * 0, 2} gives 8, and an empty array returns the total unchanged.
   */
  private static int countTotalRows(int totalRows, int[] affectedRows) {
    int result = totalRows;
    for (int i = 0; i < affectedRows.length; i++) {
      result = result + affectedRows[i];
    }
    return result;
  }
}
