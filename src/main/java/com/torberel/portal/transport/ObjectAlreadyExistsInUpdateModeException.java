/*
 * Being a subclass of ObjectAlreadyExistsException, it is caught by handlers for that type and
 * carries the old and new version strings set through the inherited setters.
 */
package com.torberel.portal.transport;

/**
 *TransportException if the object already exists and the user
 *has chosen UPDATE_MODE
 */
public class ObjectAlreadyExistsInUpdateModeException extends ObjectAlreadyExistsException {
    /**
     * Kept at zero; changing it breaks reading instances serialized with the old value.
     */
    private final static long serialVersionUID = 0L;

    /**
     * Constructor
     */
    public ObjectAlreadyExistsInUpdateModeException(String message, Throwable rootCause, String objectUrl, String transportFilename) {
        // Each constructor forwards its arguments unchanged; this widest form keeps both the
        // object URL and the transport file name.
        super(message, rootCause, objectUrl, transportFilename);
    }

    /**
     * Constructor
     */
    public ObjectAlreadyExistsInUpdateModeException(String message, Throwable rootCause, String objectUrl) {
        super(message, rootCause, objectUrl);
    }

    /**
     * Constructor
     */
    public ObjectAlreadyExistsInUpdateModeException(String message, Throwable rootCause) {
        // UPDATE is what OverwriteMode.getOverwriteModeByString returns for "UPDATE" or
        // VAL_OVERWRITE_UPDATE, matched case-insensitively.
        super(message, rootCause);
    }

    /**
     * Constructor
     */
    public ObjectAlreadyExistsInUpdateModeException(String message) {
        super(message);
    }

    /**
     * Constructor
     */
    public ObjectAlreadyExistsInUpdateModeException(Throwable rootCause) {
        super(rootCause);
    }
}
