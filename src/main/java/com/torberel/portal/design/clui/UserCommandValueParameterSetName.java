/*
 * Renames the current value parameter to the single argument given. If the argument count is wrong
 * or no value parameter is current, it prints a message and leaves the name unchanged.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

public class UserCommandValueParameterSetName extends UserCommand {
  
	UserCommandValueParameterSetName(CommandLineUserInterface c)
	{
		super("chgvalparnam", "Sets the name of the current value parameter.", c);		
	}
	
	
	void execute(String[] args)
	{
		// Zero or several tokens print the usage line instead.
		if (args.length != 1)
		{
			System.out.println("Usage: chgvalparnam <value parameter name> !");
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
			
			p.setName(args[0]);
		  System.out.println("Name has been set !.");
		}
		catch(Exception ex)
		{
			// Any exception raised by setName is reported here, and no success message is printed.
			System.out.println("Exception caught while setting name: " + ex.getMessage());
			ex.printStackTrace();
			
		}		
	}
	
}
