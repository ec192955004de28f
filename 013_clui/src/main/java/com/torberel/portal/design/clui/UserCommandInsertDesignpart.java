package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.PortalDesignpartException;

public class UserCommandInsertDesignpart extends UserCommand {

	public UserCommandInsertDesignpart (CommandLineUserInterface c) {
		super("insertdesignpart", "Inserts an new designpart into the system.", c);
	}

	/**
	 * Requires an id argument. With no arguments, args[0] throws ArrayIndexOutOfBoundsException,
	 * which the catch below does not handle.
	 */
	void execute (String[] args) {
		IPortalDesignDataManager dataManager = c.getDataManager();
    	try {
			dataManager.createDesignpart(args[0]);
			System.out.println("Designpart \"" + args[0] + "\" inserted.");
		} catch (PortalDesignpartException ex) {
			System.out.println(ex.getMessage());
		}
	}
}
