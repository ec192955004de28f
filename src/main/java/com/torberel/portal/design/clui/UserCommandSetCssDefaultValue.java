/*
 * Sets the default CSS value of the current parameter from the first argument, or to an empty
 * string when no argument is given. Refusals from the parameter are reported separately. A
 * design-specific value blocks a default, and a DuplicatePathException lists the image parameters
 * that share the same path.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.DesignSpecificValueExistsException;
import com.torberel.portal.design.DuplicatePathException;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;

/**
 * Command that sets the css default value of the current parameter
 */
public class UserCommandSetCssDefaultValue extends UserCommand
{

    public UserCommandSetCssDefaultValue(final CommandLineUserInterface c)
    {
        super("cdval", "Changes the css default value of a parameter for a certain design.", c);
    }

    void execute(String[] args)
    {
        // A missing argument becomes "", so calling the command bare passes an empty default
        // instead of failing on the array.
        if (args.length == 0)
        {
            args = new String[1];
            args[0] = "";
        }
        try
        {
            c.getCurrentCssDeclarationParameter().setDefaultCssValue(args[0]);
            System.out.println("New css default value has been set");
        }
        catch (final DesignSpecificValueExistsException dsvee)
        {
            System.out.println("It exists at least one design specific value. Cannot set default value if design specific value exists. Please remove design specific value.");
        }
        catch (final DuplicatePathException dpe)
        {
            System.out.println(new StringBuffer().append("DuplicatePathException caught: ").append(dpe).toString());
            System.out.println("The following parameter(s) causes trouble:");
            // The conflicting parameters are printed from the last entry to the first, each
            // through its string form.
            final IPortalCssDeclarationPortalImageParameter[] params = dpe.getImageParametersWithIdenticalPath();
            int i = params.length;
            while (--i >= 0)
            {
                System.out.println(params[i]);
            }
        }
        catch (final RuntimeException ex)
        {
            // Other runtime exceptions are printed only as a stack trace, without a separate
            // message.
            ex.printStackTrace();
        }
    }

}
