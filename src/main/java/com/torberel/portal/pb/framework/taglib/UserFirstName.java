/*
 * Custom JSP tag that writes the current portal user's first name, HTML-escaped, at the tag's
 * position and then includes the tag body. It takes the portal request from a page attribute, asks
 * that request for the user context, and writes the name to the page output through escapeHtml.
 */
package com.torberel.portal.pb.framework.taglib;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.session.IUserContext;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class UserFirstName extends TagSupport {
    public int doStartTag() throws JspException {
        try {
        	// Any other object stored under this page attribute fails the cast with a
        	// ClassCastException.
        	IPortalComponentRequest req = (IPortalComponentRequest) pageContext.getAttribute("javax.servlet.jsp.jspRequest");
			IUserContext userContext = req.getUser(); // user context can be
			// empty.
			if (userContext != null && userContext.getFirstName() != null) {
			    // Nothing is written when there is no user context or no first name, so those
			    // users get empty output.
			    pageContext.getOut().write(escapeHtml(userContext.getFirstName()));
			}
            return EVAL_BODY_INCLUDE;
        } catch (IOException ex) {
            // Write failures reach the JSP engine wrapped in a JspException.
            throw new JspException(ex);
        }
    }

    /**
     * Escapes the five HTML-special characters so a name cannot inject markup. Null stays null.
     * For example, "A&B" becomes "A&amp;B".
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
