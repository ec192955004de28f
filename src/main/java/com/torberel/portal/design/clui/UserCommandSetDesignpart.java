/*
 * Makes a designpart current for later commands, looked up through the data manager by the id in
 * the first argument. A null result is reported as not found and leaves the current designpart as
 * it was.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignpart;

/**
 * User Command that sets the current designpart
 *
 */
public class UserCommandSetDesignpart extends UserCommand
{

    public UserCommandSetDesignpart(final CommandLineUserInterface c)
    {
        super("setdesignpart", "Sets the design part that is used for further actions.", c);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.design.clui.UserCommand#execute(java.lang.String[])
     */
    void execute(final String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("No designpartid specified.");
            return;
        }
        final IPortalDesignpart designpart = c.getDataManager().getDesignpart(args[0]);
        if (designpart == null)
        {
            System.out.println(new StringBuffer().append("No designpart with id \"").append(args[0]).append("\" found.").toString());
            return;
        }
        c.setCurrentDesignpart(designpart);
        // The printed id comes from the stored designpart's info, so it shows what was actually
        // stored.
        System.out.println(new StringBuffer().append("Designpart \"").append(c.getCurrentDesignpart().getDesignpartInfo().getId())
                .append("\" will be used for further operations.").toString());
    }

}
