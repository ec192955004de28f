/*
 * Replaces the description of the current value parameter with the single argument. If the
 * argument count is wrong or no value parameter is current, it prints a message and leaves the
 * description unchanged.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

public class UserCommandValueParameterSetDescription extends UserCommand {

	UserCommandValueParameterSetDescription(CommandLineUserInterface c)
	{
		super("chgvalpardsc", "Sets the description of the current value parameter.", c);
	}
	
	void execute(String[] args)
	{
		// Exactly one token is accepted, so a description must arrive as one argument.
		if (args.length != 1)
		{
			System.out.println("Usage: chgvalpardsc <new description>");
			return;			
		}		
		
		try
		{
			IPortalCssValueParameter p = c.getCurrentCssValueParameter();
			
			if (p == null)
			{
				System.out.println("No current value parameter set.");
				return;
			}
			
			p.setDescription(args[0]);
			System.out.println("Description has been set.");
			
		}
		catch(Exception ex)
		{
			// Exceptions from the lookup or from setDescription are reported along with their
			// stack trace.
			System.out.println("Exception caught while setting description: " + ex.getMessage());
			ex.printStackTrace();
		}
		
	}

}
