/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The object version a creation opened.
 */
package com.sap.tc.di.cr.crService.api.results;

import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;

public class ObjectVersionCreationResult {

    private final IObjectVersion value;

    public ObjectVersionCreationResult(IObjectVersion value) {
        this.value = value;
    }

    public IObjectVersion getObjectVersion() {
        return value;
    }
}
