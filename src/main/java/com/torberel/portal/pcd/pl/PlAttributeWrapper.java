package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributeId;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Attribute wrapper needed for implementation of copy on write.
 * every attribute will be cloned as soon as a write method was called
 * this way all attributes appear only for read and changes could be made transient.
 */

public class PlAttributeWrapper implements Serializable, Cloneable, IPcdAttribute
{
    private static final long serialVersionUID = 1L;

    private PlAttribute wrappedAttribute;

    /**
     * Read-only attributes are shared without copying; writable ones are cloned so later changes
     * to the source do not show here.
     */
    PlAttributeWrapper(PlAttribute enclosed)
    {
        if (enclosed.isReadOnly())
        {
            wrappedAttribute = enclosed;
        }
        else
        {
            wrappedAttribute = (PlAttribute) enclosed.clone();
        }
    }

    /**
     * A writable attribute is cloned here and again in the constructor.
     */
    public synchronized Object clone()
    {
        if (wrappedAttribute.isReadOnly())
        {
            return new PlAttributeWrapper(wrappedAttribute);
        }
        else
        {
            return new PlAttributeWrapper((PlAttribute) wrappedAttribute
                .clone());
        }

    }

    public PlAttribute getInternalObject()
    {
        return wrappedAttribute;
    }

    /**
     * Copy on write: the first mutating call replaces a shared read-only attribute with a private
     * clone; every mutator must call this first.
     */
    private synchronized void ensureReadWrite()
    {
        if (wrappedAttribute.isReadOnly())
        {
            // The clone is assumed writable, so mutations go to it and not to the shared instance.
            wrappedAttribute = (PlAttribute) wrappedAttribute.clone();
        }
    }

    //
    // delegation of all methods
    //

    /**
     * Adds a new value to an attribute.
     * @param value Added value for the attribute.
     */
    public boolean add(Object value)
    {
        // Must precede delegation so the change never reaches a shared read-only attribute.
        ensureReadWrite();
        return wrappedAttribute.add(value);
    }

    /**
     * Adds an Object to an attribute at the given index.
     * @param ix index at which the given element is to be inserted
     * @param value element to be added
     */
    public void add(int ix, Object value)
    {
        ensureReadWrite();
        wrappedAttribute.add(ix, value);
    }

    /**
     * Adds the binary content of the given stream at the given index.
     *
     * @param ix index at which the value is to be inserted
     * @param is stream to read the data from
     * @param length number of bytes to read
     * @throws java.io.IOException if reading the InputStream fails
     */
    public void addBinaries(int ix, InputStream is, int length)
        throws IOException
    {
        ensureReadWrite();
        wrappedAttribute.addBinaries(ix, is, length);
    }
    public boolean addBinaries(InputStream is, int length) throws IOException
    {
        ensureReadWrite();
        return wrappedAttribute.addBinaries(is, length);
    }

    public void addBoolean(int ix, boolean value)
    {
        ensureReadWrite();
        wrappedAttribute.addBoolean(ix, value);
    }
    public boolean addBoolean(boolean value)
    {
        ensureReadWrite();
        return wrappedAttribute.addBoolean(value);
    }

    /** Add a byte object to attribute. */
    public void addByte(int ix, byte value)
    {
        ensureReadWrite();
        wrappedAttribute.addByte(ix, value);
    }
    /**
     * Adds a byte to attribute.
     * @param value byte value
     */
    public boolean addByte(byte value)
    {
        ensureReadWrite();
        return wrappedAttribute.addByte(value);
    }

    /** Add a double to attribute. */
    public void addDouble(int ix, double value)
    {
        ensureReadWrite();
        wrappedAttribute.addDouble(ix, value);
    }
    /**
     * Adds a double to attribute.
     * @param value double value
     */
    public boolean addDouble(double value)
    {
        ensureReadWrite();
        return wrappedAttribute.addDouble(value);
    }

