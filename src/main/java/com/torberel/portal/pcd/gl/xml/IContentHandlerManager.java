package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.Attributes;

/**
 * An object of this class controls all actually
 * registered <code>ISimpleContentHandler</code>s
 * for handling the parsing of sub objects within the
 * XML data.
 * 
 */
public interface IContentHandlerManager extends ISimpleContentHandler
{

    /**
     * The given <code>ISimpleContentHandler</code> is added to the stack of
     * running <code>ISimpleContentHandler</code>s and <code>startContentHandler</code>
     * of this <code>ISimpleContentHandler</code> is called with an empty
     * namespace URI, since no namespace handling is done here.
     * 
     * @param newHandler  The new running <code>ISimpleContentHandler</code>
     * @param tagName     The start element tag name why this new 
     *                    <code>ISimpleContentHandler</code> was triggered
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void setNewContentHandler(ISimpleContentHandler newHandler, String tagName) throws PcdXMLException;

    /**
     * The given <code>ISimpleContentHandler</code> is added to the stack of
     * running <code>ISimpleContentHandler</code>s and <code>startContentHandler</code>
     * of this <code>ISimpleContentHandler</code> is called with an empty
     * namespace URI, since no namespace handling is done here.
     * 
     * @param newHandler  The new running <code>ISimpleContentHandler</code>
     * @param tagName     The start element tag name why this new 
     *                    <code>ISimpleContentHandler</code> was triggered
     * @param atts  The attributes attached to the element. If there are
     *         no attributes, it shall be an empty Attributes object.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void setNewContentHandler(ISimpleContentHandler newHandler, String tagName, Attributes atts)
        throws PcdXMLException;

    /**
     * The current <code>ISimpleContentHandler</code> is removed from the stack of
     * running <code>ISimpleContentHandler</code>s and <code>endContentHandler</code>
     * of this <code>ISimpleContentHandler</code> is called with an empty
     * namespace URI, since no namespace handling is done here.
     * The next but one <code>ISimpleContentHandler</code> on the stack 
     * is now the current active <code>ISimpleContentHandler</code>.
     * 
     * @return    The next on top <code>ISimpleContentHandler</code>
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public ISimpleContentHandler setLastContentHandler() throws PcdXMLException;

    /**
     * Returns current active <code>ISimpleContentHandler</code>.
     *
     * @return The current <code>ISimpleContentHandler</code>
     */
    public ISimpleContentHandler getCurrentContentHandler();

    /**
     * Returns the name of the tag which started
     * the current active <code>ISimpleContentHandler</code> 
     *
     * @return The tag name
     */
    public String getActiveTagName();

    /**
     * Returns the current characters as a string, while the object was parsing the characters. 
     * 
     * @return The characters
     */
    public String getCurrentContent();

    /**
     * Returns the current start element tag while parsing characters or 
     * the start element before the first character was parsed. 
     * 
     * @return The current start element tag.
     */
    public String getCurrentTag();

    /**
     * Returns the current attributes of the start element tag while parsing characters or 
     * the attributes of the start element before the first character was parsed.
     * 
     * @return The current attributes of the start element tag.
     */
    public Attributes getCurrentAttributes();

    /**
     * Returns the schema locations attributes.
     * 
     * @return The current schema locations.
     */
    public String getSchemaLocation();
}
