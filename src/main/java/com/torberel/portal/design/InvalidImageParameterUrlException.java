package com.torberel.portal.design;

/**
 * Exception thrown to indicate that an image parameter has an invalid URL.
 */
public class InvalidImageParameterUrlException extends PortalDesignException {

    /**
     * Constructs an <code>InvalidImageParameterUrlException</code> with
     * <code>null</code>
     * as its error detail message.
     */
    public InvalidImageParameterUrlException() {
        // Detail message is null; the offending URL is not recorded.
        super();
    }

    /**
     * Constructs an <code>InvalidImageParameterUrlException</code> with the specified detail message.
     *
     * @param   s   the detail message.
     */
    public InvalidImageParameterUrlException(String s) {
        // Put the invalid URL in the message, since the exception has no field for it.
        super(s);
    }
}
