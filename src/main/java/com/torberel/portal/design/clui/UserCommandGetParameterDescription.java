/*
 * Prints the description of the currently selected parameter, or a note when there is none; the
 * command accepts no arguments. Exceptions from the lookup are caught and printed with their stack
 * trace and do not end the interface.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

public class UserCommandGetParameterDescription extends UserCommand {
	UserCommandGetParameterDescription (CommandLineUserInterface c) {
		super("getpdsc", "retrieves the description of the current parameter.", c);
	}
	
	void execute(String[] args) {
		if (args.length != 0) {
			System.out.println("Usage: getpdsc ! This command does not have any parameters !");
			return;
		}

		try {
			IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
			if (p == null) {
				System.out.println("There is no current parameter.");
				return;
			}
			String dsc = p.getDescription();
			// A null description is reported as missing rather than printed as "null".
			if (dsc == null) {
				System.out.println("Actual parameter has no description.");
			} else {
				System.out.println("Actual parameter has the following description: " + dsc);
			}
		} catch (Exception ex) {
			System.out.println("Exception caught while retrieving description: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
