/*
 * Conditional JSP tag that reads the iView's ShowMinimize profile property and includes its body
 * unless that property is present with a value other than "true", compared ignoring case.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfIviewToggleAvailable extends TagSupport {
 

  public IfIviewToggleAvailable() {
    
  }

  public int doStartTag() throws JspException {
    String resString = null;
    IiViewExposer iViewExposer = (IiViewExposer) findAncestorWithClass(this,IiViewExposer.class);
    IiView currIview = iViewExposer.getiViewStorage().getIiView();
    resString = getPropertyValue(iViewExposer.getReq(),currIview.getIviewID(),"com.sap.portal.iview.ShowMinimize");
    // A missing property and any failure inside the lookup both come back as null, so in either
    // case the body is shown by default.
    if (resString == null) {
      // property not available: include the body by default
      return EVAL_BODY_INCLUDE;
    }
    else if (resString.equalsIgnoreCase("true"))
      return EVAL_BODY_INCLUDE;
    else return SKIP_BODY;
  }   
  /**
   * Gets the component context for the iView ID and reads the property from that context's
   * profile; any exception is swallowed and returned as null.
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
