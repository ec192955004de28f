package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.Attributes;

/**
 * Interface description for <b> interface ISimpleContentHandler</b>.
 * The <code>ISimpleContentHandler</code> should be implemented by all
 * classes responsible for handling the parsing of sub objects within the
 * XML data. If there is no <code>ISimpleContentHandler</code> for an object
 * while parsing, the <code>ISimpleContentHandler</code> of the parent object should 
 * itself handle the parsing of the data.
 * 
 */
public interface ISimpleContentHandler
{

    /**
     * Callback when a start element tag was recognized while parsing.
     * 
     * @param  namespaceURI The Namespace URI, or the empty string if the
     *         element has no Namespace URI.
     * @param  localName The local name (without prefix), or the empty
     *         string if Namespace processing is not being performed.
     * @param  qName The qualified name (with prefix), or the empty
     *         string if qualified names are not available.
     * @param  atts The attributes attached to the element. If there are
     *         no attributes, it shall be an empty Attributes object.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws PcdXMLException;

    /**
     * Callback when an end element tag was recognized while parsing.
     * 
     * @param  namespaceURI The Namespace URI, or the empty string if the
     *         element has no Namespace URI.
     * @param  localName The local name (without prefix), or the empty
     *         string if Namespace processing is not being performed.
     * @param  qName The qualified name (with prefix), or the empty
     *         string if qualified names are not available.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws PcdXMLException;

    /**
     * Called before this <code>ISimpleContentHandler</code> gets activated.
     * When you need to handle start element tags in a 
     * <code>IContentHandlerManager</code> environment, you shall call
     * <code>IContentHandlerManager.setNewContentHandler(...)</code>
     * with a <code>ISimpleContentHandler</code> subclass as the
     * actual handler as parameter. This function is then called
     * with the start element tag why this <code>ISimpleContentHandler</code> is 
     * then activated.
     * 
     * @param  namespaceURI The Namespace URI, or the empty string if the
     *         element has no Namespace URI.
     * @param  localName The local name (without prefix), or the empty
     *         string if Namespace processing is not being performed.
     * @param  qName The qualified name (with prefix), or the empty
     *         string if qualified names are not available.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void startContentHandler(String namespaceURI, String localName, String qName, Attributes atts)
        throws PcdXMLException;

    /**
     * Called just before this <code>ISimpleContentHandler</code> gets deactivated.
     * When you need to handle end element tags in a 
     * <code>IContentHandlerManager</code> environment, you shall call
     * <code>IContentHandlerManager.setLastContentHandler(...)</code>
     * This function is then called
     * with the end element tag just before this <code>ISimpleContentHandler</code> is 
     * deactivated.
     * 
     * @param  namespaceURI The Namespace URI, or the empty string if the
     *         element has no Namespace URI.
     * @param  localName The local name (without prefix), or the empty
     *         string if Namespace processing is not being performed.
     * @param  qName The qualified name (with prefix), or the empty
     *         string if qualified names are not available.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void endContentHandler(String namespaceURI, String localName, String qName) throws PcdXMLException;

    /**
     * Callback for character data while parsing. Note that the
     * parser does not guarantee that the <code>ch</code> array will contain 
     * all character data while one <code>characters()</code> call, so this 
     * function may get called several times, always with a part of the 
     * whole character data.
     * 
     * @param   ch  The characters.
     * @param   start The start position in the character array.
     * @param   length The number of characters to use from the
     *               character array.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void characters(char[] ch, int start, int length) throws PcdXMLException;

    /**
     * Called immediately after this <code>ISimpleContentHandler</code> 
     * is instantiated.
     * 
     * @param aContentHandlerManager the IcontentHandlerManager which controls the 
     *                               active IContentHandlers.
     */
    public void initContentHandler(IContentHandlerManager aContentHandlerManager);
}
