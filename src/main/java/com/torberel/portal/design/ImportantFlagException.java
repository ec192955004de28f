package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an operation has tried to handle a
 * IMPORTANT CssDeclaration / SequenceItem or inspects the entire sequence even if the important
 * flag is not set. 
 */
public class ImportantFlagException extends PortalDesignException {

    /**
     * Constructs an <code>ImportantFlagException</code> with null
     * as its error detail message.
     */
    public ImportantFlagException() {
        // Detail message is null.
        super();
    }

    /**
     * Constructs an <code>ImportantFlagException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public ImportantFlagException(String s) {
        // Used when an IMPORTANT declaration or item is handled in a place that does not allow it.
        super(s);
    }

}
