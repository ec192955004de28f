/*
 * Console command that prints the current value parameter's name for a locale. The locale is built
 * from one to three arguments: language, then an optional country and variant. It prints its own
 * message when there is no current parameter or the name is null.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

import java.util.Locale;

/**
 * Console command "getvalparnaml": prints the name of the current value parameter for a locale.
 */
public class UserCommandValueParameterGetNameLocale extends UserCommand {

	UserCommandValueParameterGetNameLocale(CommandLineUserInterface c)
	{
		super("getvalparnaml", "Retrieves the name of the current value parameter (locale-specific).", c);
	}

	void execute(String[] args)
	{
		if (args.length < 1 || args.length > 3)
		{
			System.out.println("Usage: getvalparnaml <language specifier> [<country specifier> [<variant specifier>]] !");
			return;
		}
		// A missing country or variant becomes an empty string, so "de CH" gives new Locale("de",
		// "CH", ""). The locale is built even when no parameter turns out to be current.
		Locale loc = new Locale(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
		try
		{
			IPortalCssValueParameter p = c.getCurrentCssValueParameter();
			if (p == null)
			{
				System.out.println("There is no current value parameter.");
				return;
			}
			String name = p.getName(loc);
			System.out.println(name == null ? "Actual value parameter has no name." : "Actual value parameter has the following name: " + name);
		}
		catch(Exception ex)
		{
			// Exceptions from the lookup or the name are printed with their stack trace and not
			// rethrown.
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
