/*
 * Stand-in for the application server's content deployment service ("tc~je~content"): its runtime helper.
 */
package com.sap.engine.services.content.container.api;

import com.sap.engine.services.content.handler.registry.RegistryManager;

public class Helper {

    private final RegistryManager registryManager = new RegistryManager();

    public RegistryManager getRegistryManager() {
        return registryManager;
    }
}
