/*
 * Console command "getvalparval": prints the css value that the current value parameter has for
 * the current design info. Both a current value parameter and a current design must be set, and
 * any argument is refused. A null value is reported as having no value for this design.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * Console command "getvalparval": prints the css value of the current value parameter for the current design.
 */
public class UserCommandValueParameterGetCssValue extends UserCommand {

	UserCommandValueParameterGetCssValue(CommandLineUserInterface c)
	{
		super("getvalparval", "Retrieves the css value of the current value parameter for the current design.", c);
	}

	void execute(String[] args)
	{
		if (args.length != 0)
		{
			System.out.println("Usage: getvalparval ! This command does not have any parameters !");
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
			// The design is checked only after the parameter, so when neither is set only the
			// parameter message appears.
			if (c.getCurrentDesignInfo() == null)
			{
				System.out.println("No current design set.");
				return;
			}
			String value = p.getCssValue(c.getCurrentDesignInfo());
			System.out.println(value == null ? "Actual value parameter has no value for this design." : "Css value: " + value);
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
