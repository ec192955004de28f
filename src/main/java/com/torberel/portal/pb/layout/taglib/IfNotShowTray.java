/*
 * Conditional JSP tag: it includes its body only when the current iView of the enclosing
 * IiViewExposer tag hides its tray; IfShowTray is the inverse.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfNotShowTray extends TagSupport {
 

  public IfNotShowTray() {
    
  }

  public int doStartTag() throws JspException {

    // This tag needs an IiViewExposer ancestor tag.
    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    
    
    if (currIview.showTray()) 
      return SKIP_BODY;      
    else 
      return EVAL_BODY_INCLUDE;              

   }   
 
}
