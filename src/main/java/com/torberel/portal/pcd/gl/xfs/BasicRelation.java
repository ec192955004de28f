/*
 * Reads and writes a relation's source and target anchors, choosing where they are stored from the
 * relation's place in its unit. When isRootOfUnit() holds for the unit root and the relation has a
 * non-empty unit-internal name, the anchors are kept on that root context under the name, with
 * selector 1 for source and 2 for target. Otherwise the unit root itself is cast to XfsRelation
 * and holds them. Setters write through the cloned unit root, and getters read the uncloned one.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicRelation;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

public class BasicRelation extends BasicContext implements IBasicRelation {

	protected BasicRelation(TransactionHandle transactionHandle, XfsObject xfsObject, PcdName relativeName, int treeId)
			throws NamingException {

		super(transactionHandle, xfsObject, relativeName, treeId);
	}

	public void setSource(TransactionHandle transactionHandle, RelationAnchor aRelationAnchor)
			throws NamingException {

		PcdName myRelativeName = getUnitInternalName(); 
		// All four methods use this same three-part test, and setters and getters must keep it
		// identical so that an anchor written on one path is read back from the same path. A null
		// or empty internal name always falls to the else branch.
		if ((getXfsUnitRoot(transactionHandle).isRootOfUnit())
				&& (myRelativeName != null)
				&& (!myRelativeName.isEmpty())) {

			// 1 selects the source anchor
			((XfsContext) getXfsUnitRootCloned(transactionHandle))
					.setRelationAnchor(transactionHandle, myRelativeName, 1,
							aRelationAnchor, true);

		} else {

			((XfsRelation) getXfsUnitRootCloned(transactionHandle)).setSourceSoft(
					transactionHandle, aRelationAnchor, true);
		}
	}

	public RelationAnchor getSource(TransactionHandle transactionHandle)
			throws NamingException {

		PcdName myRelativeName = getUnitInternalName(); 
		if ((getXfsUnitRoot(transactionHandle).isRootOfUnit())
				&& (myRelativeName != null)
				&& (!myRelativeName.isEmpty())) {
			return ((XfsContext) getXfsUnitRoot(transactionHandle)).getRelationAnchor(
					transactionHandle, myRelativeName, 1);
		} else {

			// Here the unit root is taken to be the relation object itself, so a unit root that is
			// not an XfsRelation raises ClassCastException.
			return ((XfsRelation) getXfsUnitRoot(transactionHandle))
					.getSource();
		}
	}

	public void setTarget(TransactionHandle transactionHandle, RelationAnchor aRelationAnchor)
			throws NamingException {

		PcdName myRelativeName = getUnitInternalName(); 
		if ((getXfsUnitRoot(transactionHandle).isRootOfUnit())
				&& (myRelativeName != null)
				&& (!myRelativeName.isEmpty())) {

			// 2 selects the target anchor
			((XfsContext) getXfsUnitRootCloned(transactionHandle))
					.setRelationAnchor(transactionHandle, myRelativeName, 2,
							aRelationAnchor, true);

		} else {

			((XfsRelation) getXfsUnitRootCloned(transactionHandle)).setTargetSoft(
					transactionHandle, aRelationAnchor, true);
		}
	}

	/**
	 * Mirrors getSource but passes selector 2 to read the target anchor.
	 */
	public RelationAnchor getTarget(TransactionHandle transactionHandle)
			throws NamingException {

		PcdName myRelativeName = getUnitInternalName(); 
		if ((getXfsUnitRoot(transactionHandle).isRootOfUnit())
				&& (myRelativeName != null)
				&& (!myRelativeName.isEmpty())) {
			return ((XfsContext) getXfsUnitRoot(transactionHandle)).getRelationAnchor(
					transactionHandle, myRelativeName, 2);
		} else {

			return ((XfsRelation) getXfsUnitRoot(transactionHandle))
					.getTarget();
		}

	}

}
