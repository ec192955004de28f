/*
 * Mime container whose root node is a directory on the file system, given as a path string or a
 * File. A null root raises IllegalArgumentException, and a missing or non-directory root raises
 * MimeContainerException.
 */
package com.torberel.portal.design.persistency;

import java.io.File;

class FileSystemMimeContainer extends MimeContainer {

    FileSystemMimeContainer(String rootPath) {
        this(new File(rootPath));
    }

    FileSystemMimeContainer(File root) {
        if (root == null) {
            throw new IllegalArgumentException("root must not be null.");
        }

        if (!root.exists()) {
            throw new MimeContainerException("Root directory doesn't exist.");
        }

        if (!root.isDirectory()) {
            throw new MimeContainerException("Root directory is not a direcory.");
        }

        // A null parent marks this node as the root, so its path is just the directory's own name.
        this.rootNode = new FileSystemContainerNode(null, root);
    }

}
