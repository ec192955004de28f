/*
 * Console command "setpnam": renames the current declaration parameter, the one setparam stored.
 * It requires exactly one argument, and any exception from setName is printed with its stack trace
 * instead of being thrown to the caller.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

/**
 * Sets the name of the current parameter.
 */
public class UserCommandSetParameterName extends UserCommand {
	UserCommandSetParameterName(CommandLineUserInterface c) {
		super("setpnam", "sets the name of the current parameter.", c);
	}

	void execute(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: setpnam <parameter name> !");
			return;
		}
		try {
			IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
			if (p == null) {
				System.out.println("There is no current parameter.");
				return;
			}
			p.setName(args[0]);
			System.out.println("Name has been set !.");
		} catch (Exception ex) {
			System.out.println("Exception caught while setting name: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
