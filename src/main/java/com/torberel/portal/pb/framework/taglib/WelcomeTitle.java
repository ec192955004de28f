/*
 * Custom JSP tag that writes the current user's salutation, HTML-escaped, and then includes the
 * tag body. The output is only the salutation text, not a composed title. A null salutation is
 * written as empty text, while a missing user context writes nothing at all.
 */
package com.torberel.portal.pb.framework.taglib;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.session.IUserContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class WelcomeTitle extends TagSupport {
    public int doStartTag() throws JspException {
        try {
        	IPortalComponentRequest req = (IPortalComponentRequest) pageContext.getAttribute("javax.servlet.jsp.jspRequest");
            IUserContext userContext = req.getUser();
            // user context can be empty.
			if (userContext != null) {
				String s = userContext.getSalutation();
				if (s == null) {
					s = "";
				}
				// A null salutation was turned into the empty string above, so the escaped value
				// written here is never null.
				pageContext.getOut().write(escapeHtml(s));
			} 
            // EVAL_BODY_INCLUDE makes the container evaluate the tag body after the salutation has
            // been written.
            return EVAL_BODY_INCLUDE;
        } catch (IOException ex) {
            // I/O failures while writing are wrapped in a JspException.
            throw new JspException(ex);
        }
    }

    /**
     * Escapes & < > " and ' as HTML entities. For example, "O'Neil" becomes "O&#39;Neil".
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
