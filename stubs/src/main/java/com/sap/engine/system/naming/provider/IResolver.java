/*
 * Stand-in for the application server's naming: a resolver a component registers to give the naming its
 * context, object and state factories by name.
 */
package com.sap.engine.system.naming.provider;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

public interface IResolver {

    public InitialContextFactory getInitialContextFactory(Hashtable env) throws NamingException;

    public ObjectFactory getURLContextFactory(String scheme, Hashtable env) throws NamingException;

    public ObjectFactory getObjectFactory(String objectFactoryName) throws NamingException;

    public StateFactory getStateFactory(String stateFactoryName) throws NamingException;
}
