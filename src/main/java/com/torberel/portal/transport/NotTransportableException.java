package com.torberel.portal.transport;

/**
 * Raised for an object that cannot be transported; only message-based constructors exist.
 */
public class NotTransportableException extends TransportException
{
    private final static long serialVersionUID = 0L;
    
    /**
     * Constructor
     * @param   theErrorMsg The error message.
     */  
    public NotTransportableException( String theErrorMsg )
    {
        // Passes the message unchanged to TransportException.
        super(  theErrorMsg  );
    }
    
    /**
     * Constructor
     * @param   theErrorMsg The error message.
     * @param   theRootCause The root cause.
     */  
    public NotTransportableException( String theErrorMsg, Throwable theRootCause )
    {
        // Keeps the root cause alongside the message.
        super(  theErrorMsg, theRootCause  );
    }

}
