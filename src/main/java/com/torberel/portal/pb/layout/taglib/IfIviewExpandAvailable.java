/*
 * Includes its body only when the iView of the enclosing IiViewExposer tag returns true from
 * showExpand; a false answer skips the body entirely.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewExpandAvailable  extends TagSupport {
  
  public int doStartTag() throws JspException {
    IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    
    if (currIview.showExpand())
      return EVAL_BODY_INCLUDE;
    else
      return SKIP_BODY;
  }
}
