/*
 * Saves all data through the data manager and prints how long the save call took, measured in
 * wall-clock milliseconds around it.
 */
package com.torberel.portal.design.clui;

/**
 * This command saves all the data
 */
public class UserCommandSave extends UserCommand
{

    UserCommandSave(final CommandLineUserInterface c)
    {
        super("save", "Saves all data.", c);
    }

    void execute(final String[] args)
    {
        final long start = System.currentTimeMillis();
        c.getDataManager().save();
        System.out.println(new StringBuffer().append("Data saved in ").append(System.currentTimeMillis() - start).
            append(" milliseconds.").toString());
    }

}
