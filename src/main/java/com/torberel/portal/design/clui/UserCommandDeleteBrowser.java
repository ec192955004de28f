/*
 * Deletes the browser whose id matches the single argument, found by scanning every browser the
 * data manager returns; an unknown id only prints a message.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;

public class UserCommandDeleteBrowser extends UserCommand {
	public UserCommandDeleteBrowser(CommandLineUserInterface master) {
		super("delbrowser", "Deletes a browser from the system.", master);
	}

	void execute(String [] args) {
		if (args.length != 1) {
			System.out.println("No browser specified.");
			return;
		}
		IBrowserDescriptor [] browsers = master.getDataManager().getBrowsers();
		IBrowserDescriptor currentBrowser = null;
		for (int i=0; i<browsers.length; i++) {
			if (browsers[i].getId().equals(args[0])) {
				currentBrowser = browsers[i];
				// The scan stops at the first match, so if ids repeat, only the earliest browser
				// is deleted.
				break;
			}
		}
		if (currentBrowser == null) {
			System.out.println("Browser with id \"" + args[0] + "\" not found.");
			return;
		}

		master.getDataManager().deleteBrowser(currentBrowser);
		System.out.println("Browser \"" + args[0] + "\" has been deleted.");
	}
}
