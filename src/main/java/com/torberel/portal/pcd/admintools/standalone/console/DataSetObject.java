/*
 * Carries the fields of one stored object that the admin tools need: binary id, subtree root,
 * parent, atomic name, XFS type and class type, all final and set once in the constructor.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import com.torberel.portal.pcd.pl.PlBinaryId;

/**
 * Represents the minimum set of information needed by the admintools
 * 
 */
public class DataSetObject {
	private final PlBinaryId id;
	private final String subtree;
	private final String parent;
	private final String atomic_name;
	private final String classtype;
	private final int xfs_type;	
	
	public DataSetObject(PlBinaryId pId, String pSubtree, String pParent, String pName, int pXfs_type, String pClassType) {
		this.id = pId;
		this.subtree = pSubtree;
		this.parent = pParent;
		this.atomic_name = pName;
		this.xfs_type = pXfs_type;
		this.classtype = pClassType;
	}
	
	public String getAtomicName() {
		return this.atomic_name;
	}
	
	public PlBinaryId getId() {
		return this.id;
	}
	
	/**
	 * Returns the parent as the plain string given to the constructor, not as a PlBinaryId like
	 * getId.
	 */
	public String getParentId() {
		return this.parent;
	}
	
	public int getXfs_type() {
		return this.xfs_type;
	}
	
	public String getClassType() {
		return this.classtype;
	}

	public String getSubtreeRootId() {
		return subtree;
	}
}
