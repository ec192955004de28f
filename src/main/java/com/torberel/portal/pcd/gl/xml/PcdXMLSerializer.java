package com.torberel.portal.pcd.gl.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

/**
 * <b>PcdXMLSerializer</b> is used from outside the package
 * and represents the class through which the rest
 * of the software should write (serialize) all XML 
 * data.
 * 
 */
public class PcdXMLSerializer implements ISimpleXMLSerializer
{
    private static final String ENCODING = "UTF-8";
    private IXMLSerializerImpl serializer;
    private String mm_NamespaceURI;
    private String mm_Namespace = "";

    /**
     * Creates a new instance of a <code>PcdXMLSerializer</code>.
     * 
     * @param aOutputStream         The <code>OutputStream</code> to
     *                              which the XML data can be written
     */
    public PcdXMLSerializer(OutputStream aOutputStream)
    {
        // The writer is created before the serializer, so every write goes through a UTF-8 writer.
        // The platform encoding is used only if UTF-8 is rejected.
        OutputStreamWriter osWriter = getNewOsWriter(aOutputStream);
        serializer = getSerializerInstance();
        serializer.setOutputCharStream(osWriter);
        mm_Namespace = "";
        mm_NamespaceURI = "";
    }

    /**
     * Creates a new instance of a <code>PcdXMLSerializer</code>.
     * 
     * @param aOutputStream         The <code>OutputStream</code> to
     *                              which the XML data can be written
     * @param aNewlineFlag          True, if the serializer should add "newline" sequences
     *                              after each XML element
     * @param aTabFlag              True, if the serializer should add "tab" sequences
     *                              at the beginning of each new line
     */
    public PcdXMLSerializer(OutputStream aOutputStream, boolean aNewlineFlag, boolean aTabFlag)
    {
        OutputStreamWriter osWriter = getNewOsWriter(aOutputStream);
        serializer = getSerializerInstance(aNewlineFlag, aTabFlag);
        serializer.setOutputCharStream(osWriter);
        mm_Namespace = "";
        mm_NamespaceURI = "";
    }

    /**
     * Creates a new instance of a <code>OutputStreamWriter</code>.
     * 
     * @param aOutputStream      The <code>OutputStream</code> to
     *                         which the XML data
     *                         can be written
     * @return                   The new <code>OutputStreamWriter</code>
     */
    private OutputStreamWriter getNewOsWriter(OutputStream aOutputStream)
    {
        OutputStreamWriter osWriter;
        try
        {
            osWriter = new OutputStreamWriter(aOutputStream, ENCODING);
        }
        catch (UnsupportedEncodingException ex)
        {
            // Falls back to the platform default charset, which may differ from UTF-8.
            osWriter = new OutputStreamWriter(aOutputStream);
        }
        return (osWriter);
    }

    /**
     * Notifies the beginning of the XML document. Needs to be called 
     * prior to the end of the document. 
     * 
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void startDocument() throws PcdXMLException
    {
        try
        {
            serializer.startDocument();
        }
        catch (PcdXMLException ex)
        {
            // Builds a new exception that only carries the message text, so the original cause and
            // stack trace are not passed on.
            PcdXMLException pcdEx = new PcdXMLException(ex.getMessage());
            throw pcdEx;
        }
    }

    /**
     * Notifies the beginning of an XML element. Needs to be called 
     * prior to the calling of <code>characters()</code> and <code>endElement()</code>
     * methods. 
     * 
     * @param  aTagName The start element tag.
     * @param aAtts The attributes attached to the element. These attributes shall not already contain
     *         the valid namespaces. The namespaces (if any) will be added later by this <code>ISimpleXMLSerializer</code>.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void startElement(String aTagName, Attributes aAtts) throws PcdXMLException
    {
        String namespace = getNamespace();
        // The prefix is applied only to the qualified name. The tag name and the namespace URI are
        // passed on separately.
        serializer.startElement(mm_NamespaceURI, aTagName, namespace + aTagName, aAtts);
    }

    /**
     * Returns the Namespace prefix of the tag, followed by a colon,
     * or an empty string if no prefix is set.
     * 
     * @return      The Namespace.
     */
    private String getNamespace()
    {
        String namespace = "";
        // Throws NullPointerException if setNamespace was called with a null prefix.
        if (!mm_Namespace.equals(""))
        {
            namespace = mm_Namespace + ":";
        }
        return namespace;
    }

