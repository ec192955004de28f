package com.torberel.portal.pcd.admintools.standalone.console;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.naming.NamingException;

/**
 * PCD Data Size Analyser
 * 
 */
public class PcdTestToolsOverviewMain extends AbstractAdminTool {
	
	private static final long serialVersionUID = 1L;
	
	public static String logFldName = null;

	/**
	 * The main entry point of the overview generator.
	 * It initializes itself, shows the initialization dialog and then
	 * runs the consistency checks and, unless "-checkOnly" is given, the analyses.
	 * 
	 * @param args input arguments: database driver path, pcdstartup.properties and optional flags
	 * @throws Throwable any error raised while running the tests
	 */
	public static void main(String[] args) throws Throwable{
        long start = 0;
		boolean dumpContent = false;
		boolean consistencyCheckOnly = false;
		
		TestLoggerConsole cons = TestLoggerConsole.getInstance();
		// Command Line Parameters
		if (args != null && args.length > 2) {
			cons.writeln("");
			cons.writeln("Program Parameters");
				for (int i=2; i<args.length; i++) {
					cons.writeln("Parameter " + i + ": " + args[i]);
					if (args[i].equalsIgnoreCase("-dump")) {
						dumpContent = true;
					}
					if (args[i].equalsIgnoreCase("-checkOnly")) {
						consistencyCheckOnly = true;
					}
				}
				cons.writeln("");
			}
		
		try {
			// Set the main log file name
			logFldName = "logs/" + getTimeString();
			String logNameMain = logFldName + "/main.log";
			
			TestLoggerDataFile log = TestLoggerDataFile.getInstance(logNameMain);
			
			cons.writeln( "************************************************************************");
			cons.writeln( "*            P C D   O v e r v i e w   G e n  e r a t o r              *");
			cons.writeln( "************************************************************************");
			cons.writeln( "");
			cons.writeln( "Main log file is: " + log.getLoggerPath());
			cons.writeln( "");
			
	        start = System.currentTimeMillis();
	        cons.writeln( "Started at " + cons.getTimeString());
	        
			// This check comes after the log and banner are written, so a short argument list
			// still produces a log file before failing.
			if( (args == null) || (args.length < 2)) {
				cons.severe("PcdTestToolsOverviewMain must have at least 2 arguments: database driver path and pcdstartup.properties");
	            throw new PlRuntimeException("PcdTestToolsOverviewMain must have 2 arguments: database driver path and pcdstartup.properties");
	        }
	        
	        PcdTestToolsOverviewMain console = new PcdTestToolsOverviewMain();
	        console.init(args[0], args[1]);
	        console.getInitDialog().setVisible(true);
	        
			IPcdContext rootCtx = null;
			try {
				rootCtx = console.getPcdAccessor().getInitialPcdContext(null);
				// The context must be usable before the tests start; on a naming failure the end
				// banner is printed and the method returns early, and the finally block prints the
				// end banner a second time.
				rootCtx.addToEnvironment("java.naming.factory.object", "__IPcdContext__");
				cons.writeln("Initial PCD Context was successfully read");
			} catch (NamingException ex) {
				cons.severe("Error while getting the Initial Context of the PCD:", ex);
				printEndLines(cons);
	            return;
			}

	        TransactionHandleWrapper handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle("TestTools");
	    	TransactionHandle txHandle = handleWrapper.getHandle();
			// Initialize the database connection which shall be used for the command
			DbUtilities.createInstance(txHandle);
	
	        StandAloneTests tests = new StandAloneTests(cons, txHandle, log, rootCtx);
			
			log.printHeader("Main Log File");
			cons.writeln("");
			cons.writeln("");
			cons.writeln("*** RUNNING TESTS ***");
			cons.writeln("");
			
			// 1. Execute all consistency checks
			// ---------------------------------
			// Checks the consistency of the content in the PCD tables
			tests.consistencyChecks();
			
			// The consistency checks always run; "-checkOnly" skips only the analyses below.
			if (!consistencyCheckOnly) {
				// 2. Number of rows / size per table or other DB artifacts:
				tests.getNumberOfDataInPcdTables();
				
				// 3. Number of objects by class type 
				tests.getNumberofObjectsByClasstype();
	
				// 4. Check Collaboration Rooms
				tests.checkCollaborationRooms();
							
				// 5. Unit sizes 
				tests.getUnitSizes();
				
				// 6. Text analysis
				tests.textsAnalysis();
				
				// 7. Folders with many children
				tests.getContextWithManyChildren(20);
				
				// 8. All attributes
				//    - size per attribute 
				//    - number of attribute values (important for child attributes)
				tests.attributeAnalysis();
				
				// 9. Dump all XFS objects into files
				if (dumpContent) {
					tests.dumpPcdContent();
				}
				
				// 10. Folder Role Assignments
				tests.getRoleComplexity();
	
				// 11. AV Personalization
				tests.getPersonalizationComplexity();
			}
			cons.writeln("");
			cons.writeln("");
			cons.writeln("*** TESTS FINISHED ***");
			cons.writeln("");
		}
		catch (Throwable e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			long stop = System.currentTimeMillis();
			// When a failure happens before start is set, start is still 0, so the printed
			// duration is measured from the epoch.
			long duration = stop - start;
			cons.writeln("");
			cons.writeln("Finished at " + cons.getTimeString());
			cons.writeln("Tool worked for " + String.valueOf(duration/1000) + " seconds");
			cons.writeln("");
			printEndLines(TestLoggerConsole.getInstance());
		}
	}
	
	private static void printEndLines(TestLoggerConsole cons) {
		cons.writeln("");
		cons.writeln("");
		cons.writeln( "************************************************************************");
		cons.writeln( "*                    E n d   o f   P r o g r a m                       *");
		cons.writeln( "************************************************************************");
	}
	
	/**
	 * The pattern yyyyMMdd_HHmmss gives sortable names with no separators that are illegal in a
	 * folder name.
	 */
	private static String getTimeString(){
		String mm_dateformatstring = "yyyyMMdd_HHmmss";
		Date mm_date = Calendar.getInstance().getTime();
		SimpleDateFormat mm_dateform = new SimpleDateFormat(mm_dateformatstring);


		StringBuffer mm_buffer = new StringBuffer("");
		FieldPosition mm_position = new FieldPosition(0);
		mm_dateform.format(mm_date, mm_buffer, mm_position);

		return mm_buffer.toString();
	}

	
	private PcdTestToolsOverviewMain() {
		// do nothing
	}
}
