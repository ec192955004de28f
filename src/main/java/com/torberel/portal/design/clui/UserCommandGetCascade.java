/*
 * Prints the cascade of the current sequence within the current designpart. It first checks that a
 * designpart, browser, design and sequence are all selected, then asks the designpart for the
 * cascade of the sequence. For each sequence in the cascade it prints a header line with the
 * sequence and browser ids, followed by that sequence's declarations through
 * UserCommandDisplayCssDeclarations.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignpart;

public class UserCommandGetCascade extends UserCommand {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public UserCommandGetCascade(CommandLineUserInterface c) {
		super("getcascade", "Returns the cascade of the specified parameter.", c);
	}

	void execute(String[] args) {
		c.getDataManager();

		IPortalDesignpart designpart = c.getCurrentDesignpart();

		if (designpart == null) {
			System.out.println("No designpart set.");
			return;
		}

		IBrowserDescriptor browser = c.getCurrentBrowser();

		if (browser == null) {
			System.out.println("No current browser set.");
			return;
		}

		IPortalDesignInfo design = c.getCurrentDesignInfo();

		if (design == null) {
			System.out.println("No current design set.");
			return;
		}

		IPortalCssDeclarationSequence seq = c.getCurrentSequence();

		if (seq == null) {
			System.out.println("No current sequence set.");
			return;
		}

		IPortalCssDeclarationSequence[] cascade = designpart.getCascade(seq);

		// Entries print in the order getCascade returns them; an empty cascade prints nothing at
		// all.
		for (int i = 0; i < cascade.length; i++) {
			StringBuffer sb = new StringBuffer(512);

			sb.append("***** ");
			sb.append(cascade[i].getId());
			sb.append("/");
			sb.append(cascade[i].getBrowserDescriptor().getId());
			sb.append(": ");
			System.out.println(sb.toString());

			// A new display command is created for each entry and is given the sequence object
			// directly rather than string arguments.
			new UserCommandDisplayCssDeclarations(c).execute(cascade[i]);
		}
	}
}
