/*
 * Collects inline script items under string names and renders all of them as one output, adding no
 * markup of its own. The items are stored in a Hashtable, so output and counting visit them in the
 * table's own order, not insertion order. Each output overload and getElementCount walks the same
 * enumeration.
 */
package com.torberel.portal.prt.util.html;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * This object implements no HTML; it merely contains other html objects, namely HtmlInlineScriptItem
 *
 */
public class HtmlScriptManager implements  IHtmlOutputable {
    /**
     * The collection of the all scripts.
     */
    protected Hashtable m_allScripts;
    /**
     * Constructor
     */
    public HtmlScriptManager() {
        super(); 
        // A Hashtable rejects null names and null scripts with a NullPointerException on put.
        m_allScripts = new Hashtable();
    }


    public void output(StringBuffer strbuf) {
        IHtmlOutputable hc;
        for (Enumeration e = m_allScripts.elements(); e.hasMoreElements();) {
            hc = (IHtmlOutputable) e.nextElement();
            hc.output(strbuf);
        }
    }
    public void output(PrintWriter writer){
        output((Writer)writer);
    }

    public void output(Writer writer){
        IHtmlOutputable hc;
        for (Enumeration e = m_allScripts.elements(); e.hasMoreElements();) {
            hc = (IHtmlOutputable) e.nextElement();
            hc.output(writer);
        }
    }

    final public String toString() {
        StringWriter out = new StringWriter(400);
        output(out);
        return out.toString();
    }

    public int getElementCount() {
        int count = 0;
        IHtmlOutputable hc;
        for (Enumeration e = m_allScripts.elements(); e.hasMoreElements();) {
            hc = (IHtmlOutputable) e.nextElement();
            ++count;
            // Each script counts as one, plus its own nested element count.
            count += hc.getElementCount();
        }
        return count;
    }

    public void putScript(String name, HtmlInlineScriptItem script) {
        // A name that is already present replaces the earlier script.
        m_allScripts.put(name, script);
    }

    public HtmlInlineScriptItem getScript(String name) {
        return (HtmlInlineScriptItem) m_allScripts.get(name);
    }

    public void destroy() {
        // Empties the map without calling destroy on the removed items.
        m_allScripts.clear();
    }
}
