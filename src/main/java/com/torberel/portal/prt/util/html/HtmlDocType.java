/*
 * Renders a document type declaration as a single-part element with the tag !DOCTYPE. Its
 * attribute text is four fields written in a fixed order: name, visibility, identifier and URI,
 * each preceded by one space. The three nested subclasses only fill those fields in their
 * constructors. The base constructor is protected, so code outside this package and its subclasses
 * gets a declaration only through one of them.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlDocType
extends HtmlSinglePartElement
{
	/**
	 * Visibility keyword that every nested subclass assigns.
	 */
	private static final String PUBLIC = "PUBLIC";
	protected String m_name;
	protected String m_visibility;
	protected String m_identifier;
	protected String m_uri;
	
	protected HtmlDocType() {
		super();
		setTag("!DOCTYPE");
		// A declaration has no end tag, so closing-tag output is switched off here.
		requireClosingTag(false);
	}

	/**
	 * Appends the four fields in order, for example " HTML PUBLIC" followed by the quoted
	 * identifier and URI. A field that was never set is appended as the text null, because that is
	 * what StringBuffer.append does with a null String.
	 */
	public void outputAttributes(StringBuffer strbuf) {
		strbuf.append(" ").append(m_name).append(" ").append(m_visibility).append(" ").append(m_identifier).append(" ").append(m_uri);
	}

	public void outputAttributes(PrintWriter out) {
        outputAttributes((Writer)out);
    }


    /**
     * Writes the same text as the StringBuffer overload. An IOException from the writer is
     * rethrown as the unchecked PortalRuntimeException, so callers need not declare it.
     */
    public void outputAttributes(Writer out) {
        try {
			out.write(" ");
			out.write(m_name);
			out.write(" ");
			out.write(m_visibility);
			out.write(" ");
			out.write(m_identifier);
			out.write(" ");
			out.write(m_uri);
        }
        catch (IOException e) {
            throw new PortalRuntimeException(e);
        }
    }
	
	/**
	 * The identifier and URI values carry their own double quotes, so the output methods write
	 * them unchanged and add no quoting.
	 */
	public static class Html40Strict extends HtmlDocType {
		public Html40Strict() {
			m_name="HTML";
			m_visibility=PUBLIC;
			m_identifier="\"-//W3C//DTD HTML 4.01 //EN\"";
			m_uri="\"http://www.w3.org/TR/html4/strict.dtd\"";
		}
	}

	public static class Html40Transitional extends HtmlDocType {
		public Html40Transitional() {
			m_name="HTML";
			m_visibility=PUBLIC;
			m_identifier="\"-//W3C//DTD HTML 4.01 Transitional//EN\"";
			m_uri="\"http://www.w3.org/TR/html4/loose.dtd\"";
		}
	}

	public static class Html40Frameset extends HtmlDocType {
		public Html40Frameset() {
			m_name="HTML";
			m_visibility=PUBLIC;
			m_identifier="\"-//W3C//DTD HTML 4.01 Frameset//EN\"";
			m_uri="\"http://www.w3.org/TR/html4/frameset.dtd\"";
		}
	}
}
