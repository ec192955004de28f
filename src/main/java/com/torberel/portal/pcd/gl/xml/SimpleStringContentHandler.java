package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.Attributes;

/**
 * this helper class implements a very simple <class>ISimpleContentHandler</class>.
 * it is used to read in a simple string
 */
public class SimpleStringContentHandler extends AbstractContentHandler implements ISimpleContentHandler{

    
  /**
   * mm_ContentString represents the string to return.
   */
  private String mm_ContentString;
  
  
  /**
   * constructor
   * @param content string to return
   */
  public SimpleStringContentHandler(String content) {
    mm_ContentString = content;
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.pcd.gl.xml.ISimpleContentHandler#getString()
   */
  public String getString() {
      return mm_ContentString;
  }

  public void initContentHandler(IContentHandlerManager contentHandlerManager) {
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.pcd.gl.xml.AbstractContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  public void startElement(
    String namespaceURI,
    String localName,
    String qName,
    Attributes atts)
    throws PcdXMLException {
    // Each element start clears the string, so only text of the latest element is kept.
    mm_ContentString ="";
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.pcd.gl.xml.AbstractContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String namespaceURI, String localName, String qName)
    throws PcdXMLException {
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.pcd.gl.xml.AbstractContentHandler#characters(char[], int, int)
   */
  public void characters(char[] ch, int start, int length)
    throws PcdXMLException {
    // All characters chunks after an element start are collected, so text delivered in
    // several chunks is kept whole.
    mm_ContentString = mm_ContentString + String.valueOf(ch, start, length);
  }
}
