/*
 * Console command "setpdsc": sets the description of the current declaration parameter, the one
 * setparam stored. Exactly one argument is accepted, and with no current parameter nothing
 * changes.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

/**
 * Sets the description of the current parameter in the parameter pool.
 */
public class UserCommandSetParameterPoolParameterDescription extends UserCommand {
	UserCommandSetParameterPoolParameterDescription(CommandLineUserInterface c) {
		super("setpdsc", "sets the description of the current parameter.", c);
	}

	void execute(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: setpdsc <parameter description> !");
			return;
		}
		// Any exception from setDescription is printed with its stack trace instead of being
		// thrown to the caller.
		try {
			IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
			if (p == null) {
				System.out.println("There is no current parameter.");
				return;
			}
			p.setDescription(args[0]);
			System.out.println("Description has been set !.");
		} catch (Exception ex) {
			System.out.println("Exception caught while setting description: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
