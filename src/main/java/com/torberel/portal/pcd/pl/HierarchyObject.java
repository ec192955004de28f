/*
 * Holds one row of the hierarchy objects table: namespace, id, parent id, a name, a numeric object
 * type, an xfs type byte, object class, the id of its subtree segment root and a delta link state.
 * An instance is either built from values or built from an id and filled by the hierarchy objects
 * table through PlFactory. The name is always stored as the result of setReadOnly, and the object
 * type is kept as a number that getObjectType resolves through PlFactory's object types on each
 * call. Clones are shallow, so a cheap copy can be changed locally through setters instead of
 * going back to the database.
 */
package com.torberel.portal.pcd.pl;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public final class HierarchyObject implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int namespace;
	private byte[] id;
	private byte[] parentId;
	private PcdName name;
	private int objectTypeNum;
	private String objectClass;
	private byte xfsType;
	private byte[] subtreeSegmentRootId;
	private int deltaLinkState;
	
	
	/**
	 * Arrays and the name object are kept by reference, not copied; a null name or objectType
	 * throws a NullPointerException because a method is called on each.
	 */
	public HierarchyObject
	(int namespace, byte[] id, byte[] parentId, PcdName name, com.torberel.portal.pcd.pl.PlObjectType objectType,
	 byte xfsType, String objectClass, byte[] subtreeSegmentRootId, int deltaLinkState)
	{
		this.namespace = namespace;
		this.id = id;
		this.parentId = parentId;
		setNameInternal(name);
		// Only the id is kept; toString and print resolve it back through getObjectType.
		this.objectTypeNum = objectType.getId();
		this.xfsType = xfsType;
		this.objectClass = objectClass;
		this.subtreeSegmentRootId = subtreeSegmentRootId;
		this.deltaLinkState = deltaLinkState;
	}
	
	
	/**
	 * Only the id is set here; selectById then fills the other fields of this same instance from
	 * the database, with parentName passed along.
	 */
	public HierarchyObject(Connection conn, byte[] id, PcdName parentName)
	  throws PlException, SQLException
	{
		this.id = id;
		PlFactory.getInstance().getHierarchyObjectsTable().selectById(conn, this, parentName);
	}
	
	
	
	/**
     * Return a shallow clone of this HierarchyObject. The name is kept as a
	 * read-only PcdName. Cheap method (no database access); can be used for
	 * optimization: Change data on the cloned object instead of accessing
	 * and updating the database.
	 */
	public Object clone()
	{
		try
		{
			// The copy shares the id arrays and name object with the original; setters replace
			// references, so a setter on the clone leaves the original unchanged.
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
        // The class implements Cloneable, so Object.clone does not throw this in practice.
        throw new PlRuntimeException ("pl.HierarchyObject.clone failed: cannot happen.", ex);
		}
	}
	
	
	
	public void setNamespaceByteVal (int namespace)
   {
      this.namespace = namespace;
   }

   public int getNamespaceIntVal()
   {
      return namespace;
   }
	
	
	
   public void setId(byte[] id)
   {
   	this.id = id;
   }

   public byte[] getId()
   {
   	return id;
   }


   public void setParentId(byte[] parentId)
   {
   	this.parentId = parentId;
   }

   public byte[] getParentId()
   {
   	return parentId;
   }



	public void setName(PcdName name)
	{
		setNameInternal(name);
	}

	private void setNameInternal(PcdName aName)
	{
		this.name = aName.setReadOnly();
	}
	
   public void setParentName (PcdName aName) 
	{
		// Needs a name already set, because the new name is composed from aName and the current
		// last component.
		setNameInternal(PlUtilities.getInstance().composePcdName(aName, getAtomicName()));
	}
	
	public PcdName getName()
	{
		return this.name;
	}
	
	
	public String getAtomicName ()
   {
   	int size = this.name.size();
   	// An empty name, as the root has, yields an empty string instead of an index error.
   	if (size < 1)
      {
	   return "";
      }
      return this.name.get (size - 1);
   }
	
	
	
	public PcdName getParentName()
	{
		// A name with no components is taken as the root, which has no parent.
		if (this.name.size() < 1)
      {
	   throw new PlRuntimeException ("try to get parent of root object");
      }
		return this.name.getParentName();
	}
	
	
	
	public void setObjectType (PlObjectType objectType)
   {
   	this.objectTypeNum = objectType.getId();
   }

   public PlObjectType getObjectType()
   {
   	PlFactory factory = PlFactory.getInstance();
		return factory.getObjectTypes().getObjectType(this.objectTypeNum);
   }
	
	

   public void setSubtreeSegmentRootId(byte[] subtreeSegmentRootId)
   {
   	this.subtreeSegmentRootId = subtreeSegmentRootId;
   }

   public byte[] getSubtreeSegmentRootId()
   {
   	return subtreeSegmentRootId;
   }
	
	
   public void setXfsType(byte xfsType)
   {
   	this.xfsType = xfsType;
   }

   public byte getXfsType()
   {
   	return xfsType;
   }


   public void setObjectClass(String objectClass)
   {
   	this.objectClass = objectClass;
   }

   public String getObjectClass()
   {
   	return objectClass;
   }


	/**
	 * Returns true iff this object is the root of its Subtree-Segment.
	 */
	public boolean isSubtreeSegmentRoot()
	{
		// Compares contents, not references; two null ids also count as equal.
		return (Arrays.equals (getId(), getSubtreeSegmentRootId()));
   }


   public void setDeltaLinkState(int deltaLinkState)
   {
   	this.deltaLinkState = deltaLinkState;
   }

   public int getDeltaLinkState()
   {
   	return deltaLinkState;
   }




	public String toString()
	{
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("ID = ").append(this.id);
		strbuf.append(";PARENT_ID = ").append(this.parentId);
		strbuf.append(";NAME = ").append(this.name);
		strbuf.append(";OBJECT_TYPE = ").append(this.getObjectType().getName());
		strbuf.append(";XFS_TYPE = ").append(this.xfsType);
		strbuf.append(";OBJECT_CLASS = ").append(this.objectClass);
		strbuf.append(";SUBTREE_SEGMENT_ROOT = ").append(this.subtreeSegmentRootId);
		strbuf.append(";DELTA_LINK_STATE = ").append(this.deltaLinkState);
		return strbuf.toString();
	}
	
	
	
	public void print()
	{
		messageOut ("ID = " + this.id);
		messageOut ("PARENT_ID = " + this.parentId);
		messageOut ("NAME = " + this.name);
		messageOut ("OBJECT_TYPE = " + this.getObjectType().getName());
		messageOut ("XFS_TYPE = " + this.xfsType);
		messageOut ("OBJECT_CLASS = " + this.objectClass);
		messageOut ("SUBTREE_SEGMENT_ROOT = " + this.subtreeSegmentRootId);
		messageOut ("DELTA_LINK_STATE = " + this.deltaLinkState);
	}
	
	
	private void messageOut (String message)
	{
		// Writes to standard output, not to a logger.
		System.out.println (message);
	}
	
}
