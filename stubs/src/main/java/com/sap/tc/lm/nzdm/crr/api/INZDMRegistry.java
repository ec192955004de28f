/*
 * Stand-in for the zero-downtime maintenance API (com.sap.tc.lm.nzdm.crr.api), which no registry
 * serves. The registry (bound as "NZDMRegistry") the applications register with.
 */
package com.sap.tc.lm.nzdm.crr.api;

import java.util.Locale;

public interface INZDMRegistry {

    public void registerApplication(INZDMEnabledApplication application);

    public void unregisterApplication(INZDMEnabledApplication application);

    /** The message users are shown while the applications are read-only. */
    public String getReadOnlyMessage(Locale locale);
}