    /** Add an integer to attribute. */
    public void addInt(int ix, int value)
    {
        ensureReadWrite();
        wrappedAttribute.addInt(ix, value);
    }
    /**
     * Adds a integer to attribute.
     * @param value integer value
     */
    public boolean addInt(int value)
    {
        ensureReadWrite();
        return wrappedAttribute.addInt(value);
    }

    /** Add a long to attribute. */
    public void addLong(int ix, long value)
    {
        ensureReadWrite();
        wrappedAttribute.addLong(ix, value);
    }
    /**
     * Adds a long to attribute.
     * @param value long value
     */
    public boolean addLong(long value)
    {
        ensureReadWrite();
        return wrappedAttribute.addLong(value);
    }

    /** Set the attribute value<br>
     * For the locale given by parameter <code>locale</code>.
     * @param locale
     * @param value       The new value.
     * @return String The replaced value.
     * @serial  exclude
     */
    public String set(Locale locale, String value)
    {
        ensureReadWrite();
        return wrappedAttribute.set(locale, value);
    }

    /**
     * Replaces the attribute value at the specified index with the give value.
     *
     * @param ix index of the attribute value to replace
     * @param value new value of the attribute
     * @return the old attribute value
     */
    public Object set(int ix, Object value)
    {
        ensureReadWrite();
        return wrappedAttribute.set(ix, value);
    }

    /**
     * Replaces the attribute value at the specified index with the binary representation of
     * the given stream.
     *
     * @param ix index of the attribute value to replace
     * @param is stream to read the data from
     * @param length number of bytes to read
     * @throws java.io.IOException if reading the InputStream fails
     */
    public Object setBinaries(int ix, InputStream is, int length)
        throws IOException
    {
        ensureReadWrite();
        return wrappedAttribute.setBinaries(ix, is, length);
    }

    /** Set a boolean at the requested position. */
    public boolean setBoolean(int ix, boolean value)
    {
        ensureReadWrite();
        return wrappedAttribute.setBoolean(ix, value);
    }

    /** Set a byte at the requested position. */
    public byte setByte(int ix, byte value)
    {
        ensureReadWrite();
        return wrappedAttribute.setByte(ix, value);
    }

    /** Set a double at the requested position. */
    public double setDouble(int ix, double value)
    {
        ensureReadWrite();
        return wrappedAttribute.setDouble(ix, value);
    }

    /**
     * Sets the new inheritance type of this attribute.
     */
    public void setInheritance(String value)
    {
        ensureReadWrite();
        wrappedAttribute.setInheritance(value);
    }

    /** Set an integer at the requested position. */
    public int setInt(int ix, int value)
    {
        ensureReadWrite();
        return wrappedAttribute.setInt(ix, value);
    }

    /**
     * Set a long at the requested position.
     *
     * @param ix the attribute value index to set.
     * @param value long value
     */
    public long setLong(int ix, long value)
    {
        ensureReadWrite();
        return wrappedAttribute.setLong(ix, value);
    }

    /**
     * Sets the storage type for this attribute.
     */
    public void setStorage(String value)
    {
        ensureReadWrite();
        wrappedAttribute.setStorage(value);
    }

    /**
     * Sets the text type of this attribute.
     */
    public void setTextType(String textType)
    {
        ensureReadWrite();
        wrappedAttribute.setTextType(textType);
    }

    /**
     * Removes an object from attribute.
     *
     * @param ix the attribute value index to remove.
     * @return Object the value from index position.
     */
    public Object remove(int ix)
    {
        ensureReadWrite();
        return wrappedAttribute.remove(ix);
    }

    /**
     * Removes a localized value from the attribute.<br>
     * @param locale Locale to delete
     * @return old value
     */
    public String remove(Locale locale)
    {
        ensureReadWrite();
        return wrappedAttribute.remove(locale);
    }

    /**
     * Removes an object from attribute.
     *
     * @param attrval Removed value for the attribute.
     * @return boolean true if value was removed.
     */
    public boolean remove(Object attrval)
    {
        ensureReadWrite();
        return wrappedAttribute.remove(attrval);
    }

