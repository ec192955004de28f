package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to handle a
 * designelement / Cssdeclaration / SequenceItem not valid in the current context. 
 * This can be multiple reasons like invalid major version or inconsistent branch style.
 */
public class SubdesignpartException extends PortalDesignpartException {

    /**
     * Constructs a <code>SubdesignpartException</code> withnull
     * as its error detail message.
     */
    public SubdesignpartException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>SubdesignpartException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public SubdesignpartException(String s) {
        // Base type for subdesignpart errors.
        super(s);
    }
}
