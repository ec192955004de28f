/*
 * Dumps rows of the EP_OBJECTS3 table to the log file as semicolon-separated lines, optionally
 * filtered by class type, by subtree roots only, or by a start path. Parameters are parsed first,
 * then the SQL is built to match the flags, then each row is written either as raw fields or, in
 * details or start-path mode, with its resolved path. File logging must be active, because every
 * row goes to the file only. The returned list stays empty except for a start-path parsing error,
 * and in details mode path and name length statistics follow the dump.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerConsole;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlBinaryId;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;

/**
 * Writes a CSV file with all PCD objects.<br>
 * Use the following parameters:<br>
 * <ul>
 *   <li>details</li>
 *   <li>-type=FLD</li>
 *   <li>unitsOnly</li>
 *   <li>/portal_content/somewhare/somewhere</li>
 * </ul>
 */
public class DumpObjects implements CommandExecutable {

  /**
   * Returns only console messages; the dump itself is written through TestLogger.
   */
  public List<String> execute(Command aCommandObject) {
    List<String> output = new ArrayList<String>();
    TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();

    // These accumulate only for rows written with a resolved path and feed the averages printed at
    // the end.
    int    count_statistics = 0;
    long   sumlengthpath    = 0;
    int    longestpath	    = 0;
    long   sumlengthname    = 0;
    int    longestname	    = 0;
   
    boolean details = false;
    boolean unitsOnly = false;
    PcdName startPath = null;
    String filterType = null;

    // we check if file logging is active (it's important if we do statistics)
    TestLogger out = TestLogger.getInstance();
    // Stops before any database access when the file target is off, since every dump line is
    // written with writelnToFileOnly.
    if (!out.isFileLoggingActive())
    {
      consoleLogger.writeln("");
      consoleLogger.writeln("File logging is not active. Please switch the logger on first");
      consoleLogger.writeln("");
      return output;
    }
    
    List<String> parameters = aCommandObject.getParameters();
   
    Iterator<String> iter = parameters.iterator();
    // "details" and "unitsOnly" are exact, case-sensitive flags, anything starting with "-type="
    // selects a class filter, and every other value is taken as the start path, so a later path
    // replaces an earlier one.
    while (iter.hasNext()) {
      String parameter = iter.next();
      if (parameter.equals("details")) {
        details = true;
      }
      else if (parameter.startsWith("-type=")) {
        consoleLogger.writeln("Filtering is on");
        // Type codes compare case-insensitively, so "-type=rol" matches. An unknown code after
        // "-type=" only prints "Filtering is on" and leaves filterType as it was.
        if (parameter.equalsIgnoreCase("-type=ROL"))   {
          consoleLogger.writeln("Dumping only roles");
          filterType = "com.torberel.portal.role";
        }
        else if (parameter.equalsIgnoreCase("-type=FLD")) {
          consoleLogger.writeln("Dumping only worksets");
          filterType = "com.torberel.portal.workset";
        }
        else if (parameter.equalsIgnoreCase("-type=PAG")) {
          consoleLogger.writeln("Dumping only pages");
          filterType = "com.torberel.portal.page";
        }
        else if (parameter.equalsIgnoreCase("-type=IVU")) {
          consoleLogger.writeln("Dumping only iViews");
          filterType = "com.torberel.portal.iview";
        }
        else if (parameter.equalsIgnoreCase("-type=SYS")) {
          consoleLogger.writeln("Dumping only systems");
          filterType = "com.torberel.portal.system";
        }
        else if (parameter.equalsIgnoreCase("-type=LAY")) {
          consoleLogger.writeln("Dumping only layouts");
          filterType = "com.torberel.portal.layout";
        }
      }
      else if (parameter.equals("unitsOnly"))
        unitsOnly = true;
      else {
        try {
          // A start path switches rows to the format with a PATH column and restricts them to
          // descendants of that path.
          startPath = new PcdName(parameter);
        } catch (InvalidNameException e) {
          // An unparseable path ends the command with only this message, and no query runs.
          output.add("The startpath can not be converted into a valid name: " + parameter );
          return output;
        }
      }
    }
           
    String query = "SELECT PARENT_ID, NAME, ID, SUBTREE_ROOT_ID, OBJECT_TYPE, XFS_TYPE, " +
                   "CLASS_TYPE, NAMESPACE_ID, DELTA_LINK_STATE from EP_OBJECTS3";
    
    // TODO: Respect namespace!!!

    if (unitsOnly)
      query = query + " where SUBTREE_ROOT_ID = ID";
    
    // The joiner depends on whether unitsOnly already added a WHERE; with both flags the query
    // ends in "where SUBTREE_ROOT_ID = ID and CLASS_TYPE = ?".
    if (filterType != null)
    {
      if (unitsOnly)
        query = query + " and CLASS_TYPE = ?";
      else
        query = query + " where CLASS_TYPE = ?";
    }
    
    try
    {
      DbUtilities utilities = DbUtilities.getInstance();
      PreparedStatement stmt = utilities.getConnection().prepareStatement(query);
      // Placeholder index 1 exists only when the CLASS_TYPE clause was appended, which happens
      // exactly when filterType is non-null.
      if (filterType != null)
        stmt.setString(1, filterType);
      // The header below uses the same condition as the per-row branch, so the PATH column appears
      // in the header exactly when the rows carry a path.
      ResultSet rs = stmt.executeQuery();
      
      // Print headline
      if (!details && (startPath == null))
        out.writelnToFileOnly("OBJECT ID;SUBTREE ROOT ID;PARENT ID;NAME;OBJECTTYPE;XFSTYPE;CLASS TYPE;NAMESPACE ID;DLETALINK STATE");
      else
        out.writelnToFileOnly("OBJECT ID;PATH;SUBTREE ROOT ID;PARENT ID;NAME;OBJECTTYPE;XFSTYPE;CLASS TYPE;NAMESPACE ID;DLETALINK STATE");
      
      // counter is the running row number. counterbreak resets every 100 rows to print progress to
      // the console at rows 100, 200, 300 and so on.
      int counter = 0;
      int counterbreak = 0;
      
      while (rs.next())
      {
        counter++;
        counterbreak++;
        
        if (counterbreak == 100) {
          consoleLogger.writeln("Processing dataset " + counter);
          counterbreak = 0;
        }
        
        byte[] objectid     = rs.getBytes     ("ID");
        byte[] subtreeid    = rs.getBytes     ("SUBTREE_ROOT_ID");
        byte[] parentid     = rs.getBytes     ("PARENT_ID");
        String name         = rs.getString    ("NAME");
        int    objecttype   = rs.getInt       ("OBJECT_TYPE");
        int    xfstype      = rs.getInt       ("XFS_TYPE");
        String classtype    = rs.getString    ("CLASS_TYPE");
        int    namespaceid  = rs.getInt       ("NAMESPACE_ID");
        int    dlstate      = rs.getInt       ("DELTA_LINK_STATE");
        
        // Plain mode does no path lookup and collects no statistics; rows are written in query
        // order.
        if (!details && (startPath == null))
        {
          out.writelnToFileOnly(PlBinaryId.byteArrayToString(objectid)  + ";" + 
                            PlBinaryId.byteArrayToString(subtreeid) +  ";" + 
                            PlBinaryId.byteArrayToString(parentid)  +  ";" + 
                            name                                    +  ";" +
                            objecttype                              +  ";" +
                            xfstype                                 +  ";" + 
                            classtype                               +  ";" +
                            namespaceid                             +  ";" +                            
                            dlstate                                    );
        }
        else
        {
          try
          {
            // The path is resolved separately for each row from its object id, which is the extra
            // cost of details or start-path mode.
            PcdName path = utilities.getPath(new PlBinaryId(objectid));
            // Rows outside the start path are skipped before the statistics are updated, so the
            // figures describe only the rows that were written.
            if (startPath != null)
            {
              // The path must start with the start path. Paths that are not longer than
              // the start path, including the start path itself, are skipped.
              if (path.size()<=startPath.size())
              {
                continue;
              }
              else
              {
                // With start path /a/b (size 2), /a/b itself is skipped by size, /a/b/c is kept,
                // and /a/x/c fails this prefix check.
                if (!path.startsWith(startPath))
                {
                  continue;
                }
              }
            }
            
            // Path length is counted in components, while the name length below is counted in
            // characters.
            int len = path.size();
            count_statistics++;
            sumlengthpath += len;
            if (len > longestpath)
              longestpath = len;
            
            int lenname = name.length();
            sumlengthname += lenname;
            if (lenname > longestname)
              longestname = lenname;
            
            out.writelnToFileOnly( PlBinaryId.byteArrayToString(objectid)  + ";" + 
                    path                                    + ";" + 
                    PlBinaryId.byteArrayToString(subtreeid) + ";" + 
                    PlBinaryId.byteArrayToString(parentid)  + ";" + 
                    name                                    + ";" +
                    objecttype                              + ";" +
                    xfstype                                 + ";" + 
                    classtype                               + ";" +
                    namespaceid                             + ";" +                            
                    dlstate                                    );
          }
          catch (InvalidNameException e2)
          {
            // A path that cannot be resolved still produces a row, with an error marker in the
            // PATH column, and is left out of the statistics.
            out.writelnToFileOnly(PlBinaryId.byteArrayToString(objectid)  + ";" + 
                              "<Error during path evaluation>"        + ";" + 
                              PlBinaryId.byteArrayToString(subtreeid) + ";" + 
                              PlBinaryId.byteArrayToString(parentid)  + ";" + 
                              name                                    + ";" +
                              objecttype                              + ";" +
                              xfstype                                 + ";" + 
                              classtype                               + ";" +
                              namespaceid                             + ";" +                            
                              dlstate                                    );
          }
        }
      }
    }
    catch (SQLException e1) {
      // A database error ends the row loop. Rows already written stay in the file, and the
      // statistics block below still runs.
      e1.printStackTrace();
    } 
    
    // Statistics print only in details mode and only when at least one row was counted, which also
    // keeps the divisions below from dividing by zero. A start path without details writes paths
    // but no summary.
    if (details && (count_statistics != 0))
    {
      TestLogger.getInstance().writeln ("------------------------------------------");
      TestLogger.getInstance().writeln ("Statistic information about PCD pathes");
      TestLogger.getInstance().writeln ("------------------------------------------");
      TestLogger.getInstance().writeln ("Longest atomic name:     " + longestname + " characters");  
      // Averages use long integer division and truncate: names totalling 25 characters over 4 rows
      // report 6.
      TestLogger.getInstance().writeln ("Avg. atomic name length: " + (sumlengthname / count_statistics) + " characters");  
      TestLogger.getInstance().writeln (""); 
      TestLogger.getInstance().writeln ("Longest path:            " + longestpath + " components");  
      TestLogger.getInstance().writeln ("Avg. path length:        " + (sumlengthpath / count_statistics) + " components");  
    }
    
    return output;
  }
}
