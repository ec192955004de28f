/*
 * Conditional JSP tag that includes its body only when the current iView may be removed: it must
 * show remove, must not be mandatory, and must not sit on a dynamic page.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.iviewdef.IviewAvailabilityMode;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewRemoveAvailable extends TagSupport {
 

  public IfIviewRemoveAvailable() {
    
  }

  public int doStartTag() throws JspException {

    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    boolean isDynamic = false;

    // A page counts as dynamic when the parent of the request node has any DynamicPage value at
    // all, whatever that value is.
    if(iViewExposer.getReq().getNode().getParentNode().getValue("DynamicPage") != null){
        isDynamic = true; 
    }


    if (currIview.showRemove() && !(currIview.getAvailability() == IviewAvailabilityMode.MANDATORY) && !isDynamic) 
      return EVAL_BODY_INCLUDE;      
    else 
      return SKIP_BODY;              

   }   
 
}
