/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The transport requests a change list is attached to.
 */
package com.sap.tc.di.cr.crService.api.entities.parts;

import java.util.ArrayList;
import java.util.Collection;

public class ChangeListInfo {

    private final Collection<String> transportRequestIds = new ArrayList<String>();

    public Collection<String> getTransportRequestId() {
        return transportRequestIds;
    }
}
