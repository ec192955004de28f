/*
 * Writes the label for the key TRAY_PERSONALIZE_LABEL, as given by getNLSString on the layout
 * helper of the enclosing IiViewExposer tag, and then includes the tag body.
 */
package com.torberel.portal.pb.layout.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag generates personalize title according to layout
 * @see IViewPersonalize
 * 
 *
 */
public class IViewPersonalizeTitle extends TagSupport {
  
  public int doStartTag() throws JspException {
    try { 
      // Requires an IiViewExposer ancestor tag.
      IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
      pageContext.getOut().write(iViewExposer.getLayoutHelper().getNLSString("TRAY_PERSONALIZE_LABEL"));
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }
  
}
