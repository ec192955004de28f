/*
 * Lists the subdesignpart ids of the sequence currently selected in the command line interface,
 * under a heading with the sequence, browser section and designpart ids. The whole text is built
 * in one buffer and printed at once. Any exception from these lookups is reported as a single line
 * naming the sequence and does not propagate.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalSubdesignpart;

public class UserCommandDisplaySubdesignpartsForSequence extends UserCommand {
public UserCommandDisplaySubdesignpartsForSequence(CommandLineUserInterface c) {
	super("displaysubdesignpartsforsequence", "Displays all subdesignparts from the current designpart.", c);
}

void execute(String[] args) {
	IPortalCssDeclarationSequence seq = c.getCurrentSequence();

	// Without a current sequence there is nothing to read, and every line below dereferences seq.
	if (seq == null) {
		System.out.println("No sequence set.");
		return;
	}

	try {
		IPortalSubdesignpart[] subdesignparts = seq.getSubdesignparts();
		StringBuffer sb = new StringBuffer(128);
		String NEWLINE = System.getProperty("line.separator");

		if (subdesignparts.length == 0) {
			sb
					.append("No subdesignparts available for sequence \"")
					.append(seq.getId())
					.append("\" in browsersection \"")
					.append(seq.getBrowserDescriptor().getId())
					.append("\" and designpart \"")
					.append(seq.getDesignpart().getDesignpartInfo().getId())
					.append("\".")
					.append(NEWLINE);
		} else {
			sb 
					.append("The following subdesignparts are available for sequence \"")
					.append(seq.getId())
					.append("\" in browsersection \"")
					.append(seq.getBrowserDescriptor().getId())
					.append("\" and designpart \"")
					.append(seq.getDesignpart().getDesignpartInfo().getId())
					.append("\": ")
					.append(NEWLINE);

			// Walks the array from its last element down, so the ids print in reverse array order:
			// for parts a, b, c the output is c, b, a, each indented by four spaces.
			for (int i = subdesignparts.length - 1; i >= 0; i--) {
				sb.append("    ").append(subdesignparts[i].getId()).append(NEWLINE);
			}
		}

		System.out.println(sb);
	} catch (Exception ex) {
		System.out.println(
			"Exception caught while displaying subdesignparts for sequence \""
				+ seq.getId()
				+ "\": "
				+ ex.getMessage());
	}
}
}
