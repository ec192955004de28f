/*
 * Builds a link element whose rel, href and type attributes are written either to a StringBuffer
 * or to a Writer, lowercase and quoted when the thread is in XHTML mode, uppercase otherwise. The
 * PrintWriter overload funnels into the Writer one, which rethrows any IOException as
 * PortalRuntimeException. As an IHtmlUniqueObject the link is identified by its href, and its
 * unique HTML code is simply the full output of the element.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * HtmlLink implements an Html Link. <br>
 */
public class HtmlLink extends HtmlSinglePartElement implements IHtmlUniqueObject {

	protected String m_rel;
	protected String m_hRef;
	protected String m_type;

	/**
	 * Turns each double quote into &quot; so a value cannot close its attribute early; null and
	 * quote-free strings come back as given, so a"b gives a&quot;b.
	 */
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
	 * Constructor.
	 * @param href The resource to linked to (can be texts, images, etc.)
	 */
	public HtmlLink(String href) {
		setTag("link");
		// A null href is refused with an Error, since href is also the identity returned by
		// getUniqueId.
		if (href == null)
			throw new Error("[HtmlLink.HtmlLink] The HREF is not given for the link.");
		m_hRef = href;
	}

	/**
	 * The href stays null until setHRef is called, so getUniqueId returns null until then.
	 */
	public HtmlLink() {
		setTag("link");
	}

	/**
	 * Used to retieve the properties of the html element
	 * @param strbuf The buffer to append the properties to
	 */
	public void outputAttributes(StringBuffer strbuf) {
		if (isThreadXHTMLCompliant()) {
			if (m_rel != null)
				strbuf.append(" rel=\"").append(escapeQuotes(m_rel)).append("\" ");
			if (m_hRef != null)
				strbuf.append(" href=\"").append(escapeQuotes(m_hRef)).append("\" ");
			if (m_type != null)
				strbuf.append(" type=\"").append(escapeQuotes(m_type)).append("\" ");
		} else {
			if (m_rel != null)
				strbuf.append(" REL=").append(m_rel).append(" ");
			if (m_hRef != null)
				strbuf.append(" HREF=\"").append(escapeQuotes(m_hRef)).append("\" ");
			if (m_type != null)
				strbuf.append(" TYPE=\"").append(escapeQuotes(m_type)).append("\" ");
		}
	}

	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);
	}

	public void outputAttributes(Writer out) {
		try {
			if (isThreadXHTMLCompliant()) {
				if (m_rel != null) {
					out.write(" rel=\"");
					out.write(escapeQuotes(m_rel));
					out.write("\" ");
				}
				if (m_hRef != null) {
					out.write(" href=\"");
					out.write(escapeQuotes(m_hRef));
					out.write("\" ");
				}
				if (m_type != null) {
					out.write(" type=\"");
					out.write(escapeQuotes(m_type));
					out.write("\" ");
				}
			} else {
				if (m_rel != null) {
					out.write(" REL=");
					out.write(m_rel);
					out.write(" ");
				}
				if (m_hRef != null) {
					out.write(" HREF=\"");
					out.write(escapeQuotes(m_hRef));
					out.write("\" ");
				}
				if (m_type != null) {
					out.write(" TYPE=\"");
					out.write(escapeQuotes(m_type));
					out.write("\" ");
				}
			}
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
	}

	/**
	 * The href is the key, so two links to the same resource share one id.
	 */
	public String getUniqueId() {
		return m_hRef;
	}

	public void getUniqueHtmlCode(StringBuffer strbuf) {
		output(strbuf);
	}

	public void getUniqueHtmlCode(PrintWriter out) {
		output((Writer) out);
	}

	public void getUniqueHtmlCode(Writer out) {
		output(out);
	}

	//-----------------------------------------------------

	public String getRel() {
		return m_rel;
	}

	/**
	 * The setters for rel and href return this so calls can be chained; setType returns nothing.
	 */
	public HtmlLink setRel(String v) {
		m_rel = v;
		return this;
	}

	public String getHRef() {
		return m_hRef;
	}

	public HtmlLink setHRef(String v) {
		m_hRef = v;
		return this;
	}

	public String getType() {
		return m_type;
	}

	public void setType(String v) {
		m_type = v;
	}

}
