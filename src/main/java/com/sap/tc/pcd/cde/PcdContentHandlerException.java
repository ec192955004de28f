package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;

/**
 * Exceptional condition for initialization phase.
 * 
 */
public class PcdContentHandlerException extends ContentHandlerException {

    /**
     * A fixed serial version; changing the serialized form without changing this breaks
     * deserialization compatibility silently.
     */
    private static final long serialVersionUID = 0L;

    /**
     * @param message
     *            Detailed message to display.
     */
    public PcdContentHandlerException(String message) {
        super(message);
    }

    /**
     * @param message
     *            The message to display.
     * @param rootCause
     *            Get the root cause for this exception.
     */
    public PcdContentHandlerException(String message, Throwable rootCause) {
        // Delegates to the message constructor and attaches the cause afterwards; initCause may
        // only be called once per instance.
        this(message);
        initCause(rootCause);
    }

}
