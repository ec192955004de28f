/*
 * Switches the file logger from the console: logger on <filename> starts logging to that file,
 * logger off stops it, and any other input returns the usage text.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a handler for a given command object
 */


public class Logger implements CommandExecutable {
	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable#execute(com.torberel.portal.pcd.admintools.standalone.console.Command)
	 */
	public List<String> execute(Command aCommandObject) {
		List<String> result = new ArrayList<String>();
		String firstParam = aCommandObject.getParameter(0);
		String secParam = aCommandObject.getParameter(1);
		
		// Keywords match ignoring case; on without a non-empty file name only returns the syntax
		// hint and leaves the logger unchanged.
		if ((firstParam != null) && (firstParam.equalsIgnoreCase("on"))) {
			if ((secParam!=null) && (secParam.length()>0)){
				TestLogger.getInstance().enableLogToFile(secParam,false);
				// The confirmation is printed straight to standard output, so the returned list is
				// empty when enabling succeeds.
				System.out.println("File Logger enabled. Log file is "+TestLogger.getInstance().getLoggerPath());
			}
			else {
				result.add("You must specify the log file name");
				result.add("Syntax: logger on <filename>");
			}
		}
		else if ((firstParam != null) && (firstParam.equalsIgnoreCase("off"))) {
			TestLogger.getInstance().disableLogToFile();
			result.add("File Logger disabled");
		}
		else {
			result.add("Wrong syntax.");
			result.add("");
			result.add("To enable the file logger use");
			result.add("");
			result.add("   logger on <filename>");
			result.add("");
			result.add("To disable the file logger use");
			result.add("");
			result.add("   logger off");
			result.add("");
		}
		return result;
	}

}
