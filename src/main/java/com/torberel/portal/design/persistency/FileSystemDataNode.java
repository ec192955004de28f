/*
 * File node backed by a java.io.File under a required parent container. The constructor checks
 * that the file exists and is a regular file. getPath appends the file name to the parent's path.
 * getContent reads the whole file into a byte array on each call, with no caching.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileSystemDataNode extends DataNode {

    private static final boolean DEBUG = false;

    private ILogger logger = LogManager.getLogger("jndiLayerLogger");

    private File file;
    private ContainerNode parent;

    FileSystemDataNode(ContainerNode parent, File file) {

        // Unlike a container node, a data node cannot be a root, so getPath can always delegate to
        // parent.getPath().
        if (parent == null) {
            throw new IllegalArgumentException("parent must not be null.");
        }
        else {
            this.parent = parent;
        }

        if (file == null) {
            throw new IllegalArgumentException("file must not be null.");
        }

        if (!file.exists()) {
            throw new MimeContainerException(new StringBuffer().append("File \"").append(file.getPath()).append("\" doesn't exist.").toString());
        }

        if (!file.isFile()) {
            throw new MimeContainerException(new StringBuffer().append("\"").append(file.getPath()).append("\"").append(" is assumed to be a file but is not a file.").toString());
        }

        this.file = file;
    }

    String getPath() {
        return new StringBuffer(128).append(parent.getPath()).append("/").append(this.getName()).toString();
    }

    String getName() {
        return this.file.getName();
    }

    /**
     * Loads the complete file into memory. If reading fails, it logs the IOException and returns
     * null instead of throwing.
     */
    byte[] getContent() {
        byte[] result = null;

        InputStream is = null;
        OutputStream os = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            is = new BufferedInputStream(new FileInputStream(this.getFile()));
            os = new BufferedOutputStream(bos);

            int c;

            while((c = is.read()) != -1) {
                os.write(c);
            }

            // The buffered stream holds bytes until its buffer fills. Without this flush, a file
            // smaller than the buffer would leave bos empty, and the result would be an empty
            // array.
            os.flush();

            result = bos.toByteArray();

        }
        catch (IOException ex) {

            if (logger.doLog(LogLevel.ERROR)) {
               logger.error(new StringBuffer(128).append("IOException caught during getting fileData: ").append(ex.getMessage()), ex);
            }

        }
        finally {

            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close. Close errors are only logged as warnings and do not change the returned
            // content.
            try {
                if (is != null) is.close();
            } catch (IOException ioex) {
                if (logger.doLog(LogLevel.WARNING)) {
                    logger.warning(ioex.getMessage(), ioex);
                }
            }

            try {
                if (os != null) os.close();
            } catch (IOException ioex) {
                if (logger.doLog(LogLevel.WARNING)) {
                    logger.warning(ioex.getMessage(), ioex);
                }
            }

        }

        return result;
      }

    private File getFile() {
        return this.file;
    }

}
