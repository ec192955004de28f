package com.torberel.portal.pcd.gl.pers;

import com.torberel.portal.pcd.gl.url.BaseURLContext;

import java.util.Hashtable;

import javax.naming.spi.InitialContextFactory;

/**
 * class PcdPersURLContext: PCD personalization provider URL context.
 */

public class PcdPersURLContext extends BaseURLContext {

    /**
     * The schema prefix for URL Contexts.
     */

    public static String PCDPERS_SCHEMA_PREFIX = "pcdpers:";

    /**
     * Constructor.
     *
     * @param aEnv
     *            The environment
     */

    public PcdPersURLContext(Hashtable aEnv) {
        super(aEnv);
    }

    /**
     * The factory.
     *
     * @return The requested initial context factory for this specific context type.
     */

    protected InitialContextFactory getInitialContextFactory() {
        // A new factory is created on every call, so no factory state is shared between lookups.
        return new PcdPersInitialContextFactory();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.torberel.portal.pcd.gl.url.BaseURLContext#getSchemaPrefix()
     */

    protected String getSchemaPrefix() {

        // Every access URL from this provider starts with this prefix; PcdPersUserContext appends
        // the principal name to it, so "pcdpers:" plus a principal name forms the user context
        // URL.
        return PCDPERS_SCHEMA_PREFIX;
    }
}
