/*
 * Sets the editability level of the current parameter from a level name. The name is checked
 * first: an UNKNOWN result from EditabilityLevel.parse counts as invalid unless the argument
 * itself is UNKNOWN's name, ignoring case. Invalid input or a wrong argument count shows the usage
 * with all level names.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.EditabilityLevel;
import com.torberel.portal.design.IPortalCssDeclarationParameter;

/**
 * User Command that sets the editability flag on the current parameter
 */
public class UserCommandSetEditability extends UserCommand
{

    UserCommandSetEditability(final CommandLineUserInterface c)
    {
        super("setedit", "Sets the current parameters editability flag.", c);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.design.clui.UserCommand#execute(java.lang.String[])
     */
    void execute(final String[] args)
    {
        if (args.length != 1)
        {
            displayUsage();
            return;
        }
        else
        {
            /* Check for correctness of the parameters */
            if ((!args[0].equalsIgnoreCase(EditabilityLevel.UNKNOWN.getName())) &&
                (EditabilityLevel.parse(args[0]) == EditabilityLevel.UNKNOWN))
            {
                // Reached when parse returns UNKNOWN for an argument that is not UNKNOWN's own
                // name, for example a misspelt level; "unknown" in any case passes the check.
                displayUsage();
                return;
            }
        }

        try
        {
            final IPortalCssDeclarationParameter param = c.getCurrentCssDeclarationParameter();
            if (param == null)
            {
                System.out.println("No parameter has been set.");
                return;
            }
            /* Set the new editability level. */
            param.setEditabilityLevel(EditabilityLevel.parse(args[0]));

            System.out.println(new StringBuffer().append("EditabilityLevel has been set to \"").append(
                param.getEditabilityLevel().getName()).append("\".").toString());
        }
        catch (final Exception ex)
        {
            // Failures go to standard error, unlike the other messages of this command, which go
            // to standard output.
            System.err.println(new StringBuffer().append("Exception caught while setting editability level: ").append(ex).toString());
            ex.getMessage();
        }
    }

    /**
     * Displays some usage information
     */
    private void displayUsage()
    {
        System.out.println("Please provide a valid editability level.");
        final EditabilityLevel levels[] = EditabilityLevel.getLevels();
        // Level names are printed from the last element of getLevels back to the first, each
        // indented by two spaces.
        int i = levels.length;
        while (--i >= 0)
            System.out.println(new StringBuffer().append("  ").append(levels[i].getName()).toString());
    }

}
