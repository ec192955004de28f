package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.util.Stringable;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * @see com.torberel.portal.prt.util.html.HtmlTextInput, com.torberel.portal.prt.util.html.HtmlCheckBox, com.torberel.portal.prt.util.html.HtmlRadio,
 *      com.torberel.portal.prt.util.html.HtmlHiddenInput, com.torberel.portal.prt.util.html.HtmlSubmitInput
 */
public abstract class HtmlInput extends HtmlFocusEventingFormItem {
	/**
	 * A fixed set of type constants. The constructor is private, so only the instances declared
	 * here exist, and they can be compared by identity.
	 */
	public static class InputType extends Stringable {
		private InputType(String s) {
			super(s);
		}

		public static final InputType TEXT = new InputType("TEXT");
		public static final InputType CHECKBOX = new InputType("CHECKBOX");
		public static final InputType RADIO = new InputType("RADIO");
		public static final InputType PASSWORD = new InputType("PASSWORD");
		public static final InputType HIDDEN = new InputType("HIDDEN");
		public static final InputType SUBMIT = new InputType("SUBMIT");
		public static final InputType RESET = new InputType("RESET");
		public static final InputType BUTTON = new InputType("BUTTON");
		public static final InputType FILE = new InputType("FILE");
		public static final InputType IMAGE = new InputType("IMAGE");
		// Tel, URL and Email have not been implemented 
	}

	protected InputType m_type;
	protected String m_value;

	/**
	 * Replaces each double quote with &quot; so the value cannot end the surrounding quoted
	 * attribute early. Null passes through as null, and a string with no quote is returned
	 * unchanged without copying. For example, a"b becomes a&quot;b.
	 */
	private static String escapeQuotes(String s) {
		if (s == null || s.indexOf('"') < 0)
			return s;
		// The extra 16 characters leave room for a few six-character &quot; replacements before
		// the buffer has to grow.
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
	 * Constructor. <br>
	 * This element will contain no sub elements
	 */
	public HtmlInput() {
		setTag("input");
		requireClosingTag(false);
	}

	/**
	 * Child classes must implement this method returning their own properties
	 * @return The child class' output
	 */
	abstract public String getSpecificProperties();

	/** 
	 * Used to retieve the properties of the html element
	 * @param strbuf The buffer to append the properties to
	 */
	public void outputAttributes(StringBuffer strbuf) {
		// In XHTML mode, attribute names are lower case and every value is quoted.
		if (isThreadXHTMLCompliant()) {
			if (m_type != null)
				strbuf.append(" type=\"").append(m_type).append("\" ");
			if (m_value != null)
				strbuf.append(" value=\"").append(escapeQuotes(m_value)).append("\" ");
			// Calling this during output changes the element's state: once it has been rendered in
			// XHTML mode, the closing tag stays required for any later output.
			requireClosingTag(true);
		} else {
			// In HTML mode the TYPE value is written without quotes. This is only correct because
			// the InputType constants contain no spaces or quotes.
			if (m_type != null)
				strbuf.append(" TYPE=").append(m_type).append(" ");
			if (m_value != null)
				strbuf.append(" VALUE=\"").append(escapeQuotes(m_value)).append("\" ");
		}
		// Subclass attributes come after type and value and before the inherited attributes, so
		// this order is the order of attributes in the markup.
		strbuf.append(getSpecificProperties());
		super.outputAttributes(strbuf);
	}

	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);
	}

	/**
	 * This must produce the same output as the StringBuffer version. Any change made to one has to
	 * be made to the other.
	 */
	public void outputAttributes(Writer out) {
		try {
			if (isThreadXHTMLCompliant()) {
				if (m_type != null) {
					out.write(" type=\"");
					out.write(m_type.toString());
					out.write("\" ");
				}
				if (m_value != null) {
					out.write(" value=\"");
					out.write(escapeQuotes(m_value));
					out.write("\" ");
				}
				requireClosingTag(true);
			} else {
				if (m_type != null) {
					out.write(" TYPE=");
					out.write(m_type.toString());
					out.write(" ");
				}
				if (m_value != null) {
					out.write(" VALUE=\"");
					out.write(escapeQuotes(m_value));
					out.write("\" ");
				}
			}
			out.write(this.getSpecificProperties());
		} catch (IOException e) {
			// I/O failures are rethrown as an unchecked exception so callers do not have to
			// declare IOException.
			throw new PortalRuntimeException(e);
		}
		super.outputAttributes(out);
	}

	/** 
	 * Returns the type of the input element
	 * @return The element type
	 */
	public InputType getType() {
		return m_type;
	}

	/** 
	 * Sets the type of the input element; <br>
	 * Possible values are: <br>
	 * <li> TEXT
	 * <li> CHECKBOX
	 * <li> RADIO
	 * <li> PASSWORD
	 * <li> HIDDEN
	 * <li> SUBMIT
	 * <li> RESET
	 * <li> BUTTON
	 * <li> FILE
	 * <li> IMAGE
	 * @param v An InputType that has one of the values mentioned above
	 */
	public void setType(InputType v) {
		m_type = v;
	}

	/** 
	 * Returns the value passed in an input element
	 * @return The value
	 */
	public String getValue() {
		return m_value;
	}

	/**
	 *  Sets the value which will be passed to the server by the input element on form submission
	 * @param v The value to be passed
	 */
	public void setValue(String v) {
		m_value = v;
	}
}
