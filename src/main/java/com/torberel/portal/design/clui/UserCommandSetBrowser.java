/*
 * Chooses the browser used by later commands by matching the first argument against the ids of the
 * data manager's browsers. On a match it stores that browser, then clears the current parameter if
 * one is set and prints which parameter was dropped. With no match it reports that the id does not
 * exist.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;

/**
 * User Command that sets a certain browser that will be used neceforward
 */
public class UserCommandSetBrowser extends UserCommand
{

    public UserCommandSetBrowser(final CommandLineUserInterface c)
    {
        super("setbrowser", "Sets the browser that should be used for further operations.", c);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.design.clui.UserCommand#execute(java.lang.String[])
     */
    void execute(final String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("No browser specified.");
            return;
        }
        boolean found = false;
        final IBrowserDescriptor[] browsers = c.getDataManager().getBrowsers();
        for (int i = 0; i < browsers.length; i++)
        {
            // The comparison is exact and case-sensitive, and the first browser with a matching id
            // is taken.
            if (browsers[i].getId().equals(args[0]))
            {
                c.setCurrentBrowser(browsers[i]);
                found = true;
                break;
            }
        }
        if (found)
        {
            System.out.println(new StringBuffer().append("Browser \"").append(c.getCurrentBrowser().getId()).append(
                "\" will be used for further operations.").toString());
            // Clearing happens only after a browser was found, so a failed lookup keeps both the
            // old browser and the old parameter.
            if (c.getCurrentCssDeclarationParameter() != null)
            {
                System.out.println(new StringBuffer().append("Parameter \"").append(c.getCurrentCssDeclarationParameter().getId()).
                    append("\" will not longer be the current parameter.").toString());
                c.setCurrentCssDeclarationParameter(null);
            }
        }
        else
        {
            System.out.println(new StringBuffer().append("Browser \"").append(args[0]).append("\" does not exist.").toString());
        }
    }

}
