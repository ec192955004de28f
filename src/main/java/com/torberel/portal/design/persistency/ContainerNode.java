/*
 * Directory-like node: it reports type DIRECTORY and exposes its children, either as one array or
 * looked up by name.
 */
package com.torberel.portal.design.persistency;

abstract class ContainerNode extends Node {

    int getType() {
        return Node.DIRECTORY;
    }

    abstract Node[] getChildNodes();

    abstract ContainerNode getContainerChildNode(String name);

    abstract DataNode getDataContainerChildNode(String name);
}
