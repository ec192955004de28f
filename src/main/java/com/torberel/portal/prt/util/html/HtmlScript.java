/*
 * Builds the HTML script element for either XHTML or legacy HTML. The choice is made by
 * isThreadXHTMLCompliant on each render. Inherited attributes are written first, then the script
 * attributes, and only the non-null ones appear. The XHTML branch emits exactly one type
 * attribute, folding the language into it when no type is given. The legacy branch writes LANGUAGE
 * and TYPE separately in uppercase. The unique ID used by IHtmlUniqueObject follows the source URL
 * whenever setSrc is called.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * getUniqueHtmlCode renders the whole element through the inherited output, not just the
 * attributes.
 */
public class HtmlScript extends HtmlContainerIdentifiable implements IHtmlUniqueObject {

    /**
     * The unique ID of the script
     */
    protected String m_uniqueId;
    /**
     * The (optional) scripting language development system for current use.
     * <p>If not given, the default is used: IExplorer (Javascript) and Netscape (JavaScript).
     */
    protected String m_language;
    /**
     * (HTML 4.0 only) Resulting URL of the external script to load with the HTML
     */
    protected String m_src;
    /**
     * Indicates the MIME type of this script (HTML extension).
     * <p>Usually "text/javascript" or "text/vbscript" for JavaScript/Livescript or VBscript, respectively.
     */
    protected String m_type;
    /**
     * (HTML 4.0 only) Name or ID of the element that the script effects.
     */
    protected String m_for;
    /**
     * (HTML 4.0 only) Event which must occur to cause function in FOR/for to be performed.
     */
    protected String m_event;
    /**
     * (HTML 4.0 only) Keyword that indicates that script will not be creating document contents and the design of the document can continue.
     *
     * A value of TRUE indicates that the scripting engine can continue while waiting for the script's download or execution to complete.
     */
    protected boolean m_deferred;

    /**
     * Rejects a null source with an Error before any attribute is stored, so this path always has
     * a non-null src and unique ID.
     */
    public HtmlScript(String src) {
        super();
        setTag("script");
        if (src == null) {
            throw (new Error("[HtmlScript.HtmlScript] THe script source is not given"));
        }
        // setSrc also copies the source into the unique ID.
        setSrc(src);
    }

    /**
     * Leaves src and the unique ID null until a setter assigns them.
     */
    public HtmlScript() {
        super();
        setTag("script");
    }

    /**
     * The StringBuffer and Writer versions must stay in step, since either may render the same
     * element.
     */
    public void outputAttributes(StringBuffer strbuf) {
        super.outputAttributes(strbuf);
        if (isThreadXHTMLCompliant()) {
            if (this.m_deferred) {
                strbuf.append(" defer=\"defer\" ");
            }
            // A language without a type becomes the type value, e.g. language "text/javascript"
            // with no type gives type="text/javascript".
            if (null != m_language && null == m_type) {
                strbuf.append(" type=\"").append(m_language).append("\" ");
            }
            if (null != m_src) {
                strbuf.append(" src=\"").append(m_src).append("\" ");
            }
            // This is the complement of the test above, so XHTML output always carries one type
            // attribute. With both values null it writes type="". With both set, the type wins and
            // the language is dropped.
            if (null == m_language || null != m_type) {
                strbuf.append(" type=\"").append(null == m_type ? "" : m_type).append("\" ");
            }
            if (null != m_for) {
                strbuf.append(" for=\"").append(m_for).append("\" ");
            }
            if (null != m_event) {
                strbuf.append(" event=\"").append(m_event).append("\" ");
            }
        }
        else {
            // Legacy HTML writes DEFER as a bare flag, and LANGUAGE and TYPE can both appear.
            if (this.m_deferred) {
                strbuf.append(" DEFER ");
            }
            if (null != m_language) {
                strbuf.append(" LANGUAGE=\"").append(m_language).append("\" ");
            }
            if (null != m_src) {
                strbuf.append(" SRC=\"").append(m_src).append("\" ");
            }
            if (null != m_type) {
                strbuf.append(" TYPE=\"").append(m_type).append("\" ");
            }
            if (null != m_for) {
                strbuf.append(" FOR=\"").append(m_for).append("\" ");
            }
            if (null != m_event) {
                strbuf.append(" EVENT=\"").append(m_event).append("\" ");
            }
        }
    }

