/*
 * Reports on, or deletes, rows of EP_ATTR_HEADERS3 and EP_ATTR_VALUES3 that meet two conditions:
 * their ID belongs to an EP_OBJECTS3 entry with NAMESPACE_ID=1, and their attribute name matches a
 * fixed set of name patterns. Without the -delete parameter it runs six count queries and prints
 * totals and percentages. With it, it asks for confirmation on standard input and then runs two
 * deletes on the same non-JTA connection. All output goes through the TestLogger, and the returned
 * list is always empty.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.pl.PlFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersCleanup
  implements CommandExecutable
{
  /**
   * Synchronized, so one instance runs only one analysis or deletion at a time; the connection
   * obtained from PlFactory below is not closed by this method.
   */
  public synchronized List<String> execute(Command aCommandObject)
  {
    List<String> v = new ArrayList<String>();

    TestLogger out = TestLogger.getInstance();

    boolean prodMode = false;
    List<String> parmv = aCommandObject.getParameters();
    Iterator<String> parm = parmv.iterator();
    while (parm.hasNext()) {
      String parmtString = parm.next();
      // The flag is set if any parameter equals -delete ignoring case, wherever it appears. All
      // other parameters are ignored, so with no parameters the command only reports.
      if (parmtString.equalsIgnoreCase("-delete")) {
        prodMode = true;
      }
    }

    Connection con = PlFactory.getInstance().getNonJtaConnection();

    String stmtCheckHeadersCmpl = "select count(*) from EP_ATTR_HEADERS3";
    String stmtCheckValuesCmpl = "select count(*) from EP_ATTR_VALUES3";
    // The personalization counts restrict rows to IDs of EP_OBJECTS3 entries with NAMESPACE_ID=1.
    // The meta counts add the attribute-name filter on top, so each meta count is a subset of the
    // matching personalization count.
    String stmtCheckPersHeaders = 
      "select count(*) from EP_ATTR_HEADERS3 where ID in (select ID from EP_OBJECTS3 where NAMESPACE_ID=1)";
    String stmtCheckPersValues = 
      "select count(*) from EP_ATTR_VALUES3 where ID in (select ID from EP_OBJECTS3 where NAMESPACE_ID=1)";
    String stmtCheckPersMetaHeaders = 
      "select count(*) from EP_ATTR_HEADERS3 where ID in (select ID from EP_OBJECTS3 where NAMESPACE_ID=1) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ( ATTR_NAME like '%-plainDescription' or ATTR_NAME like '%-longDescription' or ATTR_NAME like '%-Advanced' or ATTR_NAME like '%-validValueTitle%' or ATTR_NAME like '%-Navigation' or ATTR_NAME = 'com.sap.portal.pcm.Description' or ATTR_NAME like '%-validValues' or ATTR_NAME like '%-validvalues' or ATTR_NAME like '%-type' or ATTR_NAME like '%-category' or ATTR_NAME like '%-defaultvalue' or ATTR_NAME like '%-description'))";
    String stmtCheckPersMetaValues = 
      "select count(*) from EP_ATTR_VALUES3 where ID in (select ID from EP_OBJECTS3 where NAMESPACE_ID=1) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ( ATTR_NAME like '%-plainDescription' or ATTR_NAME like '%-longDescription' or ATTR_NAME like '%-Advanced' or ATTR_NAME like '%-validValueTitle%' or ATTR_NAME like '%-Navigation' or ATTR_NAME = 'com.sap.portal.pcm.Description' or ATTR_NAME like '%-validValues' or ATTR_NAME like '%-validvalues' or ATTR_NAME like '%-type' or ATTR_NAME like '%-category' or ATTR_NAME like '%-defaultvalue' or ATTR_NAME like '%-description'))";

    // The two delete statements reuse the exact WHERE clauses of the two meta counts, so a report
    // run just before shows how many rows a deletion would remove if the data do not change in
    // between.
    String stmtCleanPersMetaHeaders = 
      "delete from EP_ATTR_HEADERS3 where ID in (select ID from EP_OBJECTS3 where NAMESPACE_ID=1) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ( ATTR_NAME like '%-plainDescription' or ATTR_NAME like '%-longDescription' or ATTR_NAME like '%-Advanced' or ATTR_NAME like '%-validValueTitle%' or ATTR_NAME like '%-Navigation' or ATTR_NAME = 'com.sap.portal.pcm.Description' or ATTR_NAME like '%-validValues' or ATTR_NAME like '%-validvalues' or ATTR_NAME like '%-type' or ATTR_NAME like '%-category' or ATTR_NAME like '%-defaultvalue' or ATTR_NAME like '%-description'))";

    String stmtCleanPersMetaValues = 
      "delete from EP_ATTR_VALUES3 where ID in (select ID from EP_OBJECTS3 where NAMESPACE_ID=1) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ( ATTR_NAME like '%-plainDescription' or ATTR_NAME like '%-longDescription' or ATTR_NAME like '%-Advanced' or ATTR_NAME like '%-validValueTitle%' or ATTR_NAME like '%-Navigation' or ATTR_NAME = 'com.sap.portal.pcm.Description' or ATTR_NAME like '%-validValues' or ATTR_NAME like '%-validvalues' or ATTR_NAME like '%-type' or ATTR_NAME like '%-category' or ATTR_NAME like '%-defaultvalue' or ATTR_NAME like '%-description'))";

    if (!prodMode) {
      try {
        PreparedStatement stmt = con.prepareStatement(stmtCheckHeadersCmpl);
        ResultSet rs = stmt.executeQuery();
        // count(*) yields exactly one row, so next() is called without checking its result.
        rs.next();
        long hdrCpl = rs.getLong(1);
        stmt.close();

        stmt = con.prepareStatement(stmtCheckValuesCmpl);
        rs = stmt.executeQuery();
        rs.next();
        long valCpl = rs.getLong(1);
        stmt.close();

        stmt = con.prepareStatement(stmtCheckPersHeaders);
        rs = stmt.executeQuery();
        rs.next();
        long hdrPers = rs.getLong(1);
        stmt.close();

        stmt = con.prepareStatement(stmtCheckPersValues);
        rs = stmt.executeQuery();
        rs.next();
        long valPers = rs.getLong(1);
        stmt.close();

        stmt = con.prepareStatement(stmtCheckPersMetaHeaders);
        rs = stmt.executeQuery();
        rs.next();
        long hdrMetaPers = rs.getLong(1);
        stmt.close();

        stmt = con.prepareStatement(stmtCheckPersMetaValues);
        rs = stmt.executeQuery();
        rs.next();
        long valMetaPers = rs.getLong(1);
        stmt.close();

        // The pattern #0.00 prints at least one integer digit and exactly two decimals, so 0.5
        // becomes 0.50.
        DecimalFormat myFormatter = new DecimalFormat("#0.00");
        // Example: 2000 header rows in total, 600 of them personalization data and 150
        // meta-attributes; 150*100.0/2000 prints 7.50 as the share of the table, and 150*100.0/600
        // prints 25.00 as the share of the personalization.
        double percentageHdrMetaCmpl = hdrMetaPers * 100.0D / hdrCpl;
        double percentageValMetaCmpl = valMetaPers * 100.0D / valCpl;
        double percentageHdrMetaPers = 0.0D;
        // The guard keeps the personalization share at 0.00 when there are no personalization
        // rows, instead of dividing by zero.
        if (hdrPers > 0L) percentageHdrMetaPers = hdrMetaPers * 100.0D / hdrPers;
        double percentageValMetaPers = 0.0D;
        if (valPers > 0L) percentageValMetaPers = valMetaPers * 100.0D / valPers;

        out.writeln("");
        out.writeln("Result of the meta-attribute analysis in the personalization");
        out.writeln("------------------------------------------------------------");
        out.writeln("");
        out.writeln("EP_ATTR_HEADERS3");
        out.writeln("  total data rows:                                   " + hdrCpl);
        out.writeln("    therefrom personalization data:                  " + hdrPers);
        out.writeln("      therefrom meta-attributes in personalization:  " + hdrMetaPers);
        out.writeln("");
        out.writeln("  meta-attributes in % of the total table content:   " + myFormatter.format(percentageHdrMetaCmpl));
        out.writeln("  meta-attributes in % of the personalization:       " + myFormatter.format(percentageHdrMetaPers));
        out.writeln("");
        out.writeln("");

        out.writeln("EP_ATTR_VALUES3");
        out.writeln("  total data rows:                                   " + valCpl);
        out.writeln("    therefrom personalization data:                  " + valPers);
        out.writeln("      therefrom meta-attributes in personalization:  " + valMetaPers);
        out.writeln("");
        out.writeln("  meta-attributes in % of the total table content:   " + myFormatter.format(percentageValMetaCmpl));
        out.writeln("  meta-attributes in % of the personalization:       " + myFormatter.format(percentageValMetaPers));
        out.writeln("");
        out.writeln("");
        out.writeln("This is only a statistical overview, nothing was deleted");
      } catch (SQLException ex) {
        out.severe("Unexpected exception during processing of the command: ", ex);
      }
    }
    else {
      // Declared outside the try so the SQLException handler can restore the auto-commit mode that
      // was read before the deletes.
      boolean ac = false;
      try {
        out.writeln("");
        out.writeln("Cleaning meta-attributes from personalization");
        out.writeln("---------------------------------------------");
        out.writeln("");

        boolean agreed = false;
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        out.writeln("Caution: This will delete the meta-attributes from user personalization.");
        out.writeln("Please make sure that you have an actual backup of your database, before");
        out.writeln("executing this command.");
        out.writeln("If you agree to delete the meta-attributes, please type 'Yes': ");
        String input = null;
        // empty lines are ignored; any other answer than 'yes' cancels
        while (true) {
          input = stdin.readLine();
          if (input == null) {
            agreed = false;
            break;
          }
          if (input.equalsIgnoreCase("yes")) {
            agreed = true;
            break;
          }
          if (input.length() > 0)
          {
            agreed = false;
            break;
          }
        }
        if (agreed) {
          // Auto-commit is switched on so each delete commits on its own as soon as it runs; the
          // header rows are therefore already committed if the values delete then fails.
          ac = con.getAutoCommit();
          con.setAutoCommit(true);

          Statement stmt = con.createStatement();
          int res1 = stmt.executeUpdate(stmtCleanPersMetaHeaders);
          out.writeln("Number of data rows deleted from EP_ATTR_HEADERS: " + res1);
          stmt.close();

          stmt = con.createStatement();
          int res2 = stmt.executeUpdate(stmtCleanPersMetaValues);
          out.writeln("Number of data rows deleted from EP_ATTR_VALUES: " + res2);
          stmt.close();

          out.writeln("");
          out.writeln("");

          // Puts back the mode read before the deletes, leaving the connection as it was found on
          // the successful path.
          con.setAutoCommit(ac);
          return v;
        }

        out.writeln("");
        out.writeln("The command was cancelled.");
        return v;
      }
      catch (SQLException ex)
      {
        try {
          // The mode is restored before the original error is logged. A failure while restoring is
          // logged separately, and the original exception is still reported after it.
          con.setAutoCommit(ac);
        } catch (SQLException e) {
          out.severe("Error while setting back the auto-commit mode to original value " + ac);
        }

        out.severe("Unexpected exception during processing of the command: ", ex); } catch (IOException ex) {
        // An IOException can only come from reading the confirmation, which happens before any
        // auto-commit change or delete, so nothing needs restoring here.
        ex.printStackTrace();
      }
    }
    return v;
  }
}
