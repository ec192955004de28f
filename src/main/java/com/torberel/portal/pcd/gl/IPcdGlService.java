package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.IAdministration;

/**
 * Service interface of the generic layer; callers look it up by KEY and use the returned helpers.
 */
public interface IPcdGlService {
  /**
   * Lookup key for this service in the portal runtime; changing it breaks every getService lookup.
   */
  String KEY = "com.sap.portal.pcd.glservice.generic_layer";
  
  /**
   * 
   * Returns a PcdUtils instance of type {@link IPcdUtils}.
   * 
   */
  IPcdUtils getPcdUtils();
  
  /**
   * 
   * Returns a PcdObjectFactory instance of type {@link IPcdObjectFactory}.
   * 
   */
  IPcdObjectFactory getPcdObjectFactory();
  
  /**
   * 
   * Returns an instance of type {@link IAdministration}.
   * 
   */
  IAdministration getAdministration();

}
