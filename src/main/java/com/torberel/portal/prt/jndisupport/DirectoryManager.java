package com.torberel.portal.prt.jndisupport;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirStateFactory;
import javax.naming.spi.StateFactory;

/**
 * Same static helpers as NamingManager plus attribute-aware variants; the package-private
 * constructor keeps it from being instantiated outside this package.
 */
public class DirectoryManager extends NamingManager {

    	
    DirectoryManager() {
    }


    /**
     * Creates an object instance by delegating to
     * <code>javax.naming.spi.DirectoryManager#getObjectInstance</code>.
     *
     * @param refInfo The reference information that is used in determining
     * the factory. It can be null.
     * @param name The name of the object being created relative to nameCtx.
     * @param nameCtx The context relative to which name is specified.
     * @param env The environment that contains the factory
     * that is to be loaded.
     * @param attrs The attributes containing information helpful to the
     * factory for creating an instance and/or its attributes.
     * @return the object instance.
     * @exception Exception If an exception occurred in creating the instance
     */
    public static Object getObjectInstance(Object refInfo, Name name,
            Context nameCtx, Hashtable env, Attributes attrs) throws Exception {

		return javax.naming.spi.DirectoryManager.getObjectInstance(refInfo,name,nameCtx,env,attrs); 
    }

    /**
     * Creates a DirStateFactory.Result given an object and its attributes by
     * using the state factories listed in the environment and registered
     * with <code>JNDISupport</code>.
     *
     * A <code>DirStateFactory</code> is asked for the result directly; for any
     * other state factory the returned object is wrapped together with
     * <code>attrs</code>. The first non-null result is returned. If no
     * factory produces a result, the call is delegated to
     * <code>javax.naming.spi.DirectoryManager#getStateToBind</code>.
     *
     * @param obj The non-null object.
     * @param name The name of this object relative to <code>nameCtx</code>.
     * @param nameCtx The context relative to which <code>name</code> is
     * specified.
     * @param environment The environment with which to load
     * the factories.
     * @param attrs The possibly null attributes that accompany the object
     * to be bound.
     * @return a DirStateFactory.Result containing the object and
     * attributes to be bound.
     * @exception NamingException If a factory throws an exception
     * during an attempt to access its state.
     */
    public static DirStateFactory.Result getStateToBind(Object obj, Name name,
            Context nameCtx, Hashtable environment, Attributes attrs) throws NamingException {

    	DirStateFactory.Result answer = null;
      	// With no environment or no STATE_FACTORIES entry the tokenizer is empty and the call goes
      	// straight to the JDK fallback.
      	String	objectFactories = environment != null ? (String) environment.get(Context.STATE_FACTORIES) : null;
      	StringTokenizer	parser = new StringTokenizer(objectFactories != null ? objectFactories : "", ":");
  
  		// search the various factories trying to produce a result
  		// using what is already stored in the information
		while (parser.hasMoreTokens()) {
			String factoryName = parser.nextToken();
			  
			// Factories are looked up only in the JNDISupport registry by class name; a name not
			// registered there is skipped rather than loaded.
			StateFactory stateFactory = findStateFactory(factoryName);
			if (stateFactory == null) continue;
			// A DirStateFactory returns attributes itself; a plain StateFactory result is paired
			// with the caller's attrs so both paths yield a DirStateFactory.Result.
			if (stateFactory instanceof DirStateFactory) {
				answer = ((DirStateFactory) stateFactory).getStateToBind(obj, name, nameCtx, environment, attrs);
			}
			else {
				Object objanswer = stateFactory.getStateToBind(obj, name, nameCtx, environment);
				if (objanswer != null) {
					answer = new DirStateFactory.Result(objanswer,attrs);
				}
			}
			// The first factory with a non-null answer wins, so the order in the colon-separated
			// STATE_FACTORIES list decides precedence.
			if (answer != null) return answer;
		}
		// Reaching here means no registered factory answered; the JDK manager then tries its own
		// factory loading and default behaviour.
		if (answer != null) return answer; 
			// fall back to the JDK directory manager
		return javax.naming.spi.DirectoryManager.getStateToBind(obj,name,nameCtx,environment,attrs);
	}
}
