package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsEnumeration;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/** 
 * Transport Adapter implementation for a PcdContext.
 * Used for Serialisation/Deserialisation. 
 */
public class PcdContextTransportAdapter extends PcdObjectTransportAdapter {
	   /** True iff the context/folder to handle is a "plain folder", i.e. not part of a unit.
	   */
	  private boolean plainFolder = false;

	  /**
	   * public constructor for export context adapter
	   * @param transactionHandle the transaction to work in
	   * @param rootObject the root object of the export
	   * @param context the context to export
	   * @throws NamingException 
	   */
	  public PcdContextTransportAdapter(TransactionHandle transactionHandle, XfsObject rootObject, XfsContext context) throws NamingException{
	    super(transactionHandle, rootObject, context);
	    TAG_NAME = PcdGlTransportManager.CONTEXT_TAG;
	  }
	  
	  /**
	   * public constructor for the import context adapter
	   * @param transactionHandle the transaction to work in
	   * @param aDataInput the data accessibility needed for real data
	   * @param aImportDescriptor the descriptor of the import
	   */
	  public PcdContextTransportAdapter(TransactionHandle transactionHandle, ITransportDataInput aDataInput, IImportDescriptor aImportDescriptor, PcdTransportTextData aTextData, PcdTransportVersion aVersion, UnitAttributesCollector aUnitAttributesCollector, IImportModifier importModifier){
		super(transactionHandle, aDataInput, aImportDescriptor, aTextData, aVersion, aUnitAttributesCollector, importModifier);
	  	TAG_NAME = PcdGlTransportManager.CONTEXT_TAG;	
	  }
	  
