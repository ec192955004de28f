/*
 * Binds a unit to an XfsUnitHeader, which supplies its atomic name and parent name. For tree 1 the
 * header is first looked up in the factory cache by parent name and last name component, and one
 * is built only if none is found. Other trees always build a fresh header.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.pl.PcdName;

public class BasicUnit extends BasicUnitBase {
	private XfsUnitHeader unitHeader;

	public XfsUnitHeader getUnitHeader() {
		return unitHeader;
	}

	BasicUnit(int treeId, PcdName nameInNamespace) {
		super(treeId);

		int size = nameInNamespace.size();

		// unit headers of tree 1 are shared through the factory cache
		if (treeId == 1) {
			unitHeader = XfsFactory.getInstance().getXfsUnitHeaderFromCache(
					(PcdName) nameInNamespace.getPrefix(size - 1), nameInNamespace.get(size - 1));
		}
		if (unitHeader == null) {
			unitHeader = new XfsUnitHeader(nameInNamespace);
			if (treeId == 1) {
				// The field keeps the header returned by the cache call, not necessarily the one
				// just built.
				unitHeader = XfsFactory.getInstance().putXfsUnitHeaderIntoCache(
						unitHeader.getParentName(), unitHeader.getAtomicName(), unitHeader);
			} // if
		} // if
	}

	@Override
	public String getAtomicName() {

		return getUnitHeader().getAtomicName();
	}

	@Override
	public PcdName getParentName() {
		return getUnitHeader().getParentName();
	}

} // BasicUnit
