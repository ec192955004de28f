/*
 * Base for containers that expose a node tree; subclasses set rootNode in their constructors.
 */
package com.torberel.portal.design.persistency;

abstract class MimeContainer {

    protected ContainerNode rootNode = null;

    ContainerNode getRootNode() {
        return this.rootNode;
    }
}
