/*
 * Renders the attributes of a select form element. Multiple selection is written as a flag and
 * size only when it is not zero. The select attributes come before the inherited ones. The Writer
 * path renders through the StringBuffer version, so the two cannot drift apart.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlSelect extends HtmlFocusEventingFormItem {

    /**
     * Indicates that more than one item can be selected.
     */
    protected boolean m_multiple;
    /**
     * The number of rows (lines) to be seen.
     * <P>Set: "1" or no value equates in the drop down list type, ">1" equates in the list box.
     */
    protected int m_size;

    public HtmlSelect() {
        super();
        setTag("select");

        /* defaults */
        m_multiple = false;
        m_size = 0;
    }

    public void outputAttributes(StringBuffer strbuf) {
        if (isThreadXHTMLCompliant()) {
            if (this.m_multiple) {
                 strbuf.append(" multiple=\"multiple\" ");
            }
            // For size 5, XHTML gives size="5" and legacy HTML gives SIZE=5 without quotes.
            if (this.m_size != 0){
                 strbuf.append(" size=\"").append(m_size).append("\" ");
            }
        }
        else {
            if (this.m_multiple) {
                 strbuf.append(" MULTIPLE ");
            }
            if (this.m_size != 0){
                 strbuf.append(" SIZE=").append(m_size).append(" ");
            }
        }
        // Inherited attributes follow the select-specific ones.
        super.outputAttributes(strbuf);
    }

    public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }

    public void outputAttributes(Writer out) {

        // The element count times 60 is only an initial capacity hint; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(getElementCount()* 60);
        this.outputAttributes(buf);
        try {
            out.write(buf.toString());
        } catch (IOException e) {
            // A write failure becomes an unchecked PortalRuntimeException.
            throw new PortalRuntimeException(e);
        }


    }

    public boolean getMultiple() {
        return m_multiple;
    }

    public void setMultiple(boolean v) {
        this.m_multiple = v;
    }

    public int getSize() {
        return m_size;
    }

    public void setSize(int v) {
        this.m_size = v;
    }
}
