package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlStyle extends HtmlContainer implements IHtmlUniqueObject  {

    /**
     * The content-type is the HTTP Content-Type directive of the linked page
     * and simply indicates which Internet protocol name is used to display your style sheet correctly
     * in the browser window.
     */
    public static class StyleType extends Stringable {
        private StyleType(String string) {
            super(string);            
        }
        public final static StyleType TEXT_CSS = new StyleType("text/css");
    }

    /**
     * The type of the style sheet.
     */
    protected StyleType m_styleType;
    /**
     * Defines an advisory title
     */
    protected String m_title;
    /**
     * The unique ID of the CSS
     */
    protected String m_styleId;

    /**
     * Default constructor.
     */
    public HtmlStyle() {
        super();
        setTag("style");
                    
        this.m_styleType = StyleType.TEXT_CSS;
    }

    /**
     * Constructor with identifier of the style object.
     */
    public HtmlStyle(String styleId) {
        super();
        setTag("style");

        this.m_styleType = StyleType.TEXT_CSS;
        if (styleId == null || styleId == "")
            throw (new Error("[HtmlStyle.HtmlStyle] style identifier is null."));

        this.m_styleId = styleId;    
    }

    /**
     * Use this constructor to define content types other than text/css
     * @param styleType type of the style sheet
     */
    public HtmlStyle(StyleType styleType) {
        super();
        setTag("style");
        this.m_styleType = styleType;
    }

    /**
     * Outputs all the attributes for this object into a StringBuffer.
     * @param strbuf the StringBuffer to print the HTML into
     */
    public void outputAttributes(StringBuffer strbuf) {
        if (isThreadXHTMLCompliant()) {
            if (getStyleType() != null) {
                strbuf.append("type=\"").append(getStyleType()).append("\" ");
            }
            if (getTitle() != null) {
                strbuf.append("title=\"").append(getTitle()).append("\" ");
            }
            strbuf.append("media=\"screen\" ");
        }
        else {
            if (getStyleType() != null) {
                strbuf.append("TYPE=\"").append(getStyleType()).append("\" ");
            }
            if (getTitle() != null) {
                strbuf.append("TITLE=").append(getTitle()).append(" ");
            }
            strbuf.append("MEDIA=\"screen\" ");
        }
    }

    public void outputAttributes(PrintWriter out) {
        this.outputAttributes((Writer)out);        
    }

    public void outputAttributes(Writer out) {
        try{
            if (isThreadXHTMLCompliant()) {
                if (getStyleType() != null) {
                    out.write("type=\"");
                    out.write(getStyleType().toString());
                    out.write("\" ");
                }
                if (getTitle() != null) {
                    out.write("title=\"");
                    out.write(getTitle());
                    out.write("\" ");
                }
                out.write("media=\"screen\" ");
            }
            else {
                if (getStyleType() != null) {
                    out.write("TYPE=\"");
                    out.write(getStyleType().toString());
                    out.write("\" ");
                }
                if (getTitle() != null) {
                    out.write("TITLE=");
                    out.write(getTitle());
                    out.write(" ");
                }
                out.write("MEDIA=\"screen\" ");
            }
        }catch(IOException e){
            throw new PortalRuntimeException(e);
        }
    }

    /**
     * Gets the type of the style sheet.
     *
     * @return The type of the style sheet
     */
    public StyleType getStyleType() {
        return m_styleType;
    }

    /**
     * Sets the type of the style sheet.
     *
     * @param v The type of the style sheet
     */
    public HtmlStyle setStyleType(StyleType v) {
        this.m_styleType = v;
        return this;
    }

    /**
     * Gets the (optional) title for the stylesheet (part of LINK  and STYLE). You
     * should give your stylesheet links titles so you can associate them with
     * your HTML structure much better and separate them between those that are
     * persistant and those included automatically in your page by default.
     * Persistent stylesheets must not have the title attribute set, others must.
     *
     * @return The title for the style sheet
     */
    public String getTitle() {
        return m_title;
    }

    /**
     * Sets the (optional) title for the stylesheet (part of LINK  and STYLE). You
     * should give your stylesheet links titles so you can associate them with
     * your HTML structure much better and separate them between those that are
     * persistant and those included automatically in your page by default.
     * Persistent stylesheets must not have the title attribute set, others must.
     *
     * @param v The title for the style sheet
     */
    public void setTitle(String v) {
        this.m_title = v;
    }

    public String getUniqueId() {
        return m_styleId;
    }
    public void getUniqueHtmlCode(StringBuffer strbuf) {
        output(strbuf);
    }

    public void getUniqueHtmlCode(PrintWriter out) {
        output((Writer)out);
    }

    public void getUniqueHtmlCode(Writer out) {
        output(out);
    }

    public String getStyleId() {
        return m_styleId;
    }

    public void setStyleId(String v) {
        m_styleId = v;
    }
}
