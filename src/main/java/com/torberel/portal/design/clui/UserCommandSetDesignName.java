/*
 * Renames the current design to the single argument given. Exactly one argument and a current
 * design are required. The confirmation prints the name read back from the design after setName,
 * and runtime exceptions from setName print their message.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalDesignInfo;

/**
 * User Command that changes the design name of the current design.
 */
public class UserCommandSetDesignName extends UserCommand
{

    UserCommandSetDesignName(final CommandLineUserInterface c)
    {
        super("setdesignname", "set the name of the current design.", c);
    }

    void execute(final String[] args)
    {
        // Zero arguments and several arguments both print the same message.
        if (args.length != 1)
        {
            System.out.println("No design name specified.");
            return;
        }

        final IPortalDesignInfo design = c.getCurrentDesignInfo();
        if (design == null)
        {
            System.out.println("No design has been set.");
            return;
        }

        try
        {
            design.setName(args[0]);
            System.out.println(new StringBuffer().append("New designname has been set: \"").append(design.getName()).append(
                "\".").toString());
        }
        catch (final RuntimeException re)
        {
            System.out.println(new StringBuffer().append("Exception caught while setting designname: ").append(re.getMessage()).
                toString());
        }

    }

}
