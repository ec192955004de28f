package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributeId;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.util.AbstractLeanHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * A collection of JNDI Attribute (javax.naming.directory.Attribute) objects.
 * 
 */
public class PlAttributes extends AbstractLeanHashMap<Object,Attribute> implements IPcdAttributes, Cloneable, Serializable 
{ 
	private static final long serialVersionUID = 1L;

	protected boolean readOnly = false; // false by default

	public PlAttributes() {
		this(GlConfiguration.getInstance().getInitialSizeOfPlAttributes());
	}
    
    public PlAttributes(int initialCapacity) {
    	super(initialCapacity);
    }
    
    @Override
	protected Object getKey(Attribute object) {
    	// The map key is the PCD id when the attribute has one, otherwise the string id; lookups
    	// by either form rely on equals(key1, key2) below treating them consistently.
    	Object key;
    	if (object instanceof IPcdAttribute) {
    		IPcdAttribute pcdAttr = (IPcdAttribute)object;
    		key = pcdAttr.getPcdId();
    		if (key == null) {
    			key = pcdAttr.getID(); // without a pcd id the key is the string id
    		}
    	} else {
    		key = object.getID(); // the key is the string id
    	}
    	return key;
    }

    /**
     * Creates a new instance from the JNDI Attributes (javax.naming.directory.Attributes) instance.
     * @param attributes the input attributes instance (may be null)  
     */
    public PlAttributes(Attributes attributes) throws NamingException {
    	// Delegating to the default constructor sizes the table from the configuration before any
    	// attribute is added.
    	this(); // the default constructor considers the initial size of PlAttributes
    	if (attributes != null) {
			// Attributes that are already PlAttribute instances are stored by reference, all
			// others are converted through the attribute factory; with a null argument the result
			// is empty.
			NamingEnumeration attEnum = attributes.getAll();
			while(attEnum.hasMore()) {
				Attribute standardAttribute = (Attribute)attEnum.next();
				PlAttribute plAttribute;
				if (standardAttribute instanceof PlAttribute) {
					plAttribute = (PlAttribute)standardAttribute;
				}
				else {
					plAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(standardAttribute);
				}
				put(plAttribute);
			}
    	}
    }
	
	/**
	 * Returns a shallow clone of this instance, see {@link #shallowClone()}.
	 */
	public Object clone() {
    	return shallowClone();	
    }
    
    /**
     * Create the shallow clone of this instance. 
     * The attributes are not cloned but only the references adopted.
     */
    public PlAttributes shallowClone() {
    	// The copy shares the attribute objects with this instance, so changing an attribute
    	// through either collection is visible in both.
    	PlAttributes clone = shallowCloneKeepReadOnlyFlag();
    	// Only the collection flag is reset; shared attributes keep their own read-only state.
    	clone.readOnly = false; // a cloned object is never in read-only modus
    	return clone; 
    }
    
    /**
     * Create the shallow clone of this instance. 
     * The attributes are not cloned but only the references adopted.
	 * The readOnly flag of this object is kept unchanged for the cloned object.
     */
	public PlAttributes shallowCloneKeepReadOnlyFlag() {
		try {
			PlAttributes clone = (PlAttributes)super.clone();
			return clone;
     	}
     	catch (CloneNotSupportedException e) {
     		// The superclass is expected to support clone, so this exception is wrapped as an
     		// unchecked error instead of being declared.
     		throw new PlRuntimeException("Object is not clonable", e);
     	}
	}

    /**
     * @see com.torberel.portal.pcd.gl.IPcdAttributes#getDeepClone()
     */
    public IPcdAttributes getDeepClone()
    {
        return deepClone();
    }

