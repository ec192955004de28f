package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to handle a
 * version information that was not valid in the current context. 
 * This can be multiple reasons like invalid major version or inconsistent branch style.
 */
public class InvalidVersionInfoException extends PortalDesignException {

    /**
     * Constructs an <code>InvalidVersionInfoException</code> with null
     * as its error detail message.
     */
    public InvalidVersionInfoException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>InvalidVersionInfoException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public InvalidVersionInfoException(String s) {
        // addVersion throws this when the new major version is equal to or lower than the highest
        // one already held.
        super(s);
    }
}
