/*
 * Base for the lock failures declared by ILockHandler.setLock and releaseLock; its protected
 * no-argument constructor serves subclasses such as ObjectAlreadyLockedException, which set the
 * object URL themselves.
 */
package com.torberel.portal.transport;

public class TransportLockingException extends TransportException {
    private final static long serialVersionUID = 0L;

    /** Constructor */
    protected TransportLockingException() {
    }

    /** Constructor */
    public TransportLockingException(String aMessage, Throwable aRootCause) {
        super(aMessage, aRootCause);
    }

    /** Constructor */
    public TransportLockingException(String aMessage, Throwable aRootCause, String aObjectUrl) {
        // Unlike ObjectNotFoundException, there is no form that takes a transport file name.
        super(aMessage, aRootCause, aObjectUrl);
    }

    /** Constructor */
    public TransportLockingException(String aMessage) {
        super(aMessage);
    }

    /** Constructor */
    public TransportLockingException(Throwable aRootCause) {
        super(aRootCause);
    }

}
