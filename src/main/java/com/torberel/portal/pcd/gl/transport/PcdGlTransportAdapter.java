/*
 * Runs import and export of transport XML for the content tree. For export, the second constructor
 * walks from a tree root down to the named object, and serialize wraps that object's adapter
 * output in the main export element with the current version. For import, the instance is a SAX
 * handler: the main tag sets the transport version, and each object element gets its parent
 * context resolved or created, an existing target checked and possibly destroyed, and further
 * parsing handed to an object-specific adapter. When the closing main tag arrives, endElement
 * applies collected unit attributes, registers events, moves observers from the replaced object
 * and may queue a post-import migration. objectName, updated, oldXfsObj and version carry state
 * from startElement to endElement.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.jndi.providers.ucdroot.UcdRootURLContext;
import com.torberel.portal.pcd.gl.PcdGlObject;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PermissionControlException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.gl.xfs.IBasicObserver;
import com.torberel.portal.pcd.gl.xfs.IXfs;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.gl.xml.AbstractContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

import org.xml.sax.Attributes;

/**
 * 
 * This is an adapter for the transport module, acting as a controller that
 * delegates the import operation to other transport adapters.
 * 
 *  
 */
public class PcdGlTransportAdapter extends AbstractContentHandler implements ISimpleContentHandler {

  /**
   * Set only by the export constructor: the object reached by walking the name's segments from the
   * tree root.
   */
  private XfsObject pcdObject;

  /**
   * Read for the security principal in checkPermission and for the transport process id in
   * endElement.
   */
  private Hashtable environment;

  private PcdTransportTextData textData;

  private TransactionHandle transactionHandle;

  protected ITransportDataInput transportDataInput;

  protected IImportDescriptor importDescriptor;

  protected PcdTransportVersion version;

  /**
   * True when an object with the target name already existed under its parent; it decides whether
   * creation events are sent and whether the parent context is cloned into the transaction cache.
   */
  protected boolean updated = false;

  /**
   * Name taken from the element's name attribute after any renaming by importModifier; endElement
   * looks the imported object up in the transaction cache under this name.
   */
  protected PcdName objectName;

  protected String objectClass;

  /**
   * Parsed with Boolean.valueOf, so a missing or non-"true" attribute gives false.
   */
  protected boolean asUnit = false;

  protected ModificationItem transportAttributeMods[];

  /**
   * The object found at the target name before import; its basic observers are moved to the new
   * object at the end.
   */
  private XfsObject oldXfsObj = null;

  private UnitAttributesCollector unitAttributesCollector;

  protected IImportModifier importModifier;

  /**
   * First constructor: Used when importing
   * 
   * @param transactionHandle
   * @param aEnvironment
   * @param aDataInput
   * @param aImportDescriptor
   * @param aTextData
   * @param aObjectClass
   * @param aUnitAttributesCollector
   * @param importModifier
   */
  public PcdGlTransportAdapter(TransactionHandle transactionHandle, Hashtable aEnvironment,
      ITransportDataInput aDataInput, IImportDescriptor aImportDescriptor,
      PcdTransportTextData aTextData, String aObjectClass,
      UnitAttributesCollector aUnitAttributesCollector, IImportModifier importModifier) {

    this.transactionHandle = transactionHandle;
    this.transportDataInput = aDataInput;
    this.importDescriptor = aImportDescriptor;
    this.textData = aTextData;
    this.environment = aEnvironment;
    this.objectClass = aObjectClass;
    this.unitAttributesCollector = aUnitAttributesCollector;
    this.importModifier = importModifier;
  }

