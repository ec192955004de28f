/*
 * Includes its body only when showTitle is false for the iView of the enclosing IiViewExposer tag,
 * the inverse of IfIViewNameAvailable.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIViewNameNotAvailable extends TagSupport {
  
  public int doStartTag() throws JspException {
    IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    if (currIview.showTitle())
      return SKIP_BODY;
    else
      return EVAL_BODY_INCLUDE;
  }
}
