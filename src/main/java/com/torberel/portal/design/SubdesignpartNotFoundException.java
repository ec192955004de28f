package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to access an
 * subdesignpart which does not exists in the designpart. 
 */
public class SubdesignpartNotFoundException extends SubdesignpartException {

    /**
     * Constructs a <code>SubdesignpartNotFoundException</code> withnull
     * as its error detail message.
     */
    public SubdesignpartNotFoundException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>SubdesignpartNotFoundException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public SubdesignpartNotFoundException(String s) {
        // The message should name the missing subdesignpart id.
        super(s);
    }
}
