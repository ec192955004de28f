/*
 * Finds chains of links in the link index and reports them to the log. execute reads the
 * parameters, buildLinkPairTable fills two maps keyed by source path (one for the link target, one
 * for the type DL or LRef), and evaluateLinkPairs walks from every source that no link points at,
 * hop by hop, until the chain ends. Chain lines are written only in details mode and only when
 * long enough; the longest chain length is logged at the end.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerConsole;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PlBinaryId;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements a handler for a given command object
 */
public class LinkChainAnalysis implements CommandExecutable {

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.admintools.standalone.console.commandimpl.CommandExecutable#execute(com.torberel.portal.pcd.admintools.standalone.console.Command)
	 */
	public List<String> execute(Command aCommandObject) {
		List<String> result = new ArrayList<String>();
		TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();
		Map linkPairTable = new HashMap();
		Map linkTypeTable = new HashMap();
		List vChains= new Vector();
		int minlength = 0;
		boolean detail = false;
		// The first parameter turns on per-chain output; because that output goes to the file log,
		// the command stops with an empty result if file logging is off.
		String parm1 = aCommandObject.getParameter(0);
		String parm2 = null;
		if (parm1!=null) {
			if (parm1.equalsIgnoreCase("details")){
				detail = true;
				if (!TestLogger.getInstance().isFileLoggingActive())
				{
					consoleLogger.writeln("");
					consoleLogger.writeln("File logging is not active. Please switch the logger on first");
					consoleLogger.writeln("");
					return result;
				}
			}
		}
		// Read whatever the first parameter was: the minimum number of links a chain needs to be
		// logged; a non-numeric value makes Integer.parseInt throw NumberFormatException out of
		// execute.
		parm2 = aCommandObject.getParameter(1);
		if (parm2 != null){
			minlength = Integer.parseInt(parm2);
		}
		
		try{
		   buildLinkPairTable (linkPairTable,linkTypeTable);
	    }
	    catch (SQLException e){
		   // A database failure while building the table ends the command with this single message
		   // as its result.
		   result.add("SQLException: "+e.getMessage());
		   return result;
	    }
	    evaluateLinkPairs(linkPairTable,linkTypeTable, vChains,minlength,detail);
	    
		result = vChains;
		Runtime.getRuntime().gc();
		return result;
	}
	
	private  void evaluateLinkPairs(Map linkPairTable, Map linkTypes, List vChains, int minimumLength, boolean details){
		TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();
		consoleLogger.writeln("Evaluation of links ...");
		int total = linkPairTable.size();
		int act = 0;
		int res = 0;
		int maxlength = 0;
		List chain = null;
		Iterator it = linkPairTable.keySet().iterator();
		String actSource = null;
		boolean first = false;
		while(it.hasNext()) {
			act++;
			if (++res==1000){
				consoleLogger.writeln("Processing line "+act+" of "+total);
				res = 0;
			}
			actSource =(String) it.next();
			first = false;
			
		    
			// A source heads a chain only if no link targets it; with A->B and B->C only A is a
			// head.
			if (linkPairTable.containsValue(actSource))
				first = false;
			else
				first = true;
			chain = new Vector();
			if (first){
				chain.add(actSource);
				boolean exit = true;
				String actSourceTemp = actSource;
				String temp = null;
				// The walk stops at a target that is not itself a source or is already in the chain;
				// a cycle without any head is skipped here.
				while (exit){
					// Example: with H->A, A->B and B->A the walk collects H, A, B, appends A again
					// and stops, giving four entries and three links.
					temp = (String)linkPairTable.get(actSourceTemp);
					boolean seen = chain.contains(temp);
					chain.add(temp);
					if (!seen && linkPairTable.containsKey(temp)) {
						actSourceTemp = temp;
					}
					else
						exit = false;
				}
				StringBuffer tempStringChain = new StringBuffer();
				String type = " -> ";
				int cnt = 0;
				for (int i = 0;i<chain.size();i++){
					tempStringChain.append(chain.get(i));
					
					// An element's type is that of the link starting at it, so each label
					// describes the hop leaving the entry on its left; for A->B (DL) and B->C
					// (LRef) the line reads 2;A; -DL-> ;B; -LRef-> ;C.
					type = (String)linkTypes.get(chain.get(i));
					if (type==null)
						type="";
					if (i<chain.size()-1){
						tempStringChain.append("; -"+type+"-> ;");
						cnt ++;
					}
				}
				// cnt counts links, not entries, so both the minimum and the longest length are
				// chain size minus one.
				if (cnt>maxlength)
					maxlength = cnt;
				if (cnt>=minimumLength && details){
					TestLogger.getInstance().writeln(""+cnt+";"+tempStringChain.toString());
				}
			}
		}
		consoleLogger.writeln(" FINISHED");
		TestLogger.getInstance().writeln("Found "+vChains.size()+" chain entries");
		TestLogger.getInstance().writeln("Longest chain has "+maxlength+" elements");
		vChains.clear();
	}
	
	/**
	 * Each link index entry maps a binary id to a short string: the id becomes the source path and
	 * the short string the target path. A later entry with the same source replaces the earlier
	 * target, so every source keeps a single target.
	 */
	private void buildLinkPairTable(Map linkPairTable, Map linkTypeTable) throws SQLException{
		
		TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();
		consoleLogger.writeln("Building table of link pairs ...");
		String type = "";
		String source = "";
		String target = "";
		int cntbreak = 0;
	    int cntact = 0;
		DbUtilities utilities = DbUtilities.getInstance();
		Map linktable = utilities.getLinkIndex() ;
		int total = linktable.size();
		PlBinaryId key = null;
		String val = null;
		int pos = 0;
		Iterator keys = utilities.getLinkIndex().keySet().iterator();
		while(keys.hasNext()) {
			cntbreak++;
			cntact++;
			if (cntbreak == 100){
			   consoleLogger.writeln("Processing line "+cntact+" of "+total+" ("+TestLogger.getInstance().getTimeString()+")");
			   cntbreak = 0;				
		    }
			key =(PlBinaryId) keys.next();
            val = (String)linktable.get(key);
            try {
				source = utilities.getPath(key).toString();
				target = utilities.getShortStringIndex().get(val);
				if (source!=null){
					// When the path carries this Target segment it is cut there, so the source
					// names the object holding it, and the link is typed DL; any other path is
					// typed LRef.
					pos = source.indexOf("/com.sap.portal.pcd.gl.xfs.dl.Target");
					if (pos > -1){
						source = source.substring(0,pos);
						type="DL";
					}
					else{
						type="LRef";
					}
				}
				// A target missing from the short-string index keeps the pair out of both maps and
				// only logs a warning.
				if (source!=null && target!=null && type!=null){
	                linkPairTable.put(source,target);
	                linkTypeTable.put(source,type);
				}
				else 
					TestLogger.getInstance().warning("There was a problem during link data evaluation: source="+source+" / target="+target+" / type="+type);
			}
            catch (Exception e) {
            	// A failure on one entry is logged and the loop continues with the next key.
            	TestLogger.getInstance().severe("An Exception was raised during build of LinkPairTable: Key="+key+"; Val="+val+";source="+source+";target="+target,e);
            }
		}
		consoleLogger.writeln(" FINISHED - Found "+linkPairTable.size()+" pairs");
	}
}
