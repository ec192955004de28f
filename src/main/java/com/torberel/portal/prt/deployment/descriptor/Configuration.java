/*
 * Wraps a property list created on first use and offers lookup by name, value reads, access by
 * position and a setter that updates or adds; each method treats a missing list as empty and
 * returns null or zero.
 */
package com.torberel.portal.prt.deployment.descriptor;

import java.io.Serializable;

////////////////////////////////////////////////////////////////////////////////////////////
// Class: Configuration
//	A class which represents a configuration
////////////////////////////////////////////////////////////////////////////////////////////
public class Configuration implements IConfiguration, Serializable {
	private static final long serialVersionUID = -8234335885309344577L;
	/**
	 * Stays null until a property is added or getProperties is called.
	 */
	PropertyList mm_propertyList = null;
	protected Configuration() {
	}

	public IProperty getProperty(String propertyName) {
		if (mm_propertyList != null) {
			return getProperties().getProperty(propertyName);
		}

		return null;
	}
	public String getPropertyValue(String propertyName) {
		IProperty property = getProperty(propertyName);
		if (property != null) {
			return property.getValue();
		}
		else {
			return null;
		}
	}

	public IPropertyList getProperties() {
		if (mm_propertyList == null) {
			mm_propertyList = new PropertyList();
		}

		return mm_propertyList;
	}

	public void setPropertyValue(String propertyName, String propertyValue) {
		// update an existing property, otherwise add a new one
		if (getProperty(propertyName) != null) {
                // Returns early when the stored value already equals the new one; on this path
                // propertyValue must not be null, because equals is called on it.
                if (propertyValue.equals(getPropertyValue(propertyName))) return;
			getProperty(propertyName).setValue(propertyValue);
		} else {
		// Reached only when no property of that name exists yet, so a new Property is appended.
		if (mm_propertyList == null) mm_propertyList = new PropertyList();
		mm_propertyList.addProperty(new Property(propertyName,
				propertyValue));
		}
	}

	protected void addProperty(IProperty property) {
		if (mm_propertyList == null) {
			mm_propertyList = new PropertyList();
		}
		mm_propertyList.addProperty(property);
	}

	public int getLength() {
		if (mm_propertyList != null) {
			return mm_propertyList.getLength();
		}
		else {
			return 0;
		}
	}

	public IProperty item(int index) {
		// Indexes at or past the length return null; for example, with two properties item(2)
		// gives null.
		if (mm_propertyList != null && mm_propertyList.getLength() > index) {
			return mm_propertyList.item(index);
		}
		else {
			return null;
		}
	}
}
