package com.sap.tc.pcd.proxies;

import com.sap.engine.system.naming.provider.IResolver;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

/**
 * Resolver of the PCD service at the engine's ResolverManager: gives the object and state
 * factories the service registers (by class name) to lookups that name them in their
 * environment, as JndiProxy does. Context factories are not resolved here.
 */
public class JNDIResolver implements IResolver {

  private static final JNDIResolver INSTANCE = new JNDIResolver();

  private final Map<String, ObjectFactory> objectFactories = new ConcurrentHashMap<String, ObjectFactory>();

  private final Map<String, StateFactory> stateFactories = new ConcurrentHashMap<String, StateFactory>();

  private JNDIResolver() {
  }

  public static JNDIResolver getInstance() {
    return INSTANCE;
  }

  public void registerObjectFactory(ObjectFactory factory) {
    objectFactories.put(factory.getClass().getName(), factory);
  }

  public void unregisterObjectFactory(String factoryClassName) {
    objectFactories.remove(factoryClassName);
  }

  public void registerStateFactory(StateFactory factory) {
    stateFactories.put(factory.getClass().getName(), factory);
  }

  public void unregisterStateFactory(String factoryClassName) {
    stateFactories.remove(factoryClassName);
  }

  public InitialContextFactory getInitialContextFactory(Hashtable env) throws NamingException {
    return null;
  }

  public ObjectFactory getURLContextFactory(String scheme, Hashtable env) throws NamingException {
    return null;
  }

  public ObjectFactory getObjectFactory(String objectFactoryName) throws NamingException {
    return objectFactories.get(objectFactoryName);
  }

  public StateFactory getStateFactory(String stateFactoryName) throws NamingException {
    return stateFactories.get(stateFactoryName);
  }
}
