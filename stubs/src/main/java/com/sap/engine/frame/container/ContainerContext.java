/*
 * Stand-in for the application server's service container context: gives a service the object registry.
 */
package com.sap.engine.frame.container;

import com.sap.engine.frame.container.registry.ObjectRegistry;

public class ContainerContext {

    private final ObjectRegistry objectRegistry;

    public ContainerContext(ObjectRegistry objectRegistry) {
        this.objectRegistry = objectRegistry;
    }

    public ObjectRegistry getObjectRegistry() {
        return objectRegistry;
    }
}
