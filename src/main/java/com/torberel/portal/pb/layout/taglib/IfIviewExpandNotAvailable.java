/*
 * Includes its body only when showExpand is false for the enclosing IiViewExposer tag's iView, the
 * opposite of IfIviewExpandAvailable.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewExpandNotAvailable  extends TagSupport {
  
  public int doStartTag() throws JspException {
    IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    if (currIview.showExpand())
      return SKIP_BODY;
    else
      return EVAL_BODY_INCLUDE;
    
  }
}
