/*
 * JSP tag that writes the localized label stored under TRAY_ABOUT_LABEL and then its body. It gets
 * the label from the layout helper of the closest enclosing IiViewExposer.
 */
package com.torberel.portal.pb.layout.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class IViewAboutTitle extends TagSupport
{

	public int doStartTag() throws JspException
	{
		try
		{
			// obtain a reference to the closest ancestor of type IiViewExposer
			IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, com.torberel.portal.pb.layout.taglib.IiViewExposer.class);
			pageContext.getOut().write(iViewExposer.getLayoutHelper().getNLSString("TRAY_ABOUT_LABEL"));
			return Tag.EVAL_BODY_INCLUDE;
		}
		catch (IOException ex)
		{
			throw new JspException(ex);
		}
		
	}

}
