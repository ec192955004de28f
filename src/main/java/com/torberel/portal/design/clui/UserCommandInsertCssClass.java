/*
 * Adds a new CSS class, meaning a declaration sequence, to the current browser section of the
 * current designpart. It checks the browser, then the designpart, then the id, and reports the
 * first one that is missing. An optional second argument gives the insertion index.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.SequenceAlreadyContainedException;

public class UserCommandInsertCssClass extends UserCommand {
	public UserCommandInsertCssClass (CommandLineUserInterface c) {
		super("inscssclass", "inserts a new css class into the current browser section of the current designpart.", c);
	}

	void execute (String[] args) {
		if (c.getCurrentBrowser() == null) {
			System.out.println("No current browser set.");
			return;
		}

		if (c.getCurrentDesignpart() == null) {
			System.out.println("No current designpart set.");
			return;
		}

		if (args.length == 0) {
			System.out.println("No id specified.");
			return;
		}

		try {
			if (args.length == 1) {
				// Only the id was specified, so the new sequence is added without an index
				c.getCurrentDesignpart().addCssDeclarationSequence(c.getCurrentBrowser(), args[0]);
			} else {
				// If the index is not a number, a message is printed but the insertion still goes
				// ahead with -1. For example, "inscssclass foo abc" prints "abc is not an
				// integer." and then calls the indexed overload with -1.
				int index = -1;
				try {
					index = Integer.parseInt(args[1]);
				} catch (NumberFormatException ex) {
					System.out.println(args[1] + " is not an integer.");
				}
				c.getCurrentDesignpart().addCssDeclarationSequence(c.getCurrentBrowser(), args[0], index);
			}
		} catch (SequenceAlreadyContainedException ex) {
			System.out.println(ex.getMessage());
			return;
		}
	}
}
