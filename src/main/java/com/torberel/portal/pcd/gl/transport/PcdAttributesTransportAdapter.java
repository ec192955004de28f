package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.AbstractContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.migration.AttributeValueMigration;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.ITransportDataInput;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.xml.sax.Attributes;

/**
 * Transport adapter for a NodeAttributes Object.
 * Used for transport-serialization <br/>
 * Used for transport-deserialization <br/>
 * Supports multiple DeltaLink-types. 
 */
public class PcdAttributesTransportAdapter extends AbstractContentHandler implements ISimpleContentHandler {
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// fields
	// 
	////////////////////////////////////////////////////////////////////////////////

	// Array of plAttributes (used for unit-attributes and node-attributes). 
	// The index corresponds to the "DeltaLinkType". 
	private PlAttributes[] plAttrsArray;
	
	// the current attribute, that is to serialize/externalize in a sub-adapter.
	private PlAttribute currentAttribute = null;
	
	// the current DeltaLinkType-value of currentAttribute.
	private int currentDlType = 0;
	
	// Special field for handling the delta-link-state-attribute of older versions
	private PlAttribute deltaLinkStateAttr = null;
	
	/**
	 * Flag for indicating if a set of unit-attributes is to be read from the xml, or just a (DeltaLink-changing) set of node-attributes. 
	 * This flag is set (to true), if the element {@link PcdGlTransportManager#ASUNIT_ATTRIBUTE_TAG} is found (with a value of true) in the xml 
	 * document. It is used for ensuring that all attributes in the unit-xml-section representing unit-attributes are only unit-attributes
	 * (not enforced reversely).
	 */
	private boolean asUnitAttributes = false;
	
	/**
	 * Collector for updating the unit-attributes.
	 */
	private UnitAttributesCollector unitAttributesCollector = null;
	
	//////////////////////////////////////////////////////////////////////////////////
	// from the abstract factory
	//////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * the version of the corresponding xml-document.
	 * used only for deserialization. 
	 */
	protected PcdTransportVersion version;
		
	/**
	 * the transaction-handle for accessing the PCD-database. 
	 * @see #serialize(ISimpleXMLSerializer, PcdTransportData, PcdTransportTextData)
	 */
	protected TransactionHandle transactionHandle;
	
	//////////////////////////////////////////////////////////////////////////////////
	// other fields
	//////////////////////////////////////////////////////////////////////////////////

	/** 
	 * the unit root object (PcdContext or PcdDocument).
	 */
	private XfsObject unit;

	/**
	 * the node (PcdContext or PcdDocument) to that the attributes belongs.
	 * Note: The unit-attributes belong the home-node of this unit.
	 */
	private XfsObject xfsObject;

	/**
	 * the transportDataInput for accessing the binary-data.
	 */
	private ITransportDataInput transportDataInput;

	/**
	 * the text-properties.
	 */
	private PcdTransportTextData textData;
	
	/**
	 * Separator between an attribute name and its suffix. <br/> 
	 */
	public static final String SEP = "-";
	
	public static final String MODIF_SUFFIX = "-com.sap.portal.pcd.gl.xfs.modif";
	
	/**
	 * In the delta-link-case of documents before version 2.0, removed attributes carry this suffix.
	 */
	public static final String DL_MODIF_REMOVE_SUFFIX = "-com.sap.portal.pcd.gl.xfs.modif.remove";
	
	/**
	 * In the delta-link-case of documents before version 2.0, added attributes carry this suffix.
	 */
	public static final String DL_MODIF_ADD_SUFFIX = "-com.sap.portal.pcd.gl.xfs.modif.add";

	/**
	 * In the delta-link-case of documents before version 2.0, replaced attributes carry this suffix.
	 */
	public static final String DL_MODIF_REPLACE_SUFFIX = "-com.sap.portal.pcd.gl.xfs.modif.replace";

	/**
	 * ID of the delta-link-state attribute in documents before version 2.0.
	 */
	public static final String DLSTATE_ATTRIBUTE_ID = "com.sap.portal.pcd.gl.DeltaLinkState";

	/**
	  * private constructor, creates the attributes array
	  */
	 private PcdAttributesTransportAdapter(){
	 	super();
	 	// There is one slot per delta-link type, 0 to 2, which matches the export loop over
	 	// getAttributesDL(0..2).
	 	plAttrsArray = new PlAttributes[3];
	 }

