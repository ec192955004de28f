/*
 * Creates a new design by copying the current design, which acts as a template, under a new id and
 * with a name built from the remaining arguments.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignInfo;

public class UserCommandInsertDesign extends UserCommand {

	public UserCommandInsertDesign (CommandLineUserInterface c) {
		super("insertdesign", "Inserts a new Design.", c);
	}

	void execute (String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: newDesignId newDesignName");
			return;
		}

		if (c.getCurrentDesignInfo() == null) {
			System.out.println("No current design set. The current design is used as template for the new design.");
			return;
		}

		// The command refuses an id that the data manager already resolves to a design.
		if (c.getDataManager().getDesign(args[0]) != null) {
			System.out.println("Design \"" + args[0] + "\" alread exists.");
			return;
		}

		StringBuffer sb = new StringBuffer(32);
		// The name words are joined, each followed by a space, so "insertdesign d2 My Design"
		// gives the name "My Design " with a trailing space.
		for (int i=1; i < args.length; i++) {
			sb.append(args[i]);
			sb.append(" ");
		}

		IPortalDesignInfo newDesign = c.getDataManager().copyDesign(c.getCurrentDesignInfo(), args[0], sb.toString());
		// The same joined name is given to copyDesign and set again on the returned design info.
		newDesign.setName(sb.toString());

		System.out.println("New design \"" + newDesign.getId() + "\" has been inserted.");
	}
}
