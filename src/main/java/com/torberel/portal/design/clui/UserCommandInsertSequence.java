/*
 * Inserts another sequence, looked up by id in the current designpart's current browser section,
 * into the current sequence. It checks the sequence, then the designpart, then the browser, then
 * the id argument, and stops at the first one that is missing.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.PortalDesignException;

public class UserCommandInsertSequence extends UserCommand {
	public UserCommandInsertSequence (CommandLineUserInterface c) {
		super("insertsequence", "Inserts an other css declaration sequence into the current css declaration sequence.", c);
	}

	void execute (String[] args) {

		c.getDataManager();
		IPortalCssDeclarationSequence seq = c.getCurrentSequence();
		IBrowserDescriptor b = c.getCurrentBrowser();
		IPortalDesignpart dp = c.getCurrentDesignpart();

		if (seq == null) {
			System.out.println("No current css declaration sequence set.");
			return;
		}

		if (dp == null) {
			System.out.println("No current designpart set.");
			return;
		}

		if (b == null) {
			System.out.println("No current browser set.");
			return;
		}

		if (args.length == 0) {
			System.out.println("No css declaration sequence set.");
			return;
		}

		int index = -1;
		// An optional second argument gives the index, and it stays -1 when it is absent.
		if (args.length >= 2) {
			try {
				index = Integer.parseInt(args[1]);
			} catch (NumberFormatException ex) {
				// A non-integer index is not printed as a message like the other problems. It
				// aborts the command with a PortalDesignException that wraps the parse error.
				throw new PortalDesignException("Parsing of integer parameter failed ! " + ex.getMessage(), ex);
			}
		}

		// The sequence to insert must belong to the same designpart and browser as the current
		// selection, and an unknown id is reported and nothing is inserted.
		IPortalCssDeclarationSequence insseq = dp.getCssDeclarationSequence(b, args[0], true);
		if (insseq == null) {
			System.out.println("Sequence \"" + args[0] + "\" not found.");
			return;
		}

		try {
			// Unlike the other insert commands, this one always calls the indexed add and passes
			// -1 through unchanged when no index was given.
			seq.add(insseq, index);
			System.out.println("Sequence \"" + insseq.getId() + "\" inserted into sequence \"" + seq.getId() + "\".");
		} catch (PortalDesignException ex) {
			System.out.println(ex.getMessage());
		}

	}
}