  /**
   * Second constructor: Used when exporting. Parameter objectName is the
   * object to be exported.
   * 
   * @param transactionHandle
   * @param aEnvironment
   * @param treeId
   * @param objectName
   * @throws NamingException
   */
  public PcdGlTransportAdapter(TransactionHandle transactionHandle, Hashtable aEnvironment,
      int treeId, PcdName objectName) throws NamingException {

    this.environment = aEnvironment;
    this.transactionHandle = transactionHandle;
    XfsContext initialXfsContext = XfsFactory.getInstance().getRoot(treeId);
    this.pcdObject = initialXfsContext;
    // Each segment is resolved from the root downward, e.g. a/b/c takes three lookups root, a, b,
    // c; a missing segment raises the lookup's exception out of the constructor, and the cast
    // requires every segment before the last to be a context.
    Enumeration<String> elements = objectName.getAll();
    while (elements.hasMoreElements()) {
      String nextName = elements.nextElement();
      pcdObject = ((XfsContext) pcdObject).getChildAtomicName(transactionHandle, nextName, false);
    }
  }
  
  public void serialize(ISimpleXMLSerializer structure, PcdTransportData binaryData,
      PcdTransportTextData textProperties) throws NamingException {
    structure.startDocument();
    PcdXmlAttributes xmlAttributes = new PcdXmlAttributes();
    xmlAttributes.addAttribute(PcdGlTransportManager.VERSION_ATTRIBUTE_TAG,
        PcdTransportVersion.VERSION_CURRENT.toString());
    structure.startElement(PcdGlTransportManager.MAIN_EXPORT_TAG, xmlAttributes);
    // pcdObject is passed in both object positions; the object adapter writes the object's own
    // element and data inside the main element.
    PcdObjectTransportAdapter transportAdapter = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle, 
                    this.environment, this.pcdObject, this.pcdObject);
    transportAdapter.serialize(structure, binaryData, textProperties);
    structure.endElement(PcdGlTransportManager.MAIN_EXPORT_TAG);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.torberel.portal.pcd.gl.xml.AbstractContentHandler#startElement(java.lang.String,
   *      java.lang.String, java.lang.String,
   *      org.xml.sax.Attributes)
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
      throws PcdXMLException {

    // Any element other than the main tag is an object element; the main tag arrives first, so
    // version is set before object adapters are built with it.
    if (!localName.equals(PcdGlTransportManager.MAIN_EXPORT_TAG)) {
      try {
        //get attributes
        String nameAttr = atts.getValue(PcdGlTransportManager.NAME_ATTRIBUTE_TAG);

        if (importModifier != null) {
          // A null result from the modifier keeps the name as it was in the XML.
          String name = importModifier.updateContextName(nameAttr);
          if(name != null){
            nameAttr = name;
          }
        }
        objectName = new PcdName(nameAttr);
        this.asUnit = Boolean.valueOf(atts.getValue(PcdGlTransportManager.ASUNIT_ATTRIBUTE_TAG))
            .booleanValue();

        // The atomic name is the object's last segment; the parent name holds all segments above
        // it.
        String objectName4Search = this.objectName.getAtomicName();
        PcdName context = this.objectName.getParentName();
        XfsContext xfsContext = null;

        // The tree is chosen from the descriptor's object URL prefix, not from the name attribute.
        int treeId = getTreeIdByUrl(importDescriptor.getObjectURL());
        xfsContext = XfsFactory.getInstance().getRoot(treeId);
        int i = 0;
        // i counts how many parent segments already exist and stops at the first missing one; e.g.
        // for parent x/y/z where only x exists, the loop ends with i = 1.
        while (i < context.size()) {
          String n = context.get(i);
          try {
            xfsContext = (XfsContext) xfsContext.getChildAtomicName(transactionHandle, n, false);
            i++;
          } catch (NameNotFoundException nnfEx) {
            break;
          }
        }
        // A missing parent means the object cannot exist yet; Pcd.Create is checked on the deepest
        // existing prefix, which is x in the example above.
        if (i < context.size()) {
          this.updated = false;
          Name existingContextName = context.getPrefix(i);
          String existingContextUrl = this.getPermissionUrlFromName(treeId, existingContextName);
          checkPermission(existingContextUrl, "Pcd.Create");
          // The context is cloned into the transaction cache so the new children are added to the
          // transaction's copy.
          xfsContext = (XfsContext) transactionHandle.cloneAndPutIntoTransactionCache(xfsContext);
          while (i < context.size()) {
            String n = context.get(i);
            // Each created context becomes the parent for the next missing segment, so after the
            // loop xfsContext is the full parent path.
            xfsContext = (XfsContext) xfsContext.createChildAtomicName(transactionHandle, n,
                (byte) 1, "com.sap.portal.pcd.gl.GlContext", new PlAttributes(), // attributes
                Integer.MAX_VALUE, // storageSize
                null, // default acl
                null, // default role acl
                true, // activate
                null); // master ACL option
            i++;
            existingContextName.add(n);
          }
        } else {
          // All parents exist, so whether the target itself exists decides between update and
          // create.
          try {
            this.oldXfsObj = xfsContext.getChildAtomicName(transactionHandle, objectName4Search,
                false);
            this.updated = true;
          } catch (NameNotFoundException nnfEx) {
            this.updated = false;
          }
          if (updated) {
            // Updating an existing object requires Pcd.Write on the descriptor's object URL.
            checkPermission(importDescriptor.getObjectURL(), "Pcd.Write");
            // When importing as a unit or replacing a unit member, the old object is removed from
            // a transaction clone of the parent without notification and marked deleted in the
            // transaction cache; other existing objects stay in place and the child adapter
            // updates them.
            if (this.asUnit || this.oldXfsObj.isPartOfUnit()) {
              //destroy the old unit object: remove from context
              xfsContext = (XfsContext) xfsContext.cloneForTransaction();
              // The child is fetched before destruction so it can still be marked deleted
              // afterwards.
              XfsObject child = 
                xfsContext.getExistingChildAtomicName(transactionHandle, objectName4Search);
              xfsContext.destroySubobject(transactionHandle, new PcdName(objectName4Search), true,
                      NotificationLevel.NO_NOTIFICATION,
                      IXfs.InitiatingMethod.DESTROY, false);
              if (transactionHandle != null && child != null){
                transactionHandle.setDeletedInCache(child);
              }
            }
          } else {
            // A new object cannot be placed under a parent that belongs to a unit.
            if (xfsContext.isPartOfUnit()) {
              throw new PcdXMLException("Cannot import object " + this.objectName
                  + ": parent object already exists and is not a folder.");
            }
            // Creating a new child under an existing parent requires Pcd.Create on that parent.
            String parentContextUrl = getPermissionUrlFromName(treeId, context);
            checkPermission(parentContextUrl, "Pcd.Create");
          }
        }
        // The adapter type is chosen by the element's local name and shares the text data,
        // version, collector and modifier.
        PcdObjectTransportAdapter newContentHandler = PcdTransportAdapterFactory
            .getObjectTransportAdapter(transactionHandle, localName, this.transportDataInput,
                this.importDescriptor, this.textData, this.version, this.unitAttributesCollector,
                this.importModifier);
        newContentHandler.setUpdated(this.updated);
        //PlainFolder
        if ((!(newContentHandler instanceof PcdLinkRefTransportAdapter)) && (!this.asUnit)) {
          ((PcdContextTransportAdapter) newContentHandler).setPlainFolder(true);
        }
        // For new objects the holding context is put into the transaction cache before the child
        // adapter adds to it; for updates the context resolved above is used as is.
        if (!this.updated) {
          xfsContext = (XfsContext) transactionHandle.cloneAndPutIntoTransactionCache(xfsContext);
        }
        newContentHandler.setParentContext(xfsContext);
        // Later SAX events for this element are routed to the new handler.
        this.contentHandlerManager.setNewContentHandler(newContentHandler, localName, atts);
      } catch (NamingException ex) {
        throw new PcdXMLException(ex);
      }
    } else {
      String versionString = atts.getValue(PcdGlTransportManager.VERSION_ATTRIBUTE_TAG);
      // Transport data without a version attribute is treated as version 1.0.
      if (versionString == null) {
        version = PcdTransportVersion.VERSION_1_0;
      } else {
        version = new PcdTransportVersion(versionString);
      }
      Pcd.getInstance().getTrace().info(GlConfiguration.getInstance().getTransportLocation(),
          "Parsing XML structure file, version " + this.version.toString());
    }
  }

  /**
   * @param treeId
   * @param existingContextName
   */
  private String getPermissionUrlFromName(int treeId, Name existingContextName) {
    // Tree 1 gives the name's string form with "pcd:" in front; trees 2 and 3 give only their
    // schema prefix without the name; any other id gives the bare name.
    String existingContextUrl = existingContextName.toString();
    switch (treeId) {
    case 1:
      existingContextUrl = "pcd:" + existingContextUrl;
      break;
    case 2:
      existingContextUrl = PcdPersURLContext.PCDPERS_SCHEMA_PREFIX;
      break;
    case 3:
      existingContextUrl = UcdRootURLContext.UCDROOT_SCHEMA_PREFIX;
      break;
    default:
      break;
    }
    return existingContextUrl;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.torberel.portal.pcd.gl.xml.AbstractContentHandler#endElement(java.lang.String,
   *      java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws PcdXMLException {
    // Only the closing main tag triggers the final steps, which rely on objectName and version set
    // by startElement.
    if (PcdGlTransportManager.MAIN_EXPORT_TAG.equals(localName)) {//final object refresh
      XfsObject obj = null;
      String objectUrl = importDescriptor.getObjectURL();
      int treeId = getTreeIdByUrl(objectUrl);
      TransactionHandle handle = this.transactionHandle;

      try {
        // The object is read from the transaction cache because the import has not been committed.
        obj = XfsFactory.getInstance().getXfsObjectFromTransactionCache(
            handle, treeId, this.objectName);
      } catch (NamingException e) {
        throw new PcdXMLException(
            "PcdGlTransportAdapter.endElement(): could not get object from transaction cache: "
                + this.objectName, e);
      }

      //modify unit attributes of imported object
      ModificationItem[] unitAttributeMods = unitAttributesCollector.getUnitAttributeModifications(
              obj, handle);
      // A null result from the collector means no unit attributes need to change.
      if (unitAttributeMods != null) {
        try {
          obj.modifyUnitAttributes(handle, unitAttributeMods, false);
        } catch (NamingException ex) {
          throw new PcdXMLException(
              "PcdGlTransportAdapter.endElement(): Failed to update unit attributes for object "
                  + this.objectName, ex);
        }
      }

      // For new objects, CHILD_ADDED is registered on the parent with the atomic name as extra
      // info, then NODE_ADDED on the object; failures are traced, not thrown, so the import
      // completes.
      if (!updated) { //send event for 'object changed' to  parent context
        //send event for 'object created'
        XfsObject parentObj = null;
        Object additionalInfo = null;

        PcdName parentName = this.objectName.getParentName();
        additionalInfo = this.objectName.getAtomicName();

        try {
          //send 'context changed' event for parent context
          parentObj = XfsFactory.getInstance().getXfsObjectFromCacheOrTransaction(handle,
              parentName, treeId);
          
          handle.registerEvent(parentObj, XfsOperation.CHILD_ADDED,
              parentObj.getObjectClass(), additionalInfo, null);
          //send 'object created' event for object itself
          if (obj != null) {
            handle.registerEvent(obj, XfsOperation.NODE_ADDED, objectClass, null, null
                /* attributes not used for notification */);
          }
        } catch (NamingException e) {
          PcdGlTransportManager.getTrace().message(
              1,
              PcdGlTransportManager.getTraceLocation(),
              "PcdGlTransportAdapter.endElement(): Failed to register object for notification: "
                  + parentObj, e);
        }

        //notify relevant pers tree events
        if (treeId == 2) {
          try {
            // For the personalization tree the principal id is the part of the object URL after
            // the schema prefix, and every object of that principal is notified.
            String principalId = objectUrl.substring(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX.length());
            PcdPersObjectFactory.getInstance().notifyAllObjectsOfPrincipal(handle, principalId);
          } catch (NamingException ex) {
            PcdGlTransportManager.getTrace().message(1,
                PcdGlTransportManager.getTraceLocation(),
                "PcdGlTransportAdapter.endElement(): Failed to notify: " + this.objectName, ex);
          }
        }
      }
      
      // Moving observers lets listeners of the replaced object keep receiving events from the new
      // one; iteration is synchronized on the set to guard against concurrent changes.
      if (oldXfsObj != null) {
        //the 'Basic Observers' of the previous version are registered
        //at the new object
        Set<IBasicObserver> oldBasicObservers = oldXfsObj.getBasicObservers();

        if (oldBasicObservers != null) {
          synchronized (oldBasicObservers) {
            Iterator<IBasicObserver> it = oldBasicObservers.iterator();

            while (it.hasNext()) {
              IBasicObserver observer = it.next();
              obj.registerBasicObserver(observer);
            }
          }
        }
      }

      //send event for 'reimported'
      handle.registerEvent(obj, XfsOperation.UNIT_REIMPORTED, objectClass, null,
          null /* attributes not used for notification */);

      // Data older than 3.0 with an object of xfs type 3 is cast to a delta link, and a migration
      // is queued on the listener's thread-local list to run when the transport process ends.
      if (this.version.before(PcdTransportVersion.VERSION_3_0) && obj.getXfsType() == 3) {
        //when importing older transport data, a post import operation is registered
        // for a DL to migrate its unit attributes at the end of the import.
        String processId = (String) environment.get("com.sap.portal.transport.transport_process_id");
        if (processId != null) {
          IPostImportOperation operation = new DlUnitAttrMigrationOperation(
              processId, (XfsDeltaLink) obj);
          PcdImportProcessListener.getInstance().addPostImportOperation(operation);
          if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
            PcdGlTransportManager.getTrace().message(
                4, PcdGlTransportManager.getTraceLocation(), this.getClass().getName()
                    + ".endElement: registered DL unit attribute migration operation for object "
                    + obj.getName());
          }
        } else if (PcdGlTransportManager.getTrace().levelIsActive(2, PcdGlTransportManager.getTraceLocation())) {
            PcdGlTransportManager.getTrace().message(
                2, PcdGlTransportManager.getTraceLocation(), this.getClass().getName()
                    + ".endElement: cannot register post import operation for DL unit attribute migration: no process ID set in environment.");
        }
      }
    }
  }

  /**
   * get tree id
   * 
   * @param objectUrl
   * @return
   */
  private int getTreeIdByUrl(String objectUrl) {
    // Tree 1 is the default; the pers prefix is tested before the ucdroot prefix.
    int treeId = 1;
    if (objectUrl.startsWith(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX)) {
      treeId = 2;
    } else if (objectUrl.startsWith(UcdRootURLContext.UCDROOT_SCHEMA_PREFIX)) {
      treeId = 3;
    }
    return treeId;
  }

  /**
   * check permission
   * 
   * @param objectUrl
   * @param pPermission
   * @throws NamingException
   */
  private void checkPermission(String objectUrl, String pPermission) throws NamingException {
    // A separate initial context is built with the content factory so the lookup and permission
    // check run as the caller's principal when one is in the environment, and without a principal
    // otherwise.
    Context initialContext = null;
    PcdGlObject glObjectForPermissionCheck = null;
    Hashtable<Object, Object> env = new Hashtable<Object, Object>();
    env.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
    env.put(Context.OBJECT_FACTORIES, "__IPcdContext__");
    Object securityPrincipal = environment.get(Context.SECURITY_PRINCIPAL);
    if (securityPrincipal != null) {
      env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
    }
    initialContext = new InitialContext(env);
    glObjectForPermissionCheck = (PcdGlObject) initialContext.lookup(objectUrl);
    // A missing permission ends the import step with PermissionControlException carrying the
    // checked URL.
    if (!glObjectForPermissionCheck.hasPermission(pPermission)) {
      throw new PermissionControlException("Import data - Access denied.", objectUrl);
    }
  }
}
