/*
 * Lists the sequences that reference the interface's current CSS declaration parameter, one line
 * per referencing sequence. It reads the current parameter from the shared
 * CommandLineUserInterface state, asks it for its referencing sequences, and prints everything in
 * a single block.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationSequence;

public class UserCommandGetReferencingSequencesForParameter extends UserCommand {
    public UserCommandGetReferencingSequencesForParameter (CommandLineUserInterface c) {
    	super("getrefsforparameter", "Returns all references to the current parameter.", c);
    }

    void execute (String[] args) {
        IPortalCssDeclarationParameter p = c.getCurrentCssDeclarationParameter();
        // The command needs a current parameter to be selected first, so without one it prints a
        // notice and does nothing else.
        if (p == null) {
        	System.out.println("No current parameter set.");
        	return;
        }

        IPortalCssDeclarationSequence[] references;
        try {
    	  references = p.getAllReferencingSequences();
        } catch (Exception ex) {
            System.out.println("Exception caught: " + ex.getMessage());
            references = new IPortalCssDeclarationSequence[0];
        }
        StringBuffer sb = new StringBuffer(1024);
        String lineSeparator = System.getProperty("line.separator");

        if (references.length == 0) {
        	sb.append("No references found.");
        } else {
        	sb.append("Number of references: ");
        	sb.append(references.length);
        	sb.append(lineSeparator);
        	// Each entry is written as "seqId (Browser: browserId, Designpart: designpartId)" and
        	// ends with the platform line separator.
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
