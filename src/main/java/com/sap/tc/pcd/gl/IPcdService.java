package com.sap.tc.pcd.gl;

import com.torberel.portal.pcd.gl.IPcdObjectFactory;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.transport.IImportModifier;

import java.util.Hashtable;

/**
 * The PCD engine service's access to the running PCD: its utilities, object factory and
 * transport import handlers.
 */
public interface IPcdService {

  public IPcdUtils getPcdUtils();

  @Deprecated
  public IPcdObjectFactory getPcdObjectFactory();

  /**
   * The handler is returned as Object; its concrete type depends on aHandlerKey.
   */
  public Object getTransportHandler(String aHandlerKey, Hashtable theOptions);

  public Object getTransportHandler(String aHandlerKey, IImportModifier importModifier, Hashtable theOptions);
}
