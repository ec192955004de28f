/*
 * Records in the PCD which transport objects belong to a development component (DC), as child
 * entries of a DC context under a per-vendor context below DC_INFO_ROOT. A caller builds an
 * instance from an environment, vendor and name, may set location and counter, adds objects with
 * addObject, and then calls save. save works inside one transaction handle. It gets the vendor
 * context from TransportProcessorUtils.createContexts and lists the existing entries of the DC
 * context, or creates that context. It then writes or updates one entry per added object through
 * saveObject, and destroys every listed entry that no added object produced. dumpAttributes only
 * formats attributes for info logging.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

public class DcMappingInfo {
  private static ILogger logger = Logger.getLogger(DcMappingInfo.class.getName());

  public static final String DC_INFO_ROOT = "application_data/com.sap.portal.pcd.transportapplication/dc_info";

  // Namespace prefix for the DC mapping attributes
  private static final String NAMESPACE_PREFIX = "com.sap.portal.transport.app.";

  /**
   * Vendor of the development component. It is of type string.
   */
  public static final String ATTR_DC_VENDOR = NAMESPACE_PREFIX + "dcVendor";

  /**
   * Version of the development component. It has the form:  <location>/<counter>
   */
  public static final String ATTR_DC_VERSION = NAMESPACE_PREFIX + "dcVersion";

  /**
   * URL of the associated transport object
   */
  public static final String ATTR_DC_ASSOC_OBJECT_URL = NAMESPACE_PREFIX + "dcAssocObjectUrl";

  /**
   * Atomic name of the associated transport object, extracted from its URL.
   */
  public static final String ATTR_DC_ASSOC_OBJECT_ATOMIC_NAME = NAMESPACE_PREFIX + "dcAssocObjectAtomicName";

  /**
   * Object class of the associated transport object
   */
  public static final String ATTR_DC_ASSOC_OBJECT_OBJECT_CLASS = NAMESPACE_PREFIX + "dcAssocObjectObjectClass";

  /**
   * These attribute IDs are read from each object entry, both when saveObject compares stored
   * values and when save fetches attributes to log a removal.
   */
  private static final String[] DC_ENTRY_ATTRIBUTE_IDS =
    new String[] { ATTR_DC_ASSOC_OBJECT_URL, ATTR_DC_ASSOC_OBJECT_ATOMIC_NAME, ATTR_DC_ASSOC_OBJECT_OBJECT_CLASS };

  protected Hashtable environment;
  protected String dcVendor;
  protected String dcName;
  protected String originalDcName;
  protected String dcLocation;
  protected String dcCounter;
  /**
   * Filled by addObject and walked in insertion order by save. Adding the same object twice writes
   * its entry once; the second pass finds equal values and changes nothing.
   */
  private List<ITransportObject> objectList;

  protected static final IPcdUtils PCDUTILS = PcdAccess.getPcdUtils();

  public DcMappingInfo(Hashtable pEnvironment, String pDcVendor, String pDcName)   {
    environment = pEnvironment;
    dcVendor = pDcVendor;
    originalDcName = pDcName;
    // Slashes become '~' so the DC name is a single context name below the vendor context, e.g.
    // "a/b" becomes "a~b". originalDcName keeps the unreplaced value.
    dcName = pDcName.replace('/','~');
    objectList = new ArrayList<ITransportObject>();
  }


  public void addObject(ITransportObject pTransportObject) {
    objectList.add(pTransportObject);
  }


  /**
   * Stores the mapping entries of all added objects and removes entries
   * of objects that are no longer part of this DC.
   */
  public void save() throws NamingException {
    TransactionHandleWrapper handleWrapper = null;
    try {
      // Every PCD change up to commit runs under this handle. A NamingException rolls it back and
      // is rethrown, and the finally block leaves the handle in every case.
      handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(environment);

      StringBuffer sb = new StringBuffer(100);
      sb.append(DC_INFO_ROOT);
      sb.append("/").append(dcVendor);

      Context rootCtxt = TransportProcessorUtils.getInitialPcdContext(environment);
      // Builds the name "DC_INFO_ROOT/<vendor>" from the buffer started above, using the root
      // context's own parser.
      Name contextPath = rootCtxt.getNameParser("").parse(sb.toString());

      DirContext dcVendorCtxt = (DirContext) TransportProcessorUtils.createContexts(rootCtxt, contextPath);

      // This attribute set (vendor and, when present, version) is only applied if the DC context
      // has to be created. An existing DC context keeps the attributes it already has.
      IPcdAttributes pcdAttrs = PCDUTILS.createPcdAttributes();
      IPcdAttribute attr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, ATTR_DC_VENDOR);
      attr.set(0, dcVendor);
      pcdAttrs.put(attr);

      // The version is stored as "location/counter", with a missing part left empty. For example,
      // location "L" and counter null give "L/". The buffer is sized to exactly 1 plus both
      // lengths.
      if(dcLocation != null || dcCounter != null) {
        int dcLocLen = (dcLocation != null) ? dcLocation.length() : 0;
        int dcCounterLen = (dcCounter != null) ? dcCounter.length() : 0;
        sb = new StringBuffer(1 + dcLocLen + dcCounterLen);
        if(dcLocation != null) {
          sb.append(dcLocation);
        }
        sb.append("/");
        if(dcCounter != null) {
          sb.append(dcCounter);
        }
        attr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, ATTR_DC_VERSION);
        attr.set(0, sb.toString());
        pcdAttrs.put(attr);
      }

      DirContext dcNameCtxt = null;
      // Collects the names of entries already under the DC context. A newly created context lists
      // nothing, so no entries are removed in that case.
      Set<String> previousObjectNameSet = new HashSet<String>();
      try {
        dcNameCtxt = (DirContext) dcVendorCtxt.lookup(dcName);
        NamingEnumeration<NameClassPair> ne = dcNameCtxt.list("");
        while(ne.hasMore()) {
          NameClassPair nextEl = ne.next();
          previousObjectNameSet.add(nextEl.getName());
        }
      } catch(NameNotFoundException e) {
        dcNameCtxt = dcVendorCtxt.createSubcontext(dcName, pcdAttrs);
      }

      Iterator<ITransportObject> it = objectList.iterator();
      while(it.hasNext()) {
        ITransportObject nextObject = it.next();
        // Removing each name that saveObject wrote leaves only the entries of objects no longer
        // added to this DC.
        previousObjectNameSet.remove(saveObject(dcNameCtxt, nextObject));
      }

      Iterator<String> it1 = previousObjectNameSet.iterator();
      while(it1.hasNext()) {
        String entryName = it1.next();

        try {
          // The attributes are fetched only for the log message below. A failure here is ignored,
          // so the removal still goes ahead.
          pcdAttrs = (IPcdAttributes) dcNameCtxt.getAttributes(entryName, DC_ENTRY_ATTRIBUTE_IDS);
        } catch(NamingException e) {
        }

        if(logger.isInfo()) {
          sb = new StringBuffer(300);
          sb.append("Removing DC Mapping entry ");
          sb.append(dcNameCtxt.getNameInNamespace());
          sb.append("/");
          sb.append(entryName);
          sb.append(" with attributes ");
          dumpAttributes(sb, pcdAttrs);
        }

        // Removes the stale object entry from the DC context.
        dcNameCtxt.destroySubcontext(entryName);
      }

      // Commits only after every object entry has been written and every stale entry destroyed.
      handleWrapper.commit();
    } catch(NamingException e) {
      if(handleWrapper != null) {
        handleWrapper.rollback();
      }
      throw e;
    } finally {
      if(handleWrapper != null) {
        handleWrapper.leave();
      }
    }
  }


  private String saveObject(DirContext dcNameCtxt, ITransportObject pTransportObject) throws NamingException {
    // The entry name comes from the object URL: converted to a short name, then escaped. The same
    // URL therefore yields the same entry name on each save, and this is what lets save match
    // previous entries.
    String entryName = PCDUTILS.convertUrlToShortName(pTransportObject.getObjectUrl());
    entryName = PCDUTILS.escapeShortName(entryName);
    IPcdAttributes pcdAttrs = PCDUTILS.createPcdAttributes();

    IPcdAttribute objectUrlAttr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, ATTR_DC_ASSOC_OBJECT_URL);
    objectUrlAttr.set(0, pTransportObject.getObjectUrl());

    IPcdAttribute atomicNameAttr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, ATTR_DC_ASSOC_OBJECT_ATOMIC_NAME);
    atomicNameAttr.set(0, TransportProcessorUtils.extractAtomicNameFromURL(pTransportObject.getObjectUrl()));

    IPcdAttribute ocAttr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, ATTR_DC_ASSOC_OBJECT_OBJECT_CLASS);
    // The stored object class is the atomic name extracted from the object type URL, not from the
    // object URL.
    ocAttr.set(0, TransportProcessorUtils.extractAtomicNameFromURL(pTransportObject.getObjectType()));

    try {
      DirContext entryCtxt = (DirContext) dcNameCtxt.lookup(entryName);

      IPcdAttributes storedAttrs = (IPcdAttributes) entryCtxt.getAttributes("", DC_ENTRY_ATTRIBUTE_IDS);
      Attribute attr = storedAttrs.get(ATTR_DC_ASSOC_OBJECT_URL);
      // Only attributes that are missing or differ from the stored value go into pcdAttrs.
      // REPLACE_ATTRIBUTE then rewrites just those, and nothing is written when all three match.
      if(attr == null || !objectUrlAttr.equals(attr)) {
        pcdAttrs.put(objectUrlAttr);
      }
      attr = storedAttrs.get(ATTR_DC_ASSOC_OBJECT_ATOMIC_NAME);
      if(attr == null || !atomicNameAttr.equals(attr)) {
        pcdAttrs.put(atomicNameAttr);
      }
      attr = storedAttrs.get(ATTR_DC_ASSOC_OBJECT_OBJECT_CLASS);
      if(attr == null || !ocAttr.equals(attr)) {
        pcdAttrs.put(ocAttr);
      }

      if(pcdAttrs.size() > 0) {
        if(logger.isInfo()) {
          StringBuffer sb = new StringBuffer(300);
          sb.append("Updating DC Mapping entry ");
          sb.append(entryCtxt.getNameInNamespace());
          sb.append(" with attributes ");
          dumpAttributes(sb, pcdAttrs);
        }

        entryCtxt.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE, pcdAttrs);
      }
    } catch(NameNotFoundException e) {
      pcdAttrs.put(objectUrlAttr);
      pcdAttrs.put(atomicNameAttr);
      pcdAttrs.put(ocAttr);

      if(logger.isInfo()) {
        StringBuffer sb = new StringBuffer(300);
        sb.append("Creating DC Mapping entry ");
        sb.append(dcNameCtxt.getNameInNamespace());
        sb.append("/");
        sb.append(entryName);
        sb.append(" with attributes ");
        dumpAttributes(sb, pcdAttrs);
      }

      dcNameCtxt.createSubcontext(entryName, pcdAttrs);
    }

    // The escaped name is returned so that save can remove it from its set of previous entry
    // names.
    return entryName;
  }


  /**
   * Appends the attributes as "[id=value; id={v1, v2}]". An attribute with no values shows as
   * "<empty>", and a null set appends nothing.
   */
  private void dumpAttributes(StringBuffer sb, IPcdAttributes attrs) throws NamingException {
    if(attrs != null) {
      sb.append("[");
      for(NamingEnumeration ne = attrs.getAll(); ne.hasMoreElements();) {
        IPcdAttribute nextAttr = (IPcdAttribute) ne.nextElement();
        sb.append(nextAttr.getID()).append("=");
        if(nextAttr.size() == 0) {
          sb.append("<empty>");
        } else if(nextAttr.size() == 1) {
          sb.append(nextAttr.get());
        } else {
          sb.append("{");
          for(NamingEnumeration valueEnum = nextAttr.getAll(); valueEnum.hasMoreElements();) {
            Object nextValue = valueEnum.nextElement();
            sb.append(nextValue);
            if(valueEnum.hasMoreElements()) {
              sb.append(", ");
            }
          }
          sb.append("}");
        }

        if(ne.hasMoreElements()) {
          sb.append("; ");
        }
      }
      sb.append("]");
    }
  }
  
  public String getDcCounter() {
      return dcCounter;
  }


  public String getDcLocation() {
      return dcLocation;
  }


  public String getDcName() {
      return dcName;
  }


  public String getDcVendor() {
      return dcVendor;
  }


  public void setDcCounter(String counter) {
      dcCounter = counter;
  }


  public void setDcLocation(String location) {
      dcLocation = location;
  }


  /**
   * Stores the name exactly as given. Unlike the constructor, it does not replace '/' with '~'.
   */
  public void setDcName(String name) {
      dcName = name;
  }


  public void setDcVendor(String vendor) {
      dcVendor = vendor;
  }
}
