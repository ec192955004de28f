/*
 * The setters are package-private, so only code in this taglib package can fill in the run mode
 * and user agent, while tags elsewhere can only read them.
 */
package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.layout.taglib.variabledef.RunMode;
import com.torberel.portal.useragent.IUserAgent;

/**
 * Holds page-level variables (run mode, user agent) shared between the template tags.
 */
public final class PageVariables {

  
  /**
   * Both fields start as null, so each getter returns null until its setter has been called.
   */
  private RunMode   mm_runMode = null;
  private IUserAgent         mm_userAgent = null;
    
  void setRunMode (RunMode pageRunMode) {
    
    mm_runMode = pageRunMode;
  }
  
  void setUserAgent (IUserAgent pageUserAgent) {
    
    mm_userAgent = pageUserAgent;
  }
  
  public RunMode getRunMode () {
    
    return mm_runMode; 
  }

  public IUserAgent getUserAgent () {
    
    return mm_userAgent; 
  }
  
}
