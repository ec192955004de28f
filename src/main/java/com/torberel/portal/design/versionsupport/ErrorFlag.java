/*
 * Records that an upgrade error happened, together with its message. setFlag logs the message to
 * the upgradeLogger logger before it raises the flag, and nothing here ever clears the flag again.
 */
package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.log.LogManager;

class ErrorFlag {
    
    private boolean errorOccured = false;
    private String message       = null;

    void setFlag(String errorMessage) {
        message = errorMessage;
        LogManager.getLogger("upgradeLogger").error("Error flag has been set: " + errorMessage);
        errorOccured = true;
    }

    boolean getFlag() {
        return errorOccured;
    }

    String getErrorText() {
        return message;
    }
}