    /**
     * Notifies the ending of an XML element. 
     * Called after any <code>characters()</code> 
     * method was called.
     * 
     * @param  tagName The start element tag.
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                executing this method.
     */
    public void endElement(String tagName) throws PcdXMLException
    {
        String namespace = getNamespace();
        // The prefix is read at the time of the call, so changing the namespace between
        // startElement and endElement produces a closing tag that does not match.
        serializer.endElement(namespace + tagName);
    }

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
    public void characters(char[] ch, int start, int length) throws PcdXMLException
    {
        serializer.characters(ch, start, length);
    }

    /**
     * Notifies the beginning of a new 
     * <code>&lt;</code><code>![CDATA[ ... ]</code><code>]></code> clause. 
     * Any characters or <code>&lt;</code> in there do not need to be escaped. 
     * Needs to be closed again with <code>endCDATA()</code>.
     * 
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                    executing this method.
     */
    public void startCDATA() throws PcdXMLException
    {
        serializer.startCDATA();
    }

    /**
     * Notifies the ending of a <code>&lt;</code><code>![CDATA[  ... ]</code><code>]></code> clause. 
     * Necessary if <code>startCDATA()</code> was called before. 
     * 
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void endCDATA() throws PcdXMLException
    {
        serializer.endCDATA();
    }

    /**
     * Writes a single line XML element representation to the
     * underlying XML data representation. The closing of this
     * element is done automatically within this method.
     * 
     * @param  tagName The start element tag.
     * @param aAtts The attributes attached to the element. These attributes shall not already contain
     *         the valid namespaces. The namespaces (if any) will be added later by this <code>ISimpleXMLSerializer</code>.
     * @param  aContent The character data belonging to this element
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                    executing this method.
     */
    public void serializeElement(String tagName, Attributes aAtts, String aContent) throws PcdXMLException
    {
        String namespace = getNamespace();
        serializer.serializeElement(mm_NamespaceURI, tagName, namespace + tagName, aAtts, aContent);
    }

    /**
     * Set the actual Namespace which is used for tag names while
     * writing the XML data.
     * 
     * @param  aNamespaceURI The Namespace URI.
     * @param  aNamespace    The Namespace prefix
     */
    public void setNamespace(String aNamespaceURI, String aNamespace)
    {
        mm_NamespaceURI = aNamespaceURI;
        mm_Namespace = aNamespace;
    }

    /**
     * This method instantiates a new Serializer and returns it.
     *
     * @return The new <code>IXMLSerializerImpl</code>
     */
    private IXMLSerializerImpl getSerializerInstance()
    {
        return new PcdXMLSerializerImpl();
    }

    /**
     * The schema location passed in is ignored, and this serializer never stores or writes it.
     */
    public void setSchemaLocation(String aSchemaLocation)
    {
    }

    /**
     * This method instantiates a new Serializer and returns it.
     * 
     * @param aNewlineFlag          True, if the serializer should add "newline" sequences
     *                              after each XML element
     * @param aTabFlag              True, if the serializer should add "tab" sequences
     *                              at the beginning of each new line
     * @return The new <code>IXMLSerializerImpl</code> which
     *                              writes escaped character data and UTF-8 encoding
     */
    private IXMLSerializerImpl getSerializerInstance(boolean aNewlineFlag, boolean aTabFlag)
    {
        return new PcdXMLSerializerImpl(aNewlineFlag, aTabFlag);
    }
}
