/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. An application's provider of the object list of a transport entity.
 */
package com.sap.tc.ts.es.epi;

import java.util.Iterator;

public interface ObjectlistIteratorProvider {

    public Iterator getObjectlistEntities(Object param);
}
