/*
 * Stand-in for the zero-downtime maintenance API (com.sap.tc.lm.nzdm.crr.api), which no registry
 * serves. A maintenance step that failed; the message may hold {n} arguments.
 */
package com.sap.tc.lm.nzdm.crr.api;

import java.text.MessageFormat;

public class NZDMException extends Exception {

    public NZDMException(String message, Object[] args) {
        super(MessageFormat.format(message, args));
    }

    public NZDMException(Throwable cause) {
        super(cause);
    }
}
