package com.torberel.portal.transport;

/**
 * Signals that the operation should be delegated to the returned URLs.
 */
public class TransportDelegationException extends TransportException
{
    // URLs to which the transport operation should be delegated.
    private String[] delegateUrls;
    private final static long serialVersionUID = 0L;

    public TransportDelegationException( String [] urls )
    {
        // Keeps the caller's array as given, without a copy; it may be null.
        delegateUrls = urls;
    }

    /**
     * Getter for URL(s) of the remote objects.
     */
    public String[] getDelegateUrls()
    {
        // Returns the same array that was stored, so a change to it changes this exception.
        return( delegateUrls );
    }
}
