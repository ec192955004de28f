/*
 * Renders the close half of a tray toggle for the current iView: an anchor whose onclick calls
 * toggleClose with the page ID and whose id is that page ID followed by ToggleClose. The enclosing
 * IiViewExposer tag supplies the iView and the map from iView ID to page ID. doEndTag writes the
 * closing </a>.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class IViewToggleClose extends TagSupport {
  private String mm_anchorAttributes = null;
  
  public void setAnchorAttributes(String anchorAttributes) {
    mm_anchorAttributes = anchorAttributes;
  }
  
  public int doStartTag() throws JspException {
    try {
      IiViewExposer iViewExposer = (IiViewExposer)findAncestorWithClass(this, IiViewExposer.class);
      IiView currIview = iViewExposer.getiViewStorage().getIiView();
      String ivuId = currIview.getIviewID();
      String ivuPageId = (String)(iViewExposer.getPageIviewIds().get(ivuId));
      
      JspWriter out = pageContext.getOut();
      out.write("<a href=\"#\" onclick=\"toggleClose('"); 
      out.write(ivuPageId);
      out.write("');return false;\" ");
      out.write("id=\"");
      out.write(ivuPageId);
      out.write("ToggleClose\"");
      // The link is hidden when the tray expansion mode is CLOSE and shown inline otherwise.
      // IViewToggleOpen uses the inverse test, so exactly one of the two links shows at first. For
      // page ID p1 the element id is p1ToggleClose.
      if (currIview.getTrayExpansionMode() == IviewTrayExpansionMode.CLOSE)
        out.write(" style=\"display:none\"");
      else
        out.write(" style=\"display:inline\"");
      if (mm_anchorAttributes != null && !mm_anchorAttributes.equals(""))    {
        out.write(" ");
        out.write(mm_anchorAttributes);
      }
      out.write(">");  
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }

  public int doEndTag() throws JspException {
    try {
      pageContext.getOut().write("</a>");
      return EVAL_PAGE;
    }
    catch (IOException e) {
      throw new  JspException(e);
    }
  }
}
