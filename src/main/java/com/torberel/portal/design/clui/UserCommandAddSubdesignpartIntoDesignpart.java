/*
 * Creates a subdesignpart from its id, bound to the current designpart's info, and adds it to that
 * designpart; only the first argument is used.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignpart;

public class UserCommandAddSubdesignpartIntoDesignpart extends UserCommand {
	public UserCommandAddSubdesignpartIntoDesignpart(CommandLineUserInterface master) {
		super("addsubdesignpartintodesignpart", "Adds a new subdesignpart into the current designpart.",
			master);
	}
	
	void execute(String [] args) {
		if (args.length == 0) {
			System.out.println("No subdesignpart specified.");
			return;
		}
		IPortalDesignpart dp = master.getCurrentDesignpart();
		// check, if a designpart is set
		if (dp == null) {
			System.out.println("No designpart set.");
			return;
		}
		// A failure in creating or adding is reported with the designpart id and the exception
		// message, without a stack trace.
		try {
			dp.addSubdesignpart(master.getDataManager().createSubdesignpart(args[0], dp.getDesignpartInfo()));
			System.out.println(new StringBuffer(128).append("Subdesignpart \"").
				append(args[0]).append("\" has been set on designpart \"").
				append(dp.getDesignpartInfo().getId()).append("\"."));
		} catch (Exception ex) {
			System.out.println(new StringBuffer(128).append("Exception caught while setting subdesignpart \"").
				append(args[0]).append("\" on designpart \"").
				append(dp.getDesignpartInfo().getId()).append("\": ").append(ex.getMessage()));
		}
	}
}
