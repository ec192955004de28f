/*
 * Conditional JSP tag: it includes its body only when the iView held by the nearest enclosing
 * IiViewExposer tag does not show personalization, and skips the body otherwise.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewPersonalizeNotAvailable extends TagSupport {
 

  public IfIviewPersonalizeNotAvailable() {
    
  }

  public int doStartTag() throws JspException {

    // This tag needs an IiViewExposer ancestor tag.
    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();

    if (currIview.showPersonalize()) 
      return SKIP_BODY;
    else 
      return EVAL_BODY_INCLUDE;              

   }   
 
}
