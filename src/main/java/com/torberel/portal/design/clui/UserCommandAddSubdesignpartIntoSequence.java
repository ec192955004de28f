/*
 * Creates a subdesignpart from its id for the designpart that owns the current sequence, adds it
 * to that sequence, and reports the browser section and designpart it went into.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;
import com.torberel.portal.design.SubdesignpartIsNotRecognizedByDesignpartException;

public class UserCommandAddSubdesignpartIntoSequence extends UserCommand {
	public UserCommandAddSubdesignpartIntoSequence(CommandLineUserInterface master) {
		super("addsubdesignpartintosequence", "Insers a subdesignpart into the current sequence.", master);
	}
	
	void execute(String [] args) {
		if (args.length == 0) {
			System.out.println("No subdesignpart specified.");
			return;
		}
		IPortalCssDeclarationSequence seq = master.getCurrentSequence();
		// check, if a sequence is set
		if (seq == null) {
			System.out.println("No sequence set.");
			return;
		}
		try {
			// The subdesignpart is built for the sequence's own designpart, not for the shell's
			// current designpart, so the two selections may differ.
			seq.addSubdesignpart(master.getDataManager().createSubdesignpart(args[0], seq.getDesignpart().getDesignpartInfo()));
			System.out.println(new StringBuffer(128).append("Subdesignpart \"").
				append(args[0]).append("\" has been inserted into sequence \"").
				append(seq.getId()).append("\" in browser section \"").
				append(seq.getBrowserDescriptor().getId()).append("\" and designpart \"").
				append(seq.getDesignpart().getDesignpartInfo().getId()).append("\"."));
		} catch (SubdesignpartIsNotRecognizedByDesignpartException ex) {
			// Handled ahead of the general catch, so a subdesignpart the designpart rejects gets
			// its own message.
			System.out.println(new StringBuffer(128).append("Subdesignpart \"").
				append(args[0]).append("\" is not recognized by designpart \"").
				append(seq.getDesignpart().getDesignpartInfo().getId()).append("\" and can not be inserted."));
		} catch (Exception ex) {
			// Any other failure prints the sequence, browser section and designpart ids together
			// with the exception message.
			System.out.println(new StringBuffer(128).append("Exception caught while inserting subdesignpart \"").
				append(args[0]).append("\" into sequence \"").
				append(seq.getId()).append("\" in browser section \"").
				append(seq.getBrowserDescriptor().getId()).append("\" and designpart \"").
				append(seq.getDesignpart().getDesignpartInfo().getId()).append("\": ").
				append(ex.getMessage()));
		}
	}
}
