/*
 * Inserts the current CSS declaration parameter into the current sequence, either at an optional
 * index or at the end. Both must already be selected in the interface.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.PortalDesignException;

public class UserCommandInsertDesignParameter extends UserCommand {

	public UserCommandInsertDesignParameter (CommandLineUserInterface c) {
		super("insertdesignparameter", "Insert the current design parameter into the current css declaration sequence.", c);
	}

	void execute (String[] args) {

		IPortalCssDeclarationParameter param = c.getCurrentCssDeclarationParameter();
		IPortalCssDeclarationSequence seq = c.getCurrentSequence();

		if (param == null) {
			System.out.println("No current css declaration parameter set.");
			return;
		}

		if (seq == null) {
			System.out.println("No css sequence set.");
			return;
		}

		// The index stays -1 when it is missing or not a number, and the message tells the user
		// that the parameter will be appended.
		int index = -1;
		if (args.length > 0) {
			try {
				index = Integer.parseInt(args[0]);
			} catch (NumberFormatException ex) {
				System.out.println(args[0] + " is no valid index. Inserting at the end of the sequences.");
			}
		}
		try {
			// Only indexes above zero use the indexed add, so 0 also appends.
			if (index > 0) {
				seq.add(param, index);
			} else {
				seq.add(param);
			}
		} catch (PortalDesignException ex) {
			System.out.println(ex.getMessage());
		}
	}
}
