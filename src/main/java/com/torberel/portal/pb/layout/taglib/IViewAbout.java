/*
 * JSP tag that wraps its body in an anchor whose click calls pageSupport._ivuAbout with the
 * current iView's page-level ID. It finds the iView through the closest enclosing IiViewExposer.
 * doStartTag opens the anchor and doEndTag closes it.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class IViewAbout extends TagSupport
{
	private String mm_anchorAttributes = null;

	public void setAnchorAttributes(String anchorAttributes)
	{
		mm_anchorAttributes = anchorAttributes;
	}

	public int doStartTag() throws JspException
	{
		try
		{
			// obtain a reference to the closest ancestor of type IiViewExposer
			IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, com.torberel.portal.pb.layout.taglib.IiViewExposer.class);

			IiView currIview = iViewExposer.getiViewStorage().getIiView();
			String ivuId = currIview.getIviewID();
			// The exposer's map turns the iView ID into the page-level ID passed to the script.
			String ivuPageId = (String)iViewExposer.getPageIviewIds().get(ivuId);  
			JspWriter out = pageContext.getOut();
			out.write("<a href=\"#\" onclick=\"pageSupport._ivuAbout(\'");
			out.write(ivuPageId);
			out.write("\');return false;\"");
			// Extra attributes are written as given after a space; null or empty adds nothing.
			if (mm_anchorAttributes != null && !mm_anchorAttributes.equals(""))
			{
				out.write(" ");
				out.write(mm_anchorAttributes);
			}
			out.write(">");
			
			return Tag.EVAL_BODY_INCLUDE;
			
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		
	}

	public int doEndTag() throws JspException
	{
		try
		{
			JspWriter out = pageContext.getOut();
			// This closes the anchor opened in doStartTag, after the tag body.
			out.write("</a>");
			
			return Tag.EVAL_PAGE;
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		
	}

}
