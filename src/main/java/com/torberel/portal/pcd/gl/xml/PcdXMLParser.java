package com.torberel.portal.pcd.gl.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <b>PcdXMLParser</b> implements Java SAX Parser for XML.
 * 
 */
public class PcdXMLParser
{
    private ISimpleContentHandler mm_SimpleContentHandler;
    private InputStream mm_InputStream;

    /**
     * Creates a new instance of an <code>PcdXMLParser</code>.
     * 
     * @param aSimpleContentHandler    The <code>ISimpleContentHandler</code> which
     *                                 will receive start and end element callbacks.
     * @param iStream                  The given XML stream.
     */
    public PcdXMLParser(ISimpleContentHandler aSimpleContentHandler, InputStream iStream)
    {
        mm_SimpleContentHandler = aSimpleContentHandler;
        mm_InputStream = iStream;
    }

    /**
     * Creates a new instance of an <code>PcdXMLParser</code>.
     * 
     * @param aSimpleContentHandler    The <code>ISimpleContentHandler</code> which
     *                                 will receive start and end element callbacks.
     * @param anErrorHandler           Not used.
     * @param iStream                  The given XML stream.
     */
    public PcdXMLParser(ISimpleContentHandler aSimpleContentHandler,
                        ErrorHandler anErrorHandler,
                        InputStream iStream)
    {
        mm_SimpleContentHandler = aSimpleContentHandler;
        mm_InputStream = iStream;
    }

    /**
     * The Java SAX Parser is started within this method.
     * 
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void parse() throws PcdXMLException
    {
        parse(false);
    }

    /**
     * The Java SAX Parser is started within this method.
     * 
     * @param validate  Triggers validation of the XMl
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void parse(boolean validate) throws PcdXMLException
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        SAXParser saxParser;
        try
        {
            // Namespace awareness makes the parser supply local names. ContentHandlerManager
            // compares tags by local name.
            parserFactory.setNamespaceAware(true);
            parserFactory.setValidating(validate);
            // This has to happen before newSAXParser, because factory features only apply to
            // parsers created afterwards.
            disableExternalEntities(parserFactory);
            saxParser = parserFactory.newSAXParser();
        }
        catch (SAXException ex)
        {
            throw new PcdXMLException(ex.getMessage(), ex);
        }
        catch (ParserConfigurationException ex)
        {
            throw new PcdXMLException(ex.getMessage(), ex);
        }
        PcdXMLContentHandler contentHandler = new PcdXMLContentHandler(mm_SimpleContentHandler);
        InputSource inputSource = new InputSource(mm_InputStream);
        // The encoding is fixed to UTF-8, overriding whatever the XML declaration of the stream
        // says.
        inputSource.setEncoding("UTF-8");

        try
        {
            saxParser.parse(inputSource, contentHandler);
        }
        catch (SAXException ex)
        {
            // A PcdXMLException thrown by a handler arrives wrapped in a SAXException. It is
            // unwrapped here so that the caller gets the original exception.
            Exception rootCause = ex.getException();
            PcdXMLException pcdEx;
            if (rootCause != null)
            {
                if (rootCause instanceof PcdXMLException)
                {
                    pcdEx = (PcdXMLException)rootCause;
                }
                else
                {
                    pcdEx = new PcdXMLException(rootCause);
                }
            }
            else
            {
                pcdEx = new PcdXMLException(ex);
            }
            throw pcdEx;
        }
        catch (IOException ex)
        {
            PcdXMLException pcdEx = new PcdXMLException(ex);
            throw pcdEx;
        }
    }

    /**
     * Prevents the parser from resolving external general and parameter entities
     * and from loading external DTDs.
     * 
     * @param parserFactory  The factory to configure.
     */
    private static void disableExternalEntities(SAXParserFactory parserFactory)
    {
        setFeatureIfSupported(parserFactory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(parserFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        // Apache-specific feature. Parsers that do not know it keep their default, because
        // setFeatureIfSupported ignores the failure.
        setFeatureIfSupported(parserFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parserFactory.setXIncludeAware(false);
    }

    /**
     * Sets a single feature on the factory, keeping the parser's default
     * if the feature is not supported.
     * 
     * @param parserFactory  The factory to configure.
     * @param feature        The feature name.
     * @param value          The feature value.
     */
    private static void setFeatureIfSupported(SAXParserFactory parserFactory, String feature, boolean value)
    {
        try
        {
            // Throws for an unknown or unsupported feature. The failure is swallowed here, so
            // configuration continues with the other features.
            parserFactory.setFeature(feature, value);
        }
        catch (ParserConfigurationException | SAXException ex)
        {
            // feature not supported by this parser; keep its defaults
        }
    }
}
