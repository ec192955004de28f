/*
 * Console command "setvalpar": resolves a value parameter id to the value parameter pool's ruling
 * parameter for the current browser and stores it as the current value parameter. Commands such as
 * getvalparval, dltvalparnam and addParRef read it later. A missing id, missing browser or unknown
 * parameter leaves the current value parameter unchanged.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssValueParameter;

/**
 * User command that sets the current value parameter, looked up in the current browser section.
 */
public class UserCommandSetValueParameter extends UserCommand
{

	public UserCommandSetValueParameter(final CommandLineUserInterface c)
	{
		super("setvalpar", "Sets the value parameter that is used for further operations.", c);
	}

	void execute(final String[] args)
	{
		if (args.length == 0)
		{
			System.out.println("No value parameter id specified.");
			return;
		}
		final IBrowserDescriptor browser = c.getCurrentBrowser();
		if (browser == null)
		{
			System.out.println("No browser specified.");
			return;
		}
		final IPortalCssValueParameter p = c.getDataManager().getDesignValueParameterPool().getRulingParameter(browser, args[0], false);
		if (p == null)
		{
			System.out.println("Value parameter \"" + args[0] + "\" not found in browser section \"" + browser.getId() + "\".");
			return;
		}
		c.setCurrentCssValueParameter(p);
		System.out.println("Value parameter \"" + p.getId() + "\" will be used for further operations.");
	}
}
