package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <b>PcdXMLErrorHandler</b> is a SAX <code>ErrorHandler</code> which ignores
 * all warnings and errors.
 * 
 */
public class PcdXMLErrorHandler implements ErrorHandler
{

    /**
     * Interface for the SAX ErrorHandler. This ErrorHandler
     * is used to receive notifications of warnings.
     * 
     * @param exception The Catched Exception.
     * @exception SAXException  SAX parse exception, possibly wrapping another exception.
     */
    public void warning(SAXParseException exception) throws SAXException
    {
    }

    /**
     * Interface for the SAX ErrorHandler. This ErrorHandler
     * is used to receive notifications of recoverable errors.
     * 
     * @param exception The Catched Exception.
     * @exception SAXException  SAX parse exception, possibly wrapping another exception.
     */
    public void error(SAXParseException exception) throws SAXException
    {
    }

    /**
     * Interface for the SAX ErrorHandler. This ErrorHandler
     * is used to receive notifications of non-recoverable errors.
     * 
     * @param exception The Catched Exception.
     * @exception SAXException  SAX parse exception, possibly wrapping another exception.
     */
    public void fatalError(SAXParseException exception) throws SAXException
    {
    }
}