    public void outputAttributes(PrintWriter out) {
        // The cast selects the Writer overload, so PrintWriter callers share one implementation.
        this.outputAttributes((Writer)out);
    }

    /**
     * Mirrors the StringBuffer version attribute for attribute, including the type folding.
     */
    public void outputAttributes(Writer out) {
        super.outputAttributes(out);
        try{
            if (isThreadXHTMLCompliant()) {
                if (this.m_deferred) {
                    out.write(" defer=\"defer\" ");
                }
                if (null != m_language && null == m_type) {
                    out.write(" type=\"");
                    out.write(m_language);
                    out.write("\" ");
                }
                if (null != m_src) {
                    out.write(" src=\"");
                    out.write(m_src);
                    out.write("\" ");
                }
                if (null == m_language || null != m_type) {
                    out.write(" type=\"");
                    out.write(null == m_type ? "" : m_type);
                    out.write("\" ");
                }
                if (null != m_for) {
                    out.write(" for=\"");
                    out.write(m_for);
                    out.write("\" ");
                }
                if (null != m_event) {
                    out.write(" event=\"");
                    out.write(m_event);
                    out.write("\" ");
                }
            }
            else {
                if (this.m_deferred) {
                    out.write(" DEFER ");
                }
                if (null != m_language) {
                    out.write(" LANGUAGE=\"");
                    out.write(m_language);
                    out.write("\" ");
                }
                if (null != m_src) {
                    out.write(" SRC=\"");
                    out.write(m_src);
                    out.write("\" ");
                }
                if (null != m_type) {
                    out.write(" TYPE=\"");
                    out.write(m_type);
                    out.write("\" ");
                }
                if (null != m_for) {
                    out.write( " FOR=\"");
                    out.write(m_for);
                    out.write("\" ");
                }
                if (null != m_event) {
                    out.write(" EVENT=\"");
                    out.write(m_event);
                    out.write("\" ");
                }
            }
        }catch(IOException e){
            // An IOException from the Writer is rethrown unchecked as PortalRuntimeException, so
            // callers need no throws clause.
            throw  new PortalRuntimeException(e);
        }
    }

    public String getUniqueId() {
        return m_uniqueId;
    }

    public void setUniqueId(String v) {
        m_uniqueId = v;
    }
    public void getUniqueHtmlCode(StringBuffer strbuf) {
        output(strbuf);
    }

    public void getUniqueHtmlCode(PrintWriter writer) {
        output((Writer)writer);
    }

    public void getUniqueHtmlCode(Writer writer) {
        output(writer);
    }
    public String getLanguage() {
        return m_language;
    }

    public HtmlScript setLanguage(String v) {
        m_language = v;
        return this;
    }

    public String getSrc() {
        return m_src;
    }

    /**
     * The setters return this for chaining; this one also keys the unique ID to the new source,
     * including null.
     */
    public HtmlScript setSrc(String v) {
        m_src = v;
        m_uniqueId = m_src;
        return this;
    }

    public String getType() {
        return m_type;
    }

    public HtmlScript setType(String v) {
        m_type = v;
        return this;
    }

    public String getFor() {
        return m_for;
    }

    public HtmlScript setFor(String v) {
        m_for = v;
        return this;
    }

    public String getEvent() {
        return m_event;
    }

    public HtmlScript setEvent(String v) {
        m_event = v;
        return this;
    }

    public boolean getDeferred() {
        return m_deferred;
    }

    public HtmlScript setDeferred(boolean v) {
        m_deferred = v;
        return this;
    }
}
