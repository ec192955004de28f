/*
 * Adds a value parameter, identified only by its id, to the value parameter pool under the current
 * browser section, taking exactly one argument.
 */
package com.torberel.portal.design.clui;

public class UserCommandAddValueParameter extends UserCommand {
	public UserCommandAddValueParameter(CommandLineUserInterface master) {
		super("addvalpar", "Adds a parameter with the specified id to the current browser section.", master);
	}

	void execute(String [] args) {
		if (args.length != 1) {
			System.out.println("Usage: <parameterId>");
			return;
		}
		// you can add a parameter ONLY to the current browser section

		master.getDataManager().getDesignValueParameterPool().addParameter(master.getCurrentBrowser(), args[0]);
		System.out.println("Value parameter added.");
	}
}
