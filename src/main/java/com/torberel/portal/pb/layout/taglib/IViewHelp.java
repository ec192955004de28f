/*
 * Renders a help link for the current iView. The start tag writes an opening anchor whose onclick
 * calls pageSupport._ivuHelp with the iView's page ID, which is taken by iView ID from the page
 * map of the enclosing IiViewExposer tag. The end tag writes the matching </a>.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Help Tag. Generates link for Help line item.
 * Bracket tag. All html markup plus plain text allowed.
 *
 */
public class IViewHelp extends TagSupport {
  /**
   * Extra anchor attributes, appended after a space. A null or empty value appends nothing.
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
      out.write("<a href=\"#\" onclick=\"pageSupport._ivuHelp('"); 
      out.write(ivuPageId);
      out.write("');return false;\"");
      if (mm_anchorAttributes != null && !mm_anchorAttributes.equals(""))    {
        out.write(" ");
        out.write(mm_anchorAttributes);
      }
      out.write(">");  
      // The body is rendered inside the open anchor, before doEndTag closes it.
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