	 /**
	   * public constructor for import - all parameters necessary (has package or public visibility.)
	   * @param aDataInput the data accessibility needed for real data
	   */
	 public PcdAttributesTransportAdapter(ITransportDataInput aDataInput, PcdTransportTextData aTextData, PcdTransportVersion aVersion, UnitAttributesCollector aUnitAttributesCollector){
	 	this();
	 	transportDataInput = aDataInput;
	 	textData = aTextData;
		version = aVersion;
		unitAttributesCollector = aUnitAttributesCollector;
	 }

	/**
	 * public constructor for export - all parameters necessary
	 * @param transactionHandle the transaction here to work in
	 * @param unitRoot the root object of the unit
	 * @param xfsObject the PCD data to work with
	 */
	public PcdAttributesTransportAdapter(TransactionHandle transactionHandle, XfsObject unitRoot, XfsObject xfsObject) {
		this();
		this.transactionHandle = transactionHandle;
		this.unit = unitRoot;
		this.xfsObject = xfsObject;
		// Export reads all three delta-link attribute sets up front; serialize writes only the
		// non-empty ones.
		for (int i=0; i < 3; i++) {
			plAttrsArray[i] = this.xfsObject.getAttributesDL(i);
		}
	}
	

	/** 
	* Serialization/Export to an OutputStream
	 */
	public void serialize(ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties) throws NamingException {
		PlAttributes plAttrs = null;

		PcdXmlAttributes xmlAttributes = new PcdXmlAttributes();
		// Only a unit's home node writes the unit attributes. They go out as their own section
		// with DeltaLinkType 0 and AsUnit true, ahead of the per-type sections.
		if (!xfsObject.isInnerPartOfUnit())
		{
			// Unit-Attributes are exported with DeltaLinkType=0 and AsUnit=true. 
			plAttrs = xfsObject.getUnitAttributes(transactionHandle, true);
			xmlAttributes.addAttribute(PcdGlTransportManager.DLTYPE_ATTRIBUTE_TAG, Integer.toString(0));
			xmlAttributes.addAttribute(PcdGlTransportManager.ASUNIT_ATTRIBUTE_TAG, Boolean.TRUE.toString());
			serializeSingleAttributes(structure, binaryData, textProperties, plAttrs, xmlAttributes, 0);
			// The XML attribute holder is reused, so it is cleared before the next section to stop
			// AsUnit leaking into the node sections.
			xmlAttributes.clear();
		}

		for (int i=0; i < plAttrsArray.length; i++) {
			plAttrs = plAttrsArray[i];
			if (plAttrs != null && plAttrs.size() > 0) {
				xmlAttributes.addAttribute(PcdGlTransportManager.DLTYPE_ATTRIBUTE_TAG, Integer.toString(i));
				serializeSingleAttributes(structure, binaryData, textProperties, plAttrs, xmlAttributes, i);
				xmlAttributes.clear();
			}
		}
	}

	/** 
	 * Serialization のSupport-Method. 
	 * @see #serialize
	 */
	private void serializeSingleAttributes(ISimpleXMLSerializer structure, PcdTransportData binaryData, 
			PcdTransportTextData textProperties, PlAttributes plAttrs, PcdXmlAttributes xmlAttributes, int dlType) 
				throws PcdXMLException, NamingException {
		structure.startElement(PcdGlTransportManager.ATTRIBUTES_TAG, xmlAttributes);

		NamingEnumeration<String> allAttributeIds = plAttrs.getIDs();
		// Sorting by ID gives the same element order on every export of unchanged data.
		SortedSet<String> sortedAttrIdSet = new TreeSet<>();
			while (allAttributeIds.hasMore()) {
				sortedAttrIdSet.add(allAttributeIds.next());
			}
			for (Iterator<String> it = sortedAttrIdSet.iterator(); it.hasNext();) {
				String attrId = it.next();

				PlAttribute nextAttribute = (PlAttribute) plAttrs.get(attrId);
				// Each attribute is written by its own sub-adapter, using the same delta-link type
				// as the surrounding section.
				PcdAttributeTransportAdapter adapter = new PcdAttributeTransportAdapter(transactionHandle, nextAttribute, dlType, unit, xfsObject);
				adapter.serialize(structure, binaryData, textProperties);
			}

		structure.endElement(PcdGlTransportManager.ATTRIBUTES_TAG);
	}

