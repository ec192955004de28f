/*
 * Inverse of IfIviewRefreshAvailable: it includes its body only when the current iView of the
 * enclosing IiViewExposer tag does not show refresh.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewRefreshNotAvailable extends TagSupport {
 

  public IfIviewRefreshNotAvailable() {
    
  }

  public int doStartTag() throws JspException {

    // The iView comes from the exposer's storage, so this tag must be nested inside that exposer.
    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();

    if (currIview.showRefresh())      
      return SKIP_BODY;      
    else 
      return EVAL_BODY_INCLUDE;              

   }   
 
}
