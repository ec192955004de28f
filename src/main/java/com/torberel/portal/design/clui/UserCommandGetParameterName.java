/*
 * Prints the name of the currently selected parameter, or a note when no parameter is selected or
 * its name is null. The command takes no arguments, and any exception is caught and printed with
 * its stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

public class UserCommandGetParameterName extends UserCommand {
	UserCommandGetParameterName (CommandLineUserInterface c) {
		super("getpnam", "retrieves the name of the current parameter.", c);
	}
	
	void execute(String[] args) {
		if (args.length != 0) {
			System.out.println("Usage: getpnam ! This command does not have any parameters !");
			return;
		}

		try {
			IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
			if (p == null) {
				System.out.println("There is no current parameter.");
				return;
			}
			String name = p.getName();
			// A null name is reported in words instead of being printed as "null".
			if (name == null) {
				System.out.println("Actual parameter has no name.");
			} else {
				System.out.println("Actual parameter has the following name: " + name);
			}
		} catch (Exception ex) {
			System.out.println("Exception caught while retrieving name: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
