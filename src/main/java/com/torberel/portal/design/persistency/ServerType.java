/*
 * Wraps a string id; only same-package code can create instances, which PersistencyManager
 * compares by reference.
 */
package com.torberel.portal.design.persistency;

public class ServerType {
    private final String id;

    private ServerType() {
        this(null);
    }

    ServerType(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
