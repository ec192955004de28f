package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * HtmlMeta is used to define "meta" tags. If <code>HttpEquiv</code> is
 * "Content-Type", <code>content</code> is a description of the currently used
 * character encoding. Otherwise, if <code>HttpEquiv</code> is not
 * "Content-Type", <code>content</code> is the information associated with the
 * given name.
 *
 */
public class HtmlMeta extends HtmlContainerIdentifiable {
	// Attributes
	protected String m_httpequiv = "Content-Type";
	/**
	 * By default the element declares an ISO-8859-1 content type. Replace it with one of the
	 * setters or with the two-argument constructor.
	 */
	protected String m_content = "text/html; charset=ISO-8859-1";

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

	public HtmlMeta() {
		setTag("meta");
		this.requireClosingTag(false);
	}

	/**
	 * Constructor.
	 * @param HttpEquiv Defines the type of the meta-tag
	 * @param Content A description of the meta-tag's contents
	 */
	public HtmlMeta(String HttpEquiv, String Content) {
		setTag("meta");
		this.requireClosingTag(false);
		// Null is allowed here. A null value causes that attribute to be left out of the output.
		m_httpequiv = HttpEquiv;
		m_content = Content;
	}

	/**
	 * Retrieves the contents of HttpEquiv
	 */
	public String getHttpEquiv() {
		return m_httpequiv;
	}

	/**
	 * Retrieves the contents of Content
	 */
	public String getContent() {
		return m_content;
	}

	/**
	 * Sets the contents of HttpEquiv
	 * @param HttpEquiv Defines the kind of meta tag being used
	 */
	public void setHttpEquiv(String HttpEquiv) {
		m_httpequiv = HttpEquiv;
	}
	/**
	 * Sets the contents of Content
	 * @param Content A description of the information associated with the meta tag
	 */
	public void setContent(String Content) {
		m_content = Content;
	}

	public void outputAttributes(StringBuffer strbuf) {
		if (isThreadXHTMLCompliant()) {
			if (m_httpequiv != null)
				strbuf.append(" http-equiv=\"").append(escapeQuotes(m_httpequiv)).append("\"");
			if (m_content != null)
				strbuf.append(" content=\"").append(escapeQuotes(m_content)).append("\"");
			// Once the element has been rendered in XHTML mode, it is closed explicitly instead of
			// being left as a bare meta tag.
			this.requireClosingTag(true);
		} else {
			if (m_httpequiv != null)
				strbuf.append(" HTTP-EQUIV=\"").append(escapeQuotes(m_httpequiv)).append("\"");
			if (m_content != null)
				strbuf.append(" CONTENT=\"").append(escapeQuotes(m_content)).append("\"");
		}
		super.outputAttributes(strbuf);
	}

	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);
	}

	public void outputAttributes(Writer out) {
		try {
			if (isThreadXHTMLCompliant()) {
				if (m_httpequiv != null) {
					out.write(" http-equiv=\"");
					out.write(escapeQuotes(m_httpequiv));
					out.write("\"");
				}
				if (m_content != null) {
					out.write(" content=\"");
					out.write(escapeQuotes(m_content));
					out.write("\"");
				}
				this.requireClosingTag(true);
			} else {
				if (m_httpequiv != null) {
					out.write(" HTTP-EQUIV=\"");
					out.write(escapeQuotes(m_httpequiv));
					out.write("\"");
				}
				if (m_content != null) {
					out.write(" CONTENT=\"");
					out.write(escapeQuotes(m_content));
					out.write("\"");
				}
			}
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
		super.outputAttributes(out);
	}

}
