/*
 * Contract for HTML components that render into a StringBuffer, PrintWriter or Writer, report an
 * element count and support destroy.
 */
package com.torberel.portal.prt.util.html;

import java.io.PrintWriter;
import java.io.Writer;

public interface IHtmlOutputable {

	public void destroy();
	
	public void output(StringBuffer strbuf);

	public void output(PrintWriter writer);
   public void output(Writer writer); 


	public String toString();

	public int getElementCount();

}
