package com.torberel.portal.pcd.gl.ucd;

import com.torberel.portal.pcd.gl.IDeltaLink;
import com.torberel.portal.pcd.gl.PcdGlContext;
import com.torberel.portal.pcd.gl.PcdGlObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Glue layer context for the Unified Consumer Directory (UCD).
 * Delta links and copy operations are not supported on this context.
 */
public class UcdContext extends PcdGlContext {

    /**
     *
     * UcdContext constructor
     *
     * @param   persContext (UcdPersContext) the Personalization context
     * @param   environment the environment used to open the connection
     */
	public UcdContext(UcdPersContext persContext, Hashtable environment) {
		super(persContext, environment);
    	// The exception is only handed to the trace and never thrown; it carries the call stack of
    	// whoever created this context.
    	Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getUcdLocation(),
				"UcdContext created!", new Exception("************* UcdContext created! NOT EXCEPTION! *********"));
	}

    /**
	 * (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.PcdGlContext#getNewContextInstance(PcdPersContext, Hashtable)
	 */
	protected Object getNewContextInstance(
		PcdPersContext persContext,
		Hashtable environment) {
		// Contexts derived from this one are UcdContext instances too; UcdRootContext overrides
		// this so its derived contexts stay root contexts.
		return PcdGlObjectFactory.getInstance().getNewUcdContext(persContext, environment);
	}

    /**
     *
     * Delta links are not supported on UCD contexts.
     *
     * @throws UnsupportedOperationException always
     */
    public IDeltaLink createDeltaLink(Name name, Attributes content, Name virtualPath,
                                int objectClass) throws NamingException {
        throw new UnsupportedOperationException("Delta links are not supported on UCD context.");
    }

    /**
     * Always throws UnsupportedOperationException, whatever the arguments, before any lookup or
     * attribute handling.
     */
    public void copy (javax.naming.Name source,
                      javax.naming.Name destination,
                      boolean copyParents,
                      int objectClass,
                      boolean failIfExists,
                      javax.naming.directory.Attributes oAttrs,
                      String[] attrFilter)
            throws javax.naming.NamingException {
        throw new UnsupportedOperationException("Copy operations are not supported on UCD context.");
    }

    public String getAccessUrl() {
        // The access URL is the name in the namespace with the "ucd:" prefix. For a name "a/b"
        // this gives "ucd:a/b".
        return "ucd:" + getNameInNamespace();
    }

    public String getSchemaUrl() {
        // This must stay the same prefix that getAccessUrl prepends.
        return "ucd:";
    }

}