    /**
     * Remove all elements from attribute.
     */
    public void clear()
    {
        ensureReadWrite();
        wrappedAttribute.clear();
    }

    /** Get the attribute value<br>
     * For the locale given by parameter <code>locale</code>.
     * @param locale Locale
     * @return String It returns the attribute value for the requested Locale.
     * @serial  exclude
     */
    public String get(Locale locale)
    {
        return wrappedAttribute.get(locale);
    }

    /** Get the boolean value of this attribute. */
    public boolean getBoolean()
    {
        return wrappedAttribute.getBoolean();
    }

    /** Get the boolean value from a specific position. */
    public boolean getBoolean(int ix)
    {
        return wrappedAttribute.getBoolean(ix);
    }

    /** Get the byte value of this attribute. */
    public byte getByte()
    {
        return wrappedAttribute.getByte();
    }

    /** Get a byte at attribute position 'ix'. */
    public byte getByte(int ix)
    {
        return wrappedAttribute.getByte(ix);
    }

    /** Get the double value of this attribute. */
    public double getDouble()
    {
        return wrappedAttribute.getDouble();
    }

    /** Get a double at attribute position 'ix'. */
    public double getDouble(int ix)
    {
        return wrappedAttribute.getDouble(ix);
    }

    /**
     * Retrieves the inheritance type of this attribute.
     */
    public String getInheritance()
    {
        return wrappedAttribute.getInheritance();
    }

    /** Get the integer value of this attribute. */
    public int getInt()
    {
        return wrappedAttribute.getInt();
    }

    /** Get a integer at attribute position 'ix'. */
    public int getInt(int ix)
    {
        return wrappedAttribute.getInt(ix);
    }

    /** Get the long value of this attribute. */
    public long getLong()
    {
        return wrappedAttribute.getLong();
    }

    /** Get a long at attribute position 'ix'. */
    public long getLong(int ix)
    {
        // Unlike the other getters, this read also triggers the copy.
        ensureReadWrite();
        return wrappedAttribute.getLong(ix);
    }

    /**
     * Returns the meta attributes of this attribute.
     * @param attributes The attributes to look for meta attributes.
     */
    public Enumeration getMetaAttributes(Attributes attributes)
    {
        return wrappedAttribute.getMetaAttributes(attributes);
    }

    /**
     * Returns the namespace for the attribute.
     * @return String Returns the namespace.
     */
    public String getNamespace()
    {
        return wrappedAttribute.getNamespace();
    }

    /**
     * Returns the original Attribute locale.
     * @return Locale  It returns <code>Locale</code> or <code>null</code>.
     */
    public Locale getOriginalLocale()
    {
        return wrappedAttribute.getOriginalLocale();
    }

    /**
     * Returns the PcdAttributeId for this attribute.
     * @return PcdAttributeId The PcdAttributeId.
     */
    public IPcdAttributeId getPcdId()
    {
        return wrappedAttribute.getPcdId();
    }

    /** Get the storage type of this attribute.
     */
    public String getStorage()
    {
        return wrappedAttribute.getStorage();
    }

    /**
     * Gets the text type of this attribute.
     */
    public String getTextType()
    {
        return wrappedAttribute.getTextType();
    }

    /** Get the type of this attribute.
     * @return PcdAttributeValueType  The type of this attribute.
     */
    public PcdAttributeValueType getType()
    {
        return wrappedAttribute.getType();
    }

    /** Check if the attributes matches the value type.<br>
     * @param valueType PcdAttributeValueType Checked value type.
     * @return boolean Return true if the value types match
     */
    public boolean hasType(PcdAttributeValueType valueType)
    {
        return wrappedAttribute.hasType(valueType);
    }

