/*
 * Narrows TransportSecurityException to a repository access-control refusal, so any handler for
 * TransportSecurityException also catches it.
 */
package com.torberel.portal.transport;

/**
 *TransportSecurityException due to missing ACL permission in repository.
 */
public class RepositoryAccessControlException extends TransportSecurityException {
    /**
     * Kept at zero; changing it breaks reading instances serialized with the old value.
     */
    private final static long serialVersionUID = 0L;

    /**
     * Constructor
     */
    public RepositoryAccessControlException(String aMessage, Throwable aRootCause) {
        // No no-argument constructor exists, so each construction supplies a message or a cause
        // argument; all forms forward unchanged.
        super(aMessage, aRootCause);
    }

    /**
     * Constructor
     */
    public RepositoryAccessControlException(String aMessage, Throwable aRootCause, String aObjectUrl) {
        super(aMessage, aRootCause, aObjectUrl);
    }

    /**
     * Constructor
     */
    public RepositoryAccessControlException(String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename) {
        // Widest form: message, cause, object URL and transport file name.
        super(aMessage, aRootCause, aObjectUrl, aTransportFilename);
    }

    /**
     * Constructor
     */
    public RepositoryAccessControlException(String aMessage) {
        super(aMessage);
    }

    /**
     * Constructor
     */
    public RepositoryAccessControlException(Throwable aRootCause) {
        super(aRootCause);
    }
}
