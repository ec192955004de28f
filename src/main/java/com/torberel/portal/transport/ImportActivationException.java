/*
 * Marks failures in activating imported objects; each constructor passes its arguments unchanged
 * to the matching TransportException constructor, so a handler for TransportException also catches
 * this type.
 */
package com.torberel.portal.transport;

/**
 *TransportException related to the activation of imported objects.
 */

public class ImportActivationException extends TransportException{
    /**
     * Kept at zero; changing it breaks reading instances serialized with the old value.
     */
    private final static long serialVersionUID = 0L;

    /**
     * Constructor
     */
    public ImportActivationException() {
    }

    /**
     * Constructor
     */
    public ImportActivationException( String aMessage ) {
        super( aMessage );
    }

    /**
     * Constructor
     */
    public ImportActivationException( Throwable aRootCause ) {
        super( aRootCause );
    }

    /**
     * Constructor
     */
    public ImportActivationException( String aMessage, Throwable aRootCause ) {
        super( aMessage, aRootCause );
    }

    /**
     * Constructor
     */
    public ImportActivationException( String aMessage, Throwable aRootCause, String aObjectUrl ) {
        // Adds the URL of the affected object to the message and cause.
        super( aMessage, aRootCause, aObjectUrl );
    }

    /**
     * Constructor
     */
    public ImportActivationException( String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename ) {
        // Also passes on the name of the transport file being processed.
        super( aMessage, aRootCause, aObjectUrl, aTransportFilename );
    }
}
