/*
 * Renames the current designpart by setting the name on its designpart info. It needs exactly one
 * argument and a current designpart. The new name is read back for the confirmation, and any
 * exception prints its message and stack trace.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignpart;

/**
 * User command that changes the name of the current designpart.
 *
 */
public class UserCommandSetDesignpartName extends UserCommand
{

    UserCommandSetDesignpartName(final CommandLineUserInterface c)
    {
        super("setdpname", "set the name of the current designpart.", c);
    }

    void execute(final String[] args)
    {
        // Zero arguments and more than one argument both print the usage line.
        if (args.length != 1)
        {
            System.out.println("Usage: designpartname");
            return;
        }

        final IPortalDesignpart dp = c.getCurrentDesignpart();
        if (dp == null)
        {
            System.out.println("No designpart set.");
            return;
        }

        try
        {
            dp.getDesignpartInfo().setName(args[0]);
            System.out.println(new StringBuffer().append("Designpartname has been set to \"").append(dp.getDesignpartInfo().getName()).
                append("\".").toString());
        }
        catch (final Exception ex)
        {
            System.out.println(new StringBuffer().append("Exception caught while setting designpart: ").append(ex.getMessage()).
                toString());
            ex.printStackTrace();
        }
    }

}
