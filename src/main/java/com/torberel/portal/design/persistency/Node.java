/*
 * Root type of the node tree: each node reports a type code, its name and its path.
 */
package com.torberel.portal.design.persistency;

abstract class Node {

    /**
     * Type codes returned by getType: ContainerNode returns DIRECTORY and DataNode returns FILE.
     */
    static final int DIRECTORY = 1;
    static final int FILE = 2;

    protected Node() {

    }

    // return DIRECTORY or FILE
    abstract int getType();

    abstract String getName();
    abstract String getPath();
}
