package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.PortalDesignpartException;

public class UserCommandDeleteDesignpart
	extends UserCommand
{
	public UserCommandDeleteDesignpart(CommandLineUserInterface c) {
		super("deletedesignpart", "Deletes a designpart from the system.", c);
	}

	/**
	 * Expects args[0] as the designpart id. An empty argument array prints
	 * a usage message and deletes nothing.
	 */
	void execute(String[] args) {
		if (args == null || args.length < 1) {
			System.out.println("Usage: deletedesignpart <designpart id>");
			return;
		}
		IPortalDesignDataManager dataManager = c.getDataManager();
		try {
			dataManager.deleteDesignpart(dataManager.getDesignpart(args[0]));
			System.out.println("Designpart \"" + args[0] + "\" deleted.");
		}
		catch (PortalDesignpartException ex) {
			System.out.println(ex);
		}
	}

}
