/*
 * Custom JSP tag that writes the current user's last name, HTML-escaped, and then includes the tag
 * body. The request comes from a page attribute and the user context from that request, and the
 * output goes through escapeHtml.
 */
package com.torberel.portal.pb.framework.taglib;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.session.IUserContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class UserLastName extends TagSupport {
	public int doStartTag() throws JspException {
		try {
			IPortalComponentRequest req = (IPortalComponentRequest) pageContext
					.getAttribute("javax.servlet.jsp.jspRequest");
			IUserContext userContext = req.getUser(); // user context can be
			// empty.
			if (userContext != null && userContext.getLastName() != null) {
				// This is skipped when the user context or the last name is null, so those users
				// get no output.
				pageContext.getOut().write(escapeHtml(userContext.getLastName()));
			}
			return EVAL_BODY_INCLUDE;
		} catch (IOException ex) {
			throw new JspException(ex);
		}
	}

	/**
	 * Replaces & < > " and ' with entities one character at a time, so "a<b" becomes "a&lt;b".
	 */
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
