/*
 * Custom JSP tag that writes the user's salutation, HTML-escaped, and then includes the tag body.
 * It always writes something. The salutation is first resolved to a string, falling back to an
 * empty string when there is no user context or no salutation. A separate step then writes it and
 * wraps any I/O error in a JspException.
 */
package com.torberel.portal.pb.framework.taglib;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.session.IUserContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class UserSalutation extends TagSupport {

	public int doStartTag() throws JspException {
		String salutation = "";
		try {
			IPortalComponentRequest req = (IPortalComponentRequest) pageContext
					.getAttribute("javax.servlet.jsp.jspRequest");
			IUserContext userContext = req.getUser();
            // user context can be
            // empty.
			if (userContext != null) {
				salutation = userContext.getSalutation();
				if(salutation==null) {
	                salutation="";
	            }
			}
		} catch(NullPointerException e) {
		    // A null pointer anywhere in the lookup, such as a missing request attribute, also
		    // yields the empty string instead of failing the page.
		    salutation="";
		}
		
		try {
            pageContext.getOut().write(escapeHtml(salutation));
            return EVAL_BODY_INCLUDE;
        } catch (IOException ex) {
            throw new JspException(ex);
        }		
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
