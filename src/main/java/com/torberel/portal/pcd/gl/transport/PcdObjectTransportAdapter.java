package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.AbstractContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.xml.sax.Attributes;

/**
 * Abstract class that supports the persistence of 
 * PCD objects for import/export operations.
 */
public abstract class PcdObjectTransportAdapter extends AbstractContentHandler implements ISimpleContentHandler {

  /** tag name used to persist initial object data */
  protected String TAG_NAME = PcdGlTransportManager.OBJECT_TAG;

  /** parsed PcdObject - used by attributes handler during tag processing */
  protected XfsObject pcdObject;

  /** root node of XFS structure that is persisted to document */
  protected XfsObject rootObject;

  /** parent context that serves as parent when parsing document */
  protected XfsContext parentContext;

  /** stores attribute collections of the related PCD object */
  protected PcdAttributesTransportAdapter attributesHandler;

  /** provides access to binary part */
  protected ITransportDataInput transportDataInput;

  /** text data storage */
  protected PcdTransportTextData textData;

  /** marks an existing object that is updated instead of newly created */
  protected boolean updated = false;

  /** provides information on import descriptor properties (e.g. overwrite mode) */
  protected IImportDescriptor importDescriptor;

  /** reference to the {@link TransactionHandle} */
  protected TransactionHandle transactionHandle;

  /** version used for import/export */
  protected PcdTransportVersion version;

  /** used to validate start/end tags */
  protected String startTagName;

  /** stores XML attributes of start tag for processing at end tag */
  protected Attributes startTagXmlAttributes;

  /** used to create the PCD context with the correct Name */
  protected String atomicName;

  /** used to create the PCD context with the correct object class */
  protected String objectClass;

  /** used to create the new context with the asUnit option */
  protected boolean asUnit;

  /** store delta-link state read from XML to allow initialization before attributes handler is set */ 
  protected Integer deltaLinkState = null;
  
  /** value of name attribute of this object node */
  protected String nameInNamespaceString;

  /** environment of the transport operation */
  protected Hashtable environment;

  /** collects attributes of units during import */
  protected UnitAttributesCollector unitAttributesCollector;

  /** provides functionality to modify an import based of the content of a 
   * transport package (e.g. unit processing, import area processing) */
  protected IImportModifier importModifier;


  /**
   * Constructor for a PcdObjectTransportAdapter intended for data export.
   * @param transactionHandle the transaction handle.
   * @param root the root node of the exported structure.
   * @param object the object to be persisted.
   * @throws NamingException if the initialisation of this class fails.
   */
  public PcdObjectTransportAdapter(TransactionHandle transactionHandle, XfsObject root, XfsObject object) throws NamingException {
    this.transactionHandle = transactionHandle;
    rootObject = root;
    pcdObject = object;
  }

  /**
   * Constructor for a PcdTransportAdapter intended for data import.
   * @param aDataInput
   * @param aImportDescriptor
   * @param aTextData
   * @param aVersion
   */
  protected PcdObjectTransportAdapter(TransactionHandle transactionHandle, ITransportDataInput aDataInput, IImportDescriptor aImportDescriptor, PcdTransportTextData aTextData, PcdTransportVersion aVersion, UnitAttributesCollector aUnitAttributesCollector, IImportModifier importModifier) {
    this.transactionHandle = transactionHandle;
    transportDataInput = aDataInput;
    importDescriptor = aImportDescriptor;
    textData = aTextData;
    version = aVersion;
    unitAttributesCollector = aUnitAttributesCollector;
    this.importModifier = importModifier;
  }

  /**
   * Set parent context (used by parent's start tag handling)
   * @param context XfsContext
   */
  public void setParentContext(XfsContext context) {
    parentContext = context;
  }


