/*
 * Stand-in for the application server's naming hook (com.sap.engine), which no registry serves:
 * a resolver that the server's naming asks for context, object and state factories.
 */
package com.sap.engine.system.naming.provider;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

public interface IResolver {
    InitialContextFactory getInitialContextFactory(Hashtable env) throws NamingException;

    ObjectFactory getURLContextFactory(String scheme, Hashtable env) throws NamingException;

    ObjectFactory getObjectFactory(String objectFactoryName) throws NamingException;

    StateFactory getStateFactory(String stateFactoryName) throws NamingException;
}