    /**
     * Creates a copy of this list in which every PlAttribute is put into a thin wrapper
     * and every other attribute is cloned. Without clone on demand a deep clone is returned.
     * 
     * @return a new cloned and wrapped instance of the list.
     */
    public PlAttributes cloneAndWrapAttributes() {
    	// When clone on demand is off, every attribute is copied at once instead of being wrapped.
    	if (!GlConfiguration.getInstance().getUseCloneOnDemand()) {
    		return deepClone();
    	}
    	PlAttributes clone =  new PlAttributes();
		clone.readOnly = false; // a cloned object is never in read-only modus
		Enumeration<Attribute> attrEnum = getAll();
		while (attrEnum.hasMoreElements()) {
			Attribute attr = attrEnum.nextElement();
			if (attr instanceof PlAttribute) {
				// The wrapper holds the original PlAttribute, so no copy of its values is made
				// here.
				clone.put(new PlAttributeWrapper((PlAttribute)attr));
			}
			else {
				clone.put((Attribute)attr.clone());
			}
		}
		return clone;
    }

    
    /**
     * Creates a deep clone of this instance. 
     * All attributes are cloned too.
     */
	public PlAttributes deepClone() {
		PlAttributes clone =  new PlAttributes();
		clone.readOnly = false; // a cloned object is never in read-only modus
		Enumeration<Attribute> attrEnum = getAll();
		while (attrEnum.hasMoreElements()) {
			Attribute attr = attrEnum.nextElement();
			clone.put((Attribute)attr.clone());
		}
		return clone;
	}

	
	/**
	 * A deep clone of this object is created. The read only flag of every attribute is kept unchanged for the cloned attribute. 
	 * Only PlAttribute instances are taken over.
	 * @return a deep clone of this object
	 */
	public PlAttributes deepCloneKeepReadOnlyFlag() {
        // Attributes that are not PlAttribute instances are dropped from the result, not copied.
        PlAttributes clone =  new PlAttributes();
		Enumeration<Attribute> attrEnum = getAll();
		while (attrEnum.hasMoreElements()) {
			Attribute attr = attrEnum.nextElement();
			if (attr instanceof PlAttribute) {
					clone.put(((PlAttribute)attr).cloneKeepReadOnlyFlag());
			}
		}
		return clone;
	}

	/**
	 * Create a copy of this object in which the attributes also found in the passed attributes are cloned,
	 * keeping their read only flag; all other attributes are shared.
	 * @param toBeCloned the attributes whose ids select the attributes to clone
	 * @return the new copy
	 */
	public PlAttributes deepCloneKeepReadOnlyFlag(PlAttributes toBeCloned) {
        PlAttributes clone =  new PlAttributes();
		Enumeration<Attribute> attrEnum = getAll();
		while (attrEnum.hasMoreElements()) {
			Attribute attr = attrEnum.nextElement();
			// Selection is by string id only; an attribute whose id is found in toBeCloned but
			// which is not a PlAttribute is left out of the copy entirely.
			if (toBeCloned.get(attr.getID()) != null) { // clone only attributes which are found in the 'toBeCloned' argument
				if (attr instanceof PlAttribute) {
					clone.put(((PlAttribute)attr).cloneKeepReadOnlyFlag());
				}
			}
			else {
				// Attributes not selected are shared by reference with this instance.
				clone.put(attr);
			}
		}
		return clone;
	}

	
	/**
	 * Create a new instance with the content of this object, but the underlying attributes are shared.  
	 * @return a new instance with the attributes shared.
	 */
	public PlAttributes createCopyWithSharedAttributes() {
		PlAttributes plAttributesCopy = new PlAttributes();
		Enumeration<Attribute> attrEnum = getAll();
		while (attrEnum.hasMoreElements()) {
			Attribute att = attrEnum.nextElement();
			if (att instanceof PlAttribute) {
				PlAttribute attr = (PlAttribute) att;
				PlAttribute copy;
				// Text and binary attributes get a new attribute object over shared data, other
				// PlAttributes are shared as they are, and non-PlAttribute entries are dropped.
				switch (attr.getAttributeValueTypeInt()) {
					case 6 :  { // text attribute
						copy = ((PlTextAttribute) attr).createCopyFromSharedTextAttribute();
						break;
					}
					case 7 :  { // binary attribute
						copy = attr.createCopyFromSharedBinaryAttribute();
						break;
					}
					default : {
						copy = attr; // the attribute itself is shared
						break;
					}
				}
				plAttributesCopy.put(copy);
			}
		}
		return plAttributesCopy;
	}
	
