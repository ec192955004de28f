/*
 * Console command "getvalpardsc": prints the description of the current value parameter, with no
 * locale given. It refuses any argument, and any exception from the lookup is printed with its
 * stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * Console command "getvalpardsc": prints the description of the current value parameter.
 */
public class UserCommandValueParameterGetDescription extends UserCommand {

	UserCommandValueParameterGetDescription(CommandLineUserInterface c)
	{
		super("getvalpardsc", "Retrieves the description of the current value parameter.", c);
	}

	void execute(String[] args)
	{
		if (args.length != 0)
		{
			System.out.println("Usage: getvalpardsc ! This command does not have any parameters !");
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
			// A null description is reported as "no description" instead of being printed as
			// "null".
			String dsc = p.getDescription();
			System.out.println(dsc == null ? "Actual value parameter has no description." : "Actual value parameter has the following description: " + dsc);
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
