/*
 * Models a form element. The constructor sets the tag to form, and the outputAttributes overloads
 * write action, method, name and target before handing on to the identifiable container
 * superclass. A per-thread XHTML flag chooses between lowercase names with every value quoted and
 * uppercase names with the method value left unquoted. Setters return the form so calls can be
 * chained.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlForm
   extends HtmlContainerIdentifiable
{
    protected String m_action;
    protected FormMethod m_method;
    protected String m_name;
    protected String m_target;
    protected String m_onSubmit;
    protected String m_onReset;

    /**
     * The constructor is private, so GET and POST are the only instances and can be compared by
     * reference.
     */
    public static class FormMethod
       extends Stringable
    {
        private FormMethod(String string) {
            super(string);
        }
        public final static FormMethod GET = new FormMethod("GET");
        public final static FormMethod POST = new FormMethod("POST");
    }

    public HtmlForm() {
        super();
        setTag("form");
    }

    /**
     * Writes action, method, name and target in that order, each only when it is non-null. For
     * example, action /save and name f give ' action="/save" name="f"' in XHTML mode and '
     * ACTION="/save" NAME="f"' otherwise.
     */
    public void outputAttributes(StringBuffer strbuf){
        if (isThreadXHTMLCompliant())
        {
            if (m_action != null)
                strbuf.append(" action=\"").append(m_action).append("\"");

            if (m_method != null)
                strbuf.append(" method=\"").append(m_method.toString()).append("\"");

            if (m_name != null)
                strbuf.append(" name=\"").append(m_name).append("\"");

            if (m_target != null)
                strbuf.append(" target=\"").append(m_target).append("\"");
        } else
        {
            if (m_action != null)
                strbuf.append(" ACTION=\"").append(m_action).append("\"");

            // Uppercase mode writes the method token without quotes, which HTML accepts for a
            // single-word value.
            if (m_method != null)
                strbuf.append(" METHOD=").append(m_method.toString());

            if (m_name != null)
                strbuf.append(" NAME=\"").append(m_name).append("\"");

            if (m_target != null)
                strbuf.append(" TARGET=\"").append(m_target).append("\"");
        }
        // The superclass's attributes come after this class's attributes in the output.
        super.outputAttributes(strbuf);
    }

    /**
     * The cast selects the Writer overload rather than recursing into this one.
     */
    public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }


    /**
     * Matches the StringBuffer overload write for write. A change to one must be copied to the
     * other to keep both outputs identical.
     */
    public void outputAttributes(Writer out) {
        try {
            if (isThreadXHTMLCompliant())
            {
                if (m_action != null) {
                    out.write(" action=\"");
                    out.write(m_action);
                    out.write("\"");
                }

                if (m_method != null) {
                    out.write(" method=\"");
                    out.write(m_method.toString());
                    out.write("\"");
                }

                if (m_name != null) {
                    out.write(" name=\"");
                    out.write(m_name);
                    out.write("\"");
                }

                if (m_target != null) {
                    out.write(" target=\"");
                    out.write(m_target);
                    out.write("\"");
                }
            } else
            {
                if (m_action != null) {
                    out.write(" ACTION=\"");
                    out.write(m_action);
                    out.write("\"");
                }

                if (m_method != null) {
                    out.write(" METHOD=");
                    out.write(m_method.toString());
                }

                if (m_name != null) {
                    out.write(" NAME=\"");
                    out.write(m_name);
                    out.write("\"");
                }

                if (m_target != null) {
                    out.write(" TARGET=\"");
                    out.write(m_target);
                    out.write("\"");
                }
            }
        }
        catch (IOException e) {
            // Turns the writer's checked IOException into PortalRuntimeException. The superclass
            // call after the try runs only if this block succeeded.
            throw new PortalRuntimeException(e);
        }
        super.outputAttributes(out);
    }

    public String getAction()
       {return m_action;}

    /**
     * Setters return this for chaining, and passing null removes the attribute from the output.
     */
    public HtmlForm setAction(String v){
        m_action = v;
        return this;
    }

    public FormMethod getMethod()
       {return m_method;}

    public HtmlForm setMethod(FormMethod v) {
        m_method = v;
        return this;
    }

    public String getName()
       {return m_name;}

    public HtmlForm setName(String v){
        m_name = v;
        return this;
    }

    public String getTarget()
       {return m_target;}

    public HtmlForm setTarget(String v){
        m_target = v;
        return this;
    }
    
    public String getOnSubmit()
       {return m_onSubmit;}

    public HtmlForm setOnSubmit(String v){
        m_onSubmit = v;
        return this;
    }
    
    public String getOnReset()
       {return m_onReset;}

    public HtmlForm setOnReset(String v){
        m_onReset = v;
        return this;
    }
}
