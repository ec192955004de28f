/*
 * Console command "dltvalpardsc": clears the description of the current value parameter, the one
 * setvalpar stored. It refuses any argument, and any exception from deleteDescription is printed
 * with its stack trace rather than thrown to the caller.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * Console command "dltvalpardsc": deletes the description of the current value parameter.
 */
public class UserCommandValueParameterDeleteDescription extends UserCommand {

	UserCommandValueParameterDeleteDescription(CommandLineUserInterface c)
	{
		super("dltvalpardsc", "Deletes the description of the current value parameter.", c);
	}

	void execute(String[] args)
	{
		if (args.length != 0)
		{
			System.out.println("Usage: dltvalpardsc ! This command does not have any parameters !");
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
			// Reached only with a current value parameter set; otherwise nothing is deleted.
			p.deleteDescription();
			System.out.println("Description has been deleted !.");
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
