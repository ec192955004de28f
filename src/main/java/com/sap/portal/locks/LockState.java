package com.sap.portal.locks;

/**
 * State of a lock: ACTIVE (held by its owner), INACTIVE (no longer in the registry) or BROKEN
 * (taken over by another user or session).
 */
public final class LockState {

    public static final LockState ACTIVE = new LockState(0);
    public static final LockState INACTIVE = new LockState(1);
    public static final LockState BROKEN = new LockState(2);

    private final int state;

    /**
     * The constructor is private, so these three constants are the only instances and states can
     * be compared with ==.
     */
    private LockState(int state) {
        this.state = state;
    }

    public int getAsInt() {
        return state;
    }
}