  /**
   * Returns the XML attributes for persisting the object's identifying
   * attributes.
   */
  protected PcdXmlAttributes getXmlAttributes(PcdTransportData binaryData) throws NamingException {
    // set object data attributes
    PcdXmlAttributes xmlAttributes = new PcdXmlAttributes();
    // The full name is written so that startContentHandler can take its last component as the
    // atomic name on import.
    xmlAttributes.addAttribute(PcdGlTransportManager.NAME_ATTRIBUTE_TAG, pcdObject.getName().toString());
    xmlAttributes.addAttribute(PcdGlTransportManager.OBJECTCLASS_ATTRIBUTE_TAG, pcdObject.getObjectClass());
    
    // This is written as the string "true" or "false" and read back with Boolean.valueOf, which
    // yields false for a missing attribute.
    String asUnitString = String.valueOf(isRootOfUnit());
    xmlAttributes.addAttribute(PcdGlTransportManager.ASUNIT_ATTRIBUTE_TAG, asUnitString);

      // set delta-link state attribute
      String dlStateString = String.valueOf(pcdObject.transportGetDeltaLinkState());
      xmlAttributes.addAttribute(PcdGlTransportManager.DLSTATE_ATTRIBUTE_TAG, dlStateString);
 
    return xmlAttributes;
  }


  /**
   * Override this method in child classes to serialize the content of the PCD
   * context.
   * Per default the content is empty. Child context serialization must
   * be done inside child classes.
   * @param structure
   * @param binaryData
   * @throws NamingException
   */
  protected void serializeContent(ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties) throws NamingException {
  }

  /**
   * Serializes the content of the Context.
   * @param structure
   * @param binaryData
   * @throws NamingException
   */
  public void serialize(ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties) throws NamingException {
    /* in 'flatten' export mode broken delta-links are not exported */    
    if(isFlattenExport() && isBrokenDeltaLink()) {
      // The trace check comes first so the message string is built only when level 4 is active.
      if(PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {       
        PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(), getClass().getName() + ": skipping export of broken delta-link in flatten mode: " + pcdObject.getName());
      }
      // A skipped object writes no element at all, so its attributes and child content are left
      // out as well.
      return;
    }

    // The start element, attributes, content and end element must be written in this order to keep
    // the document nested.
    structure.startElement(TAG_NAME, getXmlAttributes(binaryData));
    PcdAttributesTransportAdapter attributesAdapter = new PcdAttributesTransportAdapter(transactionHandle, rootObject, pcdObject);
    attributesAdapter.serialize(structure, binaryData, textProperties);
    this.serializeContent(structure, binaryData, textProperties);
    structure.endElement(TAG_NAME);
  }

    /**
     * Initializes pcdObject in dependency of the object type that is created.
     * To be implemented by non-abstract child classes.
     * @throws NamingException Thrown in case a naming exception occurs.
     */
    protected abstract void initPcdObject() throws NamingException;
    
  /****************************************************
   * Methods implementing ISimpleContentHandler
   ****************************************************/

  /**
   * Method called by ISimpleContentHandler implementations once the set of
   * attributes related with the current tag has been found.
   * This method initializes the member variables read from the start tag.
   *
   * @param      namespaceURI ISimpleContentHandlers don't use this parameter.
   * @param      localName ISimpleContentHandler implementations always take such a parameter.
   * @param      qName ISimpleContentHandler implementations always take such a parameter.
   * @param      atts the list of attributes for the current tag.
   * @throws     PcdXMLException self-explaining exception text
   */
  public void startContentHandler(String namespaceURI, String localName, String qName, Attributes atts) throws PcdXMLException {

    // A second start call on the same handler is only traced; the new tag's values replace the
    // stored ones.
    if (startTagName != null) {
        PcdGlTransportManager.getTrace().warning(PcdGlTransportManager.getTraceLocation(), "Illegal call of PcdAttributesTransportAdapter.startContentHandler(): localName is " + localName + " startTageName is " + startTagName);
    }
    startTagName = localName;
    // These attributes are kept for initPcdObject, which may run later, from startElement or
    // endContentHandler.
    startTagXmlAttributes = atts;

    try {

      nameInNamespaceString = atts.getValue(PcdGlTransportManager.NAME_ATTRIBUTE_TAG);
      
      if(importModifier != null) {
        // A null result from the modifier keeps the original name.
        String name = importModifier.updateContextName(nameInNamespaceString);
        if(name != null) nameInNamespaceString = name;
      }

      Name nameInNamespace = new PcdName(nameInNamespaceString);

      // An empty name gives an empty atomic name; otherwise the last component is used, e.g.
      // "a/b/c" gives "c".
      if (nameInNamespace.isEmpty()) {
        atomicName = "";

      } else {
        atomicName = nameInNamespace.get(nameInNamespace.size()-1);
      }

    } catch (InvalidNameException e) {
      throw new PcdXMLException(this + ".startElement(): failed to extract atomic name from absolute name: " + nameInNamespaceString, e);
    }

    //set the attributes
    objectClass = atts.getValue(PcdGlTransportManager.OBJECTCLASS_ATTRIBUTE_TAG);

    // A missing or non-"true" value makes asUnit false.
    asUnit = Boolean.valueOf(atts.getValue(PcdGlTransportManager.ASUNIT_ATTRIBUTE_TAG));
    
    String dlStateString = atts.getValue(PcdGlTransportManager.DLSTATE_ATTRIBUTE_TAG);
    // A missing state leaves deltaLinkState null, so getDeltaLinkStateForPersistence takes it from
    // the attributes handler instead.
    if(dlStateString != null) {
      try {
        deltaLinkState = new Integer(dlStateString);
      }
      catch(NumberFormatException nfEx) {
        throw new PcdXMLException(this + ".startElement(): invalid delta-link state attribute: " + dlStateString + " (" + nameInNamespaceString + ")", nfEx);
      }
    }
  }


