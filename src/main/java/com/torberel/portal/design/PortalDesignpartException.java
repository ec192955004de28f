package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to handle a
 * designpart not valid in the current context. 
 * This can be multiple reasons like invalid major version or inconsistent branch style.
 */
public class PortalDesignpartException extends PortalDesignException {

    /**
     * Constructs a <code>PortalDesignpartException</code> with null
     * as its error detail message.
     */
    public PortalDesignpartException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>PortalDesignpartException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public PortalDesignpartException(String s) {
        // Base type for designpart errors, so callers can catch all of them together.
        super(s);
    }
}
