/*
 * Console command "dltvalparnam": clears the name of the current value parameter, the one
 * setvalpar stored. It refuses any argument, and any exception from deleteName is printed with its
 * stack trace rather than thrown to the caller.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * Console command "dltvalparnam": deletes the name of the current value parameter.
 */
public class UserCommandValueParameterDeleteName extends UserCommand {

	UserCommandValueParameterDeleteName(CommandLineUserInterface c)
	{
		super("dltvalparnam", "Deletes the name of the current value parameter.", c);
	}

	void execute(String[] args)
	{
		if (args.length != 0)
		{
			System.out.println("Usage: dltvalparnam ! This command does not have any parameters !");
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
			p.deleteName();
			System.out.println("Name has been deleted !.");
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
