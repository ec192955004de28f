package com.torberel.portal.transport;

/**
 * Carries the existing and incoming version strings so callers can report a conflict.
 */
public class ObjectAlreadyExistsException extends TransportException {
    private final static long serialVersionUID = 0L;

    /** Constructor */

    public ObjectAlreadyExistsException(String aMessage, Throwable aRootCause) {
        // Each constructor passes its arguments unchanged to TransportException; the version
        // fields stay null.
        super(aMessage, aRootCause);
    }

    /** Constructor */

    public ObjectAlreadyExistsException(String aMessage, Throwable aRootCause, String aObjectUrl) {
        super(aMessage, aRootCause, aObjectUrl);
    }

    /** Constructor */

    public ObjectAlreadyExistsException(String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename) {
        super(aMessage, aRootCause, aObjectUrl, aTransportFilename);
    }

    /** Constructor */

    public ObjectAlreadyExistsException(String aMessage) {
        super(aMessage);
    }

    /** Constructor */

    public ObjectAlreadyExistsException(Throwable aRootCause) {
        super(aRootCause);
    }

    /**
     * Package-private and null until set; the constructors never fill these.
     */
    String oldVersion;
    /**
     * Incoming version, also null unless set through its setter.
     */
    String newVersion;

    /** Returns the new version
    *
    * @return      String object with version
    */

    public String getNewVersion() {
        // Null unless setNewVersion was called.
        return this.newVersion;
    }

    /** Returns the old version
    *
    * @return      String object with version
    */

    public String getOldVersion() {
        // Null unless setOldVersion was called.
        return this.oldVersion;
    }

    /** Sets new version
    *
    * @param    newVersion String object, new version
    */

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * Sets old version
     *
     * @param    oldVersion String object, old version
     */

    public void setOldVersion(String oldVersion) {
        this.oldVersion = oldVersion;
    }
}
