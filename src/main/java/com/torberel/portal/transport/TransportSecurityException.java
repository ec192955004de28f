/*
 * Signals transport security and authentication failures; each constructor hands its arguments
 * unchanged to TransportException, which keeps cause, object URL and file name for getMessage and
 * toString.
 */
package com.torberel.portal.transport;

/**
 * This class represents exceptions related to security and user
 * authentication on the transport system level.
 */
public class TransportSecurityException
        extends TransportException
{

    private static final long serialVersionUID = 0L;

    public TransportSecurityException (String aMessage, Throwable aRootCause)
    {
        super (aMessage, aRootCause);
    }

    public TransportSecurityException (String aMessage, Throwable aRootCause, String aObjectUrl)
    {
        super (aMessage, aRootCause, aObjectUrl);
    }

    public TransportSecurityException (String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename)
    {
        super (aMessage, aRootCause, aObjectUrl, aTransportFilename);
    }

    public TransportSecurityException (String aMessage)
    {
        super (aMessage);
    }

    /**
     * Leaves the detail message null, so getMessage returns the class name, then the cause's
     * message if it has one.
     */
    public TransportSecurityException (Throwable aRootCause)
    {
        super (aRootCause);
    }

}
