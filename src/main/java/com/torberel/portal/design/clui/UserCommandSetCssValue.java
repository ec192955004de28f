/*
 * Sets the current parameter's CSS value for the current design from the first argument, using an
 * empty string when none is given. Both a current design and a current parameter are required. The
 * command reports when the parameter refuses because a default value already exists.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.DefaultValueExistsException;

/**
 * User command that can be used to set the css value of a certain parameter
 */
public class UserCommandSetCssValue extends UserCommand
{

    public UserCommandSetCssValue(final CommandLineUserInterface c)
    {
        super("cval", "Changes the css value of a parameter for a certain design.", c);
    }

    void execute(String[] args)
    {
        // With no argument the value becomes "", so the command passes an empty value instead of
        // failing on the array.
        if (args.length == 0)
        {
            args = new String[1];
            args[0] = "";
        }
        try
        {

            if (c.getCurrentDesignInfo() == null)
            {
                System.out.println("No current design set. Unable to change value.");
                return;
            }
            if (c.getCurrentCssDeclarationParameter() == null)
            {
                System.out.println("No current parameter set. Unable to change value.");
                return;
            }

            // The current design chooses which design's value is changed.
            c.getCurrentCssDeclarationParameter().setCssValue(c.getCurrentDesignInfo(), args[0]);

            System.out.println("New css value has been set");
        }
        catch (final DefaultValueExistsException dvee)
        {
            System.out.println("There is a default value defined for this parameter. Cannot set design specific value if default value is set.");
        }
        catch (final RuntimeException ex)
        {
            // Other runtime exceptions print a one-line message and then the full stack trace.
            System.out.println(new StringBuffer().append("Exception caught while setting css value: ").append(ex).toString());
            ex.printStackTrace();

        }
    }

}
