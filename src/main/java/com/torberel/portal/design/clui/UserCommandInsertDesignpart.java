/*
 * Creates a designpart with the given id through the data manager, and reports either success or
 * the failure message.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.PortalDesignpartException;

public class UserCommandInsertDesignpart extends UserCommand {

	public UserCommandInsertDesignpart (CommandLineUserInterface c) {
		super("insertdesignpart", "Inserts an new designpart into the system.", c);
	}

	/**
	 * Requires an id argument. With no arguments, a usage message is printed
	 * and nothing is inserted.
	 */
	void execute (String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: insertdesignpart <id>");
			return;
		}
		IPortalDesignDataManager dataManager = c.getDataManager();
    	try {
			// When createDesignpart throws PortalDesignpartException, the success line is skipped
			// and only the exception's message is printed.
			dataManager.createDesignpart(args[0]);
			System.out.println("Designpart \"" + args[0] + "\" inserted.");
		} catch (PortalDesignpartException ex) {
			System.out.println(ex.getMessage());
		}
	}
}
