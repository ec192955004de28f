package com.torberel.portal.pcd.gl.xml;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An object of this class receives the parsing events.
 * This means that each time the parser triggers one of the
 * content handler methods, it's calling the appropriate
 * method of this object which is then in turn
 * distributing the event to various other <code>ISimpleContentHandler</code>s 
 * that have been registered for handling the
 * parsing of sub objects within the XML data.
 * 
 */
public class ContentHandlerManager extends AbstractContentHandler implements IContentHandlerManager,
                                                                     ISimpleContentHandler
{

    /**
     * A dummy content handler which does nothing while parsing
     */
    class EmptyContentHandler extends AbstractContentHandler implements ISimpleContentHandler
    {
        /**
         * Does nothing on every callback, so events that arrive while no real handler is active
         * are dropped.
         */
        public EmptyContentHandler()
        {
        }
    }

    /**
     * An entry for the Handler stack which stores
     * all registered <code>SimpleContenthandler</code>s
     * along with the tag name which started
     * the corresponding <code>SimpleContenthandler</code>
     * 
     */
    class HandlerStackEntry
    {
        public ISimpleContentHandler mm_ContentHandler; // The SimpleContenthandler
        public String mm_TagName; // The start element tag
        /**
         * Counts how many nested elements with the same name as mm_TagName are open inside the
         * element that activated this handler. Only when it is back to 0 does the matching end tag
         * deactivate the handler; for example <a><a></a></a> goes 0, 1, 0, and the second </a>
         * pops.
         */
        public int mm_TagCounter; // Counts how deep the
                                  // corresponding
        // SimpleContenthandler is put into another 
        // SimpleContenthandler
    }

    /**
     * Looked up by its qualified name, so only an attribute written exactly with the prefix "xsi"
     * is picked up.
     */
    private static String SCHEMALOCATION = "xsi:schemaLocation";
    private Stack mm_HandlerStack; // The Stack for managing
                                   // the SimpleContenthandler
    private HandlerStackEntry mm_CurrentHandler; // The currently active
                                                 // SimpleContenthandler
    private EmptyContentHandler mm_EmptyHandler; // The empty SimpleContenthandler
                                                 // which is active if no
                                                 // other SimpleContenthandlers are
                                                 // active
    private String mm_CurrentContentString = ""; // The current analyzed
                                                 // text string
    private String mm_CurrentTag; // The current analyzed
                                  // start element tag
    private Attributes mm_CurrentAttributes; // The attributes
                                             // for the start element tag
    private String mm_SchemaLocation = ""; // The schemalocation string

    /**
     * Create a new instance of a <code>ContentHandlerManager</code>
     * to manage the correct distribution of
     * <code>ISimpleContentHandler</code>s which are actually
     * registered for handling certain sub objects
     * within the whole XML data.
     *
     */
    public ContentHandlerManager()
    {
        // The bottom entry is never popped. It has the tag name "Empty", so it is only ever popped
        // by an element with that name.
        mm_CurrentHandler = new HandlerStackEntry();
        mm_HandlerStack = new Stack();
        mm_CurrentHandler.mm_ContentHandler = new EmptyContentHandler();
        mm_CurrentHandler.mm_TagName = "Empty";
    }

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
    public void setNewContentHandler(ISimpleContentHandler newHandler, String tagName) throws PcdXMLException
    {
        Attributes atts = new AttributesImpl();
        setNewContentHandler(newHandler, tagName, atts);
    }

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
        throws PcdXMLException
    {
        // The previous entry is saved before it is replaced, so that setLastContentHandler can
        // restore it together with its own tag counter.
        mm_HandlerStack.push(mm_CurrentHandler);
        mm_CurrentHandler = new HandlerStackEntry();
        mm_CurrentHandler.mm_ContentHandler = newHandler;
        mm_CurrentHandler.mm_TagName = tagName;
        mm_CurrentHandler.mm_TagCounter = 0;
        // initContentHandler runs before startContentHandler, so the new handler already holds the
        // manager while it handles its start tag.
        mm_CurrentHandler.mm_ContentHandler.initContentHandler(this);
        // With a null tag name the entry takes its name from the next startElement, and that
        // element is counted at depth 0.
        if (tagName != null) // if null -> Do not perform the
                             // startContentHandler() method
        {
            mm_CurrentHandler.mm_ContentHandler.startContentHandler("", tagName, tagName, atts);
        }
    }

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
    public ISimpleContentHandler setLastContentHandler() throws PcdXMLException
    {
        // endContentHandler is sent to the outgoing handler before the stack is popped, so it can
        // still see itself as the active handler.
        mm_CurrentHandler.mm_ContentHandler.endContentHandler("", mm_CurrentHandler.mm_TagName, mm_CurrentHandler.mm_TagName);
        if (!mm_HandlerStack.empty())
        {
            mm_CurrentHandler = (HandlerStackEntry)mm_HandlerStack.pop();
            if (mm_CurrentHandler == null)
            {
                mm_CurrentHandler.mm_ContentHandler = mm_EmptyHandler;
            }
            return (mm_CurrentHandler.mm_ContentHandler);
        }
        else
        {
            // With an empty stack the current entry stays as it is, and only the return value
            // names the empty handler.
            return (mm_EmptyHandler);
        }
    }

    /**
     * Returns current active <code>ISimpleContentHandler</code>.
     *
     * @return The current <code>ISimpleContentHandler</code>
     */
    public ISimpleContentHandler getCurrentContentHandler()
    {
        return (mm_CurrentHandler.mm_ContentHandler);
    }

    /**
     * Returns the name of the tag which started
     * the current active <code>ISimpleContentHandler</code> 
     *
     * @return The tag name
     */
    public String getActiveTagName()
    {
        return (mm_CurrentHandler.mm_TagName);
    }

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
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws PcdXMLException
    {
        // Fills in the deferred tag name for an entry that was pushed with a null tag, so that the
        // element's end tag later closes this handler.
        if (mm_CurrentHandler.mm_TagName == null)
        {
            mm_CurrentHandler.mm_TagName = localName;
        }
        else
        {
            // Only elements with the same name as the activating tag are counted. Other nested
            // elements never affect when the handler is deactivated.
            if (localName.equals(mm_CurrentHandler.mm_TagName))
            {
                mm_CurrentHandler.mm_TagCounter++;
            }
        }
        // The last xsi:schemaLocation value that was seen wins, and elements without it keep the
        // earlier value.
        String schemaLocation = atts.getValue(SCHEMALOCATION);
        if (schemaLocation != null)
        {
            mm_SchemaLocation = schemaLocation;
        }
        mm_CurrentTag = localName;
        // The text buffer is reset at every start tag, so getCurrentContent only returns text that
        // follows the most recent start tag.
        mm_CurrentContentString = "";
        mm_CurrentAttributes = atts;
        // Bookkeeping is done before delegation, so a handler can call getCurrentTag and
        // getCurrentAttributes from inside its startElement. If it pushes a new handler here, the
        // new handler only receives the following events.
        mm_CurrentHandler.mm_ContentHandler.startElement(namespaceURI, localName, qName, atts);
    }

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
    public void endElement(String namespaceURI, String localName, String qName) throws PcdXMLException
    {
        if (localName.equals(mm_CurrentHandler.mm_TagName))
        {
            // A counter of 0 means this end tag closes the element that activated the handler, so
            // the handler is deactivated before the event is delegated.
            if (mm_CurrentHandler.mm_TagCounter == 0)
            {
                setLastContentHandler();
                // After the pop this is the tag name of the restored parent entry.
                mm_CurrentTag = mm_CurrentHandler.mm_TagName;
                // When the parent entry was opened by a tag with the same name, its counter is
                // decremented here as well. For example, with nested "item" handlers, one end tag
                // both closes the child handler and balances the count in the parent entry.
                if (localName.equals(mm_CurrentHandler.mm_TagName))
                {
                    mm_CurrentHandler.mm_TagCounter--;
                }
            }
            else
            {
                mm_CurrentHandler.mm_TagCounter--;
            }
        }
        // After a pop the end tag is delivered to the parent handler, which sees the end of the
        // child element.
        mm_CurrentHandler.mm_ContentHandler.endElement(namespaceURI, localName, qName);
        // The current tag is cleared after every end tag, so text that follows it is not linked to
        // a closed element.
        mm_CurrentTag = "";
    }

    /**
     * Callback for character data while parsing. Note that the
     * parser does not guarantee that the <code>ch</code> array will contain 
     * all character data while one <code>characters()</code> call, so this 
     * function may get called several times, always with a part of the 
     * whole character data.
     * 
     * @param ch The characters.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the
     *               character array.
     * @exception PcdXMLException  Thrown to indicate that an error occurred while
     *                 executing this method.
     */
    public void characters(char[] ch, int start, int length) throws PcdXMLException
    {
        // The parser may deliver one text node in several pieces, so they are joined here. Each
        // piece is also forwarded to the handler as it arrives.
        mm_CurrentContentString = mm_CurrentContentString + new String(ch, start, length);
        mm_CurrentHandler.mm_ContentHandler.characters(ch, start, length);
    }

    /**
     * Called immediately after this <code>ISimpleContentHandler</code> 
     * is instantiated. Does nothing for the manager itself.
     * 
     * @param contentHandlerManager The IcontentHandlerManager which controls the 
     *                              active IContentHandlers.
     */
    public void initContentHandler(IContentHandlerManager contentHandlerManager)
    {
    }

    /**
     * Returns the current characters as a string, while the object was parsing the characters. 
     * 
     * @return  The characters.
     */
    public String getCurrentContent()
    {
        // Leading and trailing whitespace is removed, so text that is only indentation comes back
        // as an empty string.
        return (mm_CurrentContentString.trim());
    }

    /**
     * Returns the current start element tag while parsing characters or 
     * the start element before the first character was parsed. 
     * 
     * @return The current start element tag.
     */
    public String getCurrentTag()
    {
        return (mm_CurrentTag);
    }

    /**
     * Returns the current attributes of the start element tag while parsing characters or 
     * the attributes of the start element before the first character was parsed.
     * 
     * @return The current attributes of the start element tag.
     */
    public Attributes getCurrentAttributes()
    {
        return (mm_CurrentAttributes);
    }

    /**
     * Returns the schema locations attributes.
     * 
     * @return The current schema locations.
     */
    public String getSchemaLocation()
    {
        return (mm_SchemaLocation);
    }
}
