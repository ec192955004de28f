/*
 * Binds the "pcd:" URL scheme to the generic URL context base class. It supplies the scheme prefix
 * and a PcdInitialContextFactory used to resolve names.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.url.BaseURLContext;

import java.util.Hashtable;

import javax.naming.spi.InitialContextFactory;

/**
 * Implements the pcd namespace.
 */
public class PcdURLContext extends BaseURLContext {
    
    /**
     * Default constructor.
     */
    public PcdURLContext() {
    }
    
    /**
     * Provide basic environment as argument.
     */
    public PcdURLContext(Hashtable environment) { super(environment); }
    
    @Override
    protected InitialContextFactory getInitialContextFactory() {
        // Each call returns a new factory instance.
        return new PcdInitialContextFactory();
    }

    @Override
    protected String getSchemaPrefix() {
        return "pcd:";
    }
}
