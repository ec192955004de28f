package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This element is only for internal use by the HTML generator. It contains a simple
 * string, and is used to construct very large pieces of HTML text in a very efficient
 * way.
 */
public class HtmlString implements IHtmlOutputable {

    protected String m_text;

    /**
     * Constructor that takes text in the form of a string and creates the element.
     * @param text The text to add to the element
     */
    public HtmlString(String text) {
        super();
        m_text = text;
    }

    public void output(StringBuffer strbuf) {
        // The text is appended verbatim, with no escaping.
        strbuf.append(m_text);
    }

    public void output(PrintWriter writer) {
       output((Writer)writer);
    }

    public void output(Writer writer) {
        try{
            writer.write(m_text);
        }catch(IOException e){
            throw new PortalRuntimeException(e);
        }
    }

    final public String toString() {
        // Returns the raw text, which is null after destroy.
        return m_text;
    }

    public int getElementCount() {
        return 0;
    }

    public String getText() {
        return m_text;
    }

    public void setText(String v) {
        this.m_text = v;
    }

    public void destroy() {
        // After this, output(StringBuffer) appends "null" and output(Writer) throws
        // NullPointerException.
        m_text = null;
    }
}