    /**
     * Returns readonly state of this attribute.
     * @return boolean Returns true if the attribute is readonly.
     */
    public boolean isReadOnly()
    {
        return wrappedAttribute.isReadOnly();
    }
    /**
     * Checks if an object is part of this attribute.
     *
     * @param attrval element whose presence in this list is to be tested.
     * @return boolean, true if this list contains the specified element.
     */
    public boolean contains(Object attrval)
    {
        return wrappedAttribute.contains(attrval);
    }

    //
    // JNDI Methods
    //

    /**
     * Gets the value of this attribute, ignoring the ordering of this attribute.
     *
     * @throws NamingException if an exception occurs retrieving the value.
     */
    public Object get() throws NamingException
    {
        return wrappedAttribute.get();
    }

    /**
     * Gets the attribute value at the requested index.
     *
     * @throws NamingException if an exception occurs retrieving the value.
     */
    public Object get(int index) throws NamingException
    {
        return wrappedAttribute.get(index);
    }

    /**
     * Retrieves an enumeration of all attribute objects.
     *
     * @return a NamingEnumeration containing all attribute objects.
     * @throws NamingException if an exception occurs retrieving the attribute.
     */
    public NamingEnumeration<?> getAll() throws NamingException
    {
        return wrappedAttribute.getAll();
    }

    /**
     * Retrieves this attribute's object definition.
     *
     * @return the attribute definition
     * @throws NamingException if an exception occurs
     */
    public DirContext getAttributeDefinition() throws NamingException
    {
        return wrappedAttribute.getAttributeDefinition();
    }

    /**
     * Retrieves this attribute's syntax.
     *
     * @return syntax attribute definition
     * @throws NamingException if an exception occurs
     */
    public DirContext getAttributeSyntaxDefinition() throws NamingException
    {
        return wrappedAttribute.getAttributeSyntaxDefinition();
    }

    /**
     * Retrieves this attribute's identifier.
     */
    public String getID()
    {
        return wrappedAttribute.getID();
    }

    /**
     * Determines where this attribute is ordered.
     *
     * @return true if this attribute is ordered; false otherwise.
     */
    public boolean isOrdered()
    {
        return wrappedAttribute.isOrdered();
    }

    /** Get the number of Attribute values.
     * @return int
     */
    public int size()
    {
        return wrappedAttribute.size();
    }

    /** This method is just for internal use.<br>
     * It returns an integer type index of the value type.<br>
     * Users should use getType() insted.
     * @serial  exclude
     * @return int  Integer type index of the value type.
     */
    public int getAttributeValueTypeInt()
    {
        return wrappedAttribute.getAttributeValueTypeInt();
    }

    /** clean up memory <br>
     * @serial exclude
     */
    public void trimToSize()
    {
        // Trimming changes internal state, so a private copy is made first.
        ensureReadWrite();
        wrappedAttribute.trimToSize();
    }

    /**
     * Set the original Attribute locale.
     * @param originalLocale Locale
     * @serial exclude
     */
    public void setOriginalLocale(Locale originalLocale)
    {
        // Equal locale returns early, which keeps a shared read-only attribute uncopied.
        if (wrappedAttribute.getOriginalLocale() != null)
        {
            if (wrappedAttribute
                .getOriginalLocale()
                .equals(originalLocale))
            {
                // already set to the required value
                // -- we can do nothing

                return;
            }
        }

        // The cast requires a PlTextAttribute; any other attribute type throws ClassCastException
        // here.
        ensureReadWrite();
        ((PlTextAttribute) wrappedAttribute).setOriginalLocale(originalLocale);
    }
    public PcdAttributeValueType getAttributeValueType()
    {
        return wrappedAttribute.getAttributeValueType();
    }

    public String toString()
    {
        return wrappedAttribute.toString();
    }

    public boolean equals(Object other)
    {
        // Compares the wrapped attribute with the argument as given, so two wrappers compare their
        // attributes only if that attribute's equals handles wrappers.
        return wrappedAttribute.equals(other);
    }

    public int hashCode()
    {
        return wrappedAttribute.hashCode();
    }

}
