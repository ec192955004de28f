/*
 * Stand-in for the application server's naming: the registered resolvers, asked in order of registration
 * for a factory by name.
 */
package com.sap.engine.system.naming.provider;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

public class ResolverManager {

    private static final ResolverManager INSTANCE = new ResolverManager();

    private final List<IResolver> resolvers = new ArrayList<IResolver>();

    public static ResolverManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerResolver(IResolver resolver) throws NamingException {
        if (resolvers.contains(resolver)) {
            throw new NamingException("Resolver is already registered: " + resolver);
        }
        resolvers.add(resolver);
    }

    public synchronized void unregisterResolver(IResolver resolver) throws NamingException {
        if (!resolvers.remove(resolver)) {
            throw new NamingException("Resolver is not registered: " + resolver);
        }
    }

    private synchronized List<IResolver> resolvers() {
        return new ArrayList<IResolver>(resolvers);
    }

    public ObjectFactory findObjectFactory(String name) throws NamingException {
        for (IResolver resolver : resolvers()) {
            ObjectFactory factory = resolver.getObjectFactory(name);
            if (factory != null) {
                return factory;
            }
        }
        return null;
    }

    public StateFactory findStateFactory(String name) throws NamingException {
        for (IResolver resolver : resolvers()) {
            StateFactory factory = resolver.getStateFactory(name);
            if (factory != null) {
                return factory;
            }
        }
        return null;
    }
}
