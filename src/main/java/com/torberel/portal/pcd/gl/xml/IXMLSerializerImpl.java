package com.torberel.portal.pcd.gl.xml;

import java.io.Writer;

import org.xml.sax.Attributes;

/**
 * Interface description for <b> interface IXMLSerializerImpl</b>.
 * The <code>IXMLSerializerImpl</code> is the internal interface of the serializer
 * to which <code>PcdXMLSerializer</code> delegates the writing of the XML data.
 * 
 */
public interface IXMLSerializerImpl
{

    /**
     * All XML data can be written to the given <code>Writer</code>.
     * 
     * @param  outputWriter A <code>Writer</code> of the given 
     *                      <code>OutputStream</code>.
     */
    public void setOutputCharStream(Writer outputWriter);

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
     * @param  namespaceURI Namespace URI
     * @param  tagName Tag name
     * @param  qName Qname
     * @param  atts The attributes attached to the element. These attributes shall not already contain
     *         the valid namespaces. The namespaces (if any) will be added later by this <code>IXMLSerializerImpl</code>.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void startElement(String namespaceURI, String tagName, String qName, Attributes atts) throws PcdXMLException;

    /**
     * Notifies the ending of an XML element. 
     * Called after any <code>characters()</code> 
     * method was called.
     * 
     * @param  qName The qualified name (with prefix), or the empty
     *         string if qualified names are not available.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void endElement(String qName) throws PcdXMLException;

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
    public void characters(char ch[], int start, int length) throws PcdXMLException;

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
     * Writes a complete element with its attributes and character content.
     */
    public void serializeElement(String namespaceURI, String tagName, String qName, Attributes atts, String aContent) throws PcdXMLException;    
}
