/*
 * Renders an HTML title element, with the stored title text written as is, with no escaping,
 * between opening and closing tags named by the inherited tag. The StringBuffer and Writer paths
 * build the same markup and write no attributes. The PrintWriter overloads and toString go through
 * the Writer path.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;


public class HtmlTitle extends HtmlBase {

	protected String m_title;

	public HtmlTitle() {
		super();
		this.setTag("title");
		this.requireClosingTag(true);
		m_title = "";
	}

	public HtmlTitle(String title) {
		super();
		this.setTag("title");
		this.requireClosingTag(true);
		m_title = "";
		m_title = title;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String v) {
		m_title = v;
	}

	/**
	 * A null title appends the text "null" here.
	 */
	public void output(StringBuffer strbuf) {
		strbuf.append("<").append(getTag()).append(">").append(m_title).append(
				"</").append(this.getTag()).append(">");
	}
	/**
	 * Any IOException is rethrown unchecked as PortalRuntimeException.
	 */
	public void output(Writer writer) {
		try {
			writer.write("<");
			writer.write(getTag());
			writer.write(">");
			writer.write(m_title);
			writer.write("</");
			writer.write(this.getTag());
			writer.write(">");
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
	}

	public void outputAttributes(StringBuffer strbuf) {

	}

	public void outputAttributes(PrintWriter out) {
		this.outputAttributes((Writer)out);
	}
	public void outputAttributes(Writer writer) {

	}

	public void output(PrintWriter writer) {
		this.output((Writer) writer);
	}

	/**
	 * Final, so the string form always equals what the Writer path produces.
	 */
	public final String toString() {
		StringWriter out = new StringWriter();
		this.output( out );
		return out.toString();
	}

	/**
	 * The title text is not counted as an element.
	 */
	public int getElementCount() {
		return 0;
	}

}
