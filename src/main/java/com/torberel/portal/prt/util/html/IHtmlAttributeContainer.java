/*
 * Attribute handling for an outputable HTML element: attributes, held in a Hashtable, are added
 * and removed by property name and written to a buffer or writer.
 */
package com.torberel.portal.prt.util.html;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

/**
 * An outputable HTML element that carries attributes.
 */
public interface IHtmlAttributeContainer extends IHtmlOutputable {

	public Hashtable getAttributes();

	/**
	 * HtmlTable.setWidth calls this with the name "width".
	 */
	public IHtmlAttributeContainer addAttribute(String propName, String value);

	public IHtmlAttributeContainer removeAttribute(String propName);

	public void outputAttributes(StringBuffer strbuf);

	public void outputAttributes(PrintWriter writer);

	public void outputAttributes(Writer writer);
}
