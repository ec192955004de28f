/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The object version a check-out opened.
 */
package com.sap.tc.di.cr.crService.api.results;

import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;

public class ObjectCheckOutResult {

    private final IObjectVersionLink value;

    public ObjectCheckOutResult(IObjectVersionLink value) {
        this.value = value;
    }

    public IObjectVersionLink getObjectVersionLink() {
        return value;
    }
}
