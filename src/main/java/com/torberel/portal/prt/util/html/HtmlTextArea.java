package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Locale;

public class HtmlTextArea extends HtmlEventingFormItem  {
    /**
     * The number of columns (in characters/one digit numbers) per row.
     * Determines how many characters per line will be displayed by default.
     */
    protected int m_cols;
    /**
     * The number of rows (separated by linebreaks) to see.
     */
    protected int m_rows;
    /**
     * This attribute is an extension and is not part of the official HTML specs.
     * That's why under some circumstances it can behave differently on different
     * platforms or might be neglected at all.
     */
    protected TextAreaWrap m_wrap;

    public static class TextAreaWrap extends Stringable {
        private TextAreaWrap(String string) {
            super(string);
        }

        public final static TextAreaWrap TOP = new TextAreaWrap("TOP");
        public final static TextAreaWrap HARD = new TextAreaWrap("HARD");
        public final static TextAreaWrap OFF = new TextAreaWrap("OFF");
    }
    /**
     * The default text to be displayed in the element. It should not be
     * used for Javascript assignments.
     */
    protected String m_value;

    /**
     * The constructor. The method Identifiable.setID(String) method should always be used!
     */
    public HtmlTextArea() {
        super();
        setTag("textarea");
    }

    /**
    * The method adds the HTML attributes specific to XHTML, ahead of the style set through setStyle
    */
    private void addXHTMLPresentationAttributes() {
        String presentationAttrs = "";
        if (m_wrap != null) {
            presentationAttrs += " white-space:" + m_wrap.toString().toLowerCase(Locale.ENGLISH) + "; ";
        }
        if (!"".equals(presentationAttrs)) {
            addStyleAhead(presentationAttrs);
        }
    }

    public void outputAttributes(StringBuffer strbuf) {
        String style = (String) this.m_attributes.get("style");
        if (isThreadXHTMLCompliant()) {
            addXHTMLPresentationAttributes();
            if (m_cols != 0){
                strbuf.append(" cols=\"").append(m_cols).append("\" ");
            }
            if (m_rows != 0){
                strbuf.append(" rows=\"").append(m_rows).append("\" ");
            }
            if (m_value != null) {
                strbuf.append(" value=\"").append(m_value.replace("\"", "&quot;")).append("\" ");
            }

        }
        else {
            if (m_cols != 0){
                strbuf.append(" COLS=").append(m_cols).append(" ");
            }
            if (m_rows != 0){
                strbuf.append(" ROWS=").append(m_rows).append(" ");
            }
            if (m_wrap != null) {
                strbuf.append(" WRAP=").append(m_wrap.toString()).append(" ");
            }
            if (m_value != null) {
                strbuf.append(" VALUE=\"").append(m_value.replace("\"", "&quot;")).append("\" ");
            }

        }
        super.outputAttributes(strbuf);
        restoreStyle(style);
    }

    public void outputAttributes(PrintWriter out) {
        this.outputAttributes((Writer)out);        
    }

    public void outputAttributes(Writer out) {
        StringBuffer buf = new StringBuffer(getElementCount()* 60);
        this.outputAttributes(buf);
        try{
            out.write(buf.toString());
        }catch(IOException e){
            throw new PortalRuntimeException(e);
        }
    }

    /**
     * Gets the number of columns (in characters/one digit numbers)
     * per row. Determines how many characters per line will be displayed by default.
     *
     * @return The number of columns
     */
    public int getCols() {
        return m_cols;
    }

    /**
     * Sets the number of columns (in characters/one digit numbers)
     * per row. Determines how many characters per line will be displayed by default.
     *
     * @param v The number of columns
     */
    public HtmlTextArea setCols(int v) {
        this.m_cols = v;
        return this;
    }

    /**
     * Gets the number of rows (separated by linebreaks) to see.
     *
     * @return The number of rows
     */
    public int getRows() {
        return m_rows;
    }

    /**
     * Sets the number of rows (separated by linebreaks) to see.
     *
     * @param v The number of rows
     */
    public HtmlTextArea setRows(int v) {
        this.m_rows = v;
        return this;
    }

    /**
     * Gets the wrapping behaviour of the text area. See also subclass TextAreaWrap.
     * <P>This attribute is an extension and is not part of the official HTML specs.
     * That's why under some circumstances it can behave differently on different
     * platforms or might be neglected at all.
     *
     * @return See description.
     */
    public TextAreaWrap getWrap() {
        return m_wrap;
    }

    /**
     * Sets the wrapping behaviour of the text area. See also subclass TextAreaWrap.
     * <P>This attribute is an extension and is not part of the official HTML specs.
     * That's why under some circumstances it can behave differently on different
     * platforms or might be neglected at all.
     *
     * @param v See description.
     */
    public HtmlTextArea setWrap(TextAreaWrap v) {
        this.m_wrap = v;
        return this;
    }
    /**
     * Gets the default text to be displayed in the
     * element. It should not be used for Javascript assignments.
     *
     * @return The default text
     */
    public String getValue() {
        return m_value;
    }

    /**
     * Sets the default text to be displayed in the
     * element. It should not be used for Javascript assignments.
     *
     * @param v The default text
     */
    public void setValue(String v) {
        this.m_value = v;
    }
}
