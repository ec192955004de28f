/*
 * Offers the same five message, cause, URL and file-name constructor shapes as
 * ObjectAlreadyExistsException, plus a no-argument one; all forward unchanged to
 * TransportException.
 */
package com.torberel.portal.transport;

public class ObjectNotFoundException extends TransportException
{
    /**
     * Kept at zero; changing it breaks reading instances serialized with the old value.
     */
    private final static long serialVersionUID = 0L;
    
    
    /** Constructor */
    public ObjectNotFoundException()
    {
        super();
    }

    /** Constructor */
    public ObjectNotFoundException(String aMessage, Throwable aRootCause)
    {
        super( aMessage, aRootCause );
    }

    /** Constructor */
    public ObjectNotFoundException(String aMessage, Throwable aRootCause, String aObjectUrl)
    {
        super( aMessage, aRootCause, aObjectUrl );
    }

    /** Constructor */
    public ObjectNotFoundException(String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename)
    {
        // Widest form: message, cause, object URL and transport file name.
        super( aMessage, aRootCause, aObjectUrl, aTransportFilename );
    }

    /** Constructor */
    public ObjectNotFoundException(String aMessage)
    {
        super( aMessage );
    }

    /** Constructor */
    public ObjectNotFoundException(Throwable aRootCause)
    {
        super( aRootCause );
    }

}
