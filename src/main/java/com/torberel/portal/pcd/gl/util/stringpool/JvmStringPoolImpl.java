package com.torberel.portal.pcd.gl.util.stringpool;

public class JvmStringPoolImpl implements IStringPool {
	//intern implementations will call native code, which will probably slow down things
	// make sure you run proper performance tests if you want to optimize this class.
	
	
	public String pool(String string) {
    	// Null passes through as null, because String.intern() cannot be called on a null
    	// reference.
    	if (string == null) {
    		return null;
    	}
    	// String.intern() returns the JVM-wide canonical instance, so equal inputs always yield
    	// the same reference.
    	return string.intern();
	}

    /**
     * same as pool; use the pool method instead.
     * 
     */
    public String getCanonicalString(String string) {
        return pool(string);
    }
}
