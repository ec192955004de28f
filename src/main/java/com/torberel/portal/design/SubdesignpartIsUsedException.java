package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to remove a
 * subdesignpart from an designpart which still holded. 
 */
public class SubdesignpartIsUsedException extends SubdesignpartException {

    /**
     * Constructs a <code>SubdesignpartIsUsedException</code> withnull
     * as its error detail message.
     */
    public SubdesignpartIsUsedException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>SubdesignpartIsUsedException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public SubdesignpartIsUsedException(String s) {
        // Thrown by removeSubdesignpart while the subdesignpart is still in use.
        super(s);
    }
}
