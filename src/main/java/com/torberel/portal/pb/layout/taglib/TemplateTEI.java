package com.torberel.portal.pb.layout.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the epPageVariables scripting variable for the template tag.
 */
public class TemplateTEI extends TagExtraInfo {
  /**
   * Called at translation time. Note that the TagData is 'static', any
   * requests for getAttribute() will return the String representation as
   * from the tag, and the caller should not modify the TagData instance.
   *
   * @return an array of VariableInfo objects, one per scripting variable.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    
    // Declared AT_BEGIN, so epPageVariables is visible from the template tag's start through the
    // rest of the page.
    VariableInfo[] varInfo = {new VariableInfo("epPageVariables",
        "com.torberel.portal.pb.layout.taglib.PageVariables",
      true,VariableInfo.AT_BEGIN)
                             };
  
    return varInfo;
    

  }

};
