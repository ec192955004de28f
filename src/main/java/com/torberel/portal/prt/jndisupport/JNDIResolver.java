/*
 * Registers one resolver with the engine's naming provider and answers that provider's factory
 * lookups from the JNDISupport registry. The single JNDIResolver owns an InnerJNDIResolver whose
 * constructor registers it with ResolverManager. Each public lookup hands off to that inner
 * resolver, which asks JNDISupport.getInstance() for the factory stored under the given class name
 * or scheme. destroyInstance unregisters the inner resolver and clears the singleton, so the next
 * getInstance registers a fresh one.
 */
package com.torberel.portal.prt.jndisupport;

import com.sap.engine.system.naming.provider.IResolver;
import com.sap.engine.system.naming.provider.ResolverManager;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.StateFactory;

/**
 * Resolver for the JNDI provider
 */
public class JNDIResolver {
    
    /**
     * Created lazily by getInstance and reset to null by destroyInstance.
     */
    static JNDIResolver mm_instance = null;
  
    private InnerJNDIResolver mm_innerInstance;
    
    /**
     * Used by the inner resolver to trace registration and unregistration failures.
     */
    private Location location = Location.getLocation (getClass().getPackage().getName());
    
    private JNDIResolver(){
        mm_innerInstance = new InnerJNDIResolver();
    }

    /**
     * Locks on JNDISupport.class, the monitor JNDISupport.getInstance already holds when it calls
     * here, so the re-entrant lock serializes creation from either entry point.
     */
    public static JNDIResolver getInstance(){
        //Double-Checked Locking idiom
        if( mm_instance == null ){
            synchronized(JNDISupport.class){
                if( mm_instance == null ){
                    mm_instance = new JNDIResolver();
                }//if
            }//sync
        }//if
        return mm_instance;
    }//getInstance
    
    /**
     * Unregisters the inner resolver before dropping the singleton; with no instance it only sets
     * the field to null.
     */
    public static void destroyInstance() {
        if (mm_instance != null) {
           mm_instance.mm_innerInstance.destroyInstance(); 
        }
        mm_instance = null;
    }

    public InitialContextFactory getInitialContextFactory(Hashtable env) throws NamingException{
        return mm_innerInstance.getInitialContextFactory(env);
    }

    public ObjectFactory getURLContextFactory(String scheme, Hashtable env) throws NamingException{
        return mm_innerInstance.getURLContextFactory(scheme, env);
    }
    public ObjectFactory getObjectFactory(String objectFactoryName) throws NamingException{
        return mm_innerInstance.getObjectFactory(objectFactoryName);
    }
    public StateFactory getStateFactory(String stateFactoryName) throws NamingException{
        return mm_innerInstance.getStateFactory(stateFactoryName);
    }
    
    private class InnerJNDIResolver implements IResolver{
        
        /**
         * A registration failure is traced and rethrown as IllegalStateException, so the enclosing
         * constructor and getInstance fail and mm_instance stays null.
         */
        public InnerJNDIResolver(){
            try{
                ResolverManager resolverManager = ResolverManager.getInstance(); 
                resolverManager.registerResolver(this);
            } catch(NamingException e){
                location.traceThrowableT(Severity.INFO, "JNDI Resolver registration failed", e);
                throw new IllegalStateException( "JNDI Resolver registration failed: "+e.getMessage());
            }
        }//constructor
        
        /**
         * A failure here is only traced, so destroyInstance still clears the singleton.
         */
        public void destroyInstance() {
            try {
                 ResolverManager resolverManager = ResolverManager.getInstance(); 
                 resolverManager.unregisterResolver(this);
            } catch (NamingException e) {
                 location.traceThrowableT(Severity.INFO, "JNDI Resolver unregistration failed", e);
            }
        }
        
        public InitialContextFactory getInitialContextFactory(Hashtable env) 
        		throws NamingException{
        	// Reads the standard initial-factory key; with a null env the factory name passed on
        	// is null.
        	String initCtxtFactoryName = (env != null ? (String)env.get("java.naming.factory.initial") : null);
            return JNDISupport.getInstance().getContextFactory(initCtxtFactoryName);
        }
        public ObjectFactory getURLContextFactory(String scheme, Hashtable env) 
                throws NamingException{
            // The env argument is not used; only the scheme selects the factory.
            return JNDISupport.getInstance().getURLContextFactory(scheme);
        }

        public ObjectFactory getObjectFactory(String objectFactoryName) throws NamingException{
            return JNDISupport.getInstance().getObjectFactory(objectFactoryName);
        }
        
        public StateFactory getStateFactory(String stateFactoryName) throws NamingException{
            return JNDISupport.getInstance().getStateFactory(stateFactoryName);
        }
        
    }//InnerJNDIResolver
   
}//JNDIResolver