	  /** Serializes the child objects of the context into the XML structure and the 
	   * data stream, if the context is part of a unit.
	   * @see PcdObjectTransportAdapter#serializeContent(ISimpleXMLSerializer, PcdTransportData, PcdTransportTextData)
	   */
	  protected void serializeContent(ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties) throws NamingException {
	    // Child objects are written only for folders inside a unit; a plain folder exports only
	    // itself.
	    if (pcdObject.isPartOfUnit()) {
	      XfsContext context = (XfsContext)pcdObject;
	      XfsEnumeration subObjects = context.list(null, false);
	      while (subObjects.hasMoreElements()) {
	        NameClassPair nextSubobject = (NameClassPair)subObjects.nextElement();
	        String nextName = nextSubobject.getName();
	        XfsObject foundObject = context.getChildAtomicName(null, nextName, false);
	        PcdObjectTransportAdapter transportAdapter = PcdTransportAdapterFactory.getObjectTransportAdapter(transactionHandle, environment, rootObject, foundObject );
	        transportAdapter.serialize(structure, binaryData, textProperties);
	      }
	    }
	  }

	  
	  /** creates the folder into which the content of the context
	   * has to be imported (default implementation for pcd folders, when required
	   * for specific pcd oject types, this method may be overwitten.
	   */
	  protected void createPcdObject() throws NamingException{
	    // The object is created with the delta-link attribute array gathered during import. The
	    // delta-link state is then set in a separate step after creation.
	    pcdObject = parentContext.createChildAndNotifyAtomicName(transactionHandle, 
		    										  atomicName, (byte)1, objectClass, getPlAttributesArray(), Integer.MAX_VALUE,
		    										  null, null, false, null, false);
	    pcdObject.transportSetDeltaLinkState(transactionHandle, getDeltaLinkStateForPersistence());
	  }

	  
  	/** 
  	 * Initial Process for importing. <br/>
  	 * For the modification and plus folders, sets {@link #pcdObject} to the already existing object. 
  	 * Handles {@link #plainFolder}s.
  	 * @see PcdObjectTransportAdapter#initPcdObject()
  	 */
    protected void initPcdObject() throws NamingException{
      // Case 1: PlainFolder: may already exist. If yes, retrieve.
      if (isPlainFolder()) {
	      try {
		      // A plain folder may already exist. If it does, only the type-0 attributes are
		      // applied to it; if the lookup throws NameNotFoundException, the folder is created
		      // instead.
		      pcdObject = parentContext.getChildAtomicName(transactionHandle, atomicName, false);
		      PlAttributes[] plAttrsArray = getPlAttributesArray();
		      PlAttributes newAttrs = null;
		      if (	plAttrsArray != null &&
		      			((newAttrs = plAttrsArray[0]) != null) &&
		      			newAttrs.size() > 0) {
			      	// Overwrite and update modes replace matching IDs; attributes that exist but
			      	// are not imported are left in place.
			      	if (isOverwriteOrUpdateMode()) {
			      		// overwrite or update mode: Attributes are overwritten or added (but not deleted)
			      		ModificationItem[] modItems = new ModificationItem[newAttrs.size()];
				      	int i = 0;
				      	NamingEnumeration newAttrsEnum = newAttrs.getAll();
				      	while (newAttrsEnum.hasMoreElements()) {
				      		IPcdAttribute newAttr = (IPcdAttribute) newAttrsEnum.nextElement();
				      		if (PcdAttributeValueType.TEXT.equals(newAttr.getType())) {
				      			// text attribute: merge the locale-text-pairs of the imported attribute into the existing one.
				      			Attribute originalAttribute = pcdObject.getAttributesDL(0).get(newAttr.getID());
				      			IPcdAttribute mergedAttribute = null;
				      			if (originalAttribute != null) {
				      				IPcdAttribute originalPlAttribute = (IPcdAttribute) originalAttribute;
				      				// A read-only attribute is cloned before merging so that its
				      				// locale texts can be changed.
				      				if (originalPlAttribute.isReadOnly()) {
				      					mergedAttribute = (IPcdAttribute) originalPlAttribute.clone();
				      				} else {
				      					mergedAttribute = originalPlAttribute;
				      				}
					      			mergedAttribute.setTextType(newAttr.getTextType());
			      					NamingEnumeration attributeEnum = newAttr.getAll();
			      					while(attributeEnum.hasMoreElements())
			      					{
			      						PlLocaleTextPair localeTextPair = (PlLocaleTextPair) attributeEnum.nextElement();
			      						// Imported locale texts override the existing ones for the
			      						// same locale, and the other locales are kept.
			      						mergedAttribute.set(localeTextPair.getLocale(), localeTextPair.getText());
			      					}
				      			}
				      			else
				      			{
				      				mergedAttribute = newAttr;
				      			}
				      			modItems[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
				      					mergedAttribute);
				      		}
				      		else {
					      		// OVERWRITE
					      		modItems[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,newAttr);
				      		}
					      	// i stays aligned with modItems because exactly one item is filled per
					      	// imported attribute.
					      	i++;
				      	}
				      	pcdObject.modifyAttributes(transactionHandle, modItems, false);
			      	}
			      	else {
			      		// add mode: Only add attributes that no attribute with the same ID element in the existing collection
			      		IPcdAttributes existingAttrs = pcdObject.getAttributes(transactionHandle, true);
			      		Set<String> existingAttrsIds = new HashSet<>();
			      		if (existingAttrs != null) {
				      		NamingEnumeration<String> ne = existingAttrs.getIDs();
				      		while (ne.hasMore()) {
				      			String nextAttrId = ne.next();
				      			existingAttrsIds.add(nextAttrId);
				      		}
			      		}
			      		List<ModificationItem> modItemList = new ArrayList<>();
				      	NamingEnumeration<Attribute> newAttrsEnum = newAttrs.getAll();
				      	while (newAttrsEnum.hasMoreElements()) {
				      		Attribute attr = newAttrsEnum.nextElement();
				      		// In add mode, IDs that already exist are skipped, so existing values
				      		// are never changed.
				      		if (existingAttrsIds.contains(attr.getID()) == false) {
				      			modItemList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));
				      		}
				      	}
				      	pcdObject.modifyAttributes(transactionHandle, 
				      			modItemList.toArray(new ModificationItem[modItemList.size()]), false);
				    }
		      }
	      }
	      catch (NameNotFoundException nnfEx) {
	      	// not found: create it.
	      	createPcdObject();
	      }
      }
      else {
	      // These delta-link folders must already exist under the parent. They are modified in
	      // place instead of being created.
	      if (atomicName.equals("com.sap.portal.pcd.gl.xfs.dl.Modif") || atomicName.equals("com.sap.portal.pcd.gl.xfs.dl.Plus") ) {
		      pcdObject = parentContext.getChildAtomicName(transactionHandle, atomicName, false);
		      pcdObject.transportModifyAttributes(transactionHandle, getModificationItemArray(), getDeltaLinkStateForPersistence());
	      }
	      else {
	      	createPcdObject();
	      }
      }
      // The object is cached in every branch, including the create fallbacks.
      putObjectIntoTransactionHandleCache();
    }
    
    /**
     * Returns the {@link #plainFolder}
     * @return the {@link #plainFolder}
     */
    public boolean isPlainFolder() {
		return plainFolder;
	}

    /**
     * Sets the {@link #plainFolder} member.
     * @param isPlainFolder
     */
	public void setPlainFolder(boolean isPlainFolder) {
		this.plainFolder = isPlainFolder;
	}

	/** 
	 * Applies the attribute updates of the import modifier when the content handler ends. 
	 * @see AbstractContentHandler#endContentHandler(String, String, String)
	 */
  public void endContentHandler(String namespaceURI, String localName, String qName) throws PcdXMLException{
  	super.endContentHandler(namespaceURI, localName, qName);
    // Dynamic attribute generation through importModifier-Interface.
  	try {
  			IPcdAttributes[] pcdAttrs = getPlAttributesArray();
  			if (pcdAttrs != null && importModifier != null) {
  				// The modifier receives all delta-link sets after the base handling in
  				// super.endContentHandler. Its per-type changes are then applied together with the
  				// persisted delta-link state.
  				List<ModificationItem>[] modItemsCol = importModifier.updateAttributes(pcdAttrs, nameInNamespaceString, null);
  				ModificationItem[][] modItems = getModificationItemArray(modItemsCol);
  				pcdObject.transportModifyAttributes(transactionHandle, modItems, getDeltaLinkStateForPersistence());
  			}
  	}
  	catch (NamingException e) {
  		throw new PcdXMLException(this + ".endElement(): failed to save attribute or rebuild virtal tree for object " + nameInNamespaceString, e);
  	}
  }


}
