package com.torberel.portal.pcd.gl.util.stringpool;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 
 * string pool implementation that is based on a WeakHashMap . Map access is synchronized.
 * 
 */
public class SynchronizedWeakStringPoolImpl implements IStringPool {
	
	 public static final int DEFAULT_INITIAL_CAPACITY = 1000;
	 /**
	  * Weak keys let pooled strings be garbage collected once no caller holds them any more.
	  */
	 private WeakHashMap<String,WeakReference<String>> map = new WeakHashMap<String,WeakReference<String>>(DEFAULT_INITIAL_CAPACITY);

    public String pool(String string) {
     if (string == null) {
        return null;
     }
     		
        // The lock is needed because WeakHashMap is not thread safe; without it two threads could
        // pool different instances for equal strings.
        synchronized (this.map) {
            WeakReference<String> ref = this.map.get(string);
            String pooled = (ref == null) ? null : ref.get();
            if (pooled == null) {
                pooled = string;
                // The value only weakly refers to the key, so the map holds no strong reference that
                // would pin the entry.
                this.map.put(pooled, new WeakReference<String>(pooled));
            }
            return pooled;
        }
    }

    /**
     * same as pool; use the pool method instead.
     * 
     */
    public String getCanonicalString(String string) {
    	return pool(string);
    }
}
