/*
 * Builds the console output for a command that reports row counts for a fixed list of database
 * tables, one line per table in the order listed. Each count goes through the DbUtilities
 * singleton, and a failing table yields a placeholder line instead of aborting, so the remaining
 * tables are still reported.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows number of database entries in each PCD table.
 */
public class DBEntries implements CommandExecutable {

  public List<String> execute(Command aCommandObject) {
    List<String> output = new ArrayList<String>();
    output.add(count("EP_ATTRS1"));
    output.add(count("EP_ATTR_DEFS"));
    output.add(count("EP_ATTR_HEADERS"));
    output.add(count("EP_ATTR_HEADERS3"));
    output.add(count("EP_ATTR_NAMES"));
    output.add(count("EP_ATTR_NAMES3"));
    output.add(count("EP_ATTR_VALUES"));
    output.add(count("EP_ATTR_VALUES3"));
    output.add(count("EP_HORIZ_ATTRS1"));
    output.add(count("EP_ID_COUNTERS"));
    output.add(count("EP_LOCK_APPLS"));
    output.add(count("EP_LOCK_ENTRIES"));
    output.add(count("EP_OBJECTS"));
    output.add(count("EP_OBJECTS3"));
    output.add(count("EP_OBJECT_TYPES"));
    output.add(count("EP_PRT_CACHE"));
    output.add(count("EP_SHORT_STRS"));
    output.add(count("EP_UNIT_ATTRS3"));
    output.add(count("EP_VERSION_INFO"));
    return output;
  }

  /**
   * Returns a line such as "EP_OBJECTS: 42 datasets". On SQLException the line is just
   * "<Exception>" without the table name, so the failing table can only be told by its position in
   * the list.
   */
  private String count(String dbTable) {
    try
    {
      long rows = DbUtilities.getInstance().getNumEntries(dbTable);
      return (dbTable + ": " + rows + " datasets");
    }
    catch (SQLException e)
    {
      return "<Exception>";
    }
  }

}
