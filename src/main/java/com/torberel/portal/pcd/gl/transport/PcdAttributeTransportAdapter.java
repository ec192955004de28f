/*
 * Converts one PCD attribute to XML and back for transport. On export, the constructor taking a
 * transaction handle supplies the attribute and its context, and serialize writes one attribute
 * element carrying name, type, ordering, inheritance and storage, with one child value element per
 * value. Text values go to the text data and binary values to the binary data, and the XML keeps
 * only keys or references to them. On import, the other constructor supplies the data sources, and
 * startElement is called once per value element to parse it by type and add it to the wrapped
 * attribute. Both constructors first run the protected one so the configuration flags are set.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.ILocaleTextPair;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdAttributeValueUtil;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.internal.ITextResource;
import com.torberel.portal.pcd.gl.util.PcdUniqueId;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xml.AbstractContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleContentHandler;
import com.torberel.portal.pcd.gl.xml.ISimpleXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXMLException;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.TransportDataEntry;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.xml.sax.Attributes;

/**
 * <p>Wraps an IAttribute object for export/import into/from an XML stream.
 */
public class PcdAttributeTransportAdapter extends AbstractContentHandler 
    implements ISimpleContentHandler {

    /**
     * Indicator, that author attributes should be replaced by an anonymous value on export
     */
    private boolean isAnonymousAuthors = false;
    
    /**
     * Anonymous values by the IDs of the author attributes that should be replaced.
     */
    private Hashtable authorAttributesTable;

    
    /**
     * Set only by the import constructor; startElement uses it to resolve binary value references,
     * so it stays null on export instances.
     */
    private ITransportDataInput transportDataInput;

	/**
	 * Import-side text resources, looked up by the resource key found on a text value element.
	 */
	private PcdTransportTextData textData;

	// Data for export
	private XfsObject unit;

    /**
     * Passed into the text resource name and into each putText call, so texts are filed per
     * delta-link type.
     */
    private int dlType;

    private XfsObject xfsObject;

    /**
     * The source of values on export and the target that startElement fills on import.
     */
    private PlAttribute attribute;
    
    /**
     * Defaults to true but is always overwritten from the configuration in the protected
     * constructor.
     */
    private boolean trimDoubleValues = true;

    /**
     * Reads the anonymization and double trimming settings from the configuration.
     */
    protected PcdAttributeTransportAdapter() {
        // The configuration is read when each adapter is created, so every instance carries its
        // own copy of these three settings.
        GlConfiguration config = GlConfiguration.getInstance();
        this.isAnonymousAuthors = config.makeOwnersAnonymous();
        this.authorAttributesTable = config.getAuthorAttributes();
        this.trimDoubleValues = config.isImportTrimDouble();
    }

    /**
     * Creates a new attribute adapter that wraps an
     * IAttribute object for export.
     * @param transactionHandle the transaction handle
     * @param anAttribute the attribute object
     * @param aDlType the delta link type
     * @param aUnit the unit the attribute belongs to
     * @param anXfsObject the node the attribute belongs to
     */
    public PcdAttributeTransportAdapter(TransactionHandle transactionHandle, 
    		PlAttribute anAttribute, int aDlType, XfsObject aUnit, XfsObject anXfsObject) {
    	// Chained first so the anonymization and trimming flags are in place before the export
    	// fields are assigned.
    	this();        
        this.attribute = anAttribute;        
        this.dlType = aDlType;
        this.unit = aUnit;
        this.xfsObject = anXfsObject;
        // The import constructor leaves this unset.
        this.transactionHandle = transactionHandle;
    }
    
    /**
     * Assigned only by the import constructor.
     */
    protected PcdTransportVersion version;
    /**
     * Creates a new attribute adapter that wraps an
     * IAttribute object for import.
     * @param anAttribute the attribute object
     * @param aDataInput the input for binary attribute values
     * @param aTextData the text resource data
     * @param aVersion the version of the transport format that should be used
     */
	public PcdAttributeTransportAdapter(PlAttribute anAttribute, ITransportDataInput aDataInput, PcdTransportTextData aTextData, PcdTransportVersion aVersion) {
		this();
        this.attribute = anAttribute; 
        this.transportDataInput = aDataInput;
		this.textData = aTextData;
        this.version = aVersion;
	}
	
	protected TransactionHandle transactionHandle;
	
	
	/**
	 * Serialize the element with the serializer 
	 * in a way it can be recreated from the data in 
	 * the textProperties and binaryData
	 * @param structure the serializer
	 * @param binaryData the data object for binary data
	 * @param textProperties the data object for text data
	 * @throws NamingException
	 */
	public void serialize(ISimpleXMLSerializer structure, 
		PcdTransportData binaryData, PcdTransportTextData textProperties)
		throws NamingException {
		
		// Attributes that are not persistable, or whose IDs carry either reserved prefix, produce
		// no output at all, not even an empty element.
		if (attribute.getPersistable()
		    && !attribute.getID().startsWith("com.sap.portal.pcd.gl.pl.")
            && !attribute.getID().startsWith("com.sap.portal.pcd.unit..transport.mf.")) {
            String attributeName = this.attribute.getID();
            PcdXmlAttributes attributes = new PcdXmlAttributes();
            attributes.addAttribute(PcdGlTransportManager.NAME_ATTRIBUTE_TAG, attributeName);
            String attributeTypeName = this.attribute.getType().getName();
            attributes.addAttribute(PcdGlTransportManager.TYPE_ATTRIBUTE_TAG, attributeTypeName);
            // Written as the string "true" or "false".
            boolean isOrdered = this.attribute.isOrdered();
            attributes.addAttribute(PcdGlTransportManager.ISORDERED_ATTRIBUTE_TAG, String.valueOf(isOrdered));
    		String inheritance = attribute.getInheritance();
            attributes.addAttribute(PcdGlTransportManager.INHERITANCE_ATTRIBUTE_TAG, inheritance);
            String storage = attribute.getStorage();
            attributes.addAttribute(PcdGlTransportManager.STORAGE_ATTRIBUTE_TAG, storage);

            // Value elements are emitted between start and end, so they become children of this
            // attribute element.
            structure.startElement(PcdGlTransportManager.ATTRIBUTE_TAG, attributes);
    		this.serializeValues(structure, binaryData, textProperties);
    		structure.endElement(PcdGlTransportManager.ATTRIBUTE_TAG);
        }
	}
	
	private void serializeValues(ISimpleXMLSerializer structure, PcdTransportData binaryData, PcdTransportTextData textProperties)
			throws NamingException {
		NamingEnumeration iter = null;
		// Binary streams get no enumeration; their branch below walks by index with size(), so
		// iter stays null for them.
		if (! this.attribute.getType().equals(PcdAttributeValueType.BINARY_STREAM)) {
		    // Ordered attributes keep their stored order, and so do text attributes, whose values
		    // are locale/text pairs that go to the text data rather than into a sorted value list.
		    if (this.attribute.isOrdered() || this.attribute.getType().equals(PcdAttributeValueType.TEXT)) {
		        iter = this.attribute.getAll();
		    } else {
		        // Unordered values are sorted so the output order does not depend on storage
		        // order: Comparable values use compareTo, for example Integers 10 and 2 come out
		        // as 2, 10, and other values compare by toString. Values comparing as equal are
		        // kept once by the TreeSet.
		        SortedSet valueSet = new TreeSet(new Comparator(){

                    public int compare(Object o1, Object o2) {
                        if (o1 instanceof Comparable) {
                            return ((Comparable) o1).compareTo(o2);
                        } else {
                            return o1.toString().compareTo(o2.toString());
                        }
                    }
		        });
		        NamingEnumeration neValueIter = this.attribute.getAll();
		        while (neValueIter.hasMore()) {
		            Object nextObj = neValueIter.next();
		            valueSet.add(nextObj);
		        }
		        final Iterator it = valueSet.iterator();
		        // Wraps the sorted iterator as a NamingEnumeration so every type branch below uses
		        // the same hasMore/next loop; close has nothing to release.
		        iter = new NamingEnumeration() {
                public Object next() throws NamingException {
                    return nextElement();
                }
                public Object nextElement() {
                    return it.next();
                }
                public boolean hasMore() throws NamingException {
                    return hasMoreElements();
                }
                public boolean hasMoreElements() {
                    return it.hasNext();
                }
                public void close() {
                }
		        };
		        
		        
		    }
		}
		// With anonymization on and an entry for this attribute ID, every value is replaced, so
		// two stored values are written as two copies of the same replacement.
		if (this.attribute.getType().equals(PcdAttributeValueType.STRING)){
			while (iter.hasMore()) {
				String value = (String)iter.next();
				if(isAnonymousAuthors){
					String newValue = (String)authorAttributesTable.get(this.attribute.getID());
					if(newValue != null){
						value = newValue; 
					}
				}
				this.serializeSingleValue(structure, value);
			}
		}else if (this.attribute.getType().equals(PcdAttributeValueType.TEXT)) {
			// A text attribute yields a single value element holding the resource key and text
			// type with empty content; each locale's text is stored in textProperties under that
			// same key.
			String resName = PcdTransportTextData.generateTextResourceName(
					this.unit.getName().toString(), 
					this.xfsObject, 
					this.attribute, 
					this.dlType);
			String resKey = PcdTransportTextData.generateTextResourceKey(resName);
			PcdXmlAttributes attributes = new PcdXmlAttributes();
			attributes.addAttribute(PcdGlTransportManager.ID_ATTRIBUTE_TAG, resKey);
            String textType = this.attribute.getTextType();
			attributes.addAttribute(PcdGlTransportManager.TEXT_TYPE_ATTRIBUTE_TAG, textType);
			structure.serializeElement(PcdGlTransportManager.ATTRIBUTE_VALUE_TAG, attributes, "");
			while (iter.hasMore()) {
				ILocaleTextPair localeTextPair = (ILocaleTextPair)iter.next();
				textProperties.putText(localeTextPair.getLocale(), 
					resKey, resName, localeTextPair.getText(), textType, this.dlType);
			}
		}else if (this.attribute.getType().equals(PcdAttributeValueType.BOOLEAN) ||
			this.attribute.getType().equals(PcdAttributeValueType.BYTE) ||
			this.attribute.getType().equals(PcdAttributeValueType.INTEGER) || 
			this.attribute.getType().equals(PcdAttributeValueType.LONG) ||
			this.attribute.getType().equals(PcdAttributeValueType.DOUBLE) ||
            this.attribute.getType().equals(PcdAttributeValueType.LOCALE)){
			// toString gives the written form, for example Boolean true becomes "true" and Double
			// infinity becomes "Infinity", a form the import side recognizes.
			while (iter.hasMore()) {
				Object value = iter.next();
				String valueString = value.toString();
				this.serializeSingleValue(structure, valueString);
			}
		}else if (this.attribute.getType().equals(PcdAttributeValueType.BINARY_STREAM)){
			String refGuid = null;
			// Each binary value gets a fresh hex id; binaryData stores the content at index i
			// under that id, and on import startElement looks the id up as a transport data entry.
			for (int i = 0; i < this.attribute.size(); i++) {
				refGuid = PcdUniqueId.getHexUniqueId();
				binaryData.addBinaryValue(refGuid, this.attribute, i);
				PcdXmlAttributes attributes = new PcdXmlAttributes();
				attributes.addAttribute(PcdGlTransportManager.REF_ATTRIBUTE_TAG, refGuid);
				structure.serializeElement(PcdGlTransportManager.ATTRIBUTE_VALUE_TAG, attributes, "");
			}
		}else if (this.attribute.getType().equals(PcdAttributeValueType.DATE)) {
			while (iter.hasMore()) {
				Object valueObj = iter.next();
				// Stored as milliseconds, so a Date whose getTime() is 1500 is written as "1500".
				String value = Long.toString(((Date)valueObj).getTime());
				this.serializeSingleValue(structure, value);
			}
		}else{
			// Any value type not handled above stops serialization with an exception.
			throw new PcdXMLException("Unknown attribute value type: "+this.attribute.getType());
		}
	}
	

	
	/**
	 * The value travels in the VALUE_ATTRIBUTE_TAG attribute with empty element content, and
	 * import reads it back with getValue on the same tag.
	 */
	private void serializeSingleValue(ISimpleXMLSerializer structure, String value) throws PcdXMLException {
		PcdXmlAttributes attributes = new PcdXmlAttributes();
		attributes.addAttribute(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG, value);
		structure.serializeElement(PcdGlTransportManager.ATTRIBUTE_VALUE_TAG, attributes, "");
	}
	
	/**
	 * Adds the value described by an attribute value element to the wrapped attribute.
	 * @param anUri
	 * @param aLocalName
	 * @param aQName
	 * @param anAttrs
	 * @throws PcdXMLException if the value cannot be added
	 */
	public void startElement(String anUri, String aLocalName, String aQName, Attributes anAttrs) throws PcdXMLException 
	{
		// We can work only with the ATTRIBUTE_VALUE_TAG.
		if (!(aLocalName.equals(PcdGlTransportManager.ATTRIBUTE_VALUE_TAG))) {
			// Other elements are reported as a trace warning and skipped rather than failing the
			// import.
			PcdGlTransportManager.getTrace().warning(PcdGlTransportManager.getTraceLocation(),
				"Illegal call of PcdAttributesTransportAdapter.startElement(): localName is " + aLocalName);
			return;
		}

		// Called once per value element, so a multi-valued attribute accumulates its values
		// through repeated add calls.
		PcdAttributeValueType attributeType =  this.attribute.getType();
		if (attributeType.equals(PcdAttributeValueType.STRING)){
			String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG) ;
			this.attribute.add(attributeValue);
		}else if (attributeType.equals(PcdAttributeValueType.BOOLEAN)){
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
			// Boolean.valueOf yields true only for "true" in any letter case; any other text,
			// including null, becomes false.
			Boolean value = Boolean.valueOf(attributeValue);
			this.attribute.add(value);
		}else if (attributeType.equals(PcdAttributeValueType.BYTE)){
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
			// Malformed or out-of-range text throws NumberFormatException; for example "128" does
			// not fit a byte.
			Byte value = Byte.valueOf(attributeValue);
			this.attribute.add(value);
		}else if (attributeType.equals(PcdAttributeValueType.INTEGER)){
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
			Integer value = Integer.valueOf(attributeValue);
			this.attribute.add(value);
		}else if (attributeType.equals(PcdAttributeValueType.LONG)){
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
			Long value = Long.valueOf(attributeValue);
			this.attribute.add(value);
		}else if (attributeType.equals(PcdAttributeValueType.DOUBLE)){
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
            double value;
            try {
                // If parsing fails, the fallback accepts exactly the strings String.valueOf gives
                // for the infinities and NaN; any other text rethrows the original exception.
                value = Double.valueOf(attributeValue).doubleValue();
            } catch (NumberFormatException nfEx) {
                if (String.valueOf(Double.POSITIVE_INFINITY).equals(attributeValue)) {
                    value = Double.POSITIVE_INFINITY;
                } else if (String.valueOf(Double.NEGATIVE_INFINITY).equals(attributeValue)) {
                    value = Double.NEGATIVE_INFINITY;
                } else if (String.valueOf(Double.NaN).equals(attributeValue)) {
                    value = Double.NaN;
                } else {
                    throw nfEx;
                }
            }
            if (this.trimDoubleValues) {
                value = PcdAttributeValueUtil.trimDoubleValue(value);
            }
			// Added as a primitive double after the optional trimming.
			this.attribute.addDouble(value);
		}else if (attributeType.equals(PcdAttributeValueType.BINARY_STREAM)){
            String reference = anAttrs.getValue(PcdGlTransportManager.REF_ATTRIBUTE_TAG);
			try {
                // The reference is the hex id written on export; a missing entry is reported as an
                // XML exception rather than a null stream.
                TransportDataEntry entry = this.transportDataInput.getEntry(reference);
                if (entry == null) {
                    throw new PcdXMLException("Binary attribute reference " + reference + " not found in transport data.");
                } else {
                    this.attribute.addBinaries(this.transportDataInput.getInputStream(entry), (int) entry.getSize());
                }
            } catch (IOException ioEx) {
				// I/O failures while reading the binary are wrapped together with the reference
				// that failed.
				throw new PcdXMLException("Failed to add binary attribute value with reference "+reference, ioEx);
            }
		}else if (attributeType.equals(PcdAttributeValueType.TEXT)){
            String id = anAttrs.getValue(PcdGlTransportManager.ID_ATTRIBUTE_TAG);
			String type = anAttrs.getValue(PcdGlTransportManager.TEXT_TYPE_ATTRIBUTE_TAG);
			// The element carries only the key and type; every locale's text for that key is then
			// copied from the text data into the attribute.
			this.attribute.setTextType(type);
			Enumeration textResources = textData.getTextResources(id);
			while (textResources.hasMoreElements()) {
				ITextResource textResource = (ITextResource)textResources.nextElement();
				this.attribute.set(textResource.getLocale(), textResource.getText());
			}
		}else if (attributeType.equals(PcdAttributeValueType.DATE)){
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
			// Reverses the export form, so "1500" becomes a Date with getTime() of 1500; a
			// non-numeric value throws NumberFormatException.
			Date value = new Date(Long.valueOf(attributeValue).longValue());
			this.attribute.add(value);
        } else if (attributeType.equals(PcdAttributeValueType.LOCALE)) {
            String attributeValue = anAttrs.getValue(PcdGlTransportManager.VALUE_ATTRIBUTE_TAG);
            // The locale string written by export through toString is turned back into a Locale
            // through the factory's cache.
            Locale locale = PlFactory.getInstance().getLocaleCached(attributeValue);
            this.attribute.add(locale);
		}else{
			throw new PcdXMLException("Unknown attribute value type: "+attributeType);
		}
	}
	
	/**
	 * On import, this holds the values added by startElement.
	 */
	public IPcdAttribute getAttribute(){
		return this.attribute;
	}

}
