/*
 * Sets the important flag of the current parameter from a single argument and prints the flag read
 * back from the parameter. Boolean.valueOf turns "true" in any letter case into true and every
 * other text into false, so "yes" clears the flag.
 */
package com.torberel.portal.design.clui;

/**
 * User command sets the important flag of the current parameter
 */
public class UserCommandSetImportantFlag extends UserCommand
{

    UserCommandSetImportantFlag(final CommandLineUserInterface c)
    {
        super("setImportant", "Sets the important flag for the current parameter.", c);
    }

    void execute(final String[] args)
    {
        // Exactly one argument is required; its text alone decides the new flag value.
        if (args.length != 1)
        {
            System.out.println("Usage: true|false");
            return;
        }

        if (c.getCurrentCssDeclarationParameter() == null)
        {
            System.out.println("No current cssDeclarationParameter has been set.");
            return;
        }

        try
        {
            c.getCurrentCssDeclarationParameter().setImportant(Boolean.valueOf(args[0]).booleanValue());
            System.out.println(new StringBuffer().append("Important flag has been set to \"").append(
                c.getCurrentCssDeclarationParameter().isImportant()).append("\".").toString());
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Exception caught while setting important flag: ").append(ex).toString());
        }

    }

}
