/*
 * Renders an object element with an optional codebase, name and a set of param entries. The
 * StringBuffer path writes the superclass attributes first, then codebase and name, then closes
 * the start tag with '>' itself and appends the params as param elements. The Writer path renders
 * into a buffer through that same method and writes it out in one call, rethrowing any IOException
 * as PortalRuntimeException.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

public class HtmlObject extends HtmlContainerIdentifiableWithUniqueManager {

	private String m_codebase;
	private String m_name;
	private Hashtable m_param;

	/**
	 * This is the same quote escaping as in the other elements: each double quote becomes &quot;,
	 * and null passes through unchanged.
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

	public HtmlObject() {
		setTag("object");
	}

	public void outputAttributes(StringBuffer strbuf) {
		super.outputAttributes(strbuf);
		if (isThreadXHTMLCompliant()) {
			if (m_codebase != null)
				strbuf.append(new String("  codebase=\"") + escapeQuotes(m_codebase) + "\"\n");
			if (m_name != null)
				strbuf.append(new String("  name=\"") + escapeQuotes(m_name) + "\"");
			if (m_param != null) {
				strbuf.append("> \n");
				// Hashtable key order is unspecified, so the params may come out in any order.
				Enumeration e = m_param.keys();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					String value = (String) m_param.get(name);
					strbuf.append("   \n <param name=\"" + escapeQuotes(name) + "\" value=\"" + escapeQuotes(value) + "\" />");
				}
			} else
				strbuf.append("   >\n");
		} else {
			if (m_codebase != null)
				strbuf.append(new String("  CODEBASE=\"") + escapeQuotes(m_codebase) + "\"\n");
			if (m_name != null)
				strbuf.append(new String("  NAME=\"") + escapeQuotes(m_name) + "\"");
			if (m_param != null) {
				Enumeration e = m_param.keys();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					String value = (String) m_param.get(name);
					strbuf.append("   >\n <PARAM name=" + name + " value=\"" + escapeQuotes(value) + "\"");
				}
			} else
				strbuf.append("   >\n");
		}
	}
	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);
	}
	public void outputAttributes(Writer out) {
		// The buffer starts at 60 characters times getElementCount(), and a StringBuffer grows
		// past that when it needs to.
		StringBuffer buf = new StringBuffer(getElementCount() * 60);
		outputAttributes(buf);
		try {
			out.write(buf.toString());
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
	}
	public HtmlObject setName(String name) {
		m_name = name;
		return this;
	}
	public HtmlObject setCodebase(String codebase) {
		m_codebase = codebase;
		return this;
	}
	/**
	 * The table is created on first use, so an object with no params keeps m_param null and its
	 * output just closes the tag with '>'. Adding a repeated name replaces the earlier value.
	 */
	public HtmlObject addParam(String name, String value) {
		if (m_param == null)
			m_param = new Hashtable(10);
		m_param.put(name, value);
		return this;
	}
}
