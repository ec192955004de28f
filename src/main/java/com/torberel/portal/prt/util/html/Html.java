/*
 * Builds the root html element with a required closing tag, adding the XHTML namespace just before
 * output when the current thread is set to XHTML.
 */
package com.torberel.portal.prt.util.html;

import java.io.Writer;

/** HTML Element
 */
public class Html extends HtmlContainerIdentifiableWithUniqueManager {
	/**
	 * Std Constructor
	 */
	public Html() {
		this.setTag("html");
		this.requireClosingTag(true);
	}

	/**
	 * Adds the XHTML namespace declaration to the tag.
	 */
	private void addXHTMLattributes() {
	    this.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
	}

	public void output(StringBuffer strbuf) {
		// The namespace stays in the attribute table afterwards, and addAttribute replaces it on a
		// repeated output.
		if(isThreadXHTMLCompliant()) {
			addXHTMLattributes();
		}
		super.output(strbuf);
	}
	
	public void output(Writer writer) {
		if(isThreadXHTMLCompliant()) {
			addXHTMLattributes();
		}
		super.output(writer);
	}

}
