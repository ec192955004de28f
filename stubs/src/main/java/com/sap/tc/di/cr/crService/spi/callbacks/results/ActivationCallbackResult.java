/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. What an application hands back from an activation: the export of the
 * change list's content.
 */
package com.sap.tc.di.cr.crService.spi.callbacks.results;

import java.io.InputStream;

public class ActivationCallbackResult {

    private final InputStream export;

    public ActivationCallbackResult(InputStream export) {
        this.export = export;
    }

    public InputStream getExport() {
        return export;
    }
}
