package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdRuntimeException;

/**
 * Instances of this class form the elements of the ordered 
 * entries of <code>XfsList</code>.
 *  
 */
public final class XfsListEntry implements Comparable, Cloneable {

	private String atomicName;
	private String objectClass;
	/**
	 * Creates an entry representing the given object.
	 * @param anAtomicName the atomicName of the entry
	 * @param anObjectClass the object class of the entry
	 */
	public XfsListEntry(String anAtomicName, String anObjectClass) {
		atomicName = anAtomicName;
		objectClass = anObjectClass;
	}

	/**
	 *  Constructor.
	 */
	public XfsListEntry(XfsListEntry anEntry) {
		this(anEntry.atomicName, anEntry.objectClass);
	}

	/**
	 * Entries are equal to any object whose <code>toString()</code>
	 * matches the <code>atomicName</code>.
	 */
	public boolean equals(Object object) {
		// Comparison by toString lets a plain String atomic name match an entry; a null argument
		// throws NullPointerException.
		return atomicName.equals(object.toString());
	}

	/**
	 * The hashcode of <code>XfsListEntry</code> is determined by
	 * the hashcode of the <code>atomicName</code>.
	 *  
	 */
	public int hashCode() {
		// Consistent with equals: entries with the same atomic name hash alike, whatever their
		// object class.
		return atomicName.hashCode();
	}

	/**
	  * returns the assigned atomicName
	  */
	public String toString() {
		return atomicName;
	}

	/**
	 * The map of <code>XfsListEntries</code> is compared by their <code>
	 * toString()</code> methods.
	 *  
	 */
	public int compareTo(Object object) {
		// Name order drives XfsList's sortByName.
		return toString().compareTo(object.toString());
	}

	/**
	 * @return a new instance of itself (shallow copy)
	 *  
	 */
	public Object clone() {
		try {
			// The shallow copy is enough because both fields are immutable Strings.
			return (XfsListEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new PcdRuntimeException("cannot clone entry in XfsList", e);
		}
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsObject#getAtomicName()
	 */
	public String getAtomicName() {
		return atomicName;
	}
	
	public String getObjectClass() {
		return objectClass;
	}
	
	/**
	 * Internal method to store the object class of an entry
	 *
	 * @param objectClass
	 */
	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

}
