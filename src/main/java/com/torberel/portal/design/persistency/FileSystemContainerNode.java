/*
 * Directory node backed by a java.io.File. The constructor rejects a missing file or one that is
 * not a directory. getPath joins ancestor names with "/". getChildNodes lists the directory afresh
 * on each call and wraps each entry in a new node whose parent is this one. Name lookups go
 * through that listing.
 */
package com.torberel.portal.design.persistency;

import java.io.File;

class FileSystemContainerNode extends ContainerNode {

    private File file;
    private ContainerNode parent = null;

    // If parent is null, then suppose, we're processing the root of the container.
    FileSystemContainerNode(ContainerNode parent, File file) {
        this.parent = parent;

        if (file == null) {
            throw new IllegalArgumentException("file must not be null.");
        }

        if (!file.exists()) {
            throw new MimeContainerException(new StringBuffer().append("\"").append(file.getPath()).append("\"").append(" doesn't exist.").toString());
        }


        if (!file.isDirectory()) {
            throw new MimeContainerException(new StringBuffer().append("\"").append(file.getPath()).append("\"").append(" is assumed to be a directory but is not a directory.").toString());
        }

        this.file = file;
    }

    String getPath() {
        StringBuffer sb = new StringBuffer(128);

        // The root adds only its own name, not its absolute location. For example, a root "blue"
        // with child "css" gives "blue/css", whatever the platform's separator is.
        if (parent != null) {
            sb.append(parent.getPath()).append("/");
        }

        sb.append(this.getName());

        return sb.toString();
    }

    String getName() {
        return this.file.getName();
    }

  ContainerNode getContainerChildNode(String name) {
      return (ContainerNode) getChildNode(Node.DIRECTORY, name);
  }

  DataNode getDataContainerChildNode(String name) {
      return (DataNode) getChildNode(Node.FILE, name);
  }

  private Node getChildNode(int type, String name) {
      Node[] nodes = getChildNodes();
      int lenght = nodes.length;

      for (int i = 0; i < lenght; i++) {
          // Both the name (compared with case-sensitive equals) and the type must match. The first
          // hit in listing order wins, and the method returns null when nothing matches.
          if (nodes[i].getName().equals(name) && (nodes[i].getType() == type)) {
              return nodes[i];
          }
      }

      return null;

  }

    Node[] getChildNodes() {
        File[] children = getFile().listFiles();
        Node[] result = null;
        int length = 0;

        result = new Node[children.length];
        length = children.length;

        for (int i = 0; i < length; i++) {
            if (children[i].isFile()) {
                result[i] = new FileSystemDataNode(this, children[i]);
            }
            else if (children[i].isDirectory()) {
                result[i] = new FileSystemContainerNode(this, children[i]);
            }
            else {
                // An entry that is neither a regular file nor a directory aborts the whole
                // listing, not just that child.
                throw new IllegalStateException("Unknown node received.");
            }
        }

        return result;
    }

    private File getFile() {
        return this.file;
    }

}
