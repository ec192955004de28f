/*
 * Cuts each CSS value of the parameters at its first "!" and records the cut as the parameter's
 * important flag instead. execute visits every browser from the data manager. handleBrowser visits
 * each ruling parameter of that browser. handleParameter rewrites either the parameter's default
 * value or, when that is empty, each design-specific value. Results are only printed; saving is
 * left to a separate command.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;

/**
 * This User command removes the important statement from the css value
 * of all parameters if the same important statement is used in all design related css values
 *
 */
public class UserCommandRemoveImportantFlag extends UserCommand
{

    UserCommandRemoveImportantFlag(final CommandLineUserInterface c)
    {
        super("removeImportantFlag", "Removes the important flag from the css value and sets the corresponding flag in the ObjectModel", c);
    }

    void execute(final String[] args)
    {
        final IPortalDesignDataManager dataManager = c.getDataManager();
        IBrowserDescriptor[] browsers = dataManager.getBrowsers();
        // Browsers, and later parameters and designs, are walked from the last index down to zero;
        // for browsers and parameters this only affects the order of the printed messages.
        int i = browsers.length;
        while (--i >= 0)
        {
            handleBrowser(browsers[i], dataManager);
        }

    }

    private void handleBrowser(final IBrowserDescriptor browser, final IPortalDesignDataManager dataManager)
    {
        // Only the ruling parameters of the given browser are visited; the false argument is
        // passed through unchanged.
        final IPortalCssDeclarationParameter[] params = dataManager.getDesignParameterPool().getRulingParameters(
            browser, false );
        int i = params.length;
        while (--i >= 0)
        {
            handleParameter(params[i], dataManager);
        }
    }

    /**
     * A non-empty default value wins: only its part before the first "!" is kept, and the
     * important flag is set when a "!" is found on that path.
     */
    private void handleParameter(final IPortalCssDeclarationParameter param, final IPortalDesignDataManager dataManager)
    {
        final IPortalDesignInfo[] designs = dataManager.getDesignInfos();
        boolean containsImportantStatement = false;
        // An empty default string means there is no default, and in that case the design-specific
        // values are handled instead.
        final String defaultCssValue = param.getDefaultCssValue().toString();
        if (defaultCssValue.toString().length() != 0) // the default css value overwrites all design specific values
        {
            if (defaultCssValue.indexOf("!") != -1)
            {
                // Example: the default "red !important" becomes "red ". The text before "!" is
                // kept without trimming, so the space stays.
                param.setDefaultCssValue(defaultCssValue.substring(0, defaultCssValue.indexOf("!")));
                param.setImportant(true);
                System.out.println(new StringBuffer().append("Important flag detected in default value for parameter \"").append(param).
                    append("\".").toString());
            }
            else
            {
                System.out.println(new StringBuffer().append("No important flag detected in default value for parameter \"").append(param).
                    append("\".").toString());
            }
            // Returning here leaves any design-specific values untouched once a non-empty default
            // exists.
            return;
        }
        int i = designs.length;

        // Example with three designs whose values are "bold!x", "normal" and "bold!x", walked from
        // the last. The third is cut to "bold" and marks the flag. The second has no "!" and,
        // because a "!" was already seen, prints the unbalanced warning. The first is cut too. A
        // value without "!" that is visited before any value with one prints no warning.
        while (--i >= 0)
        {
            // Values are trimmed at both ends before the search, but text between the value and
            // the "!" is kept, so "bold !x" is stored as "bold ".
            final String cssValue = param.getDesignSpecificCssValue(designs[i]).toString().trim();
            if (cssValue == null)
            {
                continue;
            }
            else
            {
                if (cssValue.indexOf("!") != -1)
                {
                    containsImportantStatement = true;
                    param.setCssValue(designs[i], cssValue.substring(0, cssValue.indexOf("!")));
                    System.out.println(new StringBuffer().append("ImportantStatement removed for parameter \"").append(param).
                        append("\" in design \"").append(designs[i].getId()).append("\".").toString());
                }
                else
                {
                    if (containsImportantStatement)
                    {
                        System.out.println(new StringBuffer().append("Unbalanced import statement on parameter \"").append(param).
                            append("\".").toString());
                    }
                }
            }
        }
        if (containsImportantStatement)
        {
            // The flag is set once after the loop if any design's value held a "!", no matter how
            // many designs lacked one.
            param.setImportant(true);
            System.out.println(new StringBuffer().append("Important Flag has been set for parameter \"").append(param).append("\".").
                toString());
        }
        else
        {
            System.out.println(new StringBuffer().append("No important flag on parameter \"").append(param).append("\".").toString());
        }
    }
}