	/**
	 * Starts reading an attributes section during import. 
	 */
	public void startContentHandler(String namespaceURI, String localName, String qName, Attributes atts) throws PcdXMLException{
		if (localName.equals(PcdGlTransportManager.ATTRIBUTES_TAG)) {
			
			// get AsUnit Flag, if version >= 3.0.
			if (version.before(PcdTransportVersion.VERSION_3_0) == false) {
				String asUnitString = atts.getValue(PcdGlTransportManager.ASUNIT_ATTRIBUTE_TAG);
				// If AsUnit is absent, the section is read as node attributes. Any value other
				// than "true" (ignoring case) also reads as false.
				asUnitAttributes = (asUnitString != null) ? Boolean.valueOf(asUnitString).booleanValue() : false;
			}
			
			// for version >= 2.0: get DLType-Flag.
			if (version.before(PcdTransportVersion.VERSION_2_0) == false) {
				String dlTypeString = atts.getValue(PcdGlTransportManager.DLTYPE_ATTRIBUTE_TAG);
				try {
					// A missing DLType attribute gives null, and parseInt(null) throws
					// NumberFormatException, so an absent value is reported as a bad delta-link
					// type.
					currentDlType = Integer.parseInt(dlTypeString);
				}
				catch (NumberFormatException nfEx) {
					throw new PcdXMLException("Invalid XML format: bad delta-link type " + dlTypeString, nfEx);
				}
				// Only the upper bound is checked here, so a negative type is not rejected. A
				// value of 3 passes this check, but the array built in the private constructor has
				// only indices 0 to 2.
				if (currentDlType > 3) {
					throw new PcdXMLException("Invalid XML format: delta-link type " + dlTypeString + " exceeds maximum " + 3);
				}
				// This starts a fresh collection for this delta-link type, so any attributes
				// already collected under the same type in this adapter are discarded.
				plAttrsArray[currentDlType] = new PlAttributes();
			}
		}
		else {
			PcdGlTransportManager.getTrace().warning(PcdGlTransportManager.getTraceLocation(), "Illegal call of PcdAttributesTransportAdapter.startContentHandler(): localName is " + localName );
		}
	}


