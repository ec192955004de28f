package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.spi.DirStateFactory;

/**
 * This factory is responsible for creating state objects representing
 * <code>TransportStatus</code> and <code>TransportStatusItem</code>
 * objects. It merges the attributes and makes sure the
 * objectClass attribute is set.
 */
public class TransportProcessorStateFactory implements DirStateFactory {

  private static final IPcdUtils PCDUTILS = PcdAccess.getPcdUtils();

  public Result getStateToBind(Object obj, Name name, Context nameCtx, Hashtable environment, Attributes inAttrs) throws NamingException {
    // Stays null for objects of other types, which tells the naming layer this factory does not
    // handle them.
    Result res = null;
    if (obj instanceof ProcessTransportStatusImpl) {
      Attributes outAttrs = mergeAttributes(((ProcessTransportStatusImpl) obj).getAttributes(), inAttrs, "com.sap.portal.transport.TransportStatus");
      res = new Result(null, outAttrs);
    }
    else if (obj instanceof TransportStatusItemImpl) {
      Attributes outAttrs = mergeAttributes(((TransportStatusItemImpl) obj).getAttributes(), inAttrs, "com.sap.portal.transport.TransportStatusItem");
      res = new Result(null, outAttrs);
    }
    return res;
  }

  public Object getStateToBind(Object obj, Name name, Context nameCtx, Hashtable environment) throws NamingException {
    return getStateToBind(obj, name, nameCtx, environment, null);
  }

  protected Attributes mergeAttributes(Attributes outAttrs, Attributes inAttrs, String oClass) throws NamingException {
    // The object's own attributes are merged with the caller's first, then the object class is
    // merged in last.
    Attributes mergedAttrs = mergeAttributes(outAttrs, inAttrs);
    IPcdAttribute ocAttr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, "com.sap.portal.pcd.gl.ObjectClass");
    ocAttr.add(oClass);
    Attributes ocAttributes = new BasicAttributes();
    ocAttributes.put(ocAttr);
    // Merging the object class last means the value of oClass is always present in the result,
    // next to any class values already given.
    return mergeAttributes(mergedAttrs, ocAttributes);
  }

  /**
   * With inAttrs null, outAttrs is returned unchanged, which may be null.
   */
  private static Attributes mergeAttributes(Attributes outAttrs, Attributes inAttrs) throws NamingException {
    // Check if anything has to be done at all.
    if (inAttrs != null) {
      // No attributes specified => return a clone of the incoming ones.
      if (outAttrs == null) {
        // The clone keeps the caller's attributes from being changed by later merges.
        outAttrs = (Attributes) inAttrs.clone();
      }
      // Go through the incoming attributes and check if they already exist. If yes, then add the existing
      // values to the incoming attribute, which then replaces the existing one.
      else {
        NamingEnumeration en = inAttrs.getAll();
        while (en.hasMore()) {
          // The incoming attribute object itself receives the existing values and replaces the old
          // one, so inAttrs is changed in place.
          Attribute mergeAtt = (Attribute) en.nextElement();
          Attribute mOutAtt = outAttrs.get(mergeAtt.getID());
          if (mOutAtt != null) {
            NamingEnumeration enValues = mOutAtt.getAll();
            while (enValues.hasMore()) {
              Object value = enValues.next();
              // Values already present are skipped, so each value appears only once, e.g. {a,b}
              // merged into {b,c} gives {b,c,a}.
              if (!mergeAtt.contains(value)) mergeAtt.add(value);
            }
          }
          outAttrs.put(mergeAtt);
        }
      }
    }
    // Return the merged attributes.
    return outAttrs;
  }

}
