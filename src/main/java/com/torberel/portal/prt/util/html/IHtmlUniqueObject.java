package com.torberel.portal.prt.util.html;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * An element that is written once per document under its unique id, e.g. a script or style sheet in
 * the head.
 */
public interface IHtmlUniqueObject extends IHtmlOutputable {

	/**
	 * Objects with equal unique ids are written only once per document.
	 */
	public String getUniqueId();

	public void getUniqueHtmlCode(StringBuffer strbuf);

	public void getUniqueHtmlCode(PrintWriter writer);

	public void getUniqueHtmlCode(Writer writer);
}
