/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The object version as saved.
 */
package com.sap.tc.di.cr.crService.api.results;

import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;

public class ObjectVersionSaveResult {

    private final IObjectVersion value;

    public ObjectVersionSaveResult(IObjectVersion value) {
        this.value = value;
    }

    public IObjectVersion getObjectVersion() {
        return value;
    }
}
