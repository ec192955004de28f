/*
 * Being a subclass of ObjectAlreadyExistsException, it is caught by handlers for that type and
 * carries the old and new version strings set through the inherited setters.
 */
package com.torberel.portal.transport;

/**
 *TransportException if the object already exists and the user
 *has chosen NO_OVERWRITE_MODE
 */

public class ObjectAlreadyExistsInNoOverwriteModeException extends ObjectAlreadyExistsException {
    /**
     * Kept at zero; changing it breaks reading instances serialized with the old value.
     */
    private final static long serialVersionUID = 0L;

    /**
    * Constructor
    */

    public ObjectAlreadyExistsInNoOverwriteModeException(String message, Throwable rootCause, String objectUrl, String transportFilename) {
        // Each constructor forwards its arguments unchanged; this widest form keeps both the
        // object URL and the transport file name.
        super(message, rootCause, objectUrl, transportFilename);
    }

    /**
    * Constructor
    */

    public ObjectAlreadyExistsInNoOverwriteModeException(String message, Throwable rootCause, String objectUrl) {
        super(message, rootCause, objectUrl);
    }

    /**
    * Constructor
    */

    public ObjectAlreadyExistsInNoOverwriteModeException(String message, Throwable rootCause) {
        // NO_OVERWRITE is what OverwriteMode.getOverwriteModeByString returns for "NO_OVERWRITE",
        // "FALSE" or VAL_OVERWRITE_NONE, matched case-insensitively.
        super(message, rootCause);
    }

    /**
    * Constructor
    */

    public ObjectAlreadyExistsInNoOverwriteModeException(String message) {
        super(message);
    }

    /**
    * Constructor
    */

    public ObjectAlreadyExistsInNoOverwriteModeException(Throwable rootCause) {
        super(rootCause);
    }

}
