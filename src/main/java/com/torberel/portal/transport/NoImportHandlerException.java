/*
 * Reports a missing import handler; both constructors need a message and pass it, with any cause,
 * upward.
 */
package com.torberel.portal.transport;

public class  NoImportHandlerException extends TransportException
{
    private final static long serialVersionUID = 0L;

    public NoImportHandlerException(String msg)
    {
        super(msg);
    }

    public NoImportHandlerException(String msg, Throwable rootCause)
    {
        super(msg, rootCause);
    }

}
