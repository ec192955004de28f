/*
 * Prints the description of the currently selected parameter for a locale built from one to three
 * arguments: a language, then an optional country and an optional variant. Any other number of
 * arguments prints the usage text. Exceptions are caught and printed with their stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

import java.util.Locale;

public class UserCommandGetParameterDescriptionLocale extends UserCommand {
	UserCommandGetParameterDescriptionLocale (CommandLineUserInterface c) {
		super("getpdscl", "retrieves the description of the current parameter (locale-specific).", c);
	}

	void execute(String[] args) {
		if (args.length != 1 && args.length != 2 && args.length != 3) {
			System.out.println("Usage: getpdscl <language specifier>                                         or");
			System.out.println("       getpdscl <language specifier> <country specifier>                     or");
			System.out.println("       getpdscl <language specifier> <country specifier> <variant specifier>");
			System.out.println("");
			System.out.println("description:");
			System.out.println("");
			System.out.println("<language specifier> is lowercase two-letter ISO-639 code");
			System.out.println("<country specifier>  is uppercase two-letter ISO-3166 code");
			System.out.println("<variant specifier>  is vendor and browser specific code");
			return;
		}

		try {
			IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
			if (p == null) {
				System.out.println("There is no current parameter.");
				return;
			}

			Locale loc = null;

			// The number of arguments picks the Locale constructor: "de" gives a locale with
			// language de alone, "de CH" gives de_CH, and a third word adds a variant. Locale
			// lowercases the language and uppercases the country, so "DE ch" also gives de_CH.
			switch (args.length) {
				case 1:
					loc = new Locale(args[0], "", "");
					break;
				case 2:
					loc = new Locale(args[0], args[1]);
					break;
				case 3:
					loc = new Locale(args[0], args[1], args[2]);
					break;
				default:
					return;
			}
			
			// getDescription decides which text a locale without its own description yields; a
			// null result is reported as no description.
			String dsc = p.getDescription(loc);
			if (dsc == null) {
				System.out.println("Actual parameter has no description.");
			} else {
				System.out.println("Actual parameter has the following description: " + dsc);
			}
		} catch (Exception ex) {
			System.out.println("Exception caught while retrieving description: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
