/*
 * Inverse of IfIviewToggleAvailable: it includes its body only when the iView's ShowMinimize
 * property is present and not "true" ignoring case, for example "false".
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewToggleNotAvailable extends TagSupport {
 

  public IfIviewToggleNotAvailable() {
    
  }

  public int doStartTag() throws JspException {

    String resString = null;

    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    resString = getPropertyValue(iViewExposer.getReq(),currIview.getIviewID(),"com.sap.portal.iview.ShowMinimize");
    // Null, which comes from a missing property or a failed lookup, counts as toggle available, so
    // the body is skipped.
    if (resString == null) {
     
      return SKIP_BODY;
    }
    else if (resString.equalsIgnoreCase("true"))
      return SKIP_BODY;
    else return EVAL_BODY_INCLUDE;
  }   
  /**
   * Same lookup as in IfIviewToggleAvailable: it gets the context for the iView ID, then reads
   * from its profile, and any exception becomes null.
   */
  private String getPropertyValue(IPortalComponentRequest req,String iViewID, String propertyID) {
    String retVal = null;
    try {
      IPortalComponentContext compCont = req.getComponentContext(iViewID);
      IPortalComponentProfile compProfile = compCont.getProfile();
      retVal = compProfile.getProperty(propertyID);
    } catch (Exception ex) {

    }
    return retVal;

  }
 
}
