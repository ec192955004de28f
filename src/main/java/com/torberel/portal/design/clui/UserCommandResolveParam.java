/*
 * Lists the ids of the browser sections that hold a parameter with a given id, one per line. The
 * parameter pool returns every matching parameter, and each one's browser descriptor id is added
 * to a buffer that is printed at the end.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationParameter;

/**
 * User command that traces a parameter
 *
 */
public class UserCommandResolveParam extends UserCommand
{

    public UserCommandResolveParam(final CommandLineUserInterface c)
    {
        super("resolveparam", "Displays the browser sections in which the param is contained.", c);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.design.clui.UserCommand#execute(java.lang.String[])
     */
    void execute(final String[] args)
    {
        if (args.length != 1)
        {
            System.out.println("Usage: paramId.");
            return;
        }

        final StringBuffer sb = new StringBuffer(256);
        // The platform line separator ends each id so every id is on its own line.
        final String lineSeparator = System.getProperty("line.separator");

        // Example: if the pool returns parameters for browsers "ie" and "moz", the output is those
        // two ids on separate lines. An empty result prints only the not-found text, because the
        // loop then runs zero times.
        final IPortalCssDeclarationParameter params[] = c.getDataManager().getDesignParameterPool().getParameters(args[0]);
        if (params.length == 0)
        {
            sb.append(new StringBuffer().append("Parameter \"").append(args[0]).append("\" not found.").toString());
        }
        for (int i = 0; i < params.length; i++)
        {
            sb.append(params[i].getBrowserDescriptor().getId());
            sb.append(lineSeparator);
        }

        System.out.println(sb);
    }

}
