/*
 * File-like node: it reports type FILE and supplies its whole content as a byte array.
 */
package com.torberel.portal.design.persistency;

abstract class DataNode extends Node {

    int getType() {
        return Node.FILE;
    }

    abstract byte[] getContent();
}
