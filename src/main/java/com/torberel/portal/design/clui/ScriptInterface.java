/*
 * Runs a file of shell commands without user interaction. The constructor opens the file and
 * passes it to a CommandLineUserInterface, which runs init and then each line in order, echoing
 * each one, until the file ends. If the file can't be opened, the error is printed and no command
 * runs.
 */
package com.torberel.portal.design.clui;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScriptInterface {

	private static final String DEFAULT_FILE_NAME = "designscript.txt";

	public ScriptInterface(String fileName) {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(fileName));
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
		}
		if (is == null) {
			System.err.println("Unable to get InputStream.");
			return;
		}
		new CommandLineUserInterface(is);
	}

	public static void main(String [] args) {
		String fileName = DEFAULT_FILE_NAME;
		// The default script name is kept when there is no first argument or when it is empty.
		if ((args.length >= 1) && (args[0].length() > 0)) {
			fileName = args[0];
		}
		System.out.println();
		System.out.println("===================================================================================================");
		System.out.println("This is the script file interface of the portal design service (command line version).");
		System.out.println("I'm using scriptfile: \"" + fileName + "\".");
		new ScriptInterface(fileName);
		System.out.println("End of output from the script file interface of the portal design service (command line version).");
		System.out.println("===================================================================================================");
		System.out.println();
	}
}
