package com.torberel.portal.transport;

/**
 * TransportLockingException for the case when a repository object is already semaphored.
 */
public class ObjectAlreadyLockedException extends TransportLockingException {
    /**
     * Fixed at 0; user and session ids are ordinary serialized fields.
     */
    private final static long serialVersionUID = 0L;

    /** Attribute defining the user id of the lock owner.*/
    protected String userId;
    /** Attribute defining the session id of the lock owner.*/
    protected String sessionId;

    /**
     * Constructor.
     */
    protected ObjectAlreadyLockedException() {
    }

    /**
     * Constructor
     * @param aObjectUrl The name of the object.
     * @param aUserId The userid of the object locker.
     * @param aSessionId The session id of the locker.
     */
    public ObjectAlreadyLockedException(String aObjectUrl, String aUserId, String aSessionId) {
        // Object URL is stored in the base class; user and session stay in this class.
        this.setObjectUrl(aObjectUrl);
        this.setUserId(aUserId);
        this.setSessionId(aSessionId);
    }

    /**
     * Method getting the session id.
     * @return The session id of the locker.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Method getting the User id.
     * @return The user id of the locker.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Method setting the session id.
     * @param aSessionId The id of the session that locked the object.
     */
    private void setSessionId(String aSessionId) {
        sessionId = aSessionId;
    }

    /**
     * Method setting the User id.
     * @param aUserId The user id of the locked object.
     */
    private void setUserId(String aUserId) {
        userId = aUserId;
    }

    /**
     * Method getting the human readable message describing the reason for exception.
     * @return String describing the exception.
     */
    public String getMessage() {
        // The message is built on every call from the current fields, so any message given to the
        // base is never shown.
        StringBuffer sb = new StringBuffer(200);
        sb.append("Object ");
        // Null values print as the text "null".
        sb.append(this.getObjectUrl());
        sb.append(" is already locked by ");
        sb.append(this.getUserId());
        // Text exactly as written, with no space after the comma.
        sb.append(",in session ");
        sb.append(this.getSessionId());
        return sb.toString();
    }
}
