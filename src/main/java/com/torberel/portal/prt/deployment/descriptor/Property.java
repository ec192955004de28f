package com.torberel.portal.prt.deployment.descriptor;

import java.io.Serializable;

////////////////////////////////////////////////////////////////////////////////////////
// Class: Property
//An internal class which represents a property in the internal application
//	object model.
////////////////////////////////////////////////////////////////////////////////////////

public class Property implements IProperty, Serializable {
	private static final long serialVersionUID = 2696652627792670770L;

	PropertyList mm_propertyList = null;
	String mm_propertyName = null;
	String mm_propertyValue = null;

	protected Property(String propertyName, String propertyValue) {
		mm_propertyName = propertyName;
		mm_propertyValue = propertyValue;
	}

	public String getName() {
		return mm_propertyName;
	}

	public String getValue() {
		return mm_propertyValue;
	}

	public void setValue(String value) {
		mm_propertyValue = value;
	}

	public IProperty getProperty(String name) {
		return mm_propertyList != null ? mm_propertyList.getProperty(name)
				: null;
	}

	protected void addProperty(IProperty property) {
		if (mm_propertyList == null) {
			mm_propertyList = new PropertyList();
		}
		mm_propertyList.addProperty(property);
	}

	public IPropertyList getProperties() {
		if (mm_propertyList == null) {
			mm_propertyList = new PropertyList();
		}
		return mm_propertyList;
	}

	/**
	 * Returns a boolean indication for the equality
	 *  of the two properties 
	 * if both are non null the names will be compared
	 * else the native reference compare
	 * is preformed by calling the superclass function.
	 * Please note that no compare is done on property values or on sub properties
	 * Warning: this method violates standard usage of equals and should not be used uncarefully
	 * @param obj
	 * @return true if the properties are considered equal
	 */
	public boolean equals(Object obj) {
		if ( (obj instanceof Property) && this.mm_propertyName!= null) {
		  return this.mm_propertyName.equals(((Property)obj).getName());		
		} else {
		return super.equals(obj);
		}
	}

	/**
	 * Kept consistent with equals: the hash depends only on the name, and unnamed properties all
	 * hash to 0.
	 */
	public int hashCode() {
		if (this.mm_propertyName!= null) return this.mm_propertyName.hashCode();
		else return 0; 
	}
    
    
	/**
	 * Deep copy: child properties are copied recursively, which requires every child to be a
	 * Property; any other IProperty fails the cast.
	 */
	protected Property copy(){
        Property newProperty = new Property(mm_propertyName,mm_propertyValue);
        if (mm_propertyList!=null){
        	for (int i=0;i<mm_propertyList.getLength();i++){
        		newProperty.addProperty(((Property)mm_propertyList.item(i)).copy());
        	}
        }
        return newProperty;
    }
}
