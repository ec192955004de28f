package com.torberel.portal.prt.util.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Provides methods that allow working with attributes of a HTML tag.</p>
 *
 * <p/>
 * <p>This class is abstract; subclasses implement the remaining methods of the
 * IHtmlAttributeContainer interface.</p>
 */
public abstract class HtmlAttributeContainer implements IHtmlAttributeContainer {

    /**
     * Creates an empty HtmlAttributeContainer.
     */
    protected HtmlAttributeContainer() {
    }

    //------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------

    protected static final String SPACE = " ";
    protected static final String EQUALS_BEGIN = "=\"";
    protected static final String EQUALS_END = "\"";

    // set the XHTML-compliance per thread
    private static ThreadLocal<Boolean> mms_isThreadXHTMLCompliant = new ThreadLocal<Boolean>() {
        @Override
        protected synchronized Boolean initialValue() {
            // Each thread starts as non-compliant until addIsThreadXHTMLCompliant sets its own
            // flag; other threads are not affected.
            return false;
        }
    };

    // set the HTML 5-compliance per thread
    private static ThreadLocal<Boolean> mms_isThreadHTML5Compliant = new ThreadLocal<Boolean>() {
        @Override
        protected synchronized Boolean initialValue() {
            return false;
        }
    };
    protected Hashtable m_attributes = new Hashtable(10);

    /**
     * sets the XHTML-compliance per thread
     *
     */
    public static void addIsThreadXHTMLCompliant(boolean xhtmlCompliant) {
        mms_isThreadXHTMLCompliant.set(xhtmlCompliant);
    }

    /**
     * sets the HTML 5-compliance per thread
     *
     */
    public static void addIsThreadHTML5Compliant(boolean html5Compliant) {
        mms_isThreadHTML5Compliant.set(html5Compliant);
    }

    /**
     * gets the XHTML-compliance per thread
     *
     */
    protected static boolean isThreadXHTMLCompliant() {
        // Unboxing cannot see null here because initialValue always supplies false.
        return mms_isThreadXHTMLCompliant.get();
    }

    /**
     * gets the HTML 5-compliance per thread
     *
     */
    protected static boolean isThreadHTML5Compliant() {
        return mms_isThreadHTML5Compliant.get();
    }

    /**
     * removes the XHTML-compliance per thread
     *
     */
    public static void removeIsThreadXHTMLCompliant() {
        // Pooled threads keep their flag until it is removed, so the flag should be cleared at the
        // end of each request to avoid leaking into the next one.
        mms_isThreadXHTMLCompliant.remove();
    }

    /**
     * removes the HTML 5-compliance per thread
     *
     */
    public static void removeIsThreadHTML5Compliant() {
        // Clearing makes the next get on this thread return false again through initialValue.
        mms_isThreadHTML5Compliant.remove();
    }

    /**
     * Writes the attributes of this container to a given StringBuffer.
     *
     * @param strbuf the StringBuffer, to which the attributes of this HtmlAttributeContainer will be written.
     */
    public void outputAttributes(StringBuffer strbuf) {
        Hashtable attr = this.getAttributes();
        // Hashtable key order is unspecified, so attribute order in the output can differ from
        // insertion order and between runs.
        Enumeration e = attr.keys();
        while (e.hasMoreElements()) {
            String prop = (String) (e.nextElement());
            String value = (String) (attr.get(prop));
            // Values are written verbatim between double quotes with no escaping, so a value
            // containing a quote ends the attribute early.
            strbuf.append(SPACE).append(prop).append(EQUALS_BEGIN).append(value).append(EQUALS_END);
        }
    }

    /**
     * Writes the attributes of this container to a given PrintWriter.
     *
     * @param writer the PrintWriter, to which the attributes of this HtmlAttributeContainer will be written.
     */
    public void outputAttributes(PrintWriter writer) {
        // PrintWriter is a Writer, and the cast selects the Writer overload instead of calling
        // this method again.
        this.outputAttributes((Writer) writer);
    }

    /** Writes the attributes of this container to a given Writer*/
    public void outputAttributes(Writer writer) {
        try {
            Hashtable attr = this.getAttributes();
            Enumeration e = attr.keys();
            while (e.hasMoreElements()) {
                String prop = (String) (e.nextElement());
                String value = (String) (attr.get(prop));
                writer.write(SPACE);
                writer.write(prop);
                writer.write(EQUALS_BEGIN);
                writer.write(value);
                writer.write(EQUALS_END);
            }
        } catch (IOException e) {
            // Write failures are printed and swallowed, so callers never see them and the output
            // may stop partway through the attributes.
            e.printStackTrace();
        }
    }

    /** Gets a hashtable of all attributes. */
    public Hashtable getAttributes() {
        return m_attributes;
    }

    /**
     * appends to the value of the specified property the value you give in the parameter
     * <i>value</i>. <br>
     * If the <i>propName</i> doesn't exist a new property <i>propName</i> will be created
     * with the value <i>value</i>.
     *
     * @param propName the name of the attribute
     * @param value    the value to append
     */
    public IHtmlAttributeContainer appendToAttribute(String propName, String value) {
        if (propName == null) {
            throw new Error("[HtmlContainer.addProperty] Cannot add a NULL property");
        }

        String oldvalue = (String) m_attributes.get(propName);
        if (oldvalue == null) {
            // When there is no value yet, this works exactly like addAttribute, including the
            // null-value rule.
            this.addAttribute(propName, value);
        } else {
            // The new value is the old one followed by the given one with no separator, e.g. "a"
            // appended with "b" gives "ab"; callers add their own spaces between class names.
            this.addAttribute(propName, new StringBuffer(30).append(oldvalue).append(value).toString());
        }
        return this;
    }

    /**
     * Adds an attribute to this container. If there is already an attribute
     * with the specified name, it will be replaced by the new one.
     *
     * @param propName the name of the attribute
     * @param value    the value of the attribute
     */
    public IHtmlAttributeContainer addAttribute(String propName, String value) {
        if (propName == null) {
            throw new Error("[HtmlAttributeContainer.addProperty] Cannot add a NULL property");
        }

        // Hashtable rejects null values, so a null value throws NullPointerException here; only
        // the name gets the explicit check above.
        m_attributes.put(propName, value);

        return this;
    }


    /**
     * Removes an attribute from the collection.
     *
     * @param propName the name of the property
     */
    public IHtmlAttributeContainer removeAttribute(String propName) {
        // Removing a name that is not present, or passing null, is accepted: the call does nothing
        // and Hashtable throws no error.
        m_attributes.remove(propName);
        return this;
    }

    /**
     * Writes presentation settings into the style attribute for XHTML output, ahead of the style
     * set through setStyle.
     */
    protected void addStyleAhead(String presentationAttrs) {
        String style = (String) m_attributes.get("style");
        addAttribute("style", style == null ? presentationAttrs : presentationAttrs + style);
    }

    /**
     * Puts back the style attribute that an XHTML output saved before it wrote its presentation
     * settings into the style; null removes the style again.
     */
    protected void restoreStyle(String style) {
        if (style != null) addAttribute("style", style); else removeAttribute("style");
    }

    /**
     * Clears and releases the attributes of this object.
     */
    public void destroy() {
        m_attributes.clear();
        // After destroy, every method that touches the attributes throws NullPointerException, so
        // the object cannot be reused.
        m_attributes = null;
    }
}
