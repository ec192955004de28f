/*
 * Loads an image file from disk and gives it to the data manager as the image resource for the
 * current image parameter of the current design, in one text direction. execute first checks the
 * argument count, then that a current design and a current parameter exist, then narrows the
 * parameter to an image parameter. Any failed check prints a message and returns. The file path is
 * built from the first argument, the design id, a fixed designpart folder and the parameter's
 * image location. The stream opened on that path is closed in the finally block whatever the
 * outcome.
 */
package com.torberel.portal.design.clui;

import com.torberel.portal.design.IPortalCssDeclarationImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.TextDirection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * This User command puts an image resource into the datamanager for the currently selected
 * css value.
 *
 */
public class UserCommandPutImageResource extends UserCommand
{

    public UserCommandPutImageResource(final CommandLineUserInterface c)
    {
        super("putImage", "puts the image resource for the current parameter into the system.", c);
    }

    /**
     * Expects exactly two arguments: a base directory and a text direction name for
     * TextDirection.parse.
     */
    void execute(final String[] args)
    {
        final IPortalDesignDataManager dataManager = c.getDataManager();
        final IPortalCssDeclarationParameter param = c.getCurrentCssDeclarationParameter();
        final IPortalDesignInfo design = c.getCurrentDesignInfo();
        IPortalCssDeclarationImageParameter iParam;
        FileInputStream fis = null;
        if (args.length != 2)
        {
            System.out.println("usage: outputDir textDirection");
            return;
        }
        if (design == null)
        {
            System.out.println("No current design set.");
            return;
        }
        if (param == null)
        {
            System.out.println("No current parameter set.");
            return;
        }
        iParam = null;
        try
        {
            // A failed cast is swallowed and leaves iParam null, so the check below reports a
            // non-image parameter instead of throwing.
            iParam = (IPortalCssDeclarationImageParameter) param;
        }
        catch (final ClassCastException ex)
        {

        }

        if (iParam == null)
        {
            System.out.println("Current parameter is no image parameter.");
            return;
        }

        // Only the "common" designpart folder is searched; no argument selects another.
        String designpartId = "common";

        // Example: base "img", design id "blue" and image location "btn/ok.gif" give
        // "img/blue/common/btn/ok.gif" where the separator is "/".
        final String imagePath = new StringBuffer(256).append(args[0]).append(File.separator).append(design.getId()).
            append(File.separator).append(designpartId).append(File.separator).append(iParam.getImageLocation()).toString();

        try
        {
            // Parsing happens inside the try, so any exception from TextDirection.parse is
            // reported by the generic catch below.
            final TextDirection textDirection = TextDirection.parse(args[1]);
            final File f = new File(imagePath);
            // A missing file is reported by its short name only. The FileNotFoundException catch
            // still covers a path that exists but cannot be opened, such as a directory.
            if (!(f.exists()))
            {
                System.out.println(new StringBuffer().append("File \"").append(f.getName()).append("\" doesn't exist.").toString());
                return;
            }
            fis = new FileInputStream(f);
            // The stream is wrapped for buffering, but only fis is kept, so closing fis in finally
            // releases the file whether or not putImageResource succeeds.
            dataManager.putImageResource(design, textDirection, iParam, new BufferedInputStream(fis));
            System.out.println(new StringBuffer().append("Image \"").append(f.getName()).append("\" for textDirection \"").
                append(textDirection).append("\" processed.").toString());
        }
        catch (final FileNotFoundException fnfe)
        {
            System.out.println(new StringBuffer().append("File \"").append(imagePath).append("\" could not be found. ").
                append(fnfe.getMessage()).toString());
        }
        catch (final Exception ex)
        {
            System.out.println(new StringBuffer().append("Exception caught during processing image: ").append(ex.getMessage()).toString());
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    // Errors while closing are ignored so they cannot replace the message already
                    // printed.
                    fis.close();
                }
                catch (final Exception ioe)
                {

                }
            }
        }
    }

}
