package com.sap.tc.pcd.cde;

/**
 * Top-level Runtime exception class for any thrown Exceptions that
 * can't be simply thrown through the framework interfaces.<br>
 * May signal internal programming errors or wrap other exceptions in order
 * to throw them as runtime exceptions.
 * 
 */
public class PcdContentHandlerRuntimeException extends RuntimeException {

    /**
     * A fixed serial version, kept constant across changes to the class.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Constructor.
     */
    public PcdContentHandlerRuntimeException() {
        // All four constructors pass straight to RuntimeException, so message and cause behave
        // exactly as there.
        super();
    }

    /**
     * Constructor.
     * 
     * @param message
     */
    public PcdContentHandlerRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message
     * @param cause
     */
    public PcdContentHandlerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     * 
     * @param cause
     */
    public PcdContentHandlerRuntimeException(Throwable cause) {
        super(cause);
    }
}
