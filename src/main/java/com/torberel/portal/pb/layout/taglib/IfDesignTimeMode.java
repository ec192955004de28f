/*
 * Includes its body only when the run mode in the page variables of the enclosing TemplateTag is
 * DESIGN_TIME, compared by reference, and skips it for any other mode.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.layout.taglib.variabledef.RunMode;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Conditional tag: includes its body only in design time mode.
 *
 */
public class IfDesignTimeMode extends TagSupport {
  
  public int doStartTag() throws JspException {
    // The ancestor here is a TemplateTag, not an IiViewExposer, so this tag must be nested inside
    // one.
    TemplateTag templateTag = (TemplateTag)findAncestorWithClass(this, TemplateTag.class);
    PageVariables epPageVariables = templateTag.getPageVariables();
    RunMode pageRunMode = epPageVariables.getRunMode();
    if (pageRunMode == RunMode.DESIGN_TIME)
      return EVAL_BODY_INCLUDE;
    else
      return SKIP_BODY;
  }
}
