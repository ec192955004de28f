/*
 * Writes the tray color of the iView held by the enclosing IiViewExposer tag, or nothing when that
 * color is null. The tag body is included in both cases.
 */
package com.torberel.portal.pb.layout.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** Writes the iView tray color, if one is set.
 */
public class IViewTrayColor  extends TagSupport {
  
  public int doStartTag() throws JspException {
    try {  
      IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
        String trayColor = iViewExposer.getiViewStorage().getIiView().getTrayColor();
        if (trayColor != null)
          pageContext.getOut().write(trayColor);
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }
  
}