	/**
     * Gets the attribute whose id matches <code>attrID</code>
     * @param attrID the id of the attribute to retrieve.
     * @return the attribute whose id matches <code>attrID</code>
     *     or null if no such attribute exists.
     */
    public Attribute get(String attrID) { 
    	return super.get(attrID);
	}

    /**
     * Gets the attribute whose id matches <code>pcdAttributeId</code>
     * @param pcdAttributeId the id of the attribute to retrieve.
     * @return the attribute whose id matches <code>pcdAttributeId</code>
     *     or null if no such attribute exists.
     */
    public Attribute get(Object pcdAttributeId) { 
    	return super.get(pcdAttributeId); 
	}

    /**
     * Retrieves an enumeration of the attributes.
     * The effect of updates to the set of attributes on an
     * ongoing enumeration is undefined.
     * @return An enumeration of the attributes. Never null.
     *    If there are no attributes, an empty enumeration is returned.
     */
    public NamingEnumeration<Attribute> getAll() {
    	// The enumeration copies the non-null slots of the table when it is created, so later puts
    	// or removes do not affect an enumeration already in progress.
    	return new AttributeEnumeration(table);
    }

    /**
     * @return An enumeration of the attribute identifiers. 
     * Each element of the enumeration is a String.
     * If the objects have no attributes, an empty enumeration is
     * returned.
     */
    public NamingEnumeration<String> getIDs() {
    	return new AttributeIdEnumeration(table);
    }

    /**
     * It is always false, attribute ids are case sensitive.
     *
     */
    public boolean isCaseIgnored() {
    	return false;
    }

    /**
     * Adds a new attribute to the attribute set. If an attribute with
     * the same id already exists, it is replaced.
     *
     * @param attr The non-null attribute to add
     * @return the previous value
     */
    public Attribute put(Attribute attr) { 
		// Every public mutator checks the read-only flag first; the check only throws when
		// read-only checking is activated globally.
		assertNotReadOnly();
    	return super.put(attr);
    }

    /**
     * Bypasses the read-only check, for internal callers that must fill a collection already
     * marked read-only.
     */
    protected Attribute putNoReadonlyCheck(Attribute attr) {
    	return super.put(attr);
    }
    