  /**
   * Implementation of abstract method in {@link AbstractContentHandler}.
   *
   * @param      namespaceURI ISimpleContentHandlers don't use this parameter.
   * @param      localName the name of the start tag.
   * @param      qName ISimpleContentHandlers don't use this parameter.
   * @param      atts attributes for the start tag.
   * @throws     PcdXMLException self-explaining exception text
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws PcdXMLException {
    if (localName.equals(PcdGlTransportManager.ATTRIBUTES_TAG)) {
      // One attributes handler is reused for all attributes tags of this object.
      if (attributesHandler == null) {
        attributesHandler = new PcdAttributesTransportAdapter(transportDataInput, textData, version, unitAttributesCollector);
      }
      contentHandlerManager.setNewContentHandler(attributesHandler, localName, atts);

    }
    else if (localName.equals(PcdGlTransportManager.CONTEXT_TAG)
          || localName.equals(PcdGlTransportManager.DELTALINK_TAG)
          || localName.equals(PcdGlTransportManager.RELATION_TAG)
          || localName.equals(PcdGlTransportManager.LINKREF_TAG)) {

      // A child tag needs the parent object to exist, so the object is created before its first
      // child; attributes read after this point no longer reach creation.
      if (pcdObject == null) {
        try {
          initPcdObject();
        }
        catch(NamingException ex) {
          throw new PcdXMLException(this + "startElement(): failed to initialize PCD object: " + nameInNamespaceString, ex);
        }
      }
      
      try {
        PcdObjectTransportAdapter newContentHandler = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle, localName, transportDataInput, importDescriptor, textData, version, unitAttributesCollector, importModifier);
        // The cast assumes that any object with child elements is a context.
        newContentHandler.setParentContext((XfsContext)pcdObject);
        contentHandlerManager.setNewContentHandler(newContentHandler, localName, atts);
      }
      catch(NamingException ex) {
        throw new PcdXMLException(this + "startElement(): failed to set new content handler for PCD object: " + nameInNamespaceString + "; localName=" + localName, ex);
      }
    }
  }

  /**
   * Method called by ISimpleContentHandler implementations once a tag needs to be closed.
   *
   * @param      namespaceURI ISimpleContentHandlers don't use this parameter.
   * @param      localName ISimpleContentHandler implementations always take such a parameter.
   * @param      qName ISimpleContentHandler implementations always take such a parameter.
   * @throws     PcdXMLException self-explaining exception text
   */
  public void endContentHandler(String namespaceURI, String localName, String qName) throws PcdXMLException {
    // An object without child tags is created here at its end tag, once all attributes are
    // collected.
    if (pcdObject == null) {
      try {
        initPcdObject();
      }
      catch(NamingException ex) {
        throw new PcdXMLException(this + ".endContentHandler(): failed to initialize PCD object: " + nameInNamespaceString, ex);
      }
    }
  }


// returns attributes of this object ...
  protected PlAttributes[] getPlAttributesArray() {
    PlAttributes[] plAttributes = null;
    // Returns null when no attributes tag was read.
    if (attributesHandler != null) {
      plAttributes = attributesHandler.getPlAttributesArray();
    }
    return plAttributes;
  }


