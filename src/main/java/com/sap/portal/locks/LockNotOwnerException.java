package com.sap.portal.locks;

/**
 * The lock is owned by another user or session and still protected.
 */
public class LockNotOwnerException extends LockingException {

    private final String owner;
    private final String remainingProtectionSpan;

    public LockNotOwnerException(String message, String owner, String remainingProtectionSpan, boolean expired) {
        super(message);
        this.owner = owner;
        this.remainingProtectionSpan = remainingProtectionSpan;
    }

    /**
     * Names the current owner and the remaining protection span (ms) after the message.
     */
    public String getMessage() {
        // The span is printed as the string given, followed by "[ms]". A null owner or span prints
        // as "null", since string concatenation converts null that way.
        return super.getMessage() + " OWNER: " + owner + " PROTECTED FOR: " + remainingProtectionSpan + "[ms]";
    }
}
