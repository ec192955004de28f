package com.torberel.portal.prt.util.html;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * HtmlNoBr implements an html nobr element. <br>
 * It can be used to prevent breaks in lines <br>
 * Keep in mind that many browsers do not support the <:NOBR> element. <br>
 * <br>
 * <br>
 * Usage: <br>
 * HtmlNoBr nobr = new HtmlNoBr(); <br>
 * nobr.addHtmlItem(item); <br>
 * // ... <br>
 * <body>.addHtmlItem(nobr); <br>
 */
public class HtmlNoBr extends HtmlContainerIdentifiable {
	public HtmlNoBr() {
		setTag("nobr");
	}

	/**
	 * adds the nowrap style used in place of the nobr tag in XHTML mode
	 */

	private void addXHTMLPresentationAttributes() {

		// This CSS declaration reproduces the no-break behaviour of nobr, because XHTML mode
		// renders a span instead.
		String presentationAttrs = " white-space:nowrap; ";

		// Called on every output; it goes ahead of the style set through setStyle, which the
		// output puts back after it.
		addStyleAhead(presentationAttrs);
	}

	public void outputAttributes(StringBuffer strbuf) {
		String style = (String) this.m_attributes.get("style");
		if (isThreadXHTMLCompliant()) {
			addXHTMLPresentationAttributes();
			this.requireClosingTag(true);
		}
		super.outputAttributes(strbuf);
		restoreStyle(style);
	}
	public void outputAttributes(PrintWriter out) {
		outputAttributes((Writer) out);
	}
	public void outputAttributes(Writer out) {
		String style = (String) this.m_attributes.get("style");
		if (isThreadXHTMLCompliant()) {
			addXHTMLPresentationAttributes();
			this.requireClosingTag(true);
		}
		super.outputAttributes(out);
		restoreStyle(style);
	}

	/**
	 * XHTML has no nobr element, so a span is emitted with the nowrap style in its place.
	 */
	public String getTag() {
		if (isThreadXHTMLCompliant())
			return "span";
		return super.getTag();
	}
}
