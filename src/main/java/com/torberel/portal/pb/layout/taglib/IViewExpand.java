/*
 * Renders an expand link for the current iView. doStartTag opens an anchor whose onclick calls
 * pageSupport._ivuExpand with the iView's page ID, and doEndTag closes it, so the tag body becomes
 * the link content. The page ID is looked up by iView ID in the page map of the enclosing
 * IiViewExposer tag.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Class generates expand link tag. Tag links javascript to the iView's page id
 *
 */
public class IViewExpand extends TagSupport {
  /**
   * Optional extra attributes for the opening anchor, written as given after the onclick
   * attribute.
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
      out.write("<a href=\"#\" onclick=\"pageSupport._ivuExpand('"); 
      out.write(ivuPageId);
      out.write("');return false;\"");
      // With page ID p1 and attributes class="x" the start tag reads <a href="#"
      // onclick="pageSupport._ivuExpand('p1');return false;" class="x">. Null or empty attributes
      // add nothing.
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
