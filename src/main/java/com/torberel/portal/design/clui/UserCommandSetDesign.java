/*
 * Makes a design current for later commands when the first argument exactly matches one of the
 * data manager's design ids. The matching id is turned into a design info object through
 * getDesignInfo and stored. No match leaves the current design unchanged and prints that it does
 * not exist.
 */
package com.torberel.portal.design.clui;

/**
 * User Command that sets a certain design as the current design
 */
public class UserCommandSetDesign extends UserCommand
{

    public UserCommandSetDesign(final CommandLineUserInterface c)
    {
        super("setdesign", "Sets the design that is used for further operations.", c);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.design.clui.UserCommand#execute(java.lang.String[])
     */
    void execute(final String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("No design specified.");
            return;
        }
        boolean found = false;
        final String[] designIds = c.getDataManager().getDesignIds();
        for (int i = 0; i < designIds.length; i++)
        {
            if (designIds[i].equals(args[0]))
            {
                c.setCurrentDesign(c.getDataManager().getDesignInfo(designIds[i]));
                found = true;
                break;
            }
        }

        if (found)
        {
            // The confirmation reads the id back from the stored design info, not from the
            // argument.
            System.out.println(new StringBuffer().append("Design \"").append(c.getCurrentDesignInfo().getId())
                    .append("\" will be used for further operations.").toString());
        }
        else
        {
            System.out.println(new StringBuffer().append("Design \"").append(args[0]).append("\" does not exist.").toString());
        }
    }

}
