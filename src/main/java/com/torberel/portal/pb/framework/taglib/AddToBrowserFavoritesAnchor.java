/*
 * JSP tag wrapping its body in a link whose click calls pageTitleBar.AddToFavorites with the
 * portal path and returns false to stop navigation. Unset anchorAttributes yield a fixed id and
 * class; set ones yield a bare link plus those attributes.
 */
package com.torberel.portal.pb.framework.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class AddToBrowserFavoritesAnchor extends TagSupport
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
				this.pageContext.getOut().write("<a id=\"PersonalizeLink\" class=\"activeLink\" href=\"#\" onclick=\"pageTitleBar.AddToFavorites(EPCM._private.uipPortalPath);return false;\">");
			}
			else
			{
				JspWriter out = this.pageContext.getOut();
				out.write("<a href=\"#\" onclick=\"pageTitleBar.AddToFavorites(EPCM._private.uipPortalPath);return false;\"");
				// Whitespace-only attributes add nothing, so no stray space is written.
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
		// 1 is Tag.EVAL_BODY_INCLUDE, so the body renders inside the link.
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
		return 6;
	}
}
