/*
 * Registers a new browser with the data manager, with the current browser as its fallback section.
 */
package com.torberel.portal.design.clui;

public class UserCommandAddBrowser extends UserCommand {
	public UserCommandAddBrowser(CommandLineUserInterface master) {
		super("addbrowser", "Adds a new browser into the system.", master);
	}

	void execute(String [] args) {
		if (master.getCurrentBrowser() == null) {
			System.out.println("No current browser set. Current browser is needed as fallback section.");
			return;
		}

		if (args.length < 2) {
			System.out.println("Usage: browserAppendix browserName");
			return;
		}

		// copy all tokens of user input into string buffer
		StringBuffer browserName = new StringBuffer(32);
		for (int i=1; i<args.length; i++) {
			browserName.append(args[i]);
			browserName.append(" ");
		}
		try {
			master.getDataManager().addBrowser(browserName.toString(), args[0], false, master.getCurrentBrowser());
			System.out.println("Browser\"" + args[0] + "\" added to system.");
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
}
