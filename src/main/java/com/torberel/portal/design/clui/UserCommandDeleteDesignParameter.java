/*
 * Deletes a CSS declaration parameter through the data manager's design parameter pool. With an
 * argument, the parameter is looked up by id in the current browser section; with no argument, the
 * interface's current parameter is used. If the delete attempt raises no exception, the current
 * parameter is cleared when it was the target, so later commands do not act on a removed object.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.ExistingReferenceException;
import com.torberel.portal.design.IPortalCssDeclarationParameter;

public class UserCommandDeleteDesignParameter
	extends UserCommand
{
	public UserCommandDeleteDesignParameter(CommandLineUserInterface c) {
		super("delparam", "Deletes the specified parameter.", c);
	}


	void execute(String[] args) {
		if (c.getCurrentBrowser() == null) {
			System.out.println("No current browser set. Unable to delete parameter without current browser.");
			return;
		}

		IPortalCssDeclarationParameter param = null;
		if (args.length == 0) {
			param = c.getCurrentCssDeclarationParameter();
			if (param == null) {
				System.out.println("No parameter specified and no current parameter set. What should I delete ?");
				return;
			}
		}
		else {
			param = c.getDataManager().getDesignParameterPool().getRulingParameter(c.getCurrentBrowser(), args[0], false);
			if (param == null) {
				System.out.println("No parameter with id \"" + args[0] + "\" available.");
				return;
			}
		}

		try {
			if (!c.getDataManager().getDesignParameterPool().deleteParameter(param)) {
				System.out.println("Unable to delete parameter \"" + param.getId() + "\".");
			}
			else {
				System.out.println("Parameter deleted.");
			}



			try {
				// This step runs whether deleteParameter returned true or false. With no current
				// parameter set, getId throws a NullPointerException that the empty catch
				// swallows, so the state stays as it was.
				if (args.length == 0 || c.getCurrentCssDeclarationParameter().getId().equals(args[0])) {
					c.setCurrentCssDeclarationParameter(null);
				}
			}
			catch (NullPointerException ex) {
			}

		}
		catch (ExistingReferenceException ex) {
			// A refused delete is reported with the exception's message. The current parameter is
			// left untouched because the clearing step is skipped.
			System.out.println("Could not delete parameter \"" + param.getId() + "\": " + ex.getMessage());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
