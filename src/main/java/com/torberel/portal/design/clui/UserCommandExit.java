/*
 * Ends the interface after checking the data manager for unsaved work. Designs, designparts, their
 * designpart infos and the parameter pool are each asked for hasModified. If anything is modified,
 * the changes are listed by group and the method returns without stopping; otherwise c.stop() is
 * called and a farewell line is printed. Passing true as the first argument bypasses the whole
 * check.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignpart;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class UserCommandExit extends UserCommand {
	UserCommandExit(CommandLineUserInterface _c) {
		super("exit", "exits this program.", _c);
	}

	void execute(String[] args) {
		// HashSets hold each modified object once, even if it appears in the arrays more than
		// once, and their iteration order, which is the order in which items are listed, is
		// unspecified.
		Set modifiedDesigns = new HashSet(8);
		Set modifiedDesignparts = new HashSet(8);
		Set modifiedDesignpartInfos = new HashSet(8);

		// option true skips the check for unsaved data
		if (args.length == 0 || !Boolean.valueOf(args[0]).booleanValue()) {
			IPortalDesignInfo[] designs = c.getDataManager().getDesignInfos();
			IPortalDesignpart[] designparts = c.getDataManager().getDesignparts();
			boolean parameterPoolModified = c.getDataManager().getDesignParameterPool().hasModified();

			for (int i = designs.length - 1; i >= 0; i--) {
				if (designs[i].hasModified()) {
					modifiedDesigns.add(designs[i]);
				}
			}

			for (int i = designparts.length - 1; i >= 0; i--) {
				if (designparts[i].hasModified()) {
					modifiedDesignparts.add(designparts[i]);
				}
			}

			// Modified designpart infos are collected; they block the exit and are listed like
			// the other changes.
			for (int i = designparts.length - 1; i >= 0; i--) {
				if (designparts[i].getDesignpartInfo().hasModified()) {
					modifiedDesignpartInfos.add(designparts[i].getDesignpartInfo());
				}
			}

			// A modified designpart info on its own also blocks the exit.
			if (modifiedDesigns.size() != 0
					|| modifiedDesignparts.size() != 0
					|| modifiedDesignpartInfos.size() != 0
					|| parameterPoolModified) {
				System.out.println("Unsaved data: exit anyway with option true");

				System.out.println("  designs:");
				for (Iterator it = modifiedDesigns.iterator(); it.hasNext();) {
					System.out.println("    " + ((IPortalDesignInfo) it.next()).getId());
				}

				// Designparts are listed by the id of their designpart info, because that is where
				// this code reads an id from.
				System.out.println("  designparts:");
				for (Iterator it = modifiedDesignparts.iterator(); it.hasNext();) {
					System.out.println("    " + ((IPortalDesignpart) it.next()).getDesignpartInfo().getId());
				}

				System.out.println("  designpartinfos:");
				for (Iterator it = modifiedDesignpartInfos.iterator(); it.hasNext();) {
					System.out.println("    " + ((IPortalDesignPartInfo) it.next()).getId());
				}
				
				if (parameterPoolModified) {
					System.out.println("ParameterPool has modified.");
				}

				// Returning here skips c.stop(), so the interface stays active.
				return;
			}
		}
			
		c.stop();
		System.out.println(
			"Thank you for using the command line user interface of the portal design service.");
	}

	void displayHelp() {
		System.out.println("Exits this program. Use -nosave for exiting without saving data.");
	}
}
