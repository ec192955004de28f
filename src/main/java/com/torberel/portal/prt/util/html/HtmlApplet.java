package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/** Applet Tag
 */
public class HtmlApplet extends HtmlContainerIdentifiableWithUniqueManager {
	/**
	 * Standard Constructor
	 */
	public HtmlApplet() {
		this.setTag("applet");
		m_mayScript = false;
	}

	/**
	 * Appends the applet attributes and parameters after the generic attributes.
	 */

	public void outputAttributes(StringBuffer strbuf) {
		// QUOTE, END_LINE and EPSILON are local to the method; codebase is written without
		// END_LINE, so the next attribute follows on the same line.
		final String QUOTE = "\"";
		final String END_LINE = "\n";
		final String EPSILON = "  ";
		final String MAYSCRIPT = "    MAYSCRIPT ";
		super.outputAttributes(strbuf);
		if(isThreadXHTMLCompliant()) {
			if (m_code != null)
				strbuf.append(new String(EPSILON + "code=" + QUOTE) + m_code + QUOTE + END_LINE);
			if (m_codebase != null)
				strbuf.append(new String(EPSILON + "codebase=" + QUOTE) + m_codebase + QUOTE);
			if (m_name != null)
				strbuf.append(new String(EPSILON + "name=" + QUOTE) + m_name + QUOTE + END_LINE);
			if (m_id != null)
				strbuf.append(new String(EPSILON + "id=" + QUOTE) + m_id + QUOTE + END_LINE);
			if (m_archive != null)
				strbuf.append(new String(EPSILON + "archive=" + QUOTE) + m_archive + QUOTE + END_LINE);
			if (m_mayScript == true) {
				strbuf.append("    mayscript=\"true\" ");
			}
			// When params exist, this method writes the '>' closing the opening tag itself,
			// followed by one param element per entry; Hashtable key order is unspecified, so the
			// param order can vary between runs.
			if (m_param != null) {
				strbuf.append("> \n");
				Enumeration e = m_param.keys();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					String value = (String) m_param.get(name);
					// Parameter names and values are inserted unescaped, so a quote inside a value
					// ends the attribute early.
					strbuf.append("   <param name=\"" + name + "\" value=\"" + value + "\"/>" + END_LINE);
				}
			}
		} else {
			if (m_code != null)
				strbuf.append(new String(EPSILON + "CODE=" + QUOTE) + m_code + QUOTE + END_LINE);
			if (m_codebase != null)
				strbuf.append(new String(EPSILON + "CODEBASE=" + QUOTE) + m_codebase + QUOTE);
			if (m_name != null)
				strbuf.append(new String(EPSILON + "NAME=" + QUOTE) + m_name + QUOTE + END_LINE);
			if (m_id != null)
				strbuf.append(new String(EPSILON + "ID=" + QUOTE) + m_id + QUOTE + END_LINE);
			if (m_archive != null)
				strbuf.append(new String(EPSILON + "ARCHIVE=" + QUOTE) + m_archive + QUOTE + END_LINE);
			if (m_mayScript == true)
				strbuf.append(MAYSCRIPT);
			// In non-XHTML mode each param is written as ">\n <PARAM ..." with no closing '>', so
			// the text following each param supplies the bracket for the one before it.
			if (m_param != null) {
				Enumeration e = m_param.keys();
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					String value = (String) m_param.get(name);
					strbuf.append("   >" + END_LINE + " <PARAM name=" + name + " value=\"" + value + "\"");
				}
			}
		}
	}

	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer)out);
	}

	/**
	 * The Writer variant writes single-space-prefixed attributes instead of EPSILON, so its output
	 * does not match the StringBuffer variant exactly.
	 */
	public void outputAttributes(Writer out) {
		super.outputAttributes(out);
		try {
			if(isThreadXHTMLCompliant()) {
				if (m_code != null) {
					out.write(" code=\"");
					out.write(m_code);
					out.write("\"\n");
				}
				if (m_codebase != null) {
					out.write(" codebase=\"");
					out.write(m_codebase);
					out.write("\"");
				}
				if (m_name != null) {
					out.write(" name=\"");
					out.write(m_name);
					out.write("\"\n");
				}
				if (m_id != null) {
					out.write(" id=\"");
					out.write(m_id);
					out.write("\"\n");
				}
				if (m_archive != null) {
					out.write(" archive=\"");
					out.write(m_archive);
					out.write("\"\n");
				}
				if (m_mayScript) {
					out.write("    mayscript=\"true\" ");
				}
				if (m_param != null) {
					out.write("> \n");
					Enumeration e = m_param.keys();
					while (e.hasMoreElements()) {
						String name = (String) e.nextElement();
						String value = (String) m_param.get(name);
						out.write("   <param name=\"");
						out.write(name);
						out.write("\" value=\"");
						out.write(value);
						out.write("\"/>\n");
					}
				}
			} else {
				if (m_code != null) {
					out.write(" CODE=\"");
					out.write(m_code);
					out.write("\"\n");
				}
				if (m_codebase != null) {
					out.write(" CODEBASE=\"");
					out.write(m_codebase);
					out.write("\"");
				}
				if (m_name != null) {
					out.write(" NAME=\"");
					out.write(m_name);
					out.write("\"\n");
				}
				if (m_id != null) {
					out.write(" ID=\"");
					out.write(m_id);
					out.write("\"\n");
				}
				if (m_archive != null) {
					out.write(" ARCHIVE=\"");
					out.write(m_archive);
					out.write("\"\n");
				}
				if (m_mayScript) {
					out.write("    MAYSCRIPT ");
				}
				if (m_param != null) {
					Enumeration e = m_param.keys();
					while (e.hasMoreElements()) {
						String name = (String) e.nextElement();
						String value = (String) m_param.get(name);
						out.write("   >" + "\n");
						out.write(" <PARAM name=");
						out.write(name);
						out.write(" value=\"");
						out.write(value);
						out.write("\"");
					}
				}
			}
		} catch (IOException e) {
			throw new PortalRuntimeException(e);
		}
	}

	/* Getter and Setter */
	/**
	 * Sets the name of the Applet that can be used for inter-Applet communication
	 * 
	 * @param name
	 *            name of the applet
	 */

	public HtmlApplet setName(String name) {
		m_name = name;
		return this;
	}

	/**
	 * Sets the URL-Base for the class, or some sub-directory in it.
	 * 
	 * @param codebase
	 *            Base-URL of the applet to use
	 */
	public HtmlApplet setCodebase(String codebase) {
		m_codebase = codebase;
		return this;
	}

	/**
	 * Signals that we need scripting communication.
	 */
	public HtmlApplet setScript() {
		m_mayScript = true;
		return this;
	}

	/**
	 * Sets the name of the archive to be used (a zip-file containing the class and data to be loaded)
	 * 
	 * @param archive
	 *            the name of the archive
	 */

	public HtmlApplet setArchive(String archive) {
		m_archive = archive;
		return this;
	}

	/**
	 * Sets the name of the Code-Class
	 * 
	 * @param code
	 *            the name of the code class to use
	 */

	public HtmlApplet setCode(String code) {
		m_code = code;
		return this;
	}

	/**
	 * Adds a param to the Parameter-List
	 * 
	 * @param name
	 *            Param-Name
	 * @param value
	 *            Param-Value
	 */
	public HtmlApplet addParam(String name, String value) {
		if (m_param == null) {
			m_param = new Hashtable(10);
		}
		m_param.put(name, value);
		return this;
	}

	private String m_code;
	private String m_codebase;
	private String m_name;
	private String m_id;
	private String m_archive;
	private Hashtable m_param;
	private boolean m_mayScript;

}
