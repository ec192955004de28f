package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlCell extends HtmlRow {

	public HtmlCell() {
		setTag("td");
	}
	
	/**
	 * Collects width and background into the style attribute, ahead of the style set through
	 * setStyle, and returns that style (null if none) for the output to put back.
	 */
	private String addXHTMLPresentationAttributes() {
        String style = (String) this.m_attributes.get("style");
        String presentationAttrs = ""; 
        if (m_width != null) {
            presentationAttrs += " width:" + m_width + "; ";
        }
        if (m_background != null) {
            presentationAttrs += " background-image:url(" + m_background + "); ";
        }
	    
        if(!"".equals(presentationAttrs)) {
            addStyleAhead(presentationAttrs);
        }
        return style;
	}

	public void outputAttributes(StringBuffer strbuf) {

		if(isThreadXHTMLCompliant()) {
			
			// Here colspan and rowspan are written before the generic attributes, whereas
			// non-XHTML mode writes them after.
			if (m_colSpan != null)
				strbuf.append(" colspan=\"").append(m_colSpan).append("\" ");
			if (m_rowSpan != null)
				strbuf.append(" rowspan=\"").append(m_rowSpan).append("\" ");
			String style = addXHTMLPresentationAttributes();
			super.outputAttributes(strbuf);
			restoreStyle(style);
		} else {
			super.outputAttributes(strbuf);
	
			if (m_width != null)
				strbuf.append(" WIDTH=\"").append(m_width).append("\" ");
	
			if (m_colSpan != null)
				strbuf.append(" COLSPAN=").append(m_colSpan).append(" ");
	
			if (m_rowSpan != null)
				strbuf.append(" ROWSPAN=").append(m_rowSpan).append(" ");
			
			if (m_background != null)
			    strbuf.append(" BACKGROUND=\"").append(m_background).append("\" ");
		}
	}
	public void outputAttributes(PrintWriter out) {
		this.outputAttributes((Writer)out);
	}

	public void outputAttributes(Writer out) {
		try {
			if(isThreadXHTMLCompliant()) {
				if (m_colSpan != null) {
					out.write(" colspan=\"");
					out.write(String.valueOf(m_colSpan));
					out.write("\" ");
				}
				if (m_rowSpan != null) {
					out.write(" rowspan=\"");
					out.write(String.valueOf(m_rowSpan));
					out.write("\" ");
				}
				String style = addXHTMLPresentationAttributes();
				super.outputAttributes(out);
				restoreStyle(style);
			} else {
				super.outputAttributes(out);
		
				if (m_width != null) {
					out.write(" WIDTH=\"");
					out.write(m_width);
					out.write("\" ");
				}
		
				if (m_colSpan != null) {
					out.write(" COLSPAN=");
					out.write(String.valueOf(m_colSpan));
					out.write(" ");
				}
		
				if (m_rowSpan != null) {
					out.write(" ROWSPAN=");
					out.write(String.valueOf(m_rowSpan));
					out.write(" ");
				}
				
				if (m_background != null) {
					out.write(" BACKGROUND=\"");
					out.write(m_background);
					out.write("\" ");
				}
			}
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
		
	}
	
	/*
	 * Getter and Setters
	 */
    public String getBackground() {
        return m_background;
    }

    public HtmlCell setBackground(String v) {
        m_background = v;
        return this;
    }
	
	public Integer getColSpan() {
		return m_colSpan;
	}

	/**
	 * A span of 1 is stored as null so that no attribute is written, since 1 is the default; 0 or
	 * a negative value is written as given.
	 */
	public HtmlCell setColSpan(int v) {
		if (v == 1)
			m_colSpan = null;
		else
			m_colSpan = new Integer(v);
		return this;
	}

	public Integer getRowSpan() {
		return m_rowSpan;
	}

	public HtmlCell setRowSpan(int v) {
		if (v == 1)
			m_rowSpan = null;
		else
			m_rowSpan = new Integer(v);
		return this;
	}

	public String getWidth() {
		return m_width;
	}

	public HtmlCell setWidth(String v) {
		m_width = v;
		return this;
	}

    protected String m_background;
	protected Integer m_colSpan;
	protected Integer m_rowSpan;
	protected String m_width;
}
