/*
 * Removes one CSS declaration from the current sequence by its index, after checking that an index
 * was given and that a sequence is set.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.PortalDesignException;

public class UserCommandDeleteCssDeclaration extends UserCommand {
	public UserCommandDeleteCssDeclaration(CommandLineUserInterface master) {
		super("delcssdecl", "Deletes a css declaration form the current css declaration sequence.", master);
	}

	void execute(String [] args) {

		IPortalCssDeclarationSequence seq = master.getCurrentSequence();

		if (args.length == 0) {
			System.out.println("No index specified. Which css declaration item should be deleted ?");
			return;
		}
		if (seq == null) {
			System.out.println("No current sequence set. Unable to delete css declaration item.");
			return;
		}
		int index = -1;
		try {
			// Integer.valueOf is unboxed to int; a non-number such as "x" stops here, while a
			// negative number is passed on.
			index = Integer.valueOf(args[0]);
		} catch (NumberFormatException ex) {
			System.out.println(args[0] + " is not an valid index.");
			return;
		}

		try {
			// Range checks are left to the sequence, and its PortalDesignException message is
			// printed as it is.
			seq.deleteCssDeclaration(index);
			System.out.println("Entry at position \"" + index + "\" has been removed from sequence.");
		} catch (PortalDesignException ex) {
			System.out.println(ex.getMessage());
		}
	}
}
