package com.sap.portal.locks;

/**
 * The lock is owned by another user or session and still protected.
 */
public class LockNotOwnerException extends LockingException {

    private final String owner;
    private final String remainingProtectionSpan;
    private final boolean expired;

    public LockNotOwnerException(String message, String owner, String remainingProtectionSpan, boolean expired) {
        super(message);
        this.owner = owner;
        this.remainingProtectionSpan = remainingProtectionSpan;
        this.expired = expired;
    }

    public String getOwner() {
        return owner;
    }

    public String getRemainingProtectionSpan() {
        return remainingProtectionSpan;
    }

    public boolean isExpired() {
        return expired;
    }
}
