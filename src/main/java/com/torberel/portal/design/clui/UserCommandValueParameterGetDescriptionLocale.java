/*
 * Console command "getvalpardscl": builds a Locale from one to three arguments (language, country,
 * variant) and prints the description of the current value parameter for that locale. A null
 * description is reported as no description. Exceptions from the lookup are printed with their
 * stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

import java.util.Locale;

/**
 * Console command "getvalpardscl": prints the description of the current value parameter for a locale.
 */
public class UserCommandValueParameterGetDescriptionLocale extends UserCommand {

	UserCommandValueParameterGetDescriptionLocale(CommandLineUserInterface c)
	{
		super("getvalpardscl", "Retrieves the description of the current value parameter (locale-specific).", c);
	}

	void execute(String[] args)
	{
		if (args.length < 1 || args.length > 3)
		{
			System.out.println("Usage: getvalpardscl <language specifier> [<country specifier> [<variant specifier>]] !");
			return;
		}
		// Missing parts become empty strings; e.g. "getvalpardscl de AT" gives new Locale("de",
		// "AT", ""), and a single "de" gives new Locale("de", "", "").
		Locale loc = new Locale(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
		try
		{
			IPortalCssValueParameter p = c.getCurrentCssValueParameter();
			if (p == null)
			{
				System.out.println("There is no current value parameter.");
				return;
			}
			String dsc = p.getDescription(loc);
			System.out.println(dsc == null ? "Actual value parameter has no description." : "Actual value parameter has the following description: " + dsc);
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
