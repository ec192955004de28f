/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. The parents (object, version, second object) of an object list entry.
 */
package com.sap.tc.ts.es.epi;

public interface ObjectlistEntityParent {

    public String getParentObjectID();

    public String getParentVersionID();

    public String getParent2ObjectID();
}
