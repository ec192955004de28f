/*
 * Splits a namespace name into its last component, kept as the atomic name, and everything before
 * it, kept as the parent name; both are fixed at construction.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.pl.PcdName;

public class BasicPlainFolder extends BasicUnitBase {

	private String atomicName;
	private PcdName parentName;

	BasicPlainFolder(int treeId, PcdName nameInNamespace) {

		super(treeId);
		int size = nameInNamespace.size();
		// An empty name gives an empty atomic name and a null parent name.
		if (size > 0) {
			atomicName = nameInNamespace.get(size - 1);
			parentName = (PcdName) nameInNamespace.getPrefix(size - 1);
		} else {
			atomicName = "";
			parentName = null;
		} // if
	}

	@Override
	public String getAtomicName() {

		return atomicName;
	}

	@Override
	public PcdName getParentName() {
		return parentName;
	}
} // BasicPlainFolder
