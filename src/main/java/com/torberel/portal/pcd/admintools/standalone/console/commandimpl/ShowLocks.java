/*
 * Lists current write locks as pipe-separated lines: a header line built from the lock query's
 * column names, then one line per lock row. With no rows it returns a single message, and a
 * SQLException becomes a message line rather than propagating.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData;
import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShowLocks implements CommandExecutable {
  public List<String> execute(Command aCommandObject) {
    List<String> v = new ArrayList<String>();
    try {
      AnalysisData data = DbUtilities.getInstance().doFindLocks();
      if (data.getData().isEmpty()) {
        v.add("No locks found");
        return v;
      }
      List<List<String>> locks = data.getData();
      StringBuffer sb = new StringBuffer();
      // The separator goes only between names, so columns A, B, C give "A|B|C".
      for (int i = 0; i < data.getColumNames().length; i++) {
        sb.append(data.getColumNames()[i]);
        if (i < data.getColumNames().length - 1) {
          sb.append('|');
        }
      }
      v.add(sb.toString());
      for (Iterator<List<String>> it = locks.iterator(); it.hasNext();) {
        List<String> row = it.next();
        // The buffer still holds the header or the previous row, so it is cleared first.
        sb.setLength(0);
        // Values are consumed nine at a time in the fixed order application, resource, search,
        // resource name, user, session, creation time, update time, description, and are joined
        // with '|' like the header.
        for (Iterator<String> lit = row.iterator(); lit.hasNext();) {
          String applid = lit.next();
          String resourceid = lit.next();
          String search = lit.next();
          String resname = lit.next();
          String userid = lit.next();
          String sessionid = lit.next();
          String creationTime = lit.next();
          String updateTime = lit.next();
          String description = lit.next();
          sb.append(applid);
          sb.append('|');
          sb.append(resourceid);
          sb.append('|');
          sb.append(search);
          sb.append('|');
          sb.append(resname);
          sb.append('|');
          sb.append(userid);
          sb.append('|');
          sb.append(sessionid);
          sb.append('|');
          sb.append(creationTime);
          sb.append('|');
          sb.append(updateTime);
          sb.append('|');
          sb.append(description);
          v.add(sb.toString());
        }
      }
      return v;
    }
    catch (SQLException e) {
      v.add("SQL Exception when trying to get the locks: "
          + e.getMessage());
      return v;
    }
  }
}
