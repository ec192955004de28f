/*
 * Stand-in for the application server's service state: a service's properties (from the server's settings),
 * its runtime configuration and its container event listener.
 */
package com.sap.engine.frame.state;

import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.container.runtime.RuntimeConfiguration;

import java.util.Properties;
import java.util.Set;

public class ServiceState {

    private final Properties properties;
    private final ObjectRegistry registry;
    private RuntimeConfiguration runtimeConfiguration;
    private ContainerEventListener listener;

    public ServiceState(Properties properties, ObjectRegistry registry) {
        this.properties = properties;
        this.registry = registry;
    }

    public Properties getProperties() {
        return properties;
    }

    public synchronized void registerRuntimeConfiguration(RuntimeConfiguration configuration) {
        if (runtimeConfiguration != null) {
            throw new ServiceRuntimeException("A runtime configuration is already registered.");
        }
        runtimeConfiguration = configuration;
    }

    public synchronized void unregisterRuntimeConfiguration() {
        runtimeConfiguration = null;
    }

    /**
     * The mask argument is ignored in this stub, so the listener is told of every event for its
     * names, unlike the application server, which delivers only the event kinds set in the mask.
     */
    public void registerContainerEventListener(int mask, Set<String> names, ContainerEventListener aListener) {
        synchronized (this) {
            if (listener != null) {
                throw new ServiceRuntimeException("A container event listener is already registered.");
            }
            listener = aListener;
        }
        registry.addContainerEventListener(names, aListener);
    }

    public void unregisterContainerEventListener() {
        ContainerEventListener old;
        synchronized (this) {
            old = listener;
            listener = null;
        }
        if (old != null) {
            registry.removeContainerEventListener(old);
        }
    }
}
