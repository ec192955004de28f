/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The type of the application that records objects; equal by id.
 */
package com.sap.tc.di.cr.crService.api.entities.parts;

public class ApplicationType {

    private final String id;
    private final String name;

    public ApplicationType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object other) {
        return other instanceof ApplicationType && ((ApplicationType) other).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }
}
