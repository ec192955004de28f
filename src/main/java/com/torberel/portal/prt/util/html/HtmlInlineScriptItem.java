package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * An HTML Inline-Script Item - a String that will be written into the inline script.
 * <p>
 * Used by HtmlInlineScript to represent the individual items that are written into 
 * the inline script.
 * <p><b>Example</b>
 * <p><code>
 *			HtmlInlineScript script = new HtmlInlineScript(); <br>
 *			HtmlInlineScriptItem item = new HtmlInlineScriptItem("Popup()");<br>
 *          ...<br>
 *          script.addElement(item);
 * </code></p>
 *
 *  @see HtmlInlineScript
 */
public class HtmlInlineScriptItem
    implements IHtmlOutputable
{
    protected String m_scriptString;

    public HtmlInlineScriptItem(String scriptString)
    {
        m_scriptString = scriptString;
    }

    public HtmlInlineScriptItem()
    {
    }

    public void output(StringBuffer strbuf)
    {
        // A null script string writes nothing rather than the text "null".
        if (m_scriptString != null)
        {
            strbuf.append(m_scriptString);
        }
    }

    public void output(PrintWriter writer)
    {
        output((Writer) writer);
    }

    public void output(Writer writer)
    {
        try
        {
            if (m_scriptString != null)
            {
                writer.write(m_scriptString);
            }
        }
        catch (IOException e)
        {
        	throw new PortalRuntimeException(e);
        }
    }

    /**
     * Serialize all the contents into a string and return the latter.
     *
     * @return the script string of this item
     */
    public final String toString()
    {
        // Renders through the Writer overload, so a null script string yields an empty string.
        StringWriter out = new StringWriter(200);
        output(out);
        return out.toString();
    }

    /**
     * Returns the true HTML-elements count represented by this one.
     * 
     * @return always return 1
     */
    public int getElementCount()
    {
        // An item always counts as a single element.
        return 1;
    }
    
	/**
	 * Returns the string which is used to generate the inline script.
	 * 
	 * @return a String
	 * @see com.torberel.portal.prt.util.html.IHtmlOutputable#output(java.lang.StringBuffer)
	 */
    public String getScriptString()
    {
    	return m_scriptString;
    }
    
	/**
	 * Sets the a string which makes part of the inline script.
	 * 
	 * @param v a string
	 */
    public void setScriptString(String v)
    {
    	m_scriptString = v;
    }

    /**
     * Get rid of member-references.
     */
    public void destroy()
    {
        // Clears the string, after which any output writes nothing.
        m_scriptString = null;
    }
}
