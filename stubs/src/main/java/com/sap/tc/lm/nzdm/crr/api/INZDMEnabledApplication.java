/*
 * Stand-in for the zero-downtime maintenance API (com.sap.tc.lm.nzdm.crr.api), which no registry
 * serves. An application that takes part in zero-downtime maintenance, with the
 * tables it owns.
 */
package com.sap.tc.lm.nzdm.crr.api;

import java.util.Collection;

public interface INZDMEnabledApplication {

    public Collection<String> getWhiteListedTables();

    public String getDescription();
}
