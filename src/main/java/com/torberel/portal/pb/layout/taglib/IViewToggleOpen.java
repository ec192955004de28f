/*
 * Renders the open half of a tray toggle: an anchor that calls toggleOpen with the current iView's
 * page ID and carries the id formed from that page ID followed by ToggleOpen. It wraps the tag
 * body until doEndTag writes </a>. The page ID is found through the enclosing IiViewExposer tag's
 * page map.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.pb.iviewdef.IviewTrayExpansionMode;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class IViewToggleOpen extends TagSupport {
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
      // For page ID p1 this writes <a href="#" onclick="toggleOpen('p1');return false;"
      // id="p1ToggleOpen".
      out.write("<a href=\"#\" onclick=\"" + "toggleOpen('" + ivuPageId + "');return false;\" id=\"" + ivuPageId + "ToggleOpen\"");
      // The link is shown inline only when the tray expansion mode is CLOSE, the mirror of the
      // close link's test.
      if (currIview.getTrayExpansionMode() != IviewTrayExpansionMode.CLOSE)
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
