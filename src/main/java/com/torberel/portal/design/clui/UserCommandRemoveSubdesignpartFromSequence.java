/*
 * Removes a named subdesignpart from the current CSS declaration sequence and reports the outcome.
 * The subdesignpart is built through the data manager from the first argument and the designpart
 * info of the sequence's own designpart, then given to the sequence's removeSubdesignpart.
 * Success, refusal and exceptions each print a message naming the sequence id, its browser section
 * and its designpart.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationSequence;

/**
 * User Command which removes a certain subdesignpart from the current sequence (if possible).
 */
public class UserCommandRemoveSubdesignpartFromSequence extends UserCommand
{
    public UserCommandRemoveSubdesignpartFromSequence(final CommandLineUserInterface c)
    {
        super("removesubdesignpartfromsequence", "Removes a subdesignpart from the current sequence.", c);
    }

    void execute(final String[] args)
    {
        // Only the first argument names the subdesignpart; further arguments are ignored.
        if (args.length == 0)
        {
            System.out.println("No subdesignpart specified.");
            return;
        }

        final IPortalCssDeclarationSequence seq = c.getCurrentSequence();
        if (seq == null)
        {
            System.out.println("No current sequence set.");
            return;
        }

        try
        {
            // The designpart comes from the sequence, not from the current designpart set by
            // another command, so the two need not be the same.
            if (seq.removeSubdesignpart(c.getDataManager().createSubdesignpart(args[0], seq.getDesignpart().getDesignpartInfo())))
            {
                System.out.println(new StringBuffer(128).append("Subdesignpart \"").append(args[0]).append(
                    "\" has been removed from sequence \"").append(seq.getId()).append("\" in browsersection \"").append(
                    seq.getBrowserDescriptor().getId()).append("\" and designpart \"").append(
                    seq.getDesignpart().getDesignpartInfo().getId()).append("\"."));
            }
            else
            {
                // A false result means the sequence declined the removal without throwing, and the
                // message says so.
                System.out.println(new StringBuffer(128).append("Subdesignpart \"").append(args[0]).append(
                    "\" cannot been removed from sequence \"").append(seq.getId()).append("\" in browsersection \"").append(
                    seq.getBrowserDescriptor().getId()).append("\" and designpart \"").append(
                    seq.getDesignpart().getDesignpartInfo().getId()).append("\"."));
            }
        }
        catch (final Exception ex)
        {
            System.out.println(new StringBuffer(128).append("Exception caught while removing subdesignpart \"").append(args[0]).append(
                "\" from sequence \"").append(seq.getId()).append("\" in browsersection \"").append(
                seq.getBrowserDescriptor().getId()).append("\" and designpart \"").append(
                seq.getDesignpart().getDesignpartInfo().getId()).append("\": ").append(ex.getMessage()));
        }
    }

}
