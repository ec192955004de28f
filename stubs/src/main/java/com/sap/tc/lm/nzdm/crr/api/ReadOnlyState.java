/*
 * Stand-in for the zero-downtime maintenance API (com.sap.tc.lm.nzdm.crr.api), which no registry
 * serves. The read-only states of an application, each with a one-letter id.
 */
package com.sap.tc.lm.nzdm.crr.api;

public final class ReadOnlyState {

    public static final ReadOnlyState READONLY_ACTIVE = new ReadOnlyState('a', "READONLY_ACTIVE");
    public static final ReadOnlyState READONLY_INACTIVE = new ReadOnlyState('i', "READONLY_INACTIVE");
    public static final ReadOnlyState READONLY_READY = new ReadOnlyState('r', "READONLY_READY");
    public static final ReadOnlyState READONLY_PREPARING = new ReadOnlyState('p', "READONLY_PREPARING");

    private final char id;
    private final String name;

    private ReadOnlyState(char id, String name) {
        this.id = id;
        this.name = name;
    }

    public char getID() {
        return id;
    }

    public String toString() {
        return name;
    }
}
