/*
 * Builds an anchor element whose rel, href and target are kept in fields rather than in the
 * attribute table, and are written after the table's attributes. Both output paths take their
 * quoting and case from the current thread's XHTML setting: lowercase quoted names when it is on,
 * and uppercase names otherwise, with REL left unquoted. The setters return the anchor for
 * chaining.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/** Anchor Element represented by the tag <a .... ></a>
 */
public class HtmlAnchor extends HtmlContainerIdentifiableWithEvents {
	public HtmlAnchor() {
		this.setTag("a");
	}

	protected String m_rel;
	protected String m_hRef;
	protected String m_target;

	/**
	 * Appends rel, href and target after the generic attributes.
	 */

	public void outputAttributes(StringBuffer strbuf) {
		// Generic attributes come first, so a same-named entry in the table is written in addition
		// to the field value.
		super.outputAttributes(strbuf);
		if(isThreadXHTMLCompliant()) {
			if (m_rel != null) {
				strbuf.append(" rel=\"").append(m_rel).append("\" ");
			}
			if (m_hRef != null) {
				strbuf.append(" href=\"").append(m_hRef).append("\" ");
			}
			if (m_target != null) {
				strbuf.append(" target=\"" + m_target + "\" ");
			}
		} else {
			if (m_rel != null) {
				// Example: a rel of nofollow gives REL=nofollow with no quotes, and in this branch
				// target gets no trailing space.
				strbuf.append(" REL=").append(m_rel).append(" ");
			}
			if (m_hRef != null) {
				strbuf.append(" HREF=\"").append(m_hRef).append("\" ");
			}
			if (m_target != null) {
				strbuf.append(new String(" TARGET=\"") + m_target + "\"");
			}
		}
	}
	
	public void outputAttributes(PrintWriter out) {
		// The cast selects the Writer overload, because a call with the PrintWriter type would
		// select this method again and recurse.
		this.outputAttributes((Writer)out);
	}

	public void outputAttributes(Writer out) {
		super.outputAttributes(out);
		try {
			if(isThreadXHTMLCompliant()) {
				if (m_rel != null) {
					out.write(" rel=\"");
					out.write(m_rel);
					out.write("\" ");
				}
				if (m_hRef != null) {
					out.write(" href=\"");
					out.write(m_hRef);
					out.write("\" ");
				}
				if (m_target != null) {
					out.write(" target=\"" + m_target + "\" ");
				}
			} else {
				if (m_rel != null) {
					out.write(" REL=");
					out.write(m_rel);
					out.write(" ");
				}
				if (m_hRef != null) {
					out.write(" HREF=\"");
					out.write(m_hRef);
					out.write("\" ");
				}
				if (m_target != null) {
					out.write(new String(" TARGET=\"") + m_target + "\"");
				}
			}
		} catch (IOException e) {
			// Write failures surface as an unchecked PortalRuntimeException rather than being
			// printed, as the base class does.
			throw new PortalRuntimeException(e);
		}
		
	}

	/* Getter and Setters */
	public String getRel() {
		return m_rel;
	}

	public HtmlAnchor setRel(String v) {
		m_rel = v;
		return this;
	}

	public String getHRef() {
		return m_hRef;
	}

	public HtmlAnchor setHRef(String v) {
		m_hRef = v;
		return this;
	}

	public String getTarget() {
		return m_target;
	}

	public HtmlAnchor setTarget(String v) {
		m_target = v;
		return this;
	}

}
