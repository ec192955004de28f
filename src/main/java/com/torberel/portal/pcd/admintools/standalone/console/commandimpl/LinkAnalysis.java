/*
 * Walks the link index. For each linking object it classifies the object as a delta link or
 * LinkRef, optionally writes a detail line with object and target paths to the log file, and
 * counts how many links point at each target. After the pass it reports the number of targets, the
 * targets with exactly one incoming link, both link counts and the elapsed time. File logging must
 * be active before anything runs, and progress goes to the console as one dot per 100 entries.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.DataSetObject;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerConsole;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PlBinaryId;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;

/**
 * Writes a report about LinkRef and Delta Link Target objects to file.
 * 
 */
public class LinkAnalysis implements CommandExecutable {

  public List<String> execute(Command aCommandObject) {
    List<String> output = new ArrayList<String>();
    TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();

    if (!TestLogger.getInstance().isFileLoggingActive())
    {
      consoleLogger.writeln("");
      consoleLogger.writeln("File logging is not active. Please switch the logger on first");
      consoleLogger.writeln("");
      return output;
    }


    boolean detail = false;
    // Only the first parameter is checked. "details" in any letter case turns on the per-link file
    // lines and the path lookups they need.
    String parm1 = aCommandObject.getParameter(0);
   
    if ((parm1!=null) && (parm1.equalsIgnoreCase("details")))
      detail = true;
   
   
    PlBinaryId objectid;
    String targetid;

    // Tallies occurrences per target id; its keys end up as the distinct targets seen.
    Counter cnt = new Counter();
    
    long start = System.currentTimeMillis();

    consoleLogger.writeln("Evaluating result set ...");
    
    int processcounter = 0, processcountertotal = 0;
    int counter_linkrefs = 0, counter_deltalinks = 0;

    try
    { 
      DbUtilities utilities = DbUtilities.getInstance();
      
      if (detail)
        TestLogger.getInstance().writelnToFileOnly("OBJECT ID;OBJECT PATH;TARGET PATH;LINK TYPE");
      // Keys are linking object ids and values are their target ids as strings.
      Map<PlBinaryId,String> linktab = utilities.getLinkIndex();
      Iterator<PlBinaryId> keys = linktab.keySet().iterator();
      while (keys.hasNext()) {
        PlBinaryId id = keys.next();
        String linkTarget = linktab.get(id);
        processcounter++;
        processcountertotal++;
        if (processcounter == 100) {
          processcounter = 0;
          consoleLogger.writeDot();
        }
        
        objectid = id;
        targetid = linkTarget;

        // We need more information. Is it a delta link ore a link ref.
        // And what's the object path.
        DataSetObject dso = utilities.getSingleObjectDataset(objectid);
        // An object without a dataset is skipped entirely, so it counts neither as a link nor
        // toward its target.
        if (dso == null)
          continue;

        String targetpath = null;
        String objectpath = null;
        String type = "";
        // The two checks are independent. An object matching both is counted in both and labelled
        // LinkRef, because that check runs second. An object matching neither still counts toward
        // its target, with an empty type.
        if (dso.getAtomicName().equalsIgnoreCase("com.sap.portal.pcd.gl.xfs.dl.Target"))
        {
          counter_deltalinks++;
          type = "Delta Link";
        }
        if (dso.getXfs_type() == 4)
        {
          counter_linkrefs++;
          type = "LinkRef";
        }
        
        if (detail)
        {
          // The target path is looked up by target id in the short string index and is null when
          // the id is absent.
          targetpath = utilities.getShortStringIndex().get(targetid);
          try
          {
            // If the path cannot be resolved, the stack trace is printed and the line is still
            // written, with "null" as the object path.
            objectpath = utilities.getPath(objectid).toString();
          }
          catch (InvalidNameException e5)
          {
            e5.printStackTrace();
          }
          TestLogger.getInstance().writelnToFileOnly(objectid + ";" + objectpath + ";" + targetpath + ";" + type);
        }
        // Every link that has a dataset is counted against its target, whatever its type.
        cnt.increaseCounter(targetid);
      }
      System.out.println (" FINISHED");
    }
    catch (SQLException e2) {
      // A database error ends the pass early, and the summary below reports whatever was counted
      // up to that point.
      e2.printStackTrace();
    }

    int cnt_total = 0, cnt_1 = 0;

    System.out.println ("");
    System.out.println ("------------------------------------------------");
    System.out.println ("Counting 1:1 links and writing log file ...");
    System.out.println ("");

    int cnt_actual = 0, cnt_actual2 = 0;
    // cnt_total ends as the number of distinct targets and cnt_1 as those with a single incoming
    // link: targets A, A, B give 2 and 1.
    for (String cntkey : cnt.keys())
    {
      cnt_actual++;
      cnt_actual2++;

      if (cnt_actual == 250) {
        cnt_actual = 0;
      }

      cnt_total++;
      if (cnt.getCounter(cntkey) == 1)
        cnt_1++;
    }
    

    output.add("Link Target Information:");
    output.add("------------------------");
    output.add("Total number of link targets : " + cnt_total);
    output.add("Number of link targets to which exactly 1 link is pointing : " + cnt_1);
    output.add("");
    output.add("Link Information (Sources):");
    output.add("---------------------------"); 
    output.add("Number of delta links : " + counter_deltalinks);
    output.add("Number of link refs   : " + counter_linkrefs);
    output.add("");
    // Elapsed time covers everything from just before the pass up to this point.
    output.add("Test took " + String.valueOf(System.currentTimeMillis()-start) + " ms");
    return output;
  }

}
