/*
 * Console command that prints the default name of the current value parameter. It accepts no
 * arguments, and it prints its own message when there is no current parameter or the name is null.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * Console command "getvalparnam": prints the name of the current value parameter.
 */
public class UserCommandValueParameterGetName extends UserCommand {

	UserCommandValueParameterGetName(CommandLineUserInterface c)
	{
		super("getvalparnam", "Retrieves the name of the current value parameter.", c);
	}

	void execute(String[] args)
	{
		// Any argument at all gets the usage line, before the parameter lookup happens.
		if (args.length != 0)
		{
			System.out.println("Usage: getvalparnam ! This command does not have any parameters !");
			return;
		}
		try
		{
			IPortalCssValueParameter p = c.getCurrentCssValueParameter();
			if (p == null)
			{
				System.out.println("There is no current value parameter.");
				return;
			}
			String name = p.getName();
			System.out.println(name == null ? "Actual value parameter has no name." : "Actual value parameter has the following name: " + name);
		}
		catch(Exception ex)
		{
			// Any exception is printed instead of thrown, so a failure ends only this command.
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
