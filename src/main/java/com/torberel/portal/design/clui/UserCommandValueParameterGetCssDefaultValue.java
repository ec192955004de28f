/*
 * Console command "getvalpardefval": prints the default css value of the current value parameter.
 * Unlike getvalparval, it needs no current design, because getDefaultCssValue takes no argument.
 * It refuses any argument, and exceptions are printed with their stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * Console command "getvalpardefval": prints the css default value of the current value parameter.
 */
public class UserCommandValueParameterGetCssDefaultValue extends UserCommand {

	UserCommandValueParameterGetCssDefaultValue(CommandLineUserInterface c)
	{
		super("getvalpardefval", "Retrieves the css default value of the current value parameter.", c);
	}

	void execute(String[] args)
	{
		if (args.length != 0)
		{
			System.out.println("Usage: getvalpardefval ! This command does not have any parameters !");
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
			String value = p.getDefaultCssValue();
			// A null default is reported as "no default value" instead of being printed as "null".
			System.out.println(value == null ? "Actual value parameter has no default value." : "Css default value: " + value);
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
