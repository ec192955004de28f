package com.torberel.portal.pcd.gl.xml;

import com.torberel.portal.pcd.gl.PcdNamingException;

/**
 * A <b>PcdXMLException</b> indicates that an error occurred with PCD XML connector
 * services. It can therefore be used to indicate and describe errors which occur
 * while parsing or writing PCD XML objects and their corresponding data.
 * 
 */
public class PcdXMLException extends PcdNamingException
{

    /**
     * Creates a new instance of a <code>PcdXMLException</code>.
     */
    public PcdXMLException()
    {
        // Every constructor only passes its arguments on to PcdNamingException.
        super();
    }

    /**
     * Creates a new instance of a <code>PcdXMLException</code>.
     * 
     * @param message  A description of the error that occurred.
     */
    public PcdXMLException(String message)
    {
        super(message);
    }

    /**
     * Wraps a cause, for example a SAX or I/O error, so the caller only has to catch
     * PcdXMLException.
     */
    public PcdXMLException(Throwable ex)
    {
        super(ex);
    }

    public PcdXMLException(String aMsg, Throwable ex)
    {
        super(aMsg, ex);
    }
}
