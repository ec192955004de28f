package com.torberel.portal.design.marshaller;

import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.persistency.IPersistencyManager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class must be the base class for all marshallers that use XML to persist their data.
 * It provides a SAX reader for parsing and a document builder for creating new documents.
 *
 */
public abstract class XmlMarshaller extends Marshaller
{
  // constants
  private static final String CONFIGURATION_PARSER = "saxParser";

  // member variables
  private XMLReader xmlReader;

  private DocumentBuilder docBuilder;

  /**
   * Constructs the marshaller and sets its persistency manager. The marshaller fails
   * with an exception if the operation results in an error. This could happen if the
   * config property file could not be read. If the persistencyManager is null, then the
   * implementation that was provided in the configuration file will be used.
   * <p/>
   * The class of the persistencyManager is taken from the properties loaded from the configuration file.
   *
   * @param persistencyManager The persistencyManager
   * @param browsers           The handler for the browser descriptors to be used during marshalling
   * @param configFile         The configuration file to load the dynamic configuration properties
   * @throws MarshallerException The operation results in an error.
   */
  protected XmlMarshaller(IPersistencyManager persistencyManager, final IBrowserDescriptorHandler browsers,
                          final String configFile) throws MarshallerException
  {
    super(persistencyManager, browsers, configFile);
    try
    {
      // A single reader per marshaller, shared by every parse call. Content handler and parse
      // state are per instance, so concurrent parsing on one marshaller interferes.
      xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      // external entities are not resolved while parsing
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Parameter entities are switched off as well as general ones, so DTD content cannot pull in
      // external resources. A SAXException thrown by a parser that does not support the feature
      // stops construction.
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException ex)
    {
      throw new MarshallerException(new StringBuffer().append("Error during initialization of the xmlReader (").append(ex.getMessage()).append(").").toString());
    }
    catch (ParserConfigurationException ex)
    {
      throw new MarshallerException(new StringBuffer().append("Error during initialization of the xmlReader (").append(ex.getMessage()).append(").").toString());
    }
    try
    {
      docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch (ParserConfigurationException ex)
    {
      throw new MarshallerException(new StringBuffer().append("Unable to set up documentBuilder: ").append(ex.getMessage()).toString(), ex);
    }
  }

  /**
   * Must be called before parse, because the reader delivers events to the handler set last.
   */
  protected final void setContentHandler(final ContentHandler contentHandler)
  {
    xmlReader.setContentHandler(contentHandler);
  }

  protected final void parse(final InputStream is) throws MarshallerException
  {
    try
    {
      // The stream is not closed here. The caller that opened it also closes it.
      xmlReader.parse(new InputSource(is));
    }
    catch (SAXException ex)
    {
      throw new MarshallerException(new StringBuffer().append("Unable to parse document. SAXException caught: ").append(ex.getMessage()).toString(), ex);
    }
    catch (IOException ex)
    {
      throw new MarshallerException(new StringBuffer().append("Unable to parse document. IOException caught: ").append(ex.getMessage()).toString(), ex);
    }

  }

  protected Document getNewDocument()
  {
    // Every call returns a fresh, empty document from the shared builder.
    return docBuilder.newDocument();
  }

}
