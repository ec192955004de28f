/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. What an application hands back when a change list is attached to a
 * transport: its object list and the transport entity.
 */
package com.sap.tc.di.cr.crService.spi.callbacks.results;

import com.sap.tc.ts.es.epi.ObjectlistIteratorProvider;
import com.sap.tc.ts.es.epi.StreamEntityProvider;

public class AttachCallbackResultImpl {

    private final ObjectlistIteratorProvider objectlistProvider;
    private final StreamEntityProvider entityProvider;

    public AttachCallbackResultImpl(ObjectlistIteratorProvider objectlistProvider, StreamEntityProvider entityProvider) {
        this.objectlistProvider = objectlistProvider;
        this.entityProvider = entityProvider;
    }
}