    /**
	 * Adds the given attribute to this object
	 * @param attrID the identifier of the attribute to add
	 * @param val the value of the attribute (may be null)
	 * @param attrValType the type of the attribute
	 * @return the previous value
	 */
    public Attribute put(String attrID, Object val, PcdAttributeValueType attrValType) {
    	assertNotReadOnly();
		PlAttribute attr;
		if (val != null) {
			// The third argument passed as true is the same for every creation path in this class.
			attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, attrValType, true, val);
		}
		else {
			attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, attrValType, true);
		}
		return put(attr);    	
    }
    
    
    /**
	 * Adds the given attribute to this object. The type of the attribute is derived from the type of the object.
	 * @param attrID the identifier of the attribute to add
	 * @param val the value of the attribute (may be null)
	 * @return the previous value
	 */
	public Attribute put(String attrID, Object val) {
		return put((Object)attrID, val);
	}
	
    
    /**
	 * Adds the given attribute to this object. The type of the attribute is derived from the type of the object.
	 * @param pcdAttributeId an object describing the attribute to add
	 * @param val the value of the attribute (may be null)
	 * @return the previous value
	 */
	public Attribute put(Object pcdAttributeId, Object val) {
		assertNotReadOnly();
    	PcdAttributeValueType attrValType;
    	// A null value yields a STRING attribute without a value, because no type can be derived
    	// from null.
    	if (val == null) { // attribute value null considered as string attribute with null as value
    		attrValType = PcdAttributeValueType.STRING;    		
    	}
    	else {
    		attrValType = PcdAttributeValueType.getType(val);    		
    	}
		PlAttribute attr;
		if (val != null) {
			attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(pcdAttributeId, attrValType, true, val);
		}
		else {
			attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(pcdAttributeId, attrValType, true);
		}
		return put(attr);    	
	}
	
    
    /**
     * Adds a new boolean attribute to the attribute set. If an attribute with
     * the same id already exists, it is replaced.
     *
     * @param attrID The id of the attribute to add
     * @param val the boolean to add
     * @return the previous value
     */
    public Attribute put(String attrID, boolean val) {
   		Object valObject = (val == true ? Boolean.TRUE : Boolean.FALSE);
    	PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, PcdAttributeValueType.BOOLEAN, true, valObject);
		return put(attr);
    }

    /**
     * Adds a new byte attribute to the attribute set. If an attribute with
     * the same id already exists, it is replaced.
     *
     * @param attrID The id of the attribute to add
     * @param val the byte to add
     * @return the previous value
     */
    public Attribute put(String attrID, byte val) {
    	Object valObject = new Byte(val);
    	PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, PcdAttributeValueType.BYTE, true, valObject);
		return put(attr);
    }

    /**
     * Adds a new double attribute to the attribute set. If an attribute with
     * the same id already exists, it is replaced.
     *
     * @param attrID The id of the attribute to add
     * @param val the double to add
     * @return the previous value
     */
    public Attribute put(String attrID, double val) {
   		Object valObject = new Double(val);
    	PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, PcdAttributeValueType.DOUBLE, true, valObject);
		return put(attr);
    }

    /**
     * Adds a new int attribute to the attribute set. If an attribute with
     * the same id already exists, it is replaced.
     *
     * @param attrID The id of the attribute to add
     * @param val the integer to add
     * @return the previous value
     */
    public Attribute put(String attrID, int val) {
   		// The attribute factory is given an Integer object for the INTEGER type, so the value is
   		// boxed through PlUtilities.
   		Object valObject = PlUtilities.getInstance().getInteger(val); // must be an Integer object here
    	PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, PcdAttributeValueType.INTEGER, true, valObject);
		return put(attr);
    }


    /**
     * Adds a new long attribute to the attribute set. If an attribute with
     * the same id already exists, it is replaced.
     *
     * @param attrID The id of the attribute to add
     * @param val the long to add
     * @return the previous value
     */
    public Attribute put(String attrID, long val) {
   		Object valObject = new Long(val);
    	PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrID, PcdAttributeValueType.LONG, true, valObject);
		return put(attr);
    }

    
    
    
    
    public void putAll(PlAttributes attributes) throws NamingException {
		assertNotReadOnly();
		// Each attribute is added by reference through put, replacing any entry with the same key.
		NamingEnumeration attEnum = attributes.getAll();
		while(attEnum.hasMore()){
			Attribute next = (Attribute)attEnum.next();
			put(next);				
		}	
	}

  	
    /**
     * Removes the attribute with attribute id <code>attrID</code>.
     * @param attrID The id of the attribute to remove.
     * @return The removed attribute. null if attribute with
     *     that id does not exist.
     */
    public Attribute remove(String attrID) {
		assertNotReadOnly();
    	return super.remove(attrID); 
    }
    
    
    /*
     *  (non-Javadoc)
     * @see java.util.Map#size()
     */
	public int size() {
		return super.size();
	}

    

    
    /**
     * Gets rid of unused allocated memory to compact the attributes.
     */
    public void trimToSize() {
		NamingEnumeration<Attribute> attEnum = getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = attEnum.nextElement();
			// Only PlAttribute and PlAttributeWrapper entries are compacted; other attribute types
			// are skipped.
			if (attr instanceof PlAttribute) {
					((PlAttribute)attr).trimToSize();
			}
			else if (attr instanceof PlAttributeWrapper) {
				((PlAttributeWrapper)attr).trimToSize();
			}
		}
    }
    
    public void setOriginalLocale(Locale originalLocale) {
		Enumeration<Attribute> attEnum = getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = attEnum.nextElement();
			if (attr instanceof PlAttribute) {
				// Value type 6 marks a text attribute, the same code used in
				// createCopyWithSharedAttributes.
				if (((PlAttribute) attr).getAttributeValueTypeInt() == 6) { // text attribute
					((PlTextAttribute) attr).setOriginalLocale(originalLocale);
				}
			}
			else if (attr instanceof PlAttributeWrapper) {
				if (((PlAttributeWrapper) attr).getAttributeValueTypeInt() == 6) { // text attribute
					((PlAttributeWrapper) attr).setOriginalLocale(originalLocale);
				}
			}
		}
    }
    
    public boolean hasMultipleValueAttribute() {
		Enumeration<Attribute> attEnum = getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = attEnum.nextElement();
			// A single attribute holding more than one value is enough to return true.
			if (attr.size() > 1) {
				return true;
			}
		}
    	return false;
    }
    
    /**
     * @param attrs an attribute collection as comparision base
     * @return true if all attributes are equal besides the technical attributes
     */
    public boolean equalsNonTechnicalAttrs(Attributes attrs)
    {
        PlUtilities factory = PlUtilities.getInstance();
        // Comparing the counts first makes the check symmetric: without it, extra non-technical
        // attributes in attrs would go unnoticed.
        int thisNumNonTechAttrs = getNumberOfNonTechnicalAttributes(this);
        int attrsNumNonTechAttrs = getNumberOfNonTechnicalAttributes(attrs);
        if (thisNumNonTechAttrs != attrsNumNonTechAttrs) return false;
        Enumeration<Attribute> attEnum = getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = attEnum.nextElement();
	        if (!factory.isTechnicalAttributeId(attr.getID()))
	        {
	            // A missing attribute in attrs gives null, which never equals attr, so the result
	            // is false.
	            if (!attr.equals(attrs.get(attr.getID())))
	            {
	                return false;
	            }
	        }
        }
		return true;
    }
    
    private static int getNumberOfNonTechnicalAttributes(Attributes attrs)
    {
        PlUtilities factory = PlUtilities.getInstance();
        int num = 0;
		Enumeration<? extends Attribute> attEnum = attrs.getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = attEnum.nextElement();
            if (!factory.isTechnicalAttributeId(attr.getID()))
            {
                num++;
            }
        }
        return num;
    }

    
	/**
	 * Only this collection's flag changes; the contained attributes keep their state.
	 */
	public void setReadOnlyNotInherited(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	/**
	 * Set the read only flag of this object and its attributes. While read only it is no longer possible to modify or remove attributes
	 * @param readOnly the new read only flag
	 */
	public void setReadOnly(boolean readOnly) {
		// Setting read-only twice skips the walk over the attributes; clearing the flag always
		// visits them.
		if (this.readOnly == true && readOnly == true) {
			return; // already read only -> nothing to do
		}
		this.readOnly = readOnly;
		NamingEnumeration<Attribute> attEnum = getAll();
		while (attEnum.hasMoreElements()) {
			Attribute attr = attEnum.nextElement();
			if (attr instanceof PlAttribute) {
				((PlAttribute)attr).setReadOnly(readOnly);
			}
		}
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public boolean getReadOnly() {
		return readOnly;
	}
		
	
	private void assertNotReadOnly() {
		// A read-only collection can still be modified when global checking is switched off.
		if (readOnly && PlUtilities.getInstance().isReadOnlyCheckActivated()) {
			throw new IllegalStateException("try to modify an attribute in read-only modus");
		}
	}
	
	// >>>>>>>>>>>>>>>>>>>
	// Debugging methods
	// >>>>>>>>>>>>>>>>>>>
	public void print() {
		System.out.println("PlAttributes " + hashCode());
		NamingEnumeration<Attribute> attributeEnum = getAll();
		while (attributeEnum.hasMoreElements()) {
			Attribute att = attributeEnum.nextElement();
			if (att instanceof PlAttribute) {
				((PlAttribute)att).print();
			}
		}
	}
	
	 public String toString() {
		String result = "Attributes: ";
		NamingEnumeration<Attribute> attEnum = getAll();
		while (attEnum.hasMoreElements()) {
			Attribute att = attEnum.nextElement();
			result += att.toString() + "; ";
		}
		return result;
   	}

	// <<<<<<<<<<<<<<<<<<<
	// Debugging methods
	// <<<<<<<<<<<<<<<<<<<

	 
	public void readLazyReadValues() throws NamingException {
		for (NamingEnumeration<Attribute> attEnum = getAll();attEnum.hasMore();) {
			Attribute plAttr = attEnum.next();
			if (plAttr instanceof PlAttribute) {
				((PlAttribute)plAttr).readLazyReadValues();
			}
		}
	}
	
	@Override
	protected boolean equals(Object key1, Object key2) {
		// Keys may be string ids or PCD id objects, so matching is delegated to PlAttributeId
		// instead of plain equals.
		return PlAttributeId.equals(key1, key2);
	}
	
	
	/**
	 * A generic enumeration implementation.
	 */
	private static abstract class AbstractPlAttributesEnumeration<T> extends PlNamingEnumerationBase<T> {
		private Object elements[];
		private int index = 0;
		
		public AbstractPlAttributesEnumeration(Object theElements[]) {
			// The hash table contains empty slots; only non-null entries are kept, so index walks
			// a dense array.
			List<Object> list = new ArrayList<Object>();
			for (int i=0;i<theElements.length;i++) {
				if (theElements[i] != null) {
					list.add(theElements[i]);
				}
			}
			this.elements = list.toArray();
		}
	
		public boolean hasMoreElements() {
			return index < elements.length;
		}
		
		public T nextElement() {
			// Calling this after the last element throws ArrayIndexOutOfBoundsException; callers
			// must check hasMoreElements first.
			T theNext=  getEnumerationObjectFromElement(elements[index]);
			index++;
			return theNext;
		}
		
		/**
		 * Gets the next enumeration object (e.g. attribute or attribute id) from the given element of the attributes container.
		 * @param element the element of the attributes container
		 * @return the next enumeration object
		 */
		abstract protected T getEnumerationObjectFromElement(Object element);
	}
	
	/**
	 * An enumeration implementation to return attributes.
	 */
	private static class AttributeEnumeration extends AbstractPlAttributesEnumeration<Attribute> implements NamingEnumeration<Attribute> {
		public AttributeEnumeration(Object theElements[]) {
			super(theElements);
		}
	
		protected Attribute getEnumerationObjectFromElement(Object element) {
			return (Attribute)element;
		}
	}
	
	/**
	 * An enumeration implementation to return attribute ids.
	 */
	private static class AttributeIdEnumeration extends AbstractPlAttributesEnumeration<String> implements NamingEnumeration<String> {
		public AttributeIdEnumeration(Object theElements[]) {
			super(theElements);
		}
	
		protected String getEnumerationObjectFromElement(Object element) {
			return ((Attribute)element).getID();
		}
	}

	
	public Attribute get(IPcdAttributeId pcdAttributeId) {
		return get((Object)pcdAttributeId);
	}
	
	
	/*
	 *  Looks up the attribute directly with the given id object.
	 */
	Attribute getWithObjId(Object attrIdObj) {
		return super.get(attrIdObj);		
	}


	public Attribute put(IPcdAttributeId pcdAttributeId, Object val) {
		return put((Object)pcdAttributeId, val);
	}


	public Attribute remove(IPcdAttributeId pcdAttributeId) {
		assertNotReadOnly();
		return super.remove(pcdAttributeId);
	}
}