	/**
	 * Sub-Method for creating an invoke subhandler for creating a single attribute during import.
	 * This Method is invoked every time, when a tag "attribute" is started.
	 * @see #endElement(String, String, String)
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws PcdXMLException{
		if (localName.equals(PcdGlTransportManager.ATTRIBUTE_TAG)) {
			String attributeName = null;
			try {
				// retrieve attribute-properties from the xml-document.
				attributeName = atts.getValue(PcdGlTransportManager.NAME_ATTRIBUTE_TAG);
				String attributeType = atts.getValue(PcdGlTransportManager.TYPE_ATTRIBUTE_TAG);
				// A missing isOrdered value parses as false.
				boolean isOrdered = Boolean.valueOf(atts.getValue(PcdGlTransportManager.ISORDERED_ATTRIBUTE_TAG)).booleanValue();
				PcdAttributeValueType pcdAttributeType = PcdAttributeValueType.getTypeByName(attributeType);
				String storage = atts.getValue(PcdGlTransportManager.STORAGE_ATTRIBUTE_TAG);
				String inheritance = atts.getValue(PcdGlTransportManager.INHERITANCE_ATTRIBUTE_TAG);
				
				// adjust for older xml-versions.
				if (version.before(PcdTransportVersion.VERSION_2_0)) {
					// Before 2.0 the delta-link type is encoded in a name suffix instead of a
					// section attribute, so it is reset for every attribute. For example,
					// "x-com.sap.portal.pcd.gl.xfs.modif.add" becomes "x" with type 1.
					currentDlType = 0;
					if (attributeName.endsWith(DL_MODIF_ADD_SUFFIX)) {
						currentDlType = 1;  // type=add
						attributeName = attributeName.substring(0, attributeName.length()-DL_MODIF_ADD_SUFFIX.length());
					}
					else if (attributeName.endsWith(DL_MODIF_REMOVE_SUFFIX)) {
						currentDlType = 2;  // type=remove
						attributeName = attributeName.substring(0, attributeName.length()-DL_MODIF_REMOVE_SUFFIX.length());
					}
					else if (attributeName.endsWith(DL_MODIF_REPLACE_SUFFIX)) {
						// A replace suffix maps to the same type 0 as an unsuffixed name; only the
						// suffix is stripped.
						currentDlType = 0; // type=replace
						attributeName = attributeName.substring(0, attributeName.length()-DL_MODIF_REPLACE_SUFFIX.length());
					}
					
					// Before 2.0 these timestamp attributes are forced to DATE, whatever type name
					// the XML declares.
					if (attributeName.equals("com.sap.portal.pcd.gl.CreatedAt") || attributeName.equals("com.sap.portal.pcd.gl.LastChangedAt")) {
						pcdAttributeType = PcdAttributeValueType.DATE;
					}
				}
				
				// create the attribute-object.
				currentAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(
						attributeName, isOrdered, false, pcdAttributeType.getValue(), inheritance, storage);
				// invoke subhandler for the created attribute.
				PcdAttributeTransportAdapter newContentHandler = new PcdAttributeTransportAdapter(currentAttribute, transportDataInput, textData, version);
				// Reading of this attribute's content is handed to the sub-handler. The attribute
				// comes back to this adapter in endElement, where it is filed under currentDlType.
				contentHandlerManager.setNewContentHandler(newContentHandler, PcdGlTransportManager.ATTRIBUTE_TAG, atts);
			} catch (NamingException e) {
				throw new PcdXMLException("Failed to store attribute " + attributeName, e);
			}
		}
	}
	
	/**
	 * Closes the subhandler for importing a single attribute.
	 * Method invoked every time the tag {@link PcdGlTransportManager#ATTRIBUTE_TAG} is closed. <br/>
	 * Takes the current attribute and puts it into the unit attributes or into the array. 
	 * @see #startElement(String, String, String, Attributes)
	 * @see #startContentHandler(String, String, String, Attributes)
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws PcdXMLException{
		if (localName.equals(PcdGlTransportManager.ATTRIBUTE_TAG)) {
			
			try {
				// Migration can replace currentAttribute with a new object, so it has to run
				// before the attribute is filed anywhere below.
				migrateAttributeValues();
			}
			catch (NamingException e) {
				throw new PcdXMLException("Attribute value migration failed.", e);
			}
			
			if (asUnitAttributes) {
				boolean isUnitAttribute = false;
				// The collector both accepts the attribute and reports whether it is a unit
				// attribute. In a unit section, a rejected attribute aborts the import.
				isUnitAttribute = unitAttributesCollector.putToUnitAttributes(currentAttribute); 
				if (!isUnitAttribute) {
					throw new PcdXMLException("Invalid XML file: non-unit attribute occured in unit attribute section: " + currentAttribute);
				}
			}
			else {				
				boolean addToContextAttributes = true;
				if (version.before(PcdTransportVersion.VERSION_2_0)) {
					// fill context-attributes and handle deltalink-state for version < 2.0:
					// Add attribute to context attributes unless it is one of the PL-attributes.
					addToContextAttributes = !(currentAttribute.getID().startsWith("com.sap.portal.pcd.gl.pl."));
					
					// handle deltalink-state for old version:
					if (currentAttribute.getID().equals(DLSTATE_ATTRIBUTE_ID)) {
						deltaLinkStateAttr = currentAttribute;	
					}
				}
				if (version.before(PcdTransportVersion.VERSION_3_1)) {
					// handle unit-attributes for version < 3.1:
					// Add attribute to context attributes unless it is one of the unit-attributes.
					addToContextAttributes = !unitAttributesCollector.putToUnitAttributes(currentAttribute) && addToContextAttributes;
				}
				
				// fill in non-unit technical attributes:
				addToContextAttributes = addToContextAttributes || isMaintainNonUnitTechnicalAttribute(currentAttribute.getID());
					
				if (addToContextAttributes) {
					// The array slot is created lazily here because versions before 2.0 never pass
					// through startContentHandler's allocation.
					if (plAttrsArray[currentDlType] == null) {
						plAttrsArray[currentDlType] = new PlAttributes();
					}
					plAttrsArray[currentDlType].put(currentAttribute);
				}
			}
			// This clears the attribute so that migration is a no-op if endElement runs without a
			// matching startElement.
			currentAttribute = null;
		}
	}
	
	/**
	 * returns true, if maintaining non-unit technical attributes is configured and the given attribute-ID
	 * is one of "createdat", "createdby", "lastchangedat" and "lastchangedby".
	 */
	private boolean isMaintainNonUnitTechnicalAttribute(String attrId) {
		return GlConfiguration.getInstance().isMaintainNonUnitTechnicalAttributes() && 
				("com.sap.portal.pcd.gl.CreatedAt".equals(attrId) || 
					"com.sap.portal.pcd.gl.CreatedBy".equals(attrId) ||
					"com.sap.portal.pcd.gl.LastChangedAt".equals(attrId) ||
					"com.sap.portal.pcd.gl.LastChangedBy".equals(attrId));
	}

	
	/**
	 * Finishes an attributes section; for documents before version 3.1 the collected unit attributes are updated.
	 * This is an AbstractContentHandler-method.
	 * @see AbstractContentHandler#endContentHandler(String, String, String)
	 */
	public void endContentHandler(String namespaceURI, String localName, String qName) throws PcdXMLException {
		if (localName.equals(PcdGlTransportManager.ATTRIBUTES_TAG)) {
			// process last changed unit attributes when importing a prior version document 
			if (version.before(PcdTransportVersion.VERSION_3_1)) {
				try {
					// Only documents older than 3.1 feed the collector during endElement, so only
					// those need this flush.
					unitAttributesCollector.update();
				} catch (NamingException e) {
					throw new PcdXMLException("Failed to update last changed unit attributes", e);
				}
			}
		}
		else {
			PcdGlTransportManager.getTrace().warning(PcdGlTransportManager.getTraceLocation(), "Illegal call of PcdAttributesTransportAdapter.endContentHandler(): localName is " + localName );
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// additional methods not specified in the interface
	////////////////////////////////////////////////////////////////////////////////////////////////////////

	public PlAttributes[] getPlAttributesArray() {
		return plAttrsArray;
	}

	/**
	 * Returns the deltaLinkStateAttr as read from a version <2.0-xml-file.
	 * @return deltaLinkStateAttr.
	 */
	public PlAttribute getDeltaLinkStateAttr() {
		return deltaLinkStateAttr;
	}
	
	/**
	 * Performs attribute value migration (if necessary) on importing the corresponding data.
	 * According to the source version and the attribute-ID a new attribute with migrated values is created.
	 * The values are migrated based on the {@link AttributeValueMigration#convertValue(String, boolean, String, Object)} method.
	 */
	private void migrateAttributeValues() throws NamingException {
		if (currentAttribute != null) {
			// migration required only if attribute value migration version is defined
			String attrValueMigrationVersion = version.toAttributeValueMigrationVersion();
			String attributeId = currentAttribute.getID();
			PcdAttributeValueType oldValueType = currentAttribute.getAttributeValueType();
			
			// Only IDs listed for the document's migration version are rebuilt; all others keep
			// the imported object.
			if (AttributeValueMigration.getAttributeIds(attrValueMigrationVersion, true).contains(attributeId)) {
				PlAttribute migratedAttribute = null;
				PcdAttributeValueType newAttributeValueType = AttributeValueMigration.getNewValueType(attrValueMigrationVersion, true, attributeId);
				// A null new type means the values change but the type stays the same.
				if (newAttributeValueType == null) {
					newAttributeValueType = oldValueType;
				}
				migratedAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				    attributeId,
				    currentAttribute.isOrdered(),
				    false,
				    newAttributeValueType.getValue(),
				    currentAttribute.getInheritanceTypeInt(),
				    currentAttribute.getStorageType().getValue(),
				    currentAttribute.size());
				NamingEnumeration ne = currentAttribute.getAll();
				while (ne.hasMore()) {
					Object oldValue = ne.next();
					Object newValue = null;
					if (AttributeValueMigration.isToBeConverted(attrValueMigrationVersion, true, attributeId, oldValue)) {
						newValue = AttributeValueMigration.convertValue(attrValueMigrationVersion, true, attributeId, oldValue);
					}
					// Values that need no conversion, or that convert to null, are copied
					// unchanged.
					if (newValue == null) {
						newValue = oldValue;
					}
					migratedAttribute.add(newValue);
				}
				// The message is built only when debug tracing is on, and it is not written out
				// here.
				if (PcdGlTransportManager.isDebug()) {
					StringBuffer sb = new StringBuffer(200);
					sb.append("Performing attribute value migration with source-version ").append(attrValueMigrationVersion)
						.append(" for attribute ").append(attributeId).append(": ");
					sb.append("old attribute=").append(currentAttribute);
					sb.append("; migrated attribute=").append(migratedAttribute);
				}
				currentAttribute = migratedAttribute;
			}
		}
	}
}
