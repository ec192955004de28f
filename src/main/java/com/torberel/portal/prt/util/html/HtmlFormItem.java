/*
 * Base for form controls. It writes the name, disabled and tab index attributes and then hands on
 * to the identifiable-with-events container superclass. Subclasses such as the eventing form item
 * write their own attributes before calling these overloads, so this class's attributes follow
 * theirs. A per-thread XHTML flag chooses lowercase quoted forms or uppercase forms with a bare
 * DISABLED and an unquoted TABINDEX.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public abstract class HtmlFormItem
   extends HtmlContainerIdentifiableWithEvents
{
    protected String m_name;

    /**
     * A tab index of 0 means unset and is never written, while negative values are. For example,
     * name q, disabled and tab index 3 in legacy mode append ' NAME="q"  DISABLED  TABINDEX=3 '.
     */
    public void outputAttributes(StringBuffer strbuf){
        if (isThreadXHTMLCompliant())
        {
            if (m_name != null)
                strbuf.append(" name=\"").append(m_name).append("\" ");
    
            if (m_disabled)
                strbuf.append(" disabled=\"disabled\" ");
    
            if (m_tabIndex != 0)
                strbuf.append(" tabindex=\"").append(m_tabIndex).append("\" ");
        } else
        {
            if (m_name != null)
                strbuf.append(" NAME=\"").append(m_name).append("\" ");
    
            if (m_disabled)
                strbuf.append(" DISABLED ");
    
            if (m_tabIndex != 0)
                strbuf.append(" TABINDEX=").append(m_tabIndex).append(" ");
        }
        super.outputAttributes(strbuf);
    }

    /**
     * The cast selects the Writer overload and keeps this method from recursing.
     */
    public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }

    public void outputAttributes(Writer out) {
        try {
            if (isThreadXHTMLCompliant())
            {
                if (m_name != null) {
                    out.write(" name=\"");
                    out.write(m_name);
                    out.write("\" ");
                }
    
                if (m_disabled) {
                    out.write(" disabled=\"disabled\" ");
                }
    
                if (m_tabIndex != 0) {
                    out.write(" tabindex=\"");
                    // Concatenating with an empty string turns the int into its decimal text.
                    // Writer.write(int) would write a single character instead.
                    out.write(""+m_tabIndex);
                    out.write("\" ");
                }
            } else
            {
                if (m_name != null) {
                    out.write(" NAME=\"");
                    out.write(m_name);
                    out.write("\" ");
                }
    
                if (m_disabled) {
                    out.write(" DISABLED ");
                }
    
                if (m_tabIndex != 0) {
                    out.write(" TABINDEX=");
                    out.write(""+m_tabIndex);
                    out.write(" ");
                }
            }
            
        }
        catch (IOException e) {
            throw new PortalRuntimeException(e);
        }
        // Reached only when this class's writes finished without an IOException, because it sits
        // after the try.
        super.outputAttributes(out);
    }
    

    public String getName()
       {return m_name;}

    public void setName(String v)
       {m_name = v;}

    /**
     * False by default, so the disabled attribute appears only after setDisabled(true).
     */
    protected boolean m_disabled = false;
    public boolean getDisabled()
       {return m_disabled;}

    public void setDisabled(boolean v)
       {m_disabled = v;}
    
    /**
     * Zero is both the default and the value that suppresses the attribute.
     */
    protected int m_tabIndex = 0;
    public int getTabIndex()
       {return m_tabIndex;}

    public void setTabIndex(int v)
       {m_tabIndex = v;}
}
