/*
 * Renders a text as an HTML comment, wrapped in "<!-- " and " -->" with a newline before and
 * after, into a StringBuffer or a Writer. Nothing is written while the text is null.
 */
package com.torberel.portal.prt.util.html;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlComment extends HtmlSinglePartElement
{
	protected String m_comment;

	public HtmlComment(String comment)
	{
		super();
		setTag("");
		m_comment = comment;
	}

	/** {@inheritDoc} */
	public void output(StringBuffer strbuf)
	{
		if(m_comment == null) return;
		strbuf.append("\n<!-- ");
		strbuf.append(m_comment);
		strbuf.append(" -->\n");
	}

	/** {@inheritDoc} */
	public void output(PrintWriter writer)
	{
		output((Writer)writer);
	}

	/** {@inheritDoc} */
	public void output(Writer writer)
	{
		if(m_comment == null) return;
		try
		{
			writer.write("\n<!-- ");
			writer.write(m_comment);
			writer.write(" -->\n");
		}
		catch(IOException e)
		{
			// The writer's IOException is wrapped in the unchecked PortalRuntimeException, since
			// output(Writer) declares no checked exception.
			throw new PortalRuntimeException(e);
		}
	}
	
	public String getComment() {
		return m_comment;
	}
	
	public void setComment(String v) {
		m_comment = v;
	}

}
