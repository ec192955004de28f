/*
 * JSP tag wrapping its body in a link whose click calls AddToPortalFavorites() and returns false
 * so the "#" href is not followed. Without anchorAttributes it writes a fixed id and class; with
 * them, a bare link plus the given text.
 */
package com.torberel.portal.pb.framework.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class AddToPortalFavoritesAnchor extends TagSupport
{
	/**
	 * Null selects the styled default link; an empty or blank value gives a bare link with nothing
	 * appended.
	 */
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
				this.pageContext.getOut().write("<a id=\"PersonalizeLink\" class=\"activeLink\" href=\"#\" onclick=\"AddToPortalFavorites();return false;\">");
			}
			else
			{
				JspWriter out = this.pageContext.getOut();
				out.write("<a href=\"#\" onclick=\"AddToPortalFavorites();return false;\"");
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
			this.pageContext.getOut().write("</a>");
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		// 6 is Tag.EVAL_PAGE: the page continues after the tag.
		return 6;
	}
}
