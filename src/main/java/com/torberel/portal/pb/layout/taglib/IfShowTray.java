/*
 * Conditional JSP tag: it includes its body only when the current iView of the nearest enclosing
 * IiViewExposer tag shows its tray, and skips the body otherwise.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfShowTray extends TagSupport {
 

  public IfShowTray() {
    
  }

  public int doStartTag() throws JspException {

    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    
    if (currIview.showTray()) 
      return EVAL_BODY_INCLUDE;      
    else 
      return SKIP_BODY;              

   }   
 
}
