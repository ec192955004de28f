/*
 * Collects log lines while active, appending each to an in-memory buffer and passing it to the
 * portal logger given at construction. It starts inactive, so nothing is recorded until
 * activeLogger(true) is called.
 */
package com.torberel.portal.prt.service.soap.log;

import com.torberel.portal.prt.logger.ILogger;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

/**
 * The SOAP service's log of its traffic, while active: kept in memory (getContentLog) and written
 * to the portal logger "SOAPLogger"; no file of its own.
 */
public class SOAPLogger implements ISOAPLogger
{
    private final ILogger mm_logger;
    private final StringBuffer mm_content = new StringBuffer();
    private boolean mm_active;

    public SOAPLogger(ILogger logger)
    {
        mm_logger = logger;
    }

    public synchronized void writeInfo(Object anOwner, String aMessage)
    {
        if (!mm_active)
            return;
        // Each line ends with a newline in the buffer, so getContentLog returns the lines one per
        // line.
        mm_content.append(aMessage).append('\n');
        if (mm_logger != null)
            mm_logger.info(anOwner, aMessage);
    }

    public void writeInfo(Object anOwner, String aMessage, Exception anExcepctionToLog)
    {
        writeInfo(anOwner, aMessage + ": " + anExcepctionToLog);
    }

    public void writeInfo(Object anOwner, String aMessage, SOAPMessage aMessageToLog)
    {
        if (!mm_active)
            return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            aMessageToLog.writeTo(out);
            // The whole serialized message is added to the line as UTF-8 text.
            writeInfo(anOwner, aMessage + ": " + out.toString("UTF-8"));
        } catch (Exception e) {
            // A message that cannot be written is logged as the text and the exception instead.
            writeInfo(anOwner, aMessage, e);
        }
    }

    public synchronized String getContentLog()
    {
        return mm_content.toString();
    }

    public boolean isActive()
    {
        return mm_active;
    }

    public void activeLogger(boolean value)
    {
        mm_active = value;
    }

    public synchronized void close()
    {
        mm_active = false;
        // With the buffer cleared and the logger turned off, later writes are dropped until it is
        // activated again.
        mm_content.setLength(0);
    }

    public String getPathFile()
    {
        return null;
    }
}
