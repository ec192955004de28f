/*
 * Returns a command's man page, read from the class path, as one list entry per line.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a handler for a given command object
 */
public class ManPage implements CommandExecutable {

	/**
	 * Resource prefix: the page for command x is read from docsdir + x + ".manpage", so man logger
	 * reads .../docs/logger.manpage.
	 */
	private static String docsdir = "com/torberel/portal/pcd/admintools/standalone/console/resources/docs/";

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable#execute(com.torberel.portal.pcd.admintools.standalone.console.Command)
	 */
	public List<String> execute(Command aCommandObject) {
		List<String> result = new ArrayList<String>();
		String parm1 = aCommandObject.getParameter(0);
		// With no parameter the page named man is shown.
		if(parm1 == null){
			parm1="man";
		}
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(docsdir+parm1+".manpage");
	    if(is == null){
			        // No man page found for the requested command
			result.add("Manpage not found for command "+parm1);
			return result;
	    }	
				
	
	    		// The reader decodes with the platform default charset.
	    		Reader reader = new InputStreamReader(is);
	    		BufferedReader rd = new BufferedReader(reader);
	    		String line = "";
	    		    while (line!=null){
	    			    try{
	    						line = rd.readLine();
	    						if (line!=null)
								  result.add(line);
	    			    }
		    						catch (IOException e) {
			    				// A read error ends the loop; the lines read so far are still
			    				// returned.
			    				line = null;
		    		    }
	    		    }
		return result;
	
	
	}

}
