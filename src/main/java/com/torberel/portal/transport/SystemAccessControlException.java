package com.torberel.portal.transport;

/**
 * This class represents exceptions related to the lack of permissions on
 * a specific local system resource. This can be anything from lacking
 * read access rights on the transport directory to insufficient permissions
 * when working with the storage system.
 */
public class SystemAccessControlException
        extends TransportSecurityException
{

    /**
     * This class only passes its arguments on to TransportSecurityException, so it catches as both
     * a security exception and an IOException.
     */
    private static final long serialVersionUID = 0L;

    public SystemAccessControlException (String aMessage, Throwable aRootCause)
    {
        super (aMessage, aRootCause);
    }

    public SystemAccessControlException (String aMessage, Throwable aRootCause, String aObjectUrl)
    {
        super (aMessage, aRootCause, aObjectUrl);
    }

    public SystemAccessControlException (String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename)
    {
        super (aMessage, aRootCause, aObjectUrl, aTransportFilename);
    }

    /**
     * With only a message, no root cause, object URL or file name is set.
     */
    public SystemAccessControlException (String aMessage)
    {
        super (aMessage);
    }

    /**
     * With only a cause, getMessage falls back to the class name followed by the cause's message.
     */
    public SystemAccessControlException (Throwable aRootCause)
    {
        super (aRootCause);
    }

}
