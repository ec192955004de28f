/*
 * Models a frame element. The constructor sets the tag and a border of 1, and the outputAttributes
 * overloads write src, name, scrolling, noresize and frameborder before the container superclass
 * adds its own attributes. Frameborder is an int with no unset value, so it is written on every
 * call. A per-thread XHTML flag chooses lowercase output with every value quoted or uppercase
 * output where only SRC is quoted.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlFrame
    extends HtmlContainer

{
    protected String m_src;
    protected String m_name;
    protected String m_scrolling;
    protected boolean m_noResize;
    /**
     * Set to 1 in the constructor, so a new frame renders with a border until setFrameBorder
     * changes it. A value of 0 is written as well.
     */
    protected int m_frameBorder;

    public HtmlFrame() {
        super();
        setTag("frame");
        m_frameBorder=1;
    }

    /**
     * Each attribute here ends with a trailing space rather than starting with a leading one,
     * except noresize, which has both. For example, src a.html, name main and border 1 in XHTML
     * mode give 'src="a.html" name="main" frameborder="1" '.
     */
    public void outputAttributes(StringBuffer strbuf) {
        if (isThreadXHTMLCompliant())
        {
            if (getSrc() != null)
                strbuf.append("src=\"").append(getSrc()).append("\" ");
    
            if (getName() != null)
                strbuf.append("name=\"").append(getName()).append("\" ");
    
            if (getScrolling() != null)
                strbuf.append("scrolling=\"").append(getScrolling()).append("\" ");
    
            if (getNoResize())
                strbuf.append(" noresize=\"noresize\" ");
    
            strbuf.append("frameborder=\"").append(getFrameBorder()).append("\" ");
        } else
        {
            if (getSrc() != null)
                strbuf.append("SRC=\"").append(getSrc()).append("\" ");
    
            if (getName() != null)
                strbuf.append("NAME=").append(getName()).append(" ");
    
            if (getScrolling() != null)
                strbuf.append("SCROLLING=").append(getScrolling()).append(" ");
    
            if (getNoResize())
                strbuf.append(" NORESIZE ");
    
            // In legacy mode the frameborder value is the last thing written by this class, with
            // nothing after it before the superclass's attributes.
            strbuf.append("FRAMEBORDER=").append(getFrameBorder());
        }
        super.outputAttributes(strbuf);
    }

    /**
     * The cast selects the Writer overload instead of calling this method again.
     */
    public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }

    /**
     * Mirrors the StringBuffer overload. The int border is converted with Integer.toString because
     * Writer.write(int) would emit one character.
     */
    public void outputAttributes(Writer out) {
        try {
            if (isThreadXHTMLCompliant())
            {
                if (getSrc() != null) {
                    out.write("src=\"");
                    out.write(getSrc());
                    out.write("\" ");
                }
    
                if (getName() != null) {
                    out.write("name=\"");
                    out.write(getName());
                    out.write("\" ");
                }
    
                if (getScrolling() != null) {
                    out.write("scrolling=\"");
                    out.write(getScrolling());
                    out.write("\" ");
                }
    
                if (getNoResize()) {
                    out.write(" noresize=\"noresize\" ");
                }
    
                out.write("frameborder=\"");
                out.write(Integer.toString(getFrameBorder()));
                out.write("\" ");
            } else
            {
                if (getSrc() != null) {
                    out.write("SRC=\"");
                    out.write(getSrc());
                    out.write("\" ");
                }
    
                if (getName() != null) {
                    out.write("NAME=");
                    out.write(getName());
                    out.write(" ");
                }
    
                if (getScrolling() != null) {
                    out.write("SCROLLING=");
                    out.write(getScrolling());
                    out.write(" ");
                }
    
                if (getNoResize()) {
                    out.write("NORESIZE ");
                }
    
                out.write("FRAMEBORDER=");
                out.write(Integer.toString(getFrameBorder()));
            }
        }
        catch (IOException e) {
            throw new PortalRuntimeException(e);
        }
        // Runs after the try, so it is reached only when the frame's own attributes were written
        // without an IOException.
        super.outputAttributes(out);
    }

    public String getSrc()
       {return m_src;}

    /**
     * Setters return this so calls can be chained. A null src, name or scrolling leaves that
     * attribute out of the output.
     */
    public HtmlFrame setSrc(String v) {
        m_src = v;
        return this;
    }

    public String getName()
       {return m_name;}

    public HtmlFrame setName(String v) {
        m_name = v;
        return this;
    }

    public String getScrolling()
       {return m_scrolling;}

    public HtmlFrame setScrolling(String v) {
        m_scrolling = v;
        return this;
    }

    public boolean getNoResize()
       {return m_noResize;}

    public HtmlFrame setNoResize(boolean v) {
        m_noResize = v;
        return this;
    }

    public int getFrameBorder()
       {return m_frameBorder;}

    public HtmlFrame setFrameBorder(int v) {
        m_frameBorder = v;
        return this;
    }
}
