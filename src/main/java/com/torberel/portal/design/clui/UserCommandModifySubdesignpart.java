/*
 * Sets the autoload flag of one subdesignpart of a named designpart, and makes that designpart the
 * current one.
 */
package com.torberel.portal.design.clui;

public class UserCommandModifySubdesignpart extends UserCommand {
	UserCommandModifySubdesignpart(CommandLineUserInterface c) {
		super("modsdp", "Modifies Subdesignparts", c);
	}

	void execute(String[] args) {
		if (args.length != 3) {
			System.out.println("usage: <designpart> <subdesignpart> <autoload (true|false)>");
			return;
		}

		try {
			// This line changes the shared current-designpart selection, and the change stays in
			// place after the command ends.
			c.setCurrentDesignpart(c.getDataManager().getDesignpart(args[0]));
			// Boolean.valueOf makes autoload true only for "true" in any letter case, and any
			// other text turns it off.
			c.getCurrentDesignpart().getSubdesignpart(args[1]).setAutoload(Boolean.valueOf(args[2]));

			System.out.println("Subdesignpart \"" + args[0] + "\" + \"" + args[1] + "\" autoload set to \"" + Boolean.valueOf(args[2]).booleanValue() + "\".");
		} catch (Exception ex) {
			System.err.println(ex);
			ex.printStackTrace(System.err);
		}
	}
}
