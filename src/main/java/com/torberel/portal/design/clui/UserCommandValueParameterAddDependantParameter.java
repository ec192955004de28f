/*
 * Links a declaration parameter to the current value parameter. The browser id is resolved to a
 * browser descriptor, and that browser with the parameter id selects the ruling parameter from the
 * design parameter pool. Only when both lookups succeed is the result added as a dependant. Unlike
 * setparam, the browser comes from the argument, not from the current browser.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalDesignDataManager;

/**
 * Console command "addParRef": registers a declaration parameter, looked up by browser id and
 * parameter id, as dependant of the current value parameter.
 */
public class UserCommandValueParameterAddDependantParameter extends UserCommand {

	UserCommandValueParameterAddDependantParameter(CommandLineUserInterface c)
	{
		super("addParRef", "Adds a dependant declaration parameter to the current value parameter.", c);
	}

	void execute(String[] args)
	{
		// Needs exactly two arguments, browser id first; e.g. "addParRef b1 p1" resolves browser
		// b1, then looks up parameter p1 in its section.
		if (args.length != 2)
		{
			System.out.println("Usage: addParRef <browser id> <declaration parameter id> !");
			return;
		}
		// Any exception from the lookups or the registration, checked or not, is printed with its
		// stack trace rather than thrown to the caller.
		try
		{
			IPortalCssValueParameter p = c.getCurrentCssValueParameter();
			if (p == null)
			{
				System.out.println("There is no current value parameter.");
				return;
			}
			IPortalDesignDataManager dataManager = c.getDataManager();
			IBrowserDescriptor browser = dataManager.getBrowser(args[0]);
			if (browser == null)
			{
				System.out.println("A browser with id \"" + args[0] + "\" does not exist.");
				return;
			}
			IPortalCssDeclarationParameter declParam = dataManager.getDesignParameterPool().getRulingParameter(browser, args[1], false);
			if (declParam == null)
			{
				System.out.println("There is no declaration parameter with browser id \"" + args[0] + "\" " +
						"and parameter id \"" + args[1] + "\".");
				return;
			}
			p.addDependantParameter(declParam);
			System.out.println("Dependant declaration parameter has been registered !");
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught while adding dependant parameter: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
