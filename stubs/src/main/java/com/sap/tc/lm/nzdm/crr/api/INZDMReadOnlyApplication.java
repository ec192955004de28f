/*
 * Stand-in for the zero-downtime maintenance API (com.sap.tc.lm.nzdm.crr.api), which no registry
 * serves. An application that can be switched to read-only for the maintenance.
 */
package com.sap.tc.lm.nzdm.crr.api;

public interface INZDMReadOnlyApplication extends INZDMEnabledApplication {

    public ReadOnlyState getReadOnlyState();

    public void setReadOnlyState(ReadOnlyState state) throws NZDMException;
}
