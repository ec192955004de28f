package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to add a
 * CSS declaration seqeuence to the designpart which is already contained 
 * in. 
 */
public class SequenceAlreadyContainedException extends PortalDesignpartException {

    /**
     * Constructs a <code>SequenceAlreadyContainedException</code> with null
     * as its error detail message.
     */
    public SequenceAlreadyContainedException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>SequenceAlreadyContainedException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public SequenceAlreadyContainedException(String s) {
        // The message should name the duplicate sequence id.
        super(s);
    }
}
