/*
 * Stand-in for the application server's object registry, which no registry serves. One registry is shared by
 * all services of a server; each service gets its own view (forService) to register its interface
 * under its name. A registered interface is bound under that name in the naming of the process
 * (unless a server started before bound the name), and the container event listeners that asked
 * for the name are told of it.
 */
package com.sap.engine.frame.container.registry;

import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.services.jndi.InitialContextFactoryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

public class ObjectRegistry {

    private final String serviceName;
    private final Map<String, Object> interfaces;
    private final Map<ContainerEventListener, Set<String>> listeners;

    public ObjectRegistry() {
        this(null, new HashMap<String, Object>(), new HashMap<ContainerEventListener, Set<String>>());
    }

    private ObjectRegistry(String serviceName, Map<String, Object> interfaces, Map<ContainerEventListener, Set<String>> listeners) {
        this.serviceName = serviceName;
        this.interfaces = interfaces;
        this.listeners = listeners;
    }

    /** The view a service with the given name registers its interface through. */
    public ObjectRegistry forService(String name) {
        return new ObjectRegistry(name, interfaces, listeners);
    }

    public void registerInterface(Object serviceInterface) {
        synchronized (interfaces) {
            if (interfaces.containsKey(serviceName)) {
                throw new IllegalStateException("Interface of service " + serviceName + " is already registered.");
            }
            interfaces.put(serviceName, serviceInterface);
        }
        try {
            naming().bind(serviceName, serviceInterface);
        } catch (NameAlreadyBoundException e) {
            // another node of the process bound the name first
        } catch (NamingException e) {
            throw new IllegalStateException("Binding of service " + serviceName + " failed: " + e, e);
        }
        for (ContainerEventListener listener : listenersFor(serviceName)) {
            listener.serviceStarted(serviceName, serviceInterface);
            listener.interfaceAvailable(serviceName, serviceInterface);
        }
    }

    public void unregisterInterface() {
        Object serviceInterface;
        synchronized (interfaces) {
            serviceInterface = interfaces.remove(serviceName);
        }
        if (serviceInterface == null) {
            return;
        }
        try {
            Context naming = naming();
            if (naming.lookup(serviceName) == serviceInterface) {
                naming.unbind(serviceName);
            }
        } catch (NamingException e) {
            // the name was not bound
        }
        for (ContainerEventListener listener : listenersFor(serviceName)) {
            listener.interfaceNotAvailable(serviceName);
        }
    }

    public Object getServiceInterface(String name) {
        synchronized (interfaces) {
            return interfaces.get(name);
        }
    }

    /** Adds a listener for the given names; it is told at once of those already registered. */
    public void addContainerEventListener(Set<String> names, ContainerEventListener listener) {
        synchronized (listeners) {
            listeners.put(listener, names);
        }
        for (String name : names) {
            Object impl = getServiceInterface(name);
            if (impl != null) {
                listener.serviceStarted(name, impl);
                listener.interfaceAvailable(name, impl);
            }
        }
    }

    public void removeContainerEventListener(ContainerEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private List<ContainerEventListener> listenersFor(String name) {
        List<ContainerEventListener> result = new ArrayList<ContainerEventListener>();
        synchronized (listeners) {
            for (Map.Entry<ContainerEventListener, Set<String>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(name)) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    private static Context naming() throws NamingException {
        return new InitialContextFactoryImpl().getInitialContext(null);
    }
}
