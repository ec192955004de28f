/*
 * Only the start-tag, end-tag and text callbacks are forwarded; every other callback keeps
 * DefaultHandler's behaviour, so the wrapped handler sees only elements and character data.
 */
package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands the SAX callbacks on to an ISimpleContentHandler. A PcdXMLException of the handler travels
 * inside a SAXException, which PcdXMLParser unwraps.
 */
class PcdXMLContentHandler extends DefaultHandler {

  private final ISimpleContentHandler handler;

  PcdXMLContentHandler(ISimpleContentHandler handler) {
    this.handler = handler;
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    try {
      handler.startElement(namespaceURI, localName, qName, atts);
    } catch (PcdXMLException e) {
      // The handler's exception becomes the cause, so it stays reachable after parsing stops; it
      // has to be wrapped because these methods may throw only SAXException.
      throw new SAXException(e);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    try {
      handler.endElement(namespaceURI, localName, qName);
    } catch (PcdXMLException e) {
      throw new SAXException(e);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      handler.characters(ch, start, length);
    } catch (PcdXMLException e) {
      throw new SAXException(e);
    }
  }
}
