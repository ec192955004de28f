package com.torberel.portal.prt.util.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract Base Class for all HTML Elements implementing some basic functions: adding attributes to the generated tag +
 * management of XHTML-compliance settings for the parsing/generation of HTML
 */
public abstract class HtmlAttributeContainer implements IHtmlAttributeContainer {

	protected static final String SPACE = " ";
    protected static final String EQUALS_BEGIN = "=\"";
    protected static final String EQUALS_END = "\"";

	protected HtmlAttributeContainer() {

	}

	/**
	 * Each thread starts as not compliant (FALSE); the setting is per thread, so a pooled thread
	 * keeps its last value until removeIsThreadXHTMLCompliant resets it.
	 */
	private static ThreadLocal<Boolean> mms_isThreadXHTMLCompliant = new ThreadLocal<Boolean>() {
		@Override
		protected synchronized Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	
    protected Hashtable m_attributes = new Hashtable(10);
	
	/**
	 * Sets the XHTML compliance for the current thread
	 * @param xhtmlCompliant true if the HTML objects are XHTML compliant otherwise false
	 */
	public static void addIsThreadXHTMLCompliant(boolean xhtmlCompliant) {
        mms_isThreadXHTMLCompliant.set(xhtmlCompliant);
    }
    
	/**
	 * Gets the XHTML compliance for the current thread
	 * @return true if the HTML objects are XHTML compliant otherwise false
	 */
    protected static boolean isThreadXHTMLCompliant() {
        return mms_isThreadXHTMLCompliant.get().booleanValue();
    }
    
	/**
	 * Removes the XHTML compliance for the current thread
	 */
    public static void removeIsThreadXHTMLCompliant() {
        mms_isThreadXHTMLCompliant.remove();
    }
	
	/**
	 * Writes the attributes in m_attributes. Should be extended by children to add their
	 * own parameters
	 * @param strbuf
	 */
	public void outputAttributes(StringBuffer strbuf) {
        Hashtable attr = this.getAttributes();
        Enumeration e = attr.keys();
        while (e.hasMoreElements()) {
            String prop = (String) e.nextElement();
            String value = (String) attr.get(prop);
            strbuf.append(SPACE).append(prop).append(EQUALS_BEGIN).append(value).append(EQUALS_END);
        }
    }
    
	/**
	 * Writes the attributes in m_attributes. Should be extended by children to add their
	 * own parameters
	 * @param writer
	 */
	public void outputAttributes(PrintWriter writer) {
    	this.outputAttributes((Writer)writer);
	}

	/**
	 * An IOException here is only printed and the loop stops, so output can be cut off silently,
	 * unlike the subclasses, which rethrow.
	 */
	public void outputAttributes(Writer writer) {
    	try {
	        Hashtable attr = this.getAttributes();
	        Enumeration e = attr.keys();
	        while (e.hasMoreElements()) {
	            String prop = (String) e.nextElement();
	            String value = (String) attr.get(prop);
	            writer.write(SPACE);
	            writer.write(prop);
	            writer.write(EQUALS_BEGIN);
	            writer.write(value);
	            writer.write(EQUALS_END);
	        }
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
	}
    
	/**
	 * Simply returns the hashtable with the attributes set for an HTML Object (if any).
	 * 
	 * @return hashtable m_attributes with the tags data in.
	 */
	public Hashtable getAttributes() {
		return m_attributes;
	}

	/**
	 * Appends the value to an existing attribute, or sets it if the attribute does not exist yet
	 *
	 * @param propName
	 *            The name of the property
	 * @param value
	 *            The value
	 */
	public IHtmlAttributeContainer appendToAttribute(String propName, String value) {
		if (propName == null)
			throw new Error("[HtmlContainer.addProperty] Cannot add a NULL property");
		String oldvalue = (String) m_attributes.get(propName);
		if (oldvalue == null) {
			this.addAttribute(propName, value);
		} else {
			this.addAttribute(propName, new StringBuffer(30).append(oldvalue).append(value).toString());
		}
        return this;
	}
	
	/**
	 * set an attribute with the given name and value
	 * If such an attribute exists, it's replaced with the new value
	 * 
	 * @param propName
	 * @param value
	 */
	public IHtmlAttributeContainer addAttribute(String propName, String value) {
		if (propName == null)
			throw new Error("[HtmlAttributeContainer.addProperty] Cannot add a NULL property");
		m_attributes.put(propName, value);
        return this;
	}
	
	/**
	 * remove a specific attribute
	 * @param propName
	 */
	public IHtmlAttributeContainer removeAttribute(String propName) {
		m_attributes.remove(propName);
		return this;
	}
	
	
	/**
	 * After destroy, m_attributes is null and any further attribute or output call throws
	 * NullPointerException.
	 */
	public void destroy(){
		m_attributes.clear();
		m_attributes = null;
	}

}
