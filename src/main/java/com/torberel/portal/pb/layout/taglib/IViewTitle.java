/*
 * Writes the title of the iView held in the enclosing IiViewExposer tag's storage, then includes
 * the tag body. A writer failure surfaces as a JspException wrapping the IOException.
 */
package com.torberel.portal.pb.layout.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag generates iview title description.
 *
 */
public class IViewTitle  extends TagSupport {
  
  public int doStartTag() throws JspException {
    try { 
      IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
      pageContext.getOut().write(iViewExposer.getiViewStorage().getIiView().getTitle());
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }
  
  
}
