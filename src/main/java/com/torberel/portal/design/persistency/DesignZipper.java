/*
 * Packs a tree of nodes into an in-memory zip archive and returns it as a ZipInputStream.
 * getZipInputStream records the length of the root's path, then walks the tree depth-first through
 * putItem. putItem writes one entry for each data node, named by getItemName relative to the root.
 * Finally the shared zip stream is closed and its buffered bytes are wrapped for reading. The
 * output streams are instance fields that are closed at the end, so each instance builds one
 * archive.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class DesignZipper
{
    protected ILogger logger = LogManager.getLogger("persistencyLogger");
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * zos writes into bos, and the bytes in bos form a complete archive only once zos has been
     * closed.
     */
    private ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(bos));

    private String designId;
    private int startIndex = 0;

    DesignZipper(String designId)
    {
        this.designId = designId;
    }

    ZipInputStream getZipInputStream(ContainerNode root)
    {
        ZipInputStream result = null;

        // Skips the root path and the slash after it. Example: a root whose path is "blue" gives
        // 5, so "blue/css/main.css" becomes the entry "css/main.css".
        startIndex = root.getPath().length() + 1;

        try
        {
            putItem(root);

            // Closing bos alone does not finish zos, so zos is closed first; that writes the zip's
            // central directory and flushes it into the buffer.
            zos.close();
            bos.close();

            result = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
        }
        catch (Exception ex)
        {
            logger.error("Exception caught during building zip input stream: ", ex);
        }

        // Null when building the archive failed; the exception has already been logged.
        return result;
    }

    /**
     * Recurses over the tree: data nodes become zip entries and container nodes only descend, so
     * an empty directory produces no entry.
     */
    private void putItem(Node node)
    {
        if (node.getType() == Node.FILE)
        {
            try
            {
                InputStream is = new BufferedInputStream(new ByteArrayInputStream(((DataNode)node).getContent()));

                if (is != null)
                {
                    logger.debug(new StringBuffer(128).append("Zipping entry \"").append(node.getPath()).append("\"."));

                    zos.putNextEntry(new ZipEntry(getItemName(node.getPath(),designId)));

                    try
                    {
                        int c;

                        while ((c = is.read()) != -1)
                        {
                            zos.write(c);
                        }
                    }
                    catch (Exception ex)
                    {
                       // A read or write error is logged here, and the code still goes on to close
                       // the entry below.
                       logger.error(new StringBuffer(128).append("Exception caught during zipping entry \"")
                                                   .append(node.getPath()).append("\" : ").append(ex.getMessage()), ex);
                    }

                    zos.closeEntry();

                    zos.flush();
                }
            }
            catch (Exception ex)
            {
                // An exception here, such as a ZipException from putNextEntry for a duplicate
                // name, only skips this node: putItem returns normally and the caller's loop
                // continues with the siblings.
                logger.error(new StringBuffer(128).append("Exception caught during zipping entry \"")
                                                   .append(node.getPath()).append("\" : ").append(ex.getMessage()), ex);
            }
        }
        else if (node.getType() == Node.DIRECTORY)
        {
            Node[] children = ((ContainerNode)node).getChildNodes();

            int length = children.length;

            for (int i = 0; i < length; i++)
            {
                putItem(children[i]);
            }
        }
    }

    private String getItemName(String fullItemName, String designId)
    {
        // strip the root path so the entry name is relative to the root
        String itemName = fullItemName.substring(startIndex);

        logger.debug(new StringBuffer().append("ItemName is: ").append(itemName).toString());

        return itemName;
    }

}