  // merges the given modification items with replace items for all imported attributes
  protected ModificationItem[][] getModificationItemArray(List<ModificationItem>[] modItemsToAdd) throws NamingException {

    // standard description of modification items using maps
    Map<String, ModificationItem>[] map  = new HashMap[]{new HashMap<String, ModificationItem>(), new HashMap<String, ModificationItem>(), new HashMap<String, ModificationItem>()};

    // add modification items to map (caution - id of modification item must be an attribute's id)
    if(modItemsToAdd != null) {
      for(int i = 0; i < modItemsToAdd.length; i++) {
        List<ModificationItem> list = modItemsToAdd[i];
        if(list != null) {
          for (ModificationItem modificationItem : list) {
            // A later item with the same attribute ID replaces an earlier one.
            map[i].put(modificationItem.getAttribute().getID(), modificationItem);
          }
        }
      }
    }

    // add modification items for all imported attributes which are not already included 
    // in the list of additional modification items:
    PlAttributes[] plAttributesArray = getPlAttributesArray();
    if(plAttributesArray != null) {
      for(int i = 0; i < plAttributesArray.length; i++) {
        PlAttributes plAttributes = plAttributesArray[i];
        if(plAttributes != null) {
          NamingEnumeration<Attribute> ne = plAttributes.getAll();
          while (ne.hasMoreElements()) {
            Attribute attr = ne.next();
            String id = attr.getID();
            // Explicitly given modification items win over the imported values for the same ID.
            if (!map[i].containsKey(id)) {
              map[i].put(id, new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
            }
          }
        }
      }
    }

    // convert maps into arrays of ModificationItem-arrays
    ModificationItem[][] modItemArray = new ModificationItem[map.length][];
    for(int i = 0; i < modItemArray.length; i++) {
      Set<Map.Entry<String, ModificationItem>> entrySet = map[i].entrySet();
      // The order inside each array follows the HashMap and is not defined.
      modItemArray[i] = new ModificationItem[map[i].size()];
      int j = 0;
      for (Map.Entry<String, ModificationItem> entry : entrySet) {
        modItemArray[i][j++] = entry.getValue();
      }
    }

    return modItemArray;
  }


  protected ModificationItem[][] getModificationItemArray() throws NamingException {
    return getModificationItemArray(null);
  }

  
  protected int getDeltaLinkStateForPersistence() {
    // Without a state from XML or from the attributes, 0 is used.
    int dlState = 0;
    
    if(deltaLinkState != null) {
      dlState = deltaLinkState.intValue();
    }
    else {
      // This dereference needs an attributes handler, so it works only if an attributes tag was
      // read or the start tag carried a state.
      PlAttribute dlStateAttr = attributesHandler.getDeltaLinkStateAttr();
      if(dlStateAttr != null) {
        dlState = dlStateAttr.getInt();
      }
    }
    
    return dlState;
  }


  protected boolean isOverwriteOrUpdateMode() {
    if(this.importDescriptor == null) {
      // The import descriptor is set only by the import constructor, so export adapters fail here.
      throw new IllegalStateException("isOverwriteMode(): method only available during import.");
    }
    return IImportDescriptor.OverwriteMode.FORCE.equals(importDescriptor.getOverwriteMode())
      || IImportDescriptor.OverwriteMode.UPDATE.equals(importDescriptor.getOverwriteMode());
  }
  

  protected void putObjectIntoTransactionHandleCache() throws NamingException {
  // register changed object at transaction handle:
    if(pcdObject != null && !pcdObject.isInnerPartOfUnit()) {
      transactionHandle.putIntoCache(pcdObject);
    }
  }


  public boolean isUpdated() {
    return updated;
  }

  public void setUpdated(boolean b) {
    updated = b;
  }

  public Hashtable getEnvironment() {
    return environment;
  }

  public void setEnvironment(Hashtable environment) {
    this.environment = environment;
  }

  
  protected boolean isFlattenExport() throws NamingException {
    return PcdGlTransportManager.getFlattenExportOption(environment);
  }


  private boolean isRootOfUnit() {
    return pcdObject.isRootOfUnit();
  }

  
  /**
   * Returns true if the object carries the broken delta-link attribute set to true.
   */
  private boolean isBrokenDeltaLink() throws NamingException {    
    // Reads attributes with the second flag set to true and treats a missing attribute as not
    // broken.
    IPcdAttribute attr = (IPcdAttribute)pcdObject.getAttributes(null, true).get("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink");
    return attr != null && attr.getBoolean();
  }

}
