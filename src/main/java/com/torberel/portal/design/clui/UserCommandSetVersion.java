/*
 * Console command "setversion": writes one version string into the current design info and then
 * prints what getVersion returns, so the output shows the stored value, not the raw argument. Zero
 * or several arguments both print "No version specified.", and a RuntimeException from setVersion
 * is reported by its message only.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignInfo;

/**
 * User command that sets the version of the current design, e.g. 6.0.0.0.1.
 */
public class UserCommandSetVersion extends UserCommand
{

	public UserCommandSetVersion(final CommandLineUserInterface c)
	{
		super("setversion", "Sets the version of the current design.", c);
	}

	void execute(final String[] args)
	{
		if (args.length != 1)
		{
			System.out.println("No version specified.");
			return;
		}
		final IPortalDesignInfo design = c.getCurrentDesignInfo();
		if (design == null)
		{
			System.out.println("No design has been set.");
			return;
		}
		try
		{
			design.setVersion(args[0]);
			System.out.println("Version of design \"" + design.getId() + "\" is now \"" + design.getVersion() + "\".");
		}
		catch (final RuntimeException ex)
		{
			System.out.println("Exception caught while setting version: " + ex.getMessage());
		}
	}
}
