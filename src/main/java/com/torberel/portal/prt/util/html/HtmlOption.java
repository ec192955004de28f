package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * HtmlOption implements an HtmlOption.<br>
 * It holds a value for an item in a select list <br>
 * <br>
 */
public class HtmlOption extends HtmlSinglePartElement {

	protected String m_value;
	protected boolean m_selected;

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
	 * Constructor.<br>
	 * @param value The value associated with the option.
	 */
	public HtmlOption(String value) {
		setTag("option");
		setValue(value);
		m_selected = false;
	}

	/**
	 * Constructor. <br>
	 * @param value The value associated with the option.
	 * @param isSelected Indicates whether the option is selected 
	 * by default (true if it is, false otherwise)
	 */
	public HtmlOption(String value, boolean isSelected) {
		setTag("option");
		setValue(value);
		m_selected = isSelected;
	}

	/**
	 * Used to retieve the properties of the html element
	 * @param strbuf The buffer to append the properties to
	 */
	public void outputAttributes(StringBuffer strbuf) {
		if (isThreadXHTMLCompliant()) {
			super.outputAttributes(strbuf);
			// The value attribute is always written, even when it is null, in which case the text
			// "null" is appended. The inherited attributes come before it.
			strbuf.append(" value=\"").append(escapeQuotes(m_value)).append("\" ");
			if (m_selected)
				strbuf.append(" selected=\"selected\" ");
		} else {
			super.outputAttributes(strbuf);
			strbuf.append(" VALUE=\"").append(escapeQuotes(m_value)).append("\" ");
			if (m_selected)
				strbuf.append(" SELECTED ");
		}
	}
	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);
	}
	public void outputAttributes(Writer out) {
		// Unlike the StringBuffer version, this writes the inherited attributes before the try
		// block, so their output is outside this catch.
		super.outputAttributes(out);
		try {
			if (isThreadXHTMLCompliant()) {
				out.write(" value=\"");
				out.write(escapeQuotes(m_value));
				out.write("\" ");
				if (m_selected)
					out.write(" selected=\"selected\" ");
			} else {
				out.write(" VALUE=\"");
				out.write(escapeQuotes(m_value));
				out.write("\" ");
				if (m_selected)
					out.write(" SELECTED ");
			}
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
	}

	/**
	 * Returns the value associated with an option
	 * @return The associated value
	 */
	public String getValue() {
		return m_value;
	}
	/**
	 * Sets the value associated with an option
	 * @param v The value to be associated
	 */
	public HtmlOption setValue(String v) {
		m_value = v;
		return this;
	}
	/**
	 * Indicates if an option is selected by default
	 * @return True if the option is selected,else false
	 */
	public boolean getSelected() {
		return m_selected;
	}
	/** 
	 * Sets the option to be selected if TRUE is passed. If FALSE is passed,
	 * the option will not be selected by default
	 * @param v A boolean value
	 */
	public HtmlOption setSelected(boolean v) {
		m_selected = v;
		return this;
	}

}
