/*
 * Adds language, change-handler and read-only attributes to form items, on top of the name,
 * disabled and tab index written by the parent class. Each outputAttributes overload writes this
 * class's attributes first and then calls the superclass overload, so attributes appear from the
 * most derived class outward. A per-thread XHTML flag chooses between lowercase quoted names with
 * readonly="readonly" and uppercase names with a bare READONLY.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public abstract class HtmlEventingFormItem
   extends HtmlFormItem
{
    /**
     * Null means the attribute is left out. In XHTML mode it is written as lang, otherwise as
     * LANGUAGE.
     */
    protected String m_language;
    protected String m_onChange;

    /**
     * Each attribute carries a leading and a trailing space. For example, language en with
     * read-only set in XHTML mode appends ' lang="en"  readonly="readonly" ' before the parent's
     * attributes.
     */
    public void outputAttributes(StringBuffer strbuf){
        if (isThreadXHTMLCompliant())
        {
            if (m_language != null)
                strbuf.append(" lang=\"").append(m_language).append("\" ");
    
            if (m_onChange != null)
                strbuf.append(" onchange=\"").append(m_onChange).append("\" ");
    
            if (m_readOnly)
                strbuf.append(" readonly=\"readonly\" ");
        } else
        {
            if (m_language != null)
                strbuf.append(" LANGUAGE=\"").append(m_language).append("\" ");
    
            if (m_onChange != null)
                strbuf.append(" onChange=\"").append(m_onChange).append("\" ");
    
            if (m_readOnly)
                strbuf.append(" READONLY ");
        }
        
        super.outputAttributes(strbuf);
    }

    /**
     * PrintWriter is a Writer, so the cast only selects the Writer overload. Without it this
     * method would call itself.
     */
    public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }


    public void outputAttributes(Writer out) {
        try {
            if (isThreadXHTMLCompliant())
            {
                if (m_language != null) {
                    out.write(" lang=\"");
                    out.write(m_language);
                    out.write("\" ");
                }
    
                if (m_onChange != null) {
                    out.write(" onchange=\"");
                    out.write(m_onChange);
                    out.write("\" ");
                }
    
                if (m_readOnly) {
                    out.write(" readonly=\"readonly\" ");
                }
            } else
            {
                if (m_language != null) {
                    out.write(" LANGUAGE=\"");
                    out.write(m_language);
                    out.write("\" ");
                }
    
                if (m_onChange != null) {
                    out.write(" onChange=\"");
                    out.write(m_onChange);
                    out.write("\" ");
                }
    
                if (m_readOnly) {
                    out.write(" READONLY ");
                }
            }
        }
        catch (IOException e) {
            throw new PortalRuntimeException(e);
        }
        // Sits outside the try, so the parent's attributes are written only after this class's
        // writes succeeded.
        super.outputAttributes(out);
    }
    
    public String getLanguage()
       {return m_language;}

    public void setLanguage(String v)
       {m_language = v;}
    
    public String getOnChange()
       {return m_onChange;}

    public void setOnChange(String v)
       {m_onChange = v;}
    
    /**
     * False by default, so no read-only attribute is written until setReadOnly(true) is called.
     */
    protected boolean m_readOnly = false;
    public boolean getReadOnly()
       {return m_readOnly;}

    public void setReadOnly(boolean v)
       {m_readOnly = v;}
}
