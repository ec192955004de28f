package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * This class is used to support HTML elements that do not consist of two parts.
 */
public abstract class HtmlSinglePartElement extends HtmlBase {

    /**
     * The name of the element (for form elements).
     */
    protected String m_name;

    public HtmlSinglePartElement() {
        super();
        // Single-part elements never get a closing tag.
        requireClosingTag(false);
    }

    public void output(StringBuffer strbuf) {
        strbuf.append("<");
        // The space after the tag separates it from the attributes.
        strbuf.append(getTag()).append(" ");
        outputAttributes(strbuf);
        // XHTML requires the self-closing form " />"; plain HTML ends the tag with a bare bracket.
        if (isThreadXHTMLCompliant()) {
            strbuf.append(" />");
        } else {
            strbuf.append(" >");
        }
    }

    public void output(Writer writer){
        try{
            writer.write("<");
            writer.write(getTag());
            writer.write(" ");
        outputAttributes(writer);
        if (isThreadXHTMLCompliant()) {
            writer.write(" />");
        } else {
            writer.write(">");
        }
        }catch(IOException e){
            // IOException is wrapped as unchecked because the output methods declare no checked
            // exceptions.
            throw new PortalRuntimeException(e);
        }
    }

    public void output(PrintWriter writer) {
        output((Writer)writer);
    }

    final public String toString() {
        StringWriter out = new StringWriter(100);
        output(out);
        return out.toString();
    }

    public int getElementCount() {
        // Single-part elements hold no children, so they add nothing to element counts.
        return 0;
    }

    /**
     * Gets the name of the element (form object only).
     *
     * @return The name of the element (including brackets, for RadioButton array)
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the element (form objects only).
     *
     * @param v The name of the element (including brackets, for RadioButton array)
     */
    public void setName(String v) {
        this.m_name = v;
    }
}
