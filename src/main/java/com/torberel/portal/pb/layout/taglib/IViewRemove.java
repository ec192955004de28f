/*
 * Renders a remove link for the current iView. doStartTag writes an anchor whose onclick calls
 * pageSupport._ivuRemove with the iView's page ID and then returns false, so the href of # is not
 * followed; doEndTag writes </a>. The page ID comes from the enclosing IiViewExposer tag's map,
 * keyed by iView ID.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag generates remove link. It links javascript with iview id in parameter
 * 
 *
 */
public class IViewRemove extends TagSupport {
  /**
   * Extra attributes for the opening anchor. Only a non-empty value is written, preceded by a
   * space.
   */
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
      out.write("<a href=\"#\" onclick=\"pageSupport._ivuRemove('"); 
      out.write(ivuPageId);
      out.write("');return false;\"");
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
