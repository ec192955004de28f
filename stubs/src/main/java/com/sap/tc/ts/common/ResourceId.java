/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. The id of a transported resource: its application type and name.
 */
package com.sap.tc.ts.common;

public final class ResourceId {

    private final String type;
    private final String name;

    private ResourceId(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static ResourceId create(String type, String name) {
        return new ResourceId(type, name);
    }

    public String toString() {
        return type + ":" + name;
    }
}
