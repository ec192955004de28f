/*
 * Stand-in for the application server's naming hook (com.sap.engine), which no registry serves.
 * Holds the registered resolvers; there is no server naming here that asks them.
 */
package com.sap.engine.system.naming.provider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.NamingException;

public class ResolverManager {
    private static final ResolverManager INSTANCE = new ResolverManager();
    private final List<IResolver> resolvers = new CopyOnWriteArrayList<IResolver>();

    public static ResolverManager getInstance() throws NamingException {
        return INSTANCE;
    }

    public void registerResolver(IResolver resolver) throws NamingException {
        resolvers.add(resolver);
    }

    public void unregisterResolver(IResolver resolver) throws NamingException {
        resolvers.remove(resolver);
    }
}
