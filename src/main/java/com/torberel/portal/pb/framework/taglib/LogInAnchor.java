/*
 * JSP tag wrapping its body in a link that calls logIn() on click. With anchorAttributes null it
 * also opens two styled spans around the body, and doEndTag closes them; with attributes set, only
 * a bare link plus those attributes is written and closed.
 */
package com.torberel.portal.pb.framework.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class LogInAnchor extends TagSupport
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
								"<a id=\"LoginLink\" class=\"urLnkFunction\" href=\"#\" onclick=\"logIn();return false;\"><span class=\"urFontStd\"><span ct=\"TextView\" class=\"urTxtStd\" style=\"white-space:nowrap;\">");
			}
			else
			{
				JspWriter out = this.pageContext.getOut();
				out.write("<a href=\"#\" onclick=\"logIn();return false;\"");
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
		return 1;
	}

	public int doEndTag() throws JspException
	{
		try
		{
			// Must test the same field as doStartTag so the two spans are closed exactly when they
			// were opened.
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
