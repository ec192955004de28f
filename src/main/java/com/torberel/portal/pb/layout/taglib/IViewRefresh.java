/*
 * Renders a refresh link for the current iView and chooses its script call by caching level. A
 * SHARED iView gets pageSupport._ivuReload and any other level gets pageSupport._ivuRefresh; each
 * is passed the page ID that the enclosing IiViewExposer tag maps from the iView ID. The tag body
 * sits between the opening anchor from doStartTag and the </a> from doEndTag.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiView;
import com.torberel.portal.prt.component.CachingLevel;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag generates refresh link. It links javascript to iviewId parameter.
 * Distinguishes shared and not shared Iviews.
 * 
 *
 */
public class IViewRefresh extends TagSupport {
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
      // pageContext.getOut() returns the same writer held in out here, so this prefix comes before
      // the page ID written next.
      if (currIview.getCachingLevel() == CachingLevel.SHARED)
        pageContext.getOut().write("<a href=\"#\" onclick=\"pageSupport._ivuReload('");
      else
        pageContext.getOut().write("<a href=\"#\" onclick=\"pageSupport._ivuRefresh('");
      out.write(ivuPageId);
      out.write("');return false;\"");
      // Null or empty attributes leave the opening tag as it is.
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
