/*
 * Console command "upgrade": with no argument it asks the data manager to upgrade every design;
 * with a design id it resolves that design first and upgrades only that one. Both paths yield an
 * array of upgraded design infos, and each element prints one line with its id and new version.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignInfo;

/**
 * User command that upgrades a design, or all designs, to the version of the parameter pool
 * along the upgrade document.
 */
public class UserCommandUpgrade extends UserCommand
{

	public UserCommandUpgrade(final CommandLineUserInterface c)
	{
		super("upgrade", "Upgrades the specified design or, without design id, all designs.", c);
	}

	void execute(final String[] args)
	{
		try
		{
			final IPortalDesignInfo[] upgraded;
			if (args.length == 0)
			{
				upgraded = c.getDataManager().upgrade();
			}
			else
			{
				// Only args[0] is used; an unknown id stops here before any upgrade runs.
				final IPortalDesignInfo design = c.getDataManager().getDesignInfo(args[0]);
				if (design == null)
				{
					System.out.println("Design \"" + args[0] + "\" does not exist.");
					return;
				}
				upgraded = c.getDataManager().upgrade(design);
			}
			// A null array and an empty array are both reported as nothing upgraded.
			if (upgraded == null || upgraded.length == 0)
			{
				System.out.println("No design has been upgraded.");
				return;
			}
			for (int i = 0; i < upgraded.length; i++)
			{
				System.out.println("Design \"" + upgraded[i].getId() + "\" has been upgraded to version \"" + upgraded[i].getVersion() + "\".");
			}
		}
		catch (final RuntimeException ex)
		{
			System.out.println("Exception caught while upgrading: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
