package com.torberel.portal.pcd.admintools.standalone.console;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This is the main class to read in the users queries and putting them to use.
 * 
 */
public class MainConsole extends AbstractAdminTool {
	private final InputParser parser;
	
	/**
	 * Main method from where everything gets started
	 * @param args
	 * @throws PlException
	 * @throws IOException
	 */
	public static void main(String[] args) throws PlException, IOException {
        MainConsole console = new MainConsole();
        try {
        	// Needs at least two arguments, passed to init in order; with fewer, an
        	// ArrayIndexOutOfBoundsException ends the program.
        	console.init(args[0], args[1]);
        	console.getInitDialog().setVisible(true);
        	console.run();
        } catch(IOException e) {
        	TestLogger.getInstance().severe(e.getMessage(), e);
        	throw e;
        }
	}
	
	/**
	 * Private constructor to prevent an explicit instantiation of this class
	 */
	private MainConsole() {
		parser = InputParser.getInstance();
	}
	
	/**
	 * Method through which the tool will be launched. Realization using a loop which will read in a users queries and evaluating them
	 * @throws IOException
	 * @throws PlException
	 */
	public void run() throws IOException, PlException {
		// Initialize the database connection which shall be used for the command
		// Thereby assume that the tool is run standalone
    	DbUtilities.createInstance(TransactionHandleFactory.getInstance().requireTransactionHandle("MainConsole").getHandle());
    	
    	TestLogger out = TestLogger.getInstance();
		out.writeln("");
		out.writeln("************************************************************************");
		out.writeln("*                    P C D   C h e c k   T o o l                       *");
		out.writeln("************************************************************************");
		out.writeln("(c) Example Vendor, 2008");
		out.writeln("");
		out.writeln("Type \"help\" for a list of available commands");
		out.writeln("");
    	
    	CommandExecutor executor = CommandExecutor.getInstance();
    	BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			Command cmd = null;
			try {
				if (TestLogger.getInstance().isFileLoggingActive()) {
					System.out.print("command (file logging active) >");					
				} else {
					System.out.print("command >");
				}
				String line = stdin.readLine();
				// End of input is handled like "exit"
				if (line == null || line.equals("exit")) {
					// Tidy up; deactivate logging to file
					TestLogger.getInstance().disableLogToFile();
					break;
				}
				cmd = parser.parse(line);
				executor.execute(cmd);
			} catch (IOException e) {
				System.err.println("IOException while waiting for input: " + e);
				continue;
			}
		}
		System.out.println("Leaving the program. Bye");
        // System.exit ends the JVM even when other non-daemon threads are still running.
        System.exit(0);
	}
}
