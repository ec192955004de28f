/*
 * A root-level UCD context that keeps UcdContext behaviour but overrides child creation, so that
 * contexts made through getNewContextInstance are root contexts as well. Its access and schema
 * URLs use the ucdroot provider's schema prefix instead of "ucd:".
 */
package com.torberel.portal.pcd.gl.ucd;

import com.torberel.jndi.providers.ucdroot.UcdRootURLContext;
import com.torberel.portal.pcd.gl.PcdGlObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersContext;

import java.util.Hashtable;

public class UcdRootContext extends UcdContext {

    /**
	 * 
	 * @param persContext
	 * @param environment
	 */
	public UcdRootContext(UcdPersContext persContext, Hashtable environment) {
		super(persContext, environment);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.PcdGlContext#getNewContextInstance(PcdPersContext, Hashtable)
	 */
	protected Object getNewContextInstance(
		PcdPersContext persContext,
		Hashtable environment) {
		// Returns a root context, where UcdContext would return a plain UCD context.
		return PcdGlObjectFactory.getInstance().getNewUcdRootContext(persContext, environment);
	}

    public String getAccessUrl(){
        // The URL is the ucdroot prefix followed directly by this context's name in the namespace.
        return  UcdRootURLContext.UCDROOT_SCHEMA_PREFIX + getNameInNamespace();
    }

    public String getSchemaUrl(){
        return UcdRootURLContext.UCDROOT_SCHEMA_PREFIX;
    }
	
}
