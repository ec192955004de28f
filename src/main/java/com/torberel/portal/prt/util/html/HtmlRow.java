package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * <B>Plugin Runtime (internal):</B><br>
 * Represents a row within a table<br>
 * A row consists of cells that are of type HtmlColumn<br>
 * <br>
  */
public class HtmlRow extends HtmlContainerIdentifiable {

	protected String m_height;
	protected boolean m_noWrap;
	protected String m_bgColor; //This might actually be an HtmlColor if needed
	protected String m_borderColorLight;
	protected String m_borderColorDark;
	protected String m_borderColor;

	private static String escapeQuotes(String s) {
		if (s == null || s.indexOf('"') < 0)
			return s;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Constructor, use the methods to add Cells to the row
	 */
	public HtmlRow() {
		setTag("tr");
	}

	/**
	 * XHTML mode moves the row presentation settings into a single style attribute. Only non-null
	 * values are included. For bgColor "red" with noWrap set, the style is " background-color:red;
	 * white-space:nowrap; ", ahead of the style set through setStyle.
	 */
	private void addXHTMLPresentationAttributes() {

		String presentationAttrs = "";

		// An empty background color is skipped here, but in HTML mode it would still be written as
		// BGCOLOR="".
		if (m_bgColor != null && m_bgColor.length() != 0)
			presentationAttrs += " background-color:" + m_bgColor + "; ";
		if (m_noWrap)
			presentationAttrs += " white-space:nowrap; ";
		if (m_height != null)
			presentationAttrs += " height:" + m_height + "; ";
		if (m_borderColorLight != null)
			presentationAttrs += " bordercolorlight:" + m_borderColorLight + "; ";
		if (m_borderColorDark != null)
			presentationAttrs += " bordercolordark:" + m_borderColorDark + "; ";
		if (m_borderColor != null)
			presentationAttrs += " bordercolor:" + m_borderColor + "; ";

		// When no setting is present, no empty style attribute is added.
		if (!"".equals(presentationAttrs))
			addStyleAhead(presentationAttrs);

	}

	/**
	 * Used to retieve the properties of the html element
	 * @param strbuf The buffer to append the properties to
	 */
	public void outputAttributes(StringBuffer strbuf) {
		String style = (String) this.m_attributes.get("style");
		if (isThreadXHTMLCompliant()) {
			// In XHTML mode nothing is written directly. Presentation attributes go through
			// addAttribute and are emitted by the superclass.
			addXHTMLPresentationAttributes();
		} else {
			if (m_height != null)
				strbuf.append(" HEIGHT=\"").append(escapeQuotes(m_height)).append("\" ");
			if (m_noWrap)
				strbuf.append(" NOWRAP ");
			if (m_bgColor != null)
				strbuf.append(" BGCOLOR=\"").append(escapeQuotes(m_bgColor)).append("\" ");
			if (m_borderColorLight != null)
				strbuf.append(" BORDERCOLORLIGHT=\"").append(escapeQuotes(m_borderColorLight)).append("\" ");
			if (m_borderColorDark != null)
				strbuf.append(" BORDERCOLORDARK=\"").append(escapeQuotes(m_borderColorDark)).append("\" ");
			if (m_borderColor != null)
				strbuf.append(" BORDERCOLOR=\"").append(escapeQuotes(m_borderColor)).append("\" ");
		}
		// The superclass runs last, so it also emits the style attribute that was just added; the
		// style set through setStyle is put back after it.
		super.outputAttributes(strbuf);
		restoreStyle(style);
	}
	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);		
	}
	/**
	 * This must mirror the StringBuffer version attribute for attribute.
	 */
	public void outputAttributes(Writer out) {
		String style = (String) this.m_attributes.get("style");
		try {
			if (isThreadXHTMLCompliant()) {
				addXHTMLPresentationAttributes();
			} else {
				if (m_height != null) {
					out.write(" HEIGHT=\"");
					out.write(escapeQuotes(m_height));
					out.write("\" ");
				}
				if (m_noWrap)
					out.write(" NOWRAP ");
				if (m_bgColor != null) {
					out.write(" BGCOLOR=\"");
					out.write(escapeQuotes(m_bgColor));
					out.write("\" ");
				}
				if (m_borderColorLight != null) {
					out.write(" BORDERCOLORLIGHT=\"");
					out.write(escapeQuotes(m_borderColorLight));
					out.write("\" ");
				}
				if (m_borderColorDark != null) {
					out.write(" BORDERCOLORDARK=\"");
					out.write(escapeQuotes(m_borderColorDark));
					out.write("\" ");
				}
				if (m_borderColor != null) {
					out.write(" BORDERCOLOR=\"");
					out.write(escapeQuotes(m_borderColor));
					out.write("\" ");
				}
			}
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
		super.outputAttributes(out);
		restoreStyle(style);
	}

	/**
	 * Retrieves the height of the row (in pixels)
	 * @return The value that came with setHeight() or null
	 */
	public String getHeight() {
		return m_height;
	}
	/**
	 * Sets the height of the row.
	 * @param v The height in pixels
	 */
	public HtmlRow setHeight(String v) {
		// The height is sent unchecked. In HTML mode it is escaped, but in XHTML mode it is
		// inserted into the CSS as given.
		m_height = v;
		return this;
	}

	/**
	 * Indicates if the row should wrap at column borders
	 * @return true if the row should not wrap, else false
	 */
	public boolean getNoWrap() {
		return m_noWrap;
	}
	/**
	 * Indicates if the row should wrap at column borders
	 * @param v If true, the row will not wrap
	 */
	public HtmlRow setNoWrap(boolean v) {
		m_noWrap = v;
		return this;
	}

	/**
	 * Retrieves the background color set for the row<br>
	 * @return The background color
	 */
	public String getBgColor() {
		return m_bgColor;
	}
	/**
	 * Sets the background color for the row<br>
	 * @param v A string with the background color
	 */
	public HtmlRow setBgColor(String v) {
		m_bgColor = v;
		return this;
	}

	/**
	 * Set's the row's alignment
	 * @param align "center", "justify", "left" or "right" (non html4.0 compliant)
	 */
	public HtmlRow setAlign(String align) {
		// Stored as a generic attribute and emitted by the superclass in both modes.
		addAttribute("align", align);
		return this;
	}

	/**
	 * Sets the vertical alignment of the row<br>
	 * @param valign "top", "middle", "bottom" or "baseline" (non html4.0 compliant)
	 */
	public HtmlRow setVAlign(String valign) {
		addAttribute("valign", valign);
		return this;
	}

	/**
	 * Retrieves the color of the row's light border
	 * @return The light border color
	 */
	public String getBorderColorLight() {
		return m_borderColorLight;
	}
	/**
	 * Sets the color of the row's light border
	 * @param v A color to be applied as light border color
	 */
	public HtmlRow setBorderColorLight(String v) {
		m_borderColorLight = v;
		return this;
	}

	/**
	 * Retrieves the color of the row's dark border
	 * @return The dark border color
	 */
	public String getBorderColorDark() {
		return m_borderColorDark;
	}
	/**
	 * Sets the color of the row's dark border
	 * @param v A color to be applied as dark border color
	 */
	public HtmlRow setBorderColorDark(String v) {
		m_borderColorDark = v;
		return this;
	}

	/**
	 * Retrieves the color of the row's border
	 * @return The border color
	 */
	public String getBorderColor() {
		return m_borderColor;
	}
	/**
	 * Sets the color of the row's border
	 * @param v The color to be applied as border color
	 */
	public HtmlRow setBorderColor(String v) {
		m_borderColor = v;
		return this;
	}

}
