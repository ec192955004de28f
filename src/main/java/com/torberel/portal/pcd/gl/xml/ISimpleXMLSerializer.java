package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.Attributes;

/**
 * Interface description for <b> interface ISimpleXMLSerializer</b>.
 * The <code>ISimpleXMLSerializer</code> is used by all those classes
 * which provide <code>IXMLSerializer</code>s and which need to write
 * their internal data objects and data elements to the underlying XML data
 * representation.
 * 
 */
public interface ISimpleXMLSerializer
{

    /**
     * Notifies the beginning of the XML document. Needs to be called 
     * prior to the end of the document. 
     * 
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void startDocument() throws PcdXMLException;

    /**
     * Notifies the beginning of an XML element. Needs to be called 
     * prior to the calling of <code>characters()</code> and <code>endElement()</code>
     * methods. 
     * 
     * @param  tagName The start element tag.
     * @param  atts The attributes attached to the element. These attributes shall not already contain
     *         the valid namespaces. The namespaces (if any) will be added later by this <code>ISimpleXMLSerializer</code>.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void startElement(String tagName, Attributes atts) throws PcdXMLException;

    /**
     * Notifies the ending of an XML element. 
     * Called after any <code>characters()</code> 
     * method was called.
     * 
     * @param  tagName The start element tag.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void endElement(String tagName) throws PcdXMLException;

    /**
     * Writes character data within a tag. Needs to be called after
     * a <code>startElement()</code> and before an <code>endElement()</code>. 
     * 
     * @param   ch  The characters.
     * @param   start The start position in the character array.
     * @param   length The number of characters to use from the
     *               character array.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void characters(char[] ch, int start, int length) throws PcdXMLException;    

    /**
     * Notifies the beginning of a new 
     * <code>&lt;</code><code>![CDATA[ ... ]</code><code>]></code> clause. 
     * Any characters or <code>&lt;</code> in there do not need to be escaped. 
     * Needs to be closed again with <code>endCDATA()</code>.
     * 
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                    executing this method.
     */    
    public void startCDATA() throws PcdXMLException;

    /**
     * Notifies the ending of a <code>&lt;</code><code>![CDATA[  ... ]</code><code>]></code> clause. 
     * Necessary if <code>startCDATA()</code> was called before. 
     * 
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */    
    public void endCDATA() throws PcdXMLException;


    /**
     * Writes a single line XML element representation to the
     * underlying XML data representation. The closing of this
     * element is done automatically within this method.
     * 
     * @param  tagName The start element tag.
     * @param  atts The attributes attached to the element. These attributes shall not already contain
     *         the valid namespaces. The namespaces (if any) will be added later by this <code>ISimpleXMLSerializer</code>.
     * @param  aContent The character data belonging to this element
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                    executing this method.
     */    
    public void serializeElement(String tagName, Attributes atts, String aContent) throws PcdXMLException;    

    /**
     * Set the actual Namespace which is used for tag names while
     * writing the XML data.
     * 
     * @param  namespaceURI The Namespace URI.
     * @param  namespace    The Namespace prefix
     */    
    public void setNamespace(String namespaceURI, String namespace);   

    /**
     * Set the actual Schema location which is used for tag names while
     * writing the XML data.
     * 
     * @param  schemaLocation The Schema location.
     */    
    public void setSchemaLocation(String schemaLocation);
}
