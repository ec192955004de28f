package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributeId;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.PcdRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * <p>
 * This is the class for attribute objects.
 * </p>
 * <p>
 * An attribute may have one or more values of the same datatype
 * (or may have no values at all, for an attribute with meta-attributes!).
 *
 */
public abstract class PlAttribute
implements IPcdAttribute, Cloneable, Serializable {

	/** Namespace prefix for PL attribute IDs. */
	public static final String PL_NAMESPACE_PREFIX = "com.sap.portal.pcd.gl.pl.";

	/** Return whether an attribute-id denotes a meta-attribute. */
	public static boolean isMetaAttributeId(Object attrId) {
		if (attrId instanceof String) {
			String attrIdStr = (String) attrId;
			return isMetaAttributeId(attrIdStr);
		} else
			if (attrId instanceof PlAttributeId) {
				PlAttributeId plAttrId = (PlAttributeId) attrId;
				return plAttrId.isMetaAttributeId();
			} else {
				throw new IllegalArgumentException("Attribute ID must be either a String or a PlAttributeId instance");
			}
	}

	/** Return whether a String representation of an attribute-id denotes a meta-attribute. */
	public static boolean isMetaAttributeId(String attrIdStr) {
		// Only a "-" after the first character marks a meta-attribute; an ID starting with "-"
		// does not count.
		return attrIdStr.indexOf("-") > 0;
	}

	/** Return whether a String representation of an attribute-id is modifiable. */
	public static boolean isModifiableAttribute(String attrIdStr) {
		// Attributes in the "com.sap.portal.pcd.gl." namespace are fixed, but their
		// meta-attributes stay modifiable.
		return (! (attrIdStr.startsWith("com.sap.portal.pcd.gl."))) || isMetaAttributeId(attrIdStr);
	}

	/** Return whether an attribute-id is modifiable. */
	public static boolean isModifiableAttribute(Object attrId) {
		if (attrId instanceof String) {
			String attrIdStr = (String) attrId;
			return isModifiableAttribute(attrIdStr);
		} else
			if (attrId instanceof PlAttributeId) {
				// Structured IDs are always treated as modifiable, with no namespace check.
				return true;
			} else {
				throw new IllegalArgumentException("Attribute ID must be either a String or a PlAttributeId instance");
			}
	}

	/** Private default constructor; marks the attribute as persistable. */
	private PlAttribute() {
		// Runs before the public constructors set any field, so the read-only bit is still clear
		// and the check cannot trip.
		setPersistable(true);
	}

	/**
	 * Constructor with all required fields.
	 */
	protected PlAttribute(Object id,
		boolean isOrdered,
		int attrValType,
		int inheritanceType,
		int storageType) {
		this();
		setId(id);
		setAttributeValueType(attrValType);
		setInheritanceType(inheritanceType);
		setStorageType(storageType);
		setOrdered(isOrdered);
	}

	/**
	 * Constructor with all required fields and initial capacity.
	 */
	protected PlAttribute(Object id,
		boolean isOrdered,
		int attrValType,
		int inheritanceType,
		int storageType,
		int initialCapacity) {
		this();
		setId(id);
		setAttributeValueType(attrValType);
		setInheritanceType(inheritanceType);
		setStorageType(storageType);
		setOrdered(isOrdered);
		// A capacity of 0 or 1 keeps the list null, so the first value goes into singleValue
		// instead.
		if (initialCapacity > 1)
			values = new ArrayList<Serializable>(initialCapacity);
	}

	/** Set the ID. */
	private void setId(Object id) {

		if (id == null)
			throw new PlRuntimeException("try to create attribute where the id is null");

		if (id instanceof String) {
			String strId = (String) id;
			if (strId.length() == 0)
				throw new PlRuntimeException("try to create attribute where the id is empty");
		} else
			if (id instanceof PlAttributeId) {
				PlAttributeId pcdAttrId = (PlAttributeId) id;
				if (pcdAttrId.size() == 0)
					throw new PlRuntimeException("try to create attribute where the id is empty");
			} else {
				throw new IllegalArgumentException("Attribute ID must be either string or PlAttributeId");
			}

		this.id = id;
	}

	/** Set the attribute value type (the type of the attribute values). */
	protected void setAttributeValueType(int attrValType) {
		// Depending on PlUtilities, a read-only attribute may be changed silently instead of
		// throwing.
		assertNotReadOnly();
		propertyBits = attrValTypePropDesc.setInt(propertyBits, attrValType);
	}

	public int getAttributeValueTypeInt() {
		return attrValTypePropDesc.getInt(propertyBits);
	}

	public void setInheritanceType(PlAttributeInheritanceType inheritanceType) {
		setInheritanceType(inheritanceType.getValue());
	}
	public void setInheritanceType(int inheritanceType) {
		assertNotReadOnly();
		propertyBits = inheritanceTypePropDesc.setInt(propertyBits, inheritanceType);
	}
	public PlAttributeInheritanceType getInheritanceType() {
		return PlAttributeInheritanceType.getType(getInheritanceTypeInt());
	}
	public int getInheritanceTypeInt() {
		return inheritanceTypePropDesc.getInt(propertyBits);
	}

	private void setStorageType(PlAttributeStorageType storageType) {
		setStorageType(storageType.getValue());
	}
	private void setStorageType(int storageType) {
		assertNotReadOnly();
		propertyBits = storagePropDesc.setInt(propertyBits, storageType);
	}
	public PlAttributeStorageType getStorageType() {
		return PlAttributeStorageType.getType(getStorageTypeInt());
	}
	private int getStorageTypeInt() {
		return storagePropDesc.getInt(propertyBits);
	}

	public void setPersistable(boolean persistable) {
		assertNotReadOnly();
		propertyBits = persistablePropDesc.setBoolean(propertyBits, persistable);
	}
	public boolean getPersistable() {
		return persistablePropDesc.getBoolean(propertyBits);
	}

	public void setReadOnly(boolean readOnly) {
		// Not guarded by assertNotReadOnly, so the flag can always be cleared again.
		propertyBits = readonlyPropDesc.setBoolean(propertyBits, readOnly);
	}
	public boolean isReadOnly() {
		return getReadOnly();
	}
	public boolean getReadOnly() {
		return readonlyPropDesc.getBoolean(propertyBits);
	}
	protected void assertNotReadOnly() {
		if (getReadOnly()) {
			// Modifying a read-only attribute only fails when the global check is switched on;
			// otherwise the change goes through.
			if (PlUtilities.getInstance().isReadOnlyCheckActivated()) {
				throw new IllegalStateException("try to modify an attribute in read-only modus");
			}
		}
	}


	/**
	 * Trims the capacity of this Attribute instance to be the current size.
	 * An attribute instance may be used to minimize its storage.
	 */
	public void trimToSize() {
		if (values != null) {
			values.trimToSize();
		}
	}

	public int hashCode() {
		int sum = getIdAsObject().hashCode();
		// Binary stream values (type 7) are left out of the hash, which stays consistent with
		// equals never treating two such attributes as equal.
		if(getAttributeValueTypeInt()!=7){ //ValueType  byte stream is not supported.
			for (int i=0, size=size(); i<size; i++)
				sum+=getInternal(i).hashCode();
		}
		return sum;
	}

	public boolean equals(Object obj) {

		// The wrapper is unwrapped first so a wrapper and the attribute it holds compare equal.
		if (obj instanceof PlAttributeWrapper) {
			obj = ( (PlAttributeWrapper)obj ).getInternalObject();
		}

		if (this == obj) {
			return true;
		}

		int thisAttrValTypeInt = getAttributeValueTypeInt();
		if (!(obj instanceof PlAttribute)) {
			return false;
		}

		PlAttribute attr = (PlAttribute) obj;
		if (!PlAttributeId.equals(getIdAsObject(), attr.getIdAsObject())) {
			return false;
		}

		// thisAttrValTypeInt=7 indicates the binary stream type, which is never equal
		if (thisAttrValTypeInt == 7
				|| thisAttrValTypeInt != attr.getAttributeValueTypeInt()
				|| getInheritanceTypeInt() != attr.getInheritanceTypeInt()
				|| getStorageTypeInt() != attr.getStorageTypeInt()
				|| getPersistable() != attr.getPersistable()) {
			return false;
		}

		int thisSize = size();
		int attrSize = attr.size();
		if (thisSize != attrSize) {
			return false;
		}

		if (isOrdered()) {
			if (!attr.isOrdered()) {
				return false;
			}
			for (int i = 0; i < thisSize; ++i) {
				if (!getInternal(i).equals(attr.getInternal(i))) {
					return false;
				}
			}
		} else {
			if (attr.isOrdered()) {
				return false;
			}
			// Unordered attributes never hold duplicates and the sizes already match, so one-way
			// containment is enough to show both hold the same values.
			for (int i = 0; i < thisSize; ++i) {
				if (!attr.contains(getInternal(i))) {
					return false;
				}
			}
		}

		return true;
	}


	public void addBoolean(int ix, boolean attrVal) {
		add(ix, attrVal ? Boolean.TRUE : Boolean.FALSE);
	}
	public void addByte(int ix, byte attrVal) {
		add(ix, new Byte(attrVal));
	}
	/** For historical reasons. */
	public void add(int ix, byte attrVal) {
		add(ix, new Byte(attrVal));
	}
	public void addDouble(int ix, double attrVal) {
		add(ix, new Double(attrVal));
	}
	public void addInt(int ix, int attrVal) {
		add(ix, PlUtilities.getInstance().getInteger(attrVal));
	}
	public void addLong(int ix, long attrVal) {
		add(ix, new Long(attrVal));
	}
	/** Add a byte[] value read from an InputStream (stores data of BINARY_STREAM type). */
	public void addBinaries(int ix, InputStream is, int length) throws IOException {
		// The stream is read fully into a byte array before it is stored, so the attribute never
		// keeps the caller's stream.
		if (getAttributeValueType().equals(PcdAttributeValueType.BINARY_STREAM)) {
			byte[] newByteArray = PlUtilities.getInstance().readBinaryStreamNoCatch(is, length);
			addInternal(ix, newByteArray);
		} else {
			String s = "PlAttribute: cannot add a value of type BINARY_STREAM while the type of the attribute is ";
			s += getAttributeValueType().getName();
			throw new IllegalStateException(s);
		}
	}
	protected void addBinariesNoTest(int ix, byte[] bin) {
		addInternal(ix, bin);
	}

	/**
	 * Adds a specified attribute value at a specified position.
	 *
	 * If the type of the value object is not identical with the
	 * type of the attribute value, an IllegalStateException is thrown.
	 */
	public void add(int ix, Object attrVal) {
		if (attrVal == null) {
			throw new IllegalStateException("PlAttribute: cannot add a null value");
		}
		PcdAttributeValueType newValueType = PcdAttributeValueType.getType(attrVal);
		if (!newValueType.equals(getAttributeValueType())) {
			String s = "PlAttribute: cannot add a value of type ";
			s += newValueType.getName();
			s += " while the type of the attribute is ";
			s += getAttributeValueType().getName();
			throw new IllegalStateException(s);
		}
		// TEXT values are per-locale and must go through set(Locale, String).
		if (newValueType.equals(PcdAttributeValueType.TEXT)) {
			throw new IllegalStateException("cannot add text with this method, use set(Locale, String) instead");
		}
		addInternal(ix, convertInternal(attrVal));
	}

	/** Convert Object to internal representation. */
	private Serializable convertInternal(Object attrVal) {
		if (attrVal instanceof InputStream) {
			InputStream is = (InputStream) attrVal;
			try {
				return readInputStream(is);
			} catch (IOException ioEx) {
				throw new PlRuntimeException("unexpected IOException", ioEx);
			}
		} else
			if (attrVal instanceof Serializable) {
				return (Serializable) attrVal;
			} else
				throw new PlRuntimeException( "object is not serializable, class name = "
					+ attrVal.getClass().getName());
	}

	protected void addInternalNoDuplicateCheck(int ix, Serializable attrVal) {
		assertNotReadOnly();
		// Storage has three states: no value (both null), one value (singleValue), or many values
		// (values list). Adding a second value moves the first into the list and then retries.
		if (values != null) {
			values.add(ix, attrVal);
		} else {
			// The index is ignored here; with no value, the only valid position is 0.
			if (singleValue == null)
				singleValue = attrVal;
			else {
				storeValuesInVector();
				addInternalNoDuplicateCheck(ix, attrVal);
			}
		}
	}

	protected void addInternal(int ix, Serializable attrVal) {
		// An unordered attribute is a set, so a duplicate value is rejected; ordered attributes
		// may repeat values.
		if (!isOrdered() && contains(attrVal))
			throw new IllegalStateException("Cannot add equal values to ordered attribute");
		addInternalNoDuplicateCheck(ix, attrVal);
	}


	public boolean addBoolean(boolean attrVal) {
		return add(attrVal ? Boolean.TRUE : Boolean.FALSE);
	}
	public boolean addByte(byte attrVal) {
		return add(new Byte(attrVal));
	}
	/** For historical reasons. */
	public boolean add(byte attrVal) {
		return add(new Byte(attrVal));
	}
	public boolean addDouble(double attrVal) {
		return add(new Double(attrVal));
	}
	public boolean addInt(int attrVal) {
		return add(PlUtilities.getInstance().getInteger(attrVal));
	}
	public boolean addLong(long attrVal) {
		return add(new Long(attrVal));
	}
	/** Add a byte[] value read from an InputStream (stores data of BINARY_STREAM type). */
	public boolean addBinaries(InputStream is, int length) throws IOException {
		if (getAttributeValueType().equals(PcdAttributeValueType.BINARY_STREAM)) {
			byte[] newByteArray = PlUtilities.getInstance().readBinaryStreamNoCatch(is, length);
			return addInternal(newByteArray);
		} else {
			String s = "PlAttribute: cannot add a value of type BINARY_STREAM while the type of the attribute is ";
			s += getAttributeValueType().getName();
			throw new IllegalStateException(s);
		}
	}
	public boolean add(Object attrVal) {
		// A duplicate in an unordered attribute returns false instead of throwing, matching the
		// set-like add contract.
		if (!isOrdered() && contains(attrVal)) {
			return false;
		} else {
			add(size(), attrVal);
			return true;
		}
	}

	protected boolean addInternal(Serializable attrVal) {
		if (!isOrdered() && contains(attrVal)) {
			return false;
		} else {
			addInternalNoDuplicateCheck(size(), attrVal);
			return true;
		}
	}

	/**
	Removes all of the elements from this attribute.
	*/
	public void clear() {
		// values may stay an empty list after clearing; size() and contains() treat that the same
		// as null.
		if (singleValue != null) {
			singleValue = null;
		}

		if (values != null)
			values.clear();
	}

	/**
	Make a copy that is not read-only.
	*/
	public Object clone() {
		PlAttribute clone = cloneKeepReadOnlyFlag();
		clone.setReadOnly(false);
		return clone;
	}
	public PlAttribute cloneKeepReadOnlyFlag() {
		PlAttribute clone;
		try {
			clone = (PlAttribute) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new PlRuntimeException("unexpected CloneNotSupportedException", e);
		}
		// TEXT (type 6) keeps its values in a Hashtable in singleValue, so it is copied to keep
		// the clone's edits off the source. The values list is copied only shallowly.
		if (singleValue != null) {
			if (getAttributeValueTypeInt() == 6) {
				Hashtable textHash = (Hashtable) singleValue;
				clone.singleValue = (Serializable) textHash.clone();
			} else {
				clone.singleValue = singleValue; // immutable, therefore no copy is needed here:
			}
		}
		if (values != null) {
			clone.values = (ArrayList) values.clone();
		}
		return clone;
	}

	/**
	Clone attribute with a new attribute name.
	@param newId String
	*/
	public Object clone(String newId) {
			PlAttribute clone = (PlAttribute) clone();
			// Set directly, without setId's checks, so this ID is neither checked for null nor for
			// being empty.
			clone.id = newId;

		return clone;
	}

	/** Binary Data should be shared in the Memory instead of copying.
		Enables creating an attribute copy from shared binary attribute.
		@return PlAttribute
	*/
	public PlAttribute createCopyFromSharedBinaryAttribute() {
		if (getAttributeValueTypeInt() != 7) {
			throw new PlRuntimeException("called createCopyFromSharedBinaryAttribute for attribute with type " +
				getAttributeValueType().toString());
		}
		int size = size();
		PlAttribute binaryAttributeCopy = PlFactory.getInstance().getAttributeFactory().createPlAttribute(
				getIdAsObject(),
				isOrdered(),
				false, // readOnly
				getAttributeValueTypeInt(), // attrValType
				getInheritanceTypeInt(),
				getStorageTypeInt(),
				size
				);
		// The source already keeps the duplicate rule, so copying its values one by one cannot add
		// duplicates. The byte arrays are shared, not copied.
		for (int i = 0; i < size; ++i) {
			// It is save to add the values without checking for duplicates:
			binaryAttributeCopy.addInternalNoDuplicateCheck(i, getInternal(i));
		}
		return binaryAttributeCopy;
	}

	public boolean contains(boolean attrVal) {
		return contains(attrVal ? Boolean.TRUE : Boolean.FALSE);
	}
	public boolean contains(byte attrVal) {
		return contains(new Byte(attrVal));
	}
	public boolean contains(double attrVal) {
		return contains(new Double(attrVal));
	}
	public boolean contains(int attrVal) {
		return contains(PlUtilities.getInstance().getInteger(attrVal));
	}
	/**
	Determine whether an attribute value is in set of values.
	*/
	public boolean contains(Object attrVal) {
		if (singleValue != null) {
			// With one value, singleValue decides alone; a values list, if any, has already been
			// emptied into this single value.
			return singleValue.equals(attrVal);
		} else if (values == null) {
			return false;
		} else
			return values.contains(attrVal);
	}

	public Object get() throws NamingException {
		try {
			return get(0);
		} catch (IndexOutOfBoundsException e) {
			// An empty attribute gives NoSuchElementException rather than the
			// IndexOutOfBoundsException from get(0).
			NoSuchElementException nse = new NoSuchElementException("PlAttribute: this attribute has no value");
			nse.initCause(e);
			throw nse;
		}
	}
	public boolean getBoolean() {
		try {
			return ((Boolean) getInternal(0)).booleanValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type boolean", e);
		}
	}
	public byte getByte() {
		try {
			return ((Byte) getInternal(0)).byteValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type byte", e);
		}
	}
	public int getInt() {
		try {
			return ((Integer) getInternal(0)).intValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type int", e);
		}
	}
	public long getLong() {
		try {
			return ((Long) getInternal(0)).longValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type long", e);
		}
	}
	public double getDouble() {
		try {
			return ((Double) getInternal(0)).doubleValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type double", e);
		}
	}

	/**
	 * Retrieves an attribute value by its index.
	 * For a BINARY_STREAM, the returned object is an InputStream.
	 * @throws NamingException
	 */
	public Object get(int ix) throws NamingException {
		// Binary values are handed out as new streams so callers never get the stored array
		// itself.
		if (getAttributeValueTypeInt() == 7) {
			return getBinaryStream(ix);
		} else {
			return getInternal(ix);
		}
	}

	/**
	 * Retrieves an attribute value by its index.
	 */
	public Serializable getInternal(int ix) {
		Serializable value;
		if (singleValue != null) {
			if (ix != 0) {
				throw new IndexOutOfBoundsException("PlAttribute: there is only one value to this attribute");
			}
			value = singleValue;
		} else if (values == null) {
			throw new IndexOutOfBoundsException("PlAttribute: there is no value to this attribute");
		} else {
			value = values.get(ix);
		}
		return value;
	}

	public boolean getBoolean(int ix) {
		try {
			return ((Boolean) getInternal(ix)).booleanValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type boolean", e);
		}
	}
	public byte getByte(int ix) {
		try {
			return ((Byte) getInternal(ix)).byteValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type byte", e);
		}
	}
	public double getDouble(int ix) {
		try {
			return ((Double) getInternal(ix)).doubleValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type double", e);
		}
	}
	public int getInt(int ix) {
		try {
			return ((Integer) getInternal(ix)).intValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type int", e);
		}
	}
	public long getLong(int ix) {
		try {
			return ((Long) getInternal(ix)).longValue();
		} catch (ClassCastException e) {
			throw new IllegalStateException(
				"PlAttribute: attribute value is not of type long", e);
		}
	}

	/**
	Retrieves the attribute's byte[] value by its index.

	Lazy reading is performed, if necessary.
	@param ix the index of the attribute value to be retrieved.
	@return byte[] the byte[]-value.
	@throws <CODE>IllegalStateException</CODE> if the attribute's value type is not BINARY_STREAM.
	@throws NamingException
	*/
	public byte[] getByteArray(int ix) throws NamingException {
		if (getAttributeValueTypeInt() == 7) {
			Serializable value = getInternal(ix);
			// A lazily loaded value is read once and then replaced by the bytes it gives, so later
			// calls skip the read. The replacement skips the read-only check so it also works on
			// read-only attributes.
			if (value instanceof BinaryLazyReadValue) {
				BinaryLazyReadValue lazyReadValue = (BinaryLazyReadValue) value;
				try {
					value = lazyReadValue.getValue(false);
				} catch (PlException e) {
					throw new PcdNamingException(e.getMessage(), e);
				}
				setInternalNoReadOnlyCheck(ix, value);
			}
			return (byte[]) value;
		} else {
			throw new IllegalStateException("PlAttribute: attribute value is not of type BINARY or BINARY_STREAM");
		}
	}

	/**
	 * Returns an InputStream object for an attribute's value of BINARY_STREAM type.
	 * @throws NamingException
	 */
	public InputStream getBinaryStream(int ix) throws NamingException {
		if (getAttributeValueTypeInt() == 7) {
			return new ByteArrayInputStream(getByteArray(ix));
		} else {
			throw new IllegalStateException("PlAttribute: attribute value is not of type BINARY_STREAM");
		}
	}

	/**
	Get enumeration of all values.

	@return the enumeration of all values.
	*/
	public NamingEnumeration<?> getAll() {
		return new NamingEnumeration<Object>() {
			int count = 0;

			public boolean hasMore() {
				// size() is read on every call, so adding or removing values while iterating
				// changes what the enumeration returns.
				return count < size();
			}

			public boolean hasMoreElements() {
				return hasMore();
			}

			public Object nextElement() {
				try {
					return next();
				} catch (NamingException e) {
					throw new PcdRuntimeException("unexcpected NamingException", e);
				}
			}

			public Object next() throws NamingException {
				if (count < size()) {
					// get(), not getInternal(), so binary values come back as InputStreams.
					return get(count++);
				} else {
					throw new java.util.NoSuchElementException("PlAttribute Enumeration");
				}
			}

			public void close() {
			}
		};
	}



	/**
	Retrieves the ID of this attribute as a String
	@return the ID of this attribute.
	*/
	public String getID() {
		if (hasPcdId())
			return id.toString();
		else
			return (String) id;
	}

	/**
	Retrieves the ID of this attribute.
	@return the ID of this attribute.
	*/
	public Object getIdAsObject() {
		return id;
	}

	/**
	Return whether this attribute value sequence is ordered.
	@return whether this attribute value sequence is ordered.
	*/
	public boolean isOrdered() {
		return orderedPropDesc.getBoolean(propertyBits);
	}

	protected void setOrdered(boolean ordered) {
		assertNotReadOnly();
		propertyBits = orderedPropDesc.setBoolean(propertyBits, ordered);
	}

	/**
	Removes the specified index value.
	Returns the previous value for this index.
	The size of the attibute is decreased.
	@param ix the index of the value to be removed.
	@return the previous value for this index.
	*/
	public Object remove(int ix) {
		assertNotReadOnly();
		// With one value the index is not checked; any ix removes the single value.
		if (singleValue != null) {
			Object oldValue = singleValue;
			singleValue = null;
			return oldValue;
		} else if (values == null) {
			throw new IndexOutOfBoundsException("PlAttribute: there is no value to this attribute");
		} else {
			// A list that shrinks to one value stays a list; the value is not moved back into
			// singleValue.
			return values.remove(ix);
		}
	}

	public boolean remove(Object attrval) {
		assertNotReadOnly();
		if (singleValue != null)
		{
			Object oldValue = singleValue;
			if(oldValue.equals(attrval)){
				singleValue = null;
				return true;
			}else{
				return false;
			}
		}
		else if (values == null)
			return false;
		else
			return values.remove(attrval);
	}

	public String remove(Locale locale) {
		throw new IllegalStateException(
			"Cannot set text at attribute of attribute value type " + getAttributeValueType().getName() + ": " + this);
	}

	/**
	 * Sets an attribute value by its index.
	 * Returns the current value for this index or null, if there is no value for this index.
	 *
	 * If the type of the value object is not identical with the
	 * type of the attribute value, an IllegalStateException is thrown.
	 */
	public Object set(int ix, Object attrVal) {
		if (attrVal == null) {
			throw new IllegalStateException("PlAttribute: cannot set a null value");
		}
		PcdAttributeValueType newValType = PcdAttributeValueType.getType(attrVal);
		int newValTypeValue = newValType.getValue();
		if (newValTypeValue != getAttributeValueTypeInt()) {
			String s = "PlAttribute: cannot set a value of type ";
			s += newValType.getName();
			s += " while the type of the attribute is ";
			s += getAttributeValueType().getName();
			throw new IllegalStateException(s);
		}
		return setInternal(ix, convertInternal(attrVal));
	}

	private Object setInternal(int ix, Serializable attrVal) {
		assertNotReadOnly();
		return setInternalNoReadOnlyCheck(ix, attrVal);
	}
	private Object setInternalNoReadOnlyCheck(int ix, Serializable attrVal) {
		// The duplicate check runs on the whole attribute, so setting an index to the value it
		// already holds fails in an unordered attribute.
		if (!isOrdered() && contains(attrVal))
			throw new IllegalStateException("cannot have the same value multiple times in an unordered attribute");
		if (values != null) {
			return values.set(ix, attrVal);
		} else {
			// With no value at all, index 0 is allowed and fills the empty attribute.
			if (ix == 0) {
				Object oldValue = singleValue;
				singleValue = attrVal;
				return oldValue;
			} else {
				throw new IndexOutOfBoundsException("PlAttribute: index out of bounds");
			}
		}
	}

	/**
	Replace the value at index ix by attrVal.
	@param ix the index of the value that shall be replaced.
	@param attrVal the new value for the specified index.
	@return the old value (or false if there was no value before).
	*/
	public boolean setBoolean(int ix, boolean attrVal) {
		Boolean oldValue = (Boolean) set(ix, attrVal ? Boolean.TRUE : Boolean.FALSE);
		// set returns null only when it filled an empty attribute at index 0; the typed setters
		// then return false or 0.
		if (oldValue != null) {
			return oldValue.booleanValue();
		} else {
			return false;
		}
	}

	public byte setByte(int ix, byte attrVal) {
		Byte oldValue = (Byte) set(ix, new Byte(attrVal));
		if (oldValue != null) {
			return oldValue.byteValue();
		} else {
			return 0;
		}
	}

	public double setDouble(int ix, double attrVal) {
		Double oldValue = (Double) set(ix, new Double(attrVal));
		if (oldValue != null) {
			return oldValue.doubleValue();
		} else {
			return 0;
		}
	}

	public int setInt(int ix, int attrVal) {
		Integer oldValue = (Integer) set(ix, PlUtilities.getInstance().getInteger(attrVal));
		if (oldValue != null) {
			return oldValue.intValue();
		} else {
			return 0;
		}
	}

	public long setLong(int ix, long attrVal) {
		Long oldValue = (Long) set(ix, new Long(attrVal));
		if (oldValue != null) {
			return oldValue.longValue();
		} else {
			return 0;
		}
	}

	/**
	 * Read the whole data from is and return it as byte[].
	 * This method try to read all available bytes. It throws an exception if
	 * it reads fewer or more bytes as are available. So it should only work
	 * for streams where available() is guaranteed to return the available bytes
	 * at the beginning of the stream.
	 */
	private byte[] readInputStream(InputStream is) throws IOException {
		// Relies on available() giving the full length at the start. A stream that returns fewer
		// bytes on the first read fails, and the stream is closed on every path.
		int available = is.available();
		byte[] byteArray = new byte[available];
		int justRead = is.read(byteArray, 0, available);
		if (justRead != available) {
			is.close();
			throw new PlRuntimeException(
				"could not read all available bytes; justRead = " + justRead);
		} else {
			// Reads one more byte to check the stream really ended; -1 means the stream matched
			// available().
			byte[] checkEndArray = new byte[1];
			justRead = is.read(checkEndArray, 0, 1);
			if (justRead == -1) { // ok, is already empty
				is.close();
				return byteArray;
			} else if (justRead != available) {
				is.close();
				throw new PlRuntimeException(
					"unexpected return when reading; justRead = " + justRead);
			} else { // justRead == available
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				os.write(byteArray);
				os.write(checkEndArray);
				// now continue reading the rest
				byte[] loopArray = new byte[4096];
				while (true) {
					justRead = is.read(loopArray, 0, 4096);
					if (justRead == -1) {
						break;
					} else {
						os.write(loopArray, 0, justRead);
					}
				}
				is.close();
				return os.toByteArray();

			}
		}
	}

	/**
	Replace the value at index ix by attrVal. Returns the old value.
	If the value type is BINARY_STREAM, the provided InputStream is read.
	*/
	public Object setBinaries(int ix, InputStream is, int length) throws IOException {
		if (getAttributeValueTypeInt() == 7) {
			byte[] newBinary = PlUtilities.getInstance().readBinaryStreamNoCatch(is, length);
			return setInternal(ix, newBinary);
		} else {
			String s = "PlAttribute: cannot set a value of type BINARY_STREAM while the type of the attribute is ";
			s += getAttributeValueType().getName();
			throw new IllegalStateException(s);
		}
	}

	/**
	Retrieves the number of values in this attribute.
	@return the number of values in this attribute.
	*/
	public int size() {
		if (singleValue != null) {
			return 1;
		} else if (values == null) {
			return 0;
		} else {
			return values.size();
		}
	}

	/**
	Get the attributeValueType.
	@return PcdAttributeValueType
	*/
	public PcdAttributeValueType getAttributeValueType() {
		return PcdAttributeValueType.getType(getAttributeValueTypeInt());
	}

	// help methods:

	private void storeValuesInVector() {
		if (values != null) {
			return;
		} else {
			values = new ArrayList<Serializable>();
			if (singleValue != null) {
				values.add(singleValue);
				singleValue = null;
			}
		}
	}

	public void print()
	{
			messageOut("PlAttribute " + hashCode());
			messageOut("Attribute ID = " + id);
			messageOut("  Value Type            = " + getAttributeValueType().getName());
			messageOut("  Inheritance Type      = " + getInheritanceType().getName());
			messageOut("  Storage Type          = " + getStorageType().getName());

			// print all values:
			NamingEnumeration<? extends Object> valueEnum = (NamingEnumeration<? extends Object>) this.getAll();
			while (valueEnum.hasMoreElements()) {
				Object obj = valueEnum.nextElement();
				messageOut("          Value = " + obj.toString());
			}
	}
	private void messageOut(String message) {
		System.out.println(message);
	}
	public String toString() {

		String result = "Attribute: ";

		result += "Attribute ID = " + id;
		result += ", Value Type = " + getAttributeValueType().getName();
		result += ", Inheritance Type = " + getInheritanceType().getName();
		result += ", Storage Type = " + getStorageType().getName();
		result += ", Ordered = " + isOrdered();
		result += ", Persistable = " + getPersistable();

		if (getAttributeValueType().equals(PcdAttributeValueType.TEXT)) {
			if (getTextType() != null) {
				result += ", Text Type = " + getTextType();
			}
			if (getOriginalLocale() != null) {
				result += ", Original Locale = " + getOriginalLocale().toString();
			}
		}

		// print all values:
		NamingEnumeration<? extends Object> valueEnum = (NamingEnumeration<? extends Object>) getAll();
		while (valueEnum.hasMoreElements()) {
			Object obj = valueEnum.nextElement();
			result += ", Value = " + obj.toString();
		}
		return result;
	}





	public PcdAttributeValueType getType() {
		return getAttributeValueType();
	}
	public boolean hasType(PcdAttributeValueType aType) {
		return getAttributeValueTypeInt() == aType.getValue();
	}
	public String getInheritance() {
		// Any inheritance type other than FINAL is shown as NONFINAL.
		if (getInheritanceType().equals(PlAttributeInheritanceType.FINAL)) {
			return "FINAL";
		} else {
			return "NONFINAL";
		}
	}
	public String getStorage() {
		if (getStorageType().equals(PlAttributeStorageType.GROUP)) {
			return "GROUP";
		} else if (getStorageType().equals(PlAttributeStorageType.ORIGINAL)){
			return "ORIGINAL";
		} else {
			return "USER";
		}
	}


	public void setInheritance(String value){
		setInheritanceType(PlAttributeInheritanceType.getType(value));
	}
	public void setStorage(String value){
		if ("GROUP".equals(value)) {
			setStorageType(PlAttributeStorageType.GROUP);
		} else if ("ORIGINAL".equals(value)) {
			setStorageType(PlAttributeStorageType.ORIGINAL);
		} else {
			setStorageType(PlAttributeStorageType.USER);
		}
	}
	public String getNamespace() {
		throw new UnsupportedOperationException("Method getNamespace() not supported.");
	}

	public Enumeration<? extends Attribute> getMetaAttributes(Attributes attrs) {

		Attributes metaAttributes = new PlAttributes();
		String myIdStr = getID();

		for (
			Enumeration<? extends Attribute> attrEnum = (Enumeration<? extends Attribute>) attrs.getAll();
			attrEnum.hasMoreElements(); ) {
			Attribute attr = attrEnum.nextElement();
			String tmp_id = attr.getID();
			int myIdLen = myIdStr.length();
			// A meta-attribute of this attribute has an ID of this ID plus "-" plus a suffix with
			// no further "-"; e.g. for "a", "a-x" matches but "a-x-y" (meta of a meta) and "ab-x"
			// do not.
			if (tmp_id.length() > myIdLen
				&& tmp_id.startsWith(myIdStr)
				&& tmp_id.charAt(myIdLen) == '-'
				&& tmp_id.indexOf('-', myIdLen+1) < 0) { // be careful with meta-meta-attrs
					metaAttributes.put(attr);
			}
		}
		return metaAttributes.getAll();
	}

	public DirContext getAttributeSyntaxDefinition() throws NamingException {
		throw new OperationNotSupportedException("Method getAttributeSyntaxDefinition() not supported.");
	}
	public DirContext getAttributeDefinition() throws NamingException {
		throw new UnsupportedOperationException("Method getAttributeDefinition() not supported.");
	}

	/*
	 * Reads the values of this attribute that are loaded lazily.
	 */
	abstract void readLazyReadValues() throws NamingException;

	public IPcdAttributeId getPcdId() {
		if (hasPcdId())
			return (IPcdAttributeId) id;
		else
			return null;
	}
	public boolean hasPcdId() {
		return id instanceof PlAttributeId;
	}

	//////////////////////////////////////////////////////////
	// declare instance variables
	//////////////////////////////////////////////////////////

	/** Sequence of the attribute value properties. Up to 32 bits storable.
	 * Order:
	 * - attrValType: value type            ( 8 bits)
	 * - inheritanceType: inheritance type  ( 4 bits)
	 * - storageType: storage type          ( 4 bits)
	 * - ordered: whether set is ordered    ( 1 bit )
	 * - persistable: whether persistable   ( 1 bit )
	 * - readOnly                           ( 1 bit )
	 * - reserved                           (13 bits)
	 * */
	private int propertyBits = 0;

	/** This is the value if there is only one value to this attribute. Else it is null. */
	protected Serializable singleValue = null;

	/** This is the list holding the values once more than one value has been stored. Else it is null.
	*   The array list is used for the case that singleValue is null. */
	protected ArrayList<Serializable> values = null;

	/** ID of the attribute. String or PlAttributeId. */
	protected Object id;

	//////////////////////////////////////////////////////////
	// define properties:
	//////////////////////////////////////////////////////////

	/** Number of bits for the attribute value type. */
	private static final int ATTRVALTYPE_NBOFBITS = 8;
	private static final int INHERITANCETYPE_NBOFBITS = 4;
	private static final int STORAGETYPE_NBOFBITS = 4;
	private static final int ORDERED_NBOFBITS = 1;
	private static final int PERSISTABLE_NBOFBITS = 1;
	private static final int READONLY_NBOFBITS = 1;

	private static PlAttributePropertyDescriptor attrValTypePropDesc;
	private static PlAttributePropertyDescriptor inheritanceTypePropDesc;
	private static PlAttributePropertyDescriptor storagePropDesc;
	private static PlAttributePropertyDescriptor orderedPropDesc;
	private static PlAttributePropertyDescriptor persistablePropDesc;
	private static PlAttributePropertyDescriptor readonlyPropDesc;

	static {
		// Fields are packed from bit 0 upward in this order: value type bits 0-7, inheritance
		// 8-11, storage 12-15, ordered 16, persistable 17, read-only 18. Changing a width or the
		// order shifts every later field and changes the meaning of stored propertyBits.
		int lowestBit;
		int numberOfBits;
		lowestBit = 0;
		numberOfBits = ATTRVALTYPE_NBOFBITS;
		attrValTypePropDesc = new PlAttributePropertyDescriptor(lowestBit, numberOfBits);
		lowestBit += numberOfBits;
		numberOfBits = INHERITANCETYPE_NBOFBITS;
		inheritanceTypePropDesc = new PlAttributePropertyDescriptor(lowestBit, numberOfBits);
		lowestBit += numberOfBits;
		numberOfBits = STORAGETYPE_NBOFBITS;
		storagePropDesc = new PlAttributePropertyDescriptor(lowestBit, numberOfBits);
		lowestBit += numberOfBits;
		numberOfBits = ORDERED_NBOFBITS;
		orderedPropDesc = new PlAttributePropertyDescriptor(lowestBit, numberOfBits);
		lowestBit += numberOfBits;
		numberOfBits = PERSISTABLE_NBOFBITS;
		persistablePropDesc = new PlAttributePropertyDescriptor(lowestBit, numberOfBits);
		lowestBit += numberOfBits;
		numberOfBits = READONLY_NBOFBITS;
		readonlyPropDesc = new PlAttributePropertyDescriptor(lowestBit, numberOfBits);
		lowestBit += numberOfBits;
	}

}
