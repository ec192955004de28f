package com.torberel.portal.prt.util.html;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * This HTML container allows the addition and removal of Unique HTML objects.
 * One container is able to manage a list of unique Html Objects. Every Unique html
 * object is identified by its unique id and rendered once after the children
 * of this container.
 * Usage:
 * 		- Create an unique object which has to be rendered within a container object like a body, a form, ... or within a list
 * 			of rendered html instructions.
 * 		- Add the Unique object by invoking the {@link HtmlContainerIdentifiableWithUniqueManager#addUniqueObject(IHtmlUniqueObject) addUniqueObject()} method
 * 			to this container
 *
 *
 */
public abstract class HtmlContainerIdentifiableWithUniqueManager extends HtmlContainerIdentifiable
{
    /**
     * Unique objects keyed by id; the list keeps the order in which ids were first added.
     */
    protected Hashtable m_uniqueObjects = null;
    protected Vector m_uniqueObjectList = null;

    public HtmlContainerIdentifiableWithUniqueManager()
    {
        super();

        m_uniqueObjects = new Hashtable();
        m_uniqueObjectList = new Vector();
    }

    /**
     * Returns the html representation of the portal object with all of its elements (if available).
     * The html code is added to the supplied StringBuffer. This allows
     * effective concatenation of multiple html fragments without the lots of
     * memory moves which are required when using String objects.<br>
     * This variant can be used to let each HTML element build its content by
     * itself.
     * @param strbuf
     *          The StringBuffer to update and which will receive the html code.
     */
    public void output(StringBuffer strbuf)
    {
        // Unique objects come after the children and before the end tag.
        outputStartTag(strbuf);
        outputChildren(strbuf);

        // This path follows first insertion order and skips ids whose object is gone,
        // like output(Writer).
        Enumeration e = m_uniqueObjectList.elements();
        IHtmlUniqueObject hc;

        while (e.hasMoreElements()) {
            hc = (IHtmlUniqueObject)m_uniqueObjects.get(e.nextElement());
            if (hc != null) {
                hc.getUniqueHtmlCode(strbuf);
            }
        }
        outputEndTag(strbuf);
    }

    /**
     * @see HtmlContainerIdentifiableWithUniqueManager#output(Writer)
     */
    public void output(PrintWriter writer)
    {
        output((Writer) writer);
    }

    /**
     * @see HtmlContainerIdentifiableWithUniqueManager#output(PrintWriter)
     */
    public void output(Writer writer) {
        outputStartTag(writer);
        outputChildren(writer);

        // This path follows first insertion order and skips ids whose object is gone.
        Enumeration e = m_uniqueObjectList.elements();
        
        while (e.hasMoreElements()) {
            IHtmlUniqueObject obj = (IHtmlUniqueObject)m_uniqueObjects.get(e.nextElement());
            
            if (obj != null) {
                obj.getUniqueHtmlCode(writer);
            }
        }
        
        outputEndTag(writer);
    }

    /**
     * Each unique object counts as one element plus its own count.
     */
    public int getElementCount()
    {
        int count = 0;
        count = super.getElementCount();
        Enumeration e = m_uniqueObjects.elements();
        IHtmlUniqueObject hc;

        while (e.hasMoreElements()) {
            hc = (IHtmlUniqueObject)e.nextElement();
            count += hc.getElementCount();
            count++;
        }
        return count;
    }

    public void addUniqueObject(IHtmlUniqueObject obj)
    {
        // A null id is rejected with an Error because Hashtable cannot hold a null key.
        if (obj.getUniqueId() == null) {
            throw new Error("[HtmlContainerIdentifiableWithUniqueManager.addUniqueObject]" +
                " Cannot register an unique object which is not identified.");
        }
        // Adding the same id again replaces the object but keeps its first position in the order.
        m_uniqueObjects.put(obj.getUniqueId(), obj);
        
        if (!m_uniqueObjectList.contains(obj.getUniqueId())) {
        	m_uniqueObjectList.addElement(obj.getUniqueId());
        }
    }

    /**
     * Add as an unique a none unique outputable. Any valid outputable
     * Object can be added as unique object to this container.
     *
     * @param key This is the unique key for this object
     * @param obj This is the object which should be rendered as unique object.
     */
    public void addUniqueObject(String key, IHtmlOutputable obj)
    {
        if (key == null) {
            throw new Error("[HtmlContainerIdentifiableWithUniqueManager.addUniqueObject]" +
                " Cannot register an unique object which is not identified.");
        }
        // Wraps a plain outputable so it can be stored under the given key.
        HtmlUniqueObjectFacade facade = new HtmlUniqueObjectFacade(key, obj);

        this.addUniqueObject(facade);
    }

    public void removeUniqueObject(String uniqueid)
    {
        if (uniqueid == null) {
            throw new Error("[HtmlContainerIdentifiableWithUniqueManager.removeUniqueObject]" +
                " Cannot remove an unique object which null identifier .");
        }
        // Removes the object without destroying it.
        m_uniqueObjects.remove(uniqueid);
        m_uniqueObjectList.removeElement(uniqueid);
    }

    /**
     * Returns the live table; changes there bypass the order list.
     */
    public Hashtable getUniqueObjects()
    {
		return m_uniqueObjects;
    }

     /**
     * Returns an unique object by id
     *
     * @param objId The id of the unique object
     * @return IHtmlUniqueObject The found unique object or null
     */
    public IHtmlUniqueObject getUniqueObject(String objId)
    {
        return (IHtmlUniqueObject)m_uniqueObjects.get(objId);
    }

    
    /**
     * Destroys every unique object and then clears both structures; the null check lets this run
     * after destroy.
     */
    public void removeAllUniqueObjects()
    {
        if(m_uniqueObjects != null)
        {
            Iterator iter = m_uniqueObjects.values().iterator();
            while (iter.hasNext()) {
                IHtmlOutputable item = (IHtmlOutputable) iter.next();
                item.destroy();
            }
            m_uniqueObjects.clear();
            m_uniqueObjectList.clear();
        }
    }

    /// IMPLEMENTED IHtmlOutputable METHODS ////////////////////////////////////////

    public void destroy()
    {
        // Children are destroyed before unique objects, then both fields are set to null.
        super.destroy();
        // destroy unique objects
        removeAllUniqueObjects();

        if(m_uniqueObjects != null)
        {
            m_uniqueObjects = null;
            m_uniqueObjectList = null;
        }
    }

    // HELPER CLASS //////////////////////////////////////////////////////////

    /**
     * This Facade is used in case of general not unique outputable objects. These objects
     * can be used to register them as unique object.
     *
     */
    public class HtmlUniqueObjectFacade implements IHtmlUniqueObject
    {
        /**
         * Adapts a plain outputable to the unique object interface.
         */
        private IHtmlOutputable mm_htmlOutputable = null;
        private String mm_uniqueId = null;

        public HtmlUniqueObjectFacade(String id, IHtmlOutputable obj)
        {
            mm_htmlOutputable = obj;
            mm_uniqueId = id;
        }

        public void destroy()
        {
            // Fails with a null pointer if the wrapped object was null or already destroyed.
            mm_htmlOutputable.destroy();
            mm_htmlOutputable = null;
            mm_uniqueId = null;
        }

        public String getUniqueId()
        {
            return mm_uniqueId;
        }

        public void getUniqueHtmlCode(StringBuffer strbuf)
        {
            if (mm_htmlOutputable != null) {
                mm_htmlOutputable.output(strbuf);
            }
        }

        public void getUniqueHtmlCode(PrintWriter writer)
        {
            getUniqueHtmlCode((Writer) writer);
        }

        public void getUniqueHtmlCode(Writer writer)
        {
            if (mm_htmlOutputable != null) {
                mm_htmlOutputable.output(writer);
            }
        }

        /**
         * Ordinary output writes nothing; the content is rendered only through getUniqueHtmlCode.
         */
        public void output(StringBuffer strbuf)
        {
        }

        public void output(PrintWriter writer)
        {
        }

        public void output(Writer writer) {
        }

        public int getElementCount()
        {
            return mm_htmlOutputable.getElementCount();
        }
    }
}
