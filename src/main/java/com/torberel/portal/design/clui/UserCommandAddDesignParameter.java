/*
 * Adds a parameter with an id and a CSS property name to the design parameter pool under the
 * current browser section, taking exactly two arguments.
 */
package com.torberel.portal.design.clui;

public class UserCommandAddDesignParameter extends UserCommand {
	public UserCommandAddDesignParameter(CommandLineUserInterface master) {
		super("addparam", "Adds a parameter with the specified id to the current browser section.", master);
	}

	void execute(String [] args) {
		if (args.length != 2) {
			System.out.println("Usage: <parameterId> <cssProperty>");
			return;
		}
		// you can add a parameter ONLY to the current browser section

		master.getDataManager().getDesignParameterPool().addParameter(master.getCurrentBrowser(), args[0], args[1]);
		System.out.println("Parameter added.");
	}
}
