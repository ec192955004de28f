/*
 * Writes the string that the enclosing IiViewExposer tag's layout helper gives for the key
 * TRAY_EXPAND_LABEL, then includes the tag body after it.
 */
package com.torberel.portal.pb.layout.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Expand title tag. Generates expand label according to layout
 * 
 *
 */
public class IViewExpandTitle extends TagSupport {
  
  public int doStartTag() throws JspException {
    try { 
      // The tag must sit inside an IiViewExposer tag.
      IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
      pageContext.getOut().write(iViewExposer.getLayoutHelper().getNLSString("TRAY_EXPAND_LABEL"));
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }
  
}
