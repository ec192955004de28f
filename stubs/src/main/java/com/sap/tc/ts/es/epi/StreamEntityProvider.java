/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. An application's provider of the content of a transport entity.
 */
package com.sap.tc.ts.es.epi;

import com.sap.tc.ts.common.ResourceId;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

public interface StreamEntityProvider {

    public void writeContent(Object requestParameter, OutputStream stream) throws IOException;

    public Iterator getAttributes(Object requestParameter);

    public ResourceId getEntityId(Object requestParameter);

    public void objectPersisted(Object requestParameter);
}
