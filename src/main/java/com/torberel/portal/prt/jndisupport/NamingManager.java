/*
 * Static pass-throughs to javax.naming.spi.NamingManager, except getStateToBind, which first tries
 * state factories registered in JNDISupport. findStateFactory is the lookup hook shared with
 * DirectoryManager, which extends this class.
 */
package com.torberel.portal.prt.jndisupport;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.StateFactory;

/**
 * Delegate class to javax.naming.spi.NamingManager
 */
public class NamingManager{

	/**
	 * Package-private, so only classes in this package can instantiate or subclass it.
	 */
	NamingManager() {
		super();
	}

	public static Context getContinuationContext(CannotProceedException cpe) throws NamingException {
		return javax.naming.spi.NamingManager.getContinuationContext(cpe);
	}

	public static Context getInitialContext(Hashtable environment) throws NamingException {
		return javax.naming.spi.NamingManager.getInitialContext(environment);
	}

	public static Object getObjectInstance(Object refInfo, Name name, Context nameCtx, Hashtable environment) throws Exception {
        return javax.naming.spi.NamingManager.getObjectInstance(refInfo,name,nameCtx,environment);
	}
	/**
	 * Splits Context.STATE_FACTORIES on ':' and asks each registered factory in order;
	 * unregistered names are skipped and the first non-null state wins. For example, "a:b" with
	 * only b registered calls b alone; if b returns null or the property is absent, the JDK
	 * NamingManager decides.
	 */
	public static Object getStateToBind(Object obj, Name name,
			Context nameCtx, Hashtable environment) throws NamingException {
                
		Object answer = null;
		String	objectFactories = environment != null ? (String) environment.get(Context.STATE_FACTORIES) : null;
		StringTokenizer	parser = new StringTokenizer(objectFactories != null ? objectFactories : "", ":");
		
		// search the various factories trying to produce a result
		// using what is already stored in the information
		while (parser.hasMoreTokens()) {
			String factoryName = parser.nextToken();
			  
			StateFactory stateFactory = findStateFactory(factoryName);
			if (stateFactory == null) continue;
			answer = stateFactory.getStateToBind(obj, name, nameCtx, environment);
				
			if (answer != null) {
				break;
			}
		}
		if (answer != null) return answer;
		return javax.naming.spi.NamingManager.getStateToBind(obj,name,nameCtx,environment);
	}

	public static Context getURLContext(String scheme, Hashtable environment) throws NamingException {
		return javax.naming.spi.NamingManager.getURLContext(scheme,environment);
	}
	
    /**
     * Looks up the class name in JNDISupport's state factories subcontext, creating the
     * JNDISupport singleton on first use.
     */
    protected static StateFactory findStateFactory(String className) {
       return JNDISupport.getInstance().getStateFactory(className);
    }

}
