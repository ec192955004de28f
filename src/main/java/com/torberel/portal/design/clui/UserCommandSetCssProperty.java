/*
 * Sets the CSS property of the current parameter to the first argument. With no argument it prints
 * a message and changes nothing.
 */
package com.torberel.portal.design.clui;

/**
 * Command that sets the css property for the current parameter
 */
public class UserCommandSetCssProperty extends UserCommand
{

    public UserCommandSetCssProperty(final CommandLineUserInterface c)
    {
        super("cprop", "Changes the css property of the current parameter.", c);
    }

    void execute(final String[] args)
    {
        // Extra arguments after the first are ignored.
        if (args.length == 0)
        {
            System.out.println("No css property specified.");
            return;
        }
        c.getCurrentCssDeclarationParameter().setCssProperty(args[0]);
        System.out.println("New css property has been set.");

    }

}
