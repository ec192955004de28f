/*
 * Reads command lines from a script stream or the console and hands them to the shell one at a
 * time. Each line is stored as the pending action, the shell runs on a new thread, and that thread
 * is joined before the next line is read. The loop ends at end of input or when stopListener
 * clears the flag.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.PortalDesignException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class CommandLineUserInterfaceListener {

	private CommandLineUserInterface master = null;

	private boolean run = true;

	CommandLineUserInterfaceListener(CommandLineUserInterface master) {
		this.master = master;
	}

	void stopListener() {
		run = false;
	}
	
	void waitForUserInput(InputStream is) {

		boolean runsFileTriggered = false;
		BufferedReader in = null;
		
		if (is == null) {
			in = new BufferedReader(new InputStreamReader(System.in));
		} else {
			in = new BufferedReader(new InputStreamReader(is));
			runsFileTriggered = true;
		}
		while (run) {
			try {
				System.out.print(">");
				String command = in.readLine();
				if (command != null) {
					master.setUserAction(command);
					if (runsFileTriggered) {
						// if runs file has been triggered, echo the command on screen
						System.out.println(command);
					}

					// The join keeps commands strictly sequential; an interrupt becomes an
					// unchecked PortalDesignException that leaves this method.
					Thread thr = new Thread(master);
					thr.setName("CommandLineInputListenerThread");
					thr.start();
					try {
						thr.join();
					} catch (InterruptedException ex) {
						throw new PortalDesignException("This an error, if the command line user interface thread is interrupted: " + ex.getMessage(), ex);
					}
				} else {
					stopListener();
				}
			} catch (IOException ex) {
				// A read error is printed and the loop goes on to the next line.
				System.err.println(ex);
			}
		}
	}

}
