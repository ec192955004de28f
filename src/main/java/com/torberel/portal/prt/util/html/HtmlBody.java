/*
 * Builds the body element with optional background, link, active link, visited link and text
 * colors plus a background image, each held in its own field. When the current thread is set to
 * XHTML, the set values become CSS declarations merged into the style attribute before the generic
 * attributes are written. Otherwise they are appended after the generic ones as BGCOLOR, LINK,
 * ALINK, VLINK, TEXT and BACKGROUND attributes. The StringBuffer and Writer paths follow the same
 * steps.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/** Object representation of the HTML body tag
 */
public class HtmlBody extends HtmlContainerIdentifiableWithUniqueManager
{
	public HtmlBody()
	{
		this.setTag("body");
		// Fields start as empty strings so that the output checks can call length(); an empty
		// string means the value is not written.
		m_color = new String();
		m_linkColor = new String();
		m_selectedLinkColor = new String();
		m_visitedLinkColor = new String();
		m_textColor = new String();
		m_background = new String();
	}

	/**
	 * Collects the set colors and background into the style attribute, ahead of the style set
	 * through setStyle, and returns that style (null if none) for the output to put back.
	 */
	private String addXHTMLPresentationAttributes() {
	    // The style is read before the merge, so the caller gets it as it was set through
	    // setStyle, or null if none was set.
	    String style = (String) this.m_attributes.get("style");
	    String presentationAttrs = ""; 
	    // Example: background color red and text color #000 build " background-color:red;
	    // color:#000; ", with the two fragments joined by their own spaces.
	    if (m_color.length() != 0) 
	        presentationAttrs += " background-color:" + m_color + "; ";
	    if (m_linkColor.length() != 0)
	        presentationAttrs += " link:" + m_linkColor + "; ";
	    if (m_selectedLinkColor.length() != 0)
	        presentationAttrs +=  " alink:" + m_selectedLinkColor + "; ";
	    if (m_visitedLinkColor.length() != 0)
	        presentationAttrs += " vlink:" + m_visitedLinkColor + "; ";
	    if (m_textColor.length() != 0)
	        presentationAttrs += " color:" + m_textColor + "; ";
	    if (m_background.length() != 0)
	        presentationAttrs += " background-image:url(" + m_background + "); ";
	    
        // With no color or image set, the style attribute is left as it was.
        if(!"".equals(presentationAttrs)) {
            // The style set through setStyle comes last, so it wins over the colors as it does
            // over the HTML attributes.
            addStyleAhead(presentationAttrs);
        }	    
        return style;
	}

	/**
	 * Adds parameters color, link colors, textcolor and background on top of the default ones (which do not contain the tag)
	 */
	public void outputAttributes(StringBuffer strbuf)
	{
			if(isThreadXHTMLCompliant()) {
				// The merge must happen before super writes the table so that the written style
				// carries the colors; restoreStyle then receives the value captured before the
				// merge.
				String style = addXHTMLPresentationAttributes();
				super.outputAttributes(strbuf);
				restoreStyle(style);
			} else {
				super.outputAttributes(strbuf);
				// Legacy attributes follow the generic ones, so a style set through setStyle is
				// written as given and the colors never enter it in this branch.
				if (m_color.length() != 0)
					strbuf.append(new String(" BGCOLOR=\"") + m_color + "\"");
				if (m_linkColor.length() != 0)
					strbuf.append(new String(" LINK=\"") + m_linkColor + "\"");
				if (m_selectedLinkColor.length() != 0)
					strbuf.append(new String(" ALINK=\"") + m_selectedLinkColor + "\"");
				if (m_visitedLinkColor.length() != 0)
					strbuf.append(new String(" VLINK=\"") + m_visitedLinkColor + "\"");
				if (m_textColor.length() != 0)
					strbuf.append(new String(" TEXT=\"") + m_textColor + "\"");
				if (m_background.length() != 0)
					strbuf.append(new String(" BACKGROUND=\"") + m_background + "\"");
			}
	}
	public void outputAttributes(PrintWriter out) {
		// The cast selects the Writer overload instead of calling this method again.
		this.outputAttributes((Writer)out);
	}
	public void outputAttributes(Writer out) {
		try {
			if(isThreadXHTMLCompliant()) {
				String style = addXHTMLPresentationAttributes();
				super.outputAttributes(out);
				restoreStyle(style);
			} else {
				super.outputAttributes(out);
				if (m_color.length() != 0) {
					out.write(" BGCOLOR=\"");
					out.write(m_color);
					out.write("\"");
				}
				if (m_linkColor.length() != 0) {
					out.write(" LINK=\"");
					out.write(m_linkColor);
					out.write("\"");
				}
				if (m_selectedLinkColor.length() != 0) {
					out.write(" ALINK=\"");
					out.write(m_selectedLinkColor);
					out.write("\"");
				}
				if (m_visitedLinkColor.length() != 0) {
					out.write(" VLINK=\"");
					out.write(m_visitedLinkColor);
					out.write("\"");
				}
				if (m_textColor.length() != 0) {
					out.write(" TEXT=\"");
					out.write(m_textColor);
					out.write("\"");
				}
				if (m_background.length() != 0) {
					out.write(" BACKGROUND=\"");
					out.write(m_background);
					out.write("\"");
				}
			}
		} catch (IOException e) {
			// IOException is rethrown unchecked so that write failures are not lost.
			throw new PortalRuntimeException(e);
		}
	}

	public HtmlBody setBackgroundColor(String color)
	{
		// Any string replaces the default, and setting an empty string stops the value from being
		// written.
		m_color = color;
		return this;
	}

	public HtmlBody setLinkColor(String linkColor)
	{
		m_linkColor = linkColor;
		return this;
	}

	public HtmlBody setSelectedLinkColor(String linkColor)
	{
		m_selectedLinkColor = linkColor;
		return this;
	}

	public HtmlBody setVisitedLinkColor(String linkColor)
	{
		m_visitedLinkColor = linkColor;
		return this;
	}
	
	public HtmlBody setTextColor(String textColor)
	{
		m_textColor = textColor;
		return this;
	}

	public HtmlBody setBackground(String background)
	{
		m_background = background;
		return this;
	}

	private String m_color;
	private String m_linkColor;
	private String m_selectedLinkColor;
	private String m_visitedLinkColor;
	private String m_textColor;
	private String m_background;
}
