/*
 * Removes a named subdesignpart from the current designpart and prints whether it worked. The name
 * comes from the first argument. A subdesignpart object for it is built through the data manager
 * against the current designpart's info and then passed to removeSubdesignpart. A false return and
 * a SubdesignpartIsUsedException print separate messages, and any other exception is printed with
 * its message.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.SubdesignpartIsUsedException;

/**
 * User command which removes a Subdesignpart from the current designpart. If the Subdesignpart is used,
 * an according error message is displayed.
 */
public class UserCommandRemoveSubdesignpartFromDesignpart extends UserCommand
{

    public UserCommandRemoveSubdesignpartFromDesignpart(final CommandLineUserInterface c)
    {
        super("removesubdesignpartfromdesignpart", "Removes a new subdesignpart from the current designpart.", c);
    }

    void execute(final String[] args)
    {
        // Only the first argument is used; extra arguments are ignored.
        if (args.length == 0)
        {
            System.out.println("No subdesignpart specified.");
            return;
        }

        final IPortalDesignpart dp = c.getCurrentDesignpart();
        if (dp == null)
        {
            System.out.println("No current designpart set.");
            return;
        }

        try
        {
            // A new subdesignpart object is built from the name and the designpart info and passed
            // for removal; the boolean result chooses which message is printed.
            if (dp.removeSubdesignpart(c.getDataManager().createSubdesignpart(args[0], dp.getDesignpartInfo())))
            {
                // println receives the StringBuffer itself and prints its text.
                System.out.println(new StringBuffer(128).append("Subdesignpart \"").append(args[0]).append(
                    "\" has been removed from designpart \"").append(dp.getDesignpartInfo().getId()).append(
                    "\"."));
            }
            else
            {
                System.out.println(new StringBuffer(128).append("Subdesignpart \"").append(args[0]).append(
                    "\" could not be removed from designpart \"").append(dp.getDesignpartInfo().getId()).append(
                    "\"."));
            }
        }
        catch (final SubdesignpartIsUsedException ex)
        {
            // This catch must precede the general Exception catch, because the broader one would
            // otherwise take every exception, including this one.
            System.out.println(new StringBuffer(128).append("Subdesignpart \"").append(args[0]).append(
                "\" is used by at least one css declaration sequence and can not be removed."));
        }
        catch (final Exception ex)
        {
            System.out.println(new StringBuffer(128).append("Exception caught while removing subdesignpart \"").append(args[0]).append(
                "\" from designpart \"").append(dp.getDesignpartInfo().getId()).append("\": ").append(ex.getMessage()));
        }
    }

}
