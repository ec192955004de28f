/*
 * Conditional JSP tag that includes its body only when the run mode in the enclosing TemplateTag's
 * PageVariables is RUN_TIME.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.layout.taglib.variabledef.RunMode;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfRunTimeMode extends TagSupport {
 

  public IfRunTimeMode() {
    
  }

  public int doStartTag() throws JspException {

      
    // This tag must be nested inside a TemplateTag; any other mode, or a run mode that was never
    // set and is still null, skips the body.
    TemplateTag templateTag = (TemplateTag) findAncestorWithClass(this,TemplateTag.class);
    PageVariables epPageVariables = templateTag.getPageVariables();
    RunMode pageRunMode = epPageVariables.getRunMode();

    if (pageRunMode == RunMode.RUN_TIME) 
      return EVAL_BODY_INCLUDE;      
    else 
      return SKIP_BODY;              

   }   
 
}
