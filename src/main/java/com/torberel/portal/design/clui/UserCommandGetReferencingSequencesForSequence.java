/*
 * Lists the sequences that reference the interface's current CSS declaration sequence. It uses the
 * same steps and line format as the parameter variant, but its header also names the queried
 * sequence, for example: Number of references for sequence "main" : 2.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;

public class UserCommandGetReferencingSequencesForSequence extends UserCommand {
    public UserCommandGetReferencingSequencesForSequence (CommandLineUserInterface c) {
    	super("getrefsforsequence", "Returns all references to the current sequence.", c);
    }

    void execute (String[] args) {
        IPortalCssDeclarationSequence seq = c.getCurrentSequence();
        // A current sequence must be selected first, so without one the command only prints a
        // notice.
        if (seq == null) {
        	System.out.println("No current sequence set.");
        	return;
        }

        IPortalCssDeclarationSequence[] references;
        try {
    	  references = seq.getAllReferencingSequences();
        } catch (Exception ex) {
            System.out.println("Exception caught: " + ex.getMessage());
            references = new IPortalCssDeclarationSequence[0];
        }
        StringBuffer sb = new StringBuffer(1024);
        String lineSeparator = System.getProperty("line.separator");

        if (references.length == 0) {
        	sb.append("No references found.");
        } else {
        	sb.append("Number of references for sequence \"");
        	sb.append(seq.getId());
        	sb.append("\" : ");
        	sb.append(references.length);
        	sb.append(lineSeparator);
        	// Each line gives the referencing sequence id, followed by the id of its browser
        	// descriptor and the id of its designpart's info.
        	for (int i=0; i < references.length; i++) {
        		sb.append(references[i].getId());
        		sb.append(" (Browser: ");
        		sb.append(references[i].getBrowserDescriptor().getId());
        		sb.append(", Designpart: ");
        		sb.append(references[i].getDesignpart().getDesignpartInfo().getId());
        		sb.append(")");
        		sb.append(lineSeparator);
        	}
        }

        System.out.println(sb.toString());
    }
}
