/*
 * JSP tag wrapping its body in a link whose click calls openLogoffMsg(). A null anchorAttributes
 * gives a styled link with fixed id, class and two nested spans; a non-null value gives a plain
 * link with the value appended when not blank.
 */
package com.torberel.portal.pb.framework.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class LogOffAnchor extends TagSupport
{
	private String mm_anchorAttributes = null;

	public void setAnchorAttributes(String value)
	{
		this.mm_anchorAttributes = value;
	}

	public int doStartTag() throws JspException
	{
		try
		{
			if (this.mm_anchorAttributes == null)
			{
				this.pageContext
						.getOut()
						.write(
								"<a id=\"LogoffLink\" class=\"urLnkFunction\" href=\"#\" onclick=\"openLogoffMsg();return false;\"><span class=\"urFontStd\"><span ct=\"TextView\" class=\"urTxtStd\" style=\"white-space:nowrap;\">");
			}
			else
			{
				JspWriter out = this.pageContext.getOut();
				out.write("<a href=\"#\" onclick=\"openLogoffMsg();return false;\"");
				if (!this.mm_anchorAttributes.trim().equals(""))
				{
					out.write(" ");
					out.write(this.mm_anchorAttributes);
				}
				out.write(">");
			}
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		// Tag.EVAL_BODY_INCLUDE, so the body lands inside the spans or the bare link.
		return 1;
	}

	public int doEndTag() throws JspException
	{
		try
		{
			// Mirrors the test in doStartTag; changing one without the other leaves unbalanced
			// span tags.
			if (this.mm_anchorAttributes == null)
			{
				this.pageContext.getOut().write("</span></span></a>");
			}
			else
			{
				this.pageContext.getOut().write("</a>");
			}
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		return 6;
	}
}
