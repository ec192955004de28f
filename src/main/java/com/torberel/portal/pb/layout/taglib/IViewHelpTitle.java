/*
 * Writes the text that getNLSString returns for the key TRAY_HELP_LABEL from the layout helper of
 * the enclosing IiViewExposer tag, then includes the tag body after it. No end-tag output is
 * added.
 */
package com.torberel.portal.pb.layout.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Help Title. Generates title for help link.
 *
 */
public class IViewHelpTitle extends TagSupport {
  
  public int doStartTag() throws JspException {
    try { 
      IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
      pageContext.getOut().write(iViewExposer.getLayoutHelper().getNLSString("TRAY_HELP_LABEL"));
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }
}
