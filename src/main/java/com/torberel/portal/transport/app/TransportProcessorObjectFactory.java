/*
 * A JNDI directory object factory that turns a PCD context into a transport status, status item or
 * package object. It chooses among these by the values of the object class attribute. It returns
 * null whenever obj is not a PCD context, the attributes are missing, or no class matches, which
 * tells the naming framework this factory does not apply.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;

/**
 * This factory is responsible for creating instances of
 * <code>TransportStatus</code>, <code>TransportStatusItem</code> and
 * <code>TransportPackage</code> objects.
 */
public class TransportProcessorObjectFactory implements DirObjectFactory {

  private static ILogger logger = Logger.getLogger(TransportProcessorObjectFactory.class.getName());

  protected static final IPcdUtils PCDUTILS = PcdAccess.getPcdUtils();

  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment, Attributes attrs) throws Exception {
    // Returns null if the object is no PCD context or its object class is not handled here.
    IPcdContext pcdContext = null;
    if (obj != null) {
      try {
        // A non-context object fails the cast here, is logged, and leaves pcdContext null so the
        // method returns null below.
        pcdContext = (IPcdContext) obj;
      } catch (ClassCastException ex) {
        logger.warning("getObjectInstance(): IPcdContext object expected.", ex);
      }
    }

    if (pcdContext == null) {
      return null;
    }

    String objectUrl = null;
    try {
      // The URL is used only in log messages; if it cannot be read, it stays null and object
      // creation still goes ahead.
      objectUrl = pcdContext.getAccessUrl();
    } catch (NamingException ne) {
      logger.severe("Failed to get object URL.", ne);
    }

    if (attrs != null) {
      Attribute oc = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
      if (oc != null) {
        // TransportStatus
        if (oc.contains("com.sap.portal.transport.TransportStatus")) {
          try {
            // A constructor failure is logged and turned into null instead of being thrown.
            return new ProcessTransportStatusImpl(pcdContext);
          } catch (Exception ex) {
            logger.severe("Failed to instantiate new Transport Status " + objectUrl, ex);
            return null;
          }
        }
        // TransportStatusItem
        else if (oc.contains("com.sap.portal.transport.TransportStatusItem")) {
          try {
            return new TransportStatusItemImpl(pcdContext);
          } catch (Exception ex) {
            logger.severe("Failed to instantiate new Transport Status Item " + objectUrl, ex);
            return null;
          }
        }
        // TransportPackage
        else if (oc.contains("com.sap.portal.transport.TransportPackage")) {
          // Unlike the two branches above, this one has no catch, so a failing package constructor
          // propagates to the caller.
          return new TransportPackageImpl(pcdContext);
        }
      }
    }
    return null;
  }

  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
    // With attrs passed as null, no object class can be matched, so this overload always returns
    // null.
    return getObjectInstance(obj, name, nameCtx, environment, null);
  }

}
