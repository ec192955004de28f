package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Contains inline scripts
 * <p>
 * Programming in Java is kept highly abstracted, but sometimes the
 * developer needs some scripting capabilities in the generated HTML.
 * This is especially true for the popular 'rollover' effects in
 * presentation layer. To include some manual html code (which is
 * sometimes needed) and scripting code as well the HtmlInlineScript
 * class is used. Each contained element is output followed by ';'.
 *
 * <p><b>Example </b>
 *
 * HtmlInlineScript script = new HtmlInlineScript();
 * .. adding html elements ..
 *							|			--------------------------------
 * script.addElement(image);|			|<img src="image1.gif" name="img1">
 * script.addElement(new HtmlStringContent("=new Image();");
 * script.addElement(new HtmlStringContent("img1.src=\"image1.gif\";");
 */
public class HtmlInlineScript extends HtmlContainer
{

	/**
	* Constructs a new HtmlInlineScript.
	*/
	public HtmlInlineScript()
	{
	}

    /**
     * Inline scripts have no attributes, so nothing is output.
     *
     * @param strbuf the buffer the output occurs at
     */
    public void outputAttributes(StringBuffer strbuf)
    {
    }

	public void output(StringBuffer strbuf)
	{
		// Appends ";" after every element, including the last. An empty container produces
		// nothing.
		Enumeration e = m_htmlElements.elements();
		IHtmlOutputable hc;
		while (e.hasMoreElements()) {
			hc = (IHtmlOutputable)(e.nextElement());
			hc.output(strbuf);
			strbuf.append(";");
		}
	}

	public void output(PrintWriter writer) {
		output( (Writer) writer);
	}

	public void output(Writer writer) {
		try {
			Enumeration e = m_htmlElements.elements();
			IHtmlOutputable hc;
			while (e.hasMoreElements()) {
				hc = (IHtmlOutputable) (e.nextElement());
				hc.output(writer);
				// Uses the same separator as the StringBuffer overload so both paths give
				// identical text.
				writer.write(";");
			}
		}
		catch (IOException e) {
			// The IOException is rethrown unchecked so callers need no throws clause.
			throw new PortalRuntimeException(e);
		}
	}
}
