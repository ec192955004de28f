/*
 * Checks, for each row of EP_HORIZ_ATTRS1, whether the target named by the row's ATTR6 short
 * string exists as an object dataset. The row id gives the link path, and ATTR6 gives a target
 * path and then an id through DbUtilities' indexes; a missing dataset is written to the file log
 * as TARGET_NOT_FOUND, and with the dumpall parameter found targets are written too. All output
 * goes to the loggers; the returned list is always empty.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.DataSetObject;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerConsole;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PlBinaryId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;

/**
 * This class implements a handler for a given command object
 */
public class LinkTargetCheck implements CommandExecutable {

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable#execute(com.torberel.portal.pcd.admintools.standalone.console.Command)
	 */
	public List<String> execute(Command aCommandObject) {
		List<String> result = new ArrayList<String>();
		boolean dumpall = false;
		TestLogger out = TestLogger.getInstance();
		TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();
		String p1 = aCommandObject.getParameter(0);
		if (p1!=null)
			if (p1.equalsIgnoreCase("dumpall")) {
				dumpall = true;
				consoleLogger.writeln("Dumping all datasets");
		    }
		
		// File logging must be on before any query runs, since result lines are written to the
		// file only.
		Connection co = DbUtilities.getInstance().getConnection();
		if (!out.isFileLoggingActive())
		{
			consoleLogger.writeln("");
			consoleLogger.writeln("File logging is not active. Please switch the logger on first");
			consoleLogger.writeln("");
			return result;
		}
		out.writeln("");
		out.writeln("*** LINK TARGET CHECK ***");
		out.writeln("");
		try{
			co.commit();
		}
			catch (SQLException e){
				e.printStackTrace();
			}
		int total = 0;
	    // The row count only feeds the progress messages; if this query fails, total stays 0 and
	    // the scan still runs.
	    try{
	    	PreparedStatement stmt = co.prepareStatement(("select count(*) from EP_HORIZ_ATTRS1"));
	    	ResultSet rs = stmt.executeQuery();
		    while (rs.next()){
		    	total = rs.getInt(1);
		    }
	    }
		catch (SQLException e){
			e.printStackTrace();
		}
		
	    try{
			co.commit();
		}
		catch (SQLException e){
			e.printStackTrace();
		}
		out.writeln("Processing "+total+" datasets");
		PreparedStatement stmt = null;
		int counter = 0;
		int counterbreak = 0;
	    out.writeln("NR;LINK PATH;FOUND/NOT_FOUND;TARGET PATH");
		try{
			DbUtilities utilities = DbUtilities.getInstance();
			stmt = co.prepareStatement(("SELECT ID, ATTR6 from EP_HORIZ_ATTRS1"));
			ResultSet rs = stmt.executeQuery();
			String shortstr = null;
			String targetpath = null;
			PlBinaryId targetid = null;
			DataSetObject dso = null;
			String path = null;
			int act = 0;
		    // Progress goes to the console every 100 rows.
		    while (rs.next()){
		    	counter++;
				counterbreak++;
				if (counterbreak==100){
					consoleLogger.writeln("Processing dataset "+counter+" of "+total+" ("+TestLogger.getInstance().getTimeString()+")");
					counterbreak=0;
				}
				++act;
				byte id[] = rs.getBytes("ID");
				try {
					path = utilities.getPath(new PlBinaryId(id)).toString();
				}
				catch (InvalidNameException e) {
					e.printStackTrace();
				}
		    	shortstr = rs.getString("ATTR6");
		    	// A short string with no entry in the short-string index gets a warning instead of
		    	// a result line.
		    	targetpath = utilities.getShortStringIndex().get(shortstr);
		    	if (targetpath!=null) {
					targetid = utilities.getPathIndex().get(targetpath);
				    // Result lines follow the header above, e.g. 12;<link
				    // path>;TARGET_NOT_FOUND;<target path>.
				    dso = utilities.getSingleObjectDataset(targetid);
				    if (dso==null)
						out.writelnToFileOnly(act+";"+path+";"+"TARGET_NOT_FOUND;"+targetpath);
					else {
						if (dumpall)
							out.writelnToFileOnly(act+";"+path+";"+"TARGET_FOUND;"+targetpath);
				    }
		    	}
				else {
					out.warning("No target path defined for "+path+"(OBJECT_ID="+id+";SHORTSTR="+shortstr+")");

				}
		    }
			co.commit();
		}
		catch (SQLException e){
			// A database error in the scan ends it at the failing row; lines already written stay
			// in the log.
			e.printStackTrace();
		}
		return result;
	}
}
