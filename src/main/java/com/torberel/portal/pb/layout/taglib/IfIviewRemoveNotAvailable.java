/*
 * Exact inverse of IfIviewRemoveAvailable: it includes its body whenever removal is blocked, which
 * means remove is hidden, the iView is mandatory, or the page is dynamic.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.iviewdef.IviewAvailabilityMode;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewRemoveNotAvailable extends TagSupport {
 

  public IfIviewRemoveNotAvailable() {
    
  }

  public int doStartTag() throws JspException {


    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    boolean isDynamic = false;

    if(iViewExposer.getReq().getNode().getParentNode().getValue("DynamicPage") != null){
        isDynamic = true; 
    }

    // This is the same three-part test as IfIviewRemoveAvailable with the branches swapped; for
    // example, a mandatory iView that shows remove still includes the body.
    if (currIview.showRemove() && !(currIview.getAvailability() == IviewAvailabilityMode.MANDATORY) && !isDynamic)      
      return SKIP_BODY;      
    else 
      return EVAL_BODY_INCLUDE;              

   }   
 
}
