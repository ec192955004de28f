package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to remove a
 * subdesignpart from an designpart which does not contain it. 
 */
public class SubdesignpartIsNotRecognizedByDesignpartException extends SubdesignpartException {

    /**
     * Constructs a <code>SubdesignpartIsNotRecognizedByDesignpartException</code> with null
     * as its error detail message.
     */
    public SubdesignpartIsNotRecognizedByDesignpartException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>SubdesignpartIsNotRecognizedByDesignpartException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public SubdesignpartIsNotRecognizedByDesignpartException(String s) {
        // Used when the subdesignpart to remove is not contained in the designpart.
        super(s);
    }
}
