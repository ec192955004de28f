/*
 * Prints, one per line, the ids of the sequences that the current designpart returns for the
 * current browser. Only a current designpart is required. The current browser is passed along with
 * false to getCssDeclarationSequences.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;

public class UserCommandDisplaySequenceIds
	extends UserCommand
{

	public UserCommandDisplaySequenceIds(CommandLineUserInterface c) {
		super("displayseqids", "Displays the sequence ids of the current designpart and of the current browser.", c);
	}


	void execute(String[] args) {
		if (c.getCurrentDesignpart() == null) {
			System.out.println("No current designpart set.");
			return;
		}
		IPortalCssDeclarationSequence[] seq = c.getCurrentDesignpart().getCssDeclarationSequences(c.getCurrentBrowser(), false);
		for (int i = 0 ; i < seq.length ; i++) {
			System.out.println(seq[i].getId());
		}
	}
}
