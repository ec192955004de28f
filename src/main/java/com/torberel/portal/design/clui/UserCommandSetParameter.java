/*
 * Console command "setparam": resolves a declaration parameter id to the parameter pool's ruling
 * parameter for the current browser and stores it as the current declaration parameter, which
 * commands such as setpnam then act on. A missing id, missing browser or unknown parameter each
 * print a message and leave the current parameter as it was.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;

/**
 * User command that sets the current parameter, looked up in the current browser section.
 */
public class UserCommandSetParameter extends UserCommand
{

	public UserCommandSetParameter(final CommandLineUserInterface c)
	{
		super("setparam", "Sets the parameter that is used for further operations.", c);
	}

	void execute(final String[] args)
	{
		if (args.length == 0)
		{
			System.out.println("No parameter id specified.");
			return;
		}
		final IBrowserDescriptor browser = c.getCurrentBrowser();
		if (browser == null)
		{
			System.out.println("No browser specified.");
			return;
		}
		// Only args[0] is read; any further arguments are ignored.
		final IPortalCssDeclarationParameter p = c.getDataManager().getDesignParameterPool().getRulingParameter(browser, args[0], false);
		if (p == null)
		{
			System.out.println("Parameter \"" + args[0] + "\" not found in browser section \"" + browser.getId() + "\".");
			return;
		}
		c.setCurrentCssDeclarationParameter(p);
		System.out.println("Parameter \"" + p.getId() + "\" will be used for further operations.");
	}
}
