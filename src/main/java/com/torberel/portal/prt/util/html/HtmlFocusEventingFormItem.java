/*
 * Adds focus and blur handlers to eventing form items. Each handler is rendered as an attribute
 * whose value comes from an HtmlInlineScript writing itself, not from a plain string. As in the
 * parent, this class's attributes are written first and the call then goes up the chain. A
 * per-thread XHTML flag chooses lowercase onfocus/onblur or mixed-case onFocus/onBlur.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public abstract class HtmlFocusEventingFormItem
   extends HtmlEventingFormItem
{
    /**
     * A null handler is skipped. A set handler's output is placed between double quotes, so it
     * must not contain an unescaped double quote itself.
     */
    protected HtmlInlineScript m_onFocus;
    protected HtmlInlineScript m_onBlur;
    
    /**
     * The script writes straight into the same buffer between the opening and closing quote, so no
     * intermediate string is built.
     */
    public void outputAttributes(StringBuffer strbuf){
        if (isThreadXHTMLCompliant())
        {
            if (m_onFocus != null)
            {
                strbuf.append(" onfocus=\"");
                 m_onFocus.output(strbuf);
                strbuf.append("\" ");
            }
    
            if (m_onBlur != null)
            {
                strbuf.append(" onblur=\"");
                 m_onBlur.output(strbuf);
                strbuf.append("\" ");
            }
        } else
        {
            if (m_onFocus != null)
            {
                strbuf.append(" onFocus=\"");
                 m_onFocus.output(strbuf);
                strbuf.append("\" ");
            }
    
            if (m_onBlur != null)
            {
                strbuf.append(" onBlur=\"");
                 m_onBlur.output(strbuf);
                strbuf.append("\" ");
            }
        }
        super.outputAttributes(strbuf);
    }

    /**
     * The cast picks the Writer overload and keeps this method from calling itself.
     */
    public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }

    /**
     * An IOException raised inside the try, by the writer or by a script's output, is wrapped in
     * PortalRuntimeException. The parent's attributes follow only on success.
     */
    public void outputAttributes(Writer out) {
        try {
            if (isThreadXHTMLCompliant())
            {
                if (m_onFocus != null)
                {
                    out.write(" onfocus=\"");
                     m_onFocus.output(out);
                    out.write("\" ");
                }

                if (m_onBlur != null)
                {
                    out.write(" onblur=\"");
                     m_onBlur.output(out);
                    out.write("\" ");
                }

            } else
            {
                if (m_onFocus != null)
                {
                    out.write(" onFocus=\"");
                     m_onFocus.output(out);
                    out.write("\" ");
                }

                if (m_onBlur != null)
                {
                    out.write(" onBlur=\"");
                     m_onBlur.output(out);
                    out.write("\" ");
                }

            }
        }
        catch (IOException e) {
            throw new PortalRuntimeException(e);
        }
        super.outputAttributes(out);
    }

    public HtmlInlineScript getOnFocus()
       {return m_onFocus;}

    public void setOnFocus(HtmlInlineScript v)
       {m_onFocus = v;}

    public HtmlInlineScript getOnBlur()
       {return m_onBlur;}

    public void setOnBlur(HtmlInlineScript v)
       {m_onBlur = v;}
}
