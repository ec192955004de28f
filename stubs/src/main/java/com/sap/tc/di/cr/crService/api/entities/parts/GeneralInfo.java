/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The state of an object version.
 */
package com.sap.tc.di.cr.crService.api.entities.parts;

import com.sap.tc.di.cr.crService.api.states.EObjectState;

public class GeneralInfo {

    private EObjectState state;

    public GeneralInfo(EObjectState state) {
        this.state = state;
    }

    public EObjectState getState() {
        return state;
    }

    public void setState(EObjectState state) {
        this.state = state;
    }
}
