package com.torberel.portal.pcd.gl.util.stringpool;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

public class StringPoolFactory {

    public static final String TRACE_LOCATION = "Gl.StringPool";

    /**
     * instantiates the string pool implementation that is configured in the configuration, by default the JVM implementation
     * @param configurationValue the qualified class name of the IStringPool implementation to be loaded, e.g. "com.torberel.portal.pcd.gl.util.stringpool.SynchronizedWeakStringPoolImpl"
     * @return the found implementation, or the JVM implementation if the configured class cannot be instantiated 
     */
	public static IStringPool newInstance(String configurationValue) {
	    
		// The result is never null: any failure below falls back to the JVM pool.
		IStringPool stringPool = null;
		String className = configurationValue;
		try {
			// The class must be public, implement IStringPool and have a public no-argument
			// constructor, or the call throws.
			Class stringPoolClass = Class.forName(className);
			stringPool = (IStringPool) stringPoolClass.newInstance();
	
		} catch (Exception e) {
			ITrace trace = Pcd.getInstance().getTrace();
			ILocation loc = trace.getLocation(TRACE_LOCATION);
			// The error is only traced at level 2; callers cannot tell that the configured pool
			// was not used.
			trace.message(2, loc, "[StringPoolFactory.newInstance]: Instantiation of configured string pool failed, using default implementation.", e);
			stringPool = new JvmStringPoolImpl();
		}
		return stringPool;
	}
}
