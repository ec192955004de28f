package com.torberel.portal.pb.layout.taglib;

import com.torberel.portal.pb.IiViewStorage;
import com.torberel.portal.pb.layout.LayoutHelper;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

import java.util.Map;

/** 
 *
 *  This interface is used to expose iView specific info to the tags through findAncestorWithClass method!
*/

public interface IiViewExposer
{
    // property methods
  public IiViewStorage getiViewStorage ();  
  
  /**
   * Tags locate the nearest implementing ancestor, so any iView-scoped conditional tag must be
   * nested inside one.
   */
  public IPortalComponentResponse getResp ();
   
  
  public IPortalComponentRequest getReq ();
  
  public Map getPageIviewIds ();
  
  public int getiViewNumber ();
  
  public LayoutHelper getLayoutHelper();
    
}
