/*
 * Deletes a CSS value parameter through the data manager's value parameter pool. It is chosen by
 * id in the current browser section or, with no argument, is the current value parameter. Unlike
 * the lookup, the pool's delete takes the browser together with the parameter.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssValueParameter;

public class UserCommandDeleteValueParameter
	extends UserCommand
{
	public UserCommandDeleteValueParameter(CommandLineUserInterface c) {
		super("delvalpar", "Deletes the specified value parameter.", c);
	}


	void execute(String[] args) {
		if (c.getCurrentBrowser() == null) {
			System.out.println("No current browser set. Unable to delete value parameter without current browser.");
			return;
		}

		IPortalCssValueParameter param = null;
		if (args.length == 0) {
			param = c.getCurrentCssValueParameter();
			if (param == null) {
				System.out.println("No value parameter specified and no current value parameter set. What should I delete ?");
				return;
			}
		}
		else {
			param = c.getDataManager().getDesignValueParameterPool().getRulingParameter(c.getCurrentBrowser(), args[0], false);
			if (param == null) {
				System.out.println("No value parameter with id \"" + args[0] + "\" available.");
				return;
			}
		}

		try {
			// The result of this call is not checked, so "Parameter deleted." is printed whenever
			// no exception is thrown.
			c.getDataManager().getDesignValueParameterPool().deleteParameter(c.getCurrentBrowser(), param);
			System.out.println("Parameter deleted.");

			try {
				// When it matches, this clears the current value parameter.
				// A missing current value parameter raises a
				// NullPointerException, which is swallowed.
				if (args.length == 0 || c.getCurrentCssValueParameter().getId().equals(args[0])) {
					c.setCurrentCssValueParameter(null);
				}
			}
			catch (NullPointerException ex) {
			}

		}
		catch (Exception ex) {
			// Any exception, including one from the delete, skips the clearing of the current
			// value parameter and only prints a stack trace.
			ex.printStackTrace();
		}
	}
}
