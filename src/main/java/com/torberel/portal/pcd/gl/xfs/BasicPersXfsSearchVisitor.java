package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributeIdSet;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Searches below a personalization delta link in three passes: explicitly added plus entries, then
 * the modif folder, then the resolved target, with each pass filtering what the later ones report.
 */
public class BasicPersXfsSearchVisitor extends XfsSearchVisitor implements
		IXfsSearchVisitor {

	/**
	 * Selects which evaluate method handles the current pass; doSearch sets it before each
	 * traversal.
	 */
	public enum TraversalMode {
		PLUS_TREE, 	// traversing xfs subtree of deltalink plus folder
		MODIF_TREE, // traversing xfs subtree of deltalink modif folder
		TARGET_TREE // traversing target that is existing before dl resolution
	}

	protected XfsDeltaLink persDl;
	protected PcdName nameRelativeToPersDl; // name relative to persDl
	// of the persDl search base
	private XfsContext persDlTargetUnitRoot; // corresponding to the
	// target of the persDl

	protected TraversalMode traversalMode;

	/**
	 * Names relative to the delta link that the target pass must prune, because a plus entry or an
	 * explicit deletion already covers them.
	 */
	private Set entryNamesToExcludeFromDlTarget = new HashSet();
	private PcdName currentPlusEntryRootUnitInternalName; // NOTE: holds the
	// root of the last added plus entry; candidates whose names start with
	// this root are below that entry and skip the stale check and the
	// exclusion from the target tree
	private Map modifEntryMap = new HashMap(); // Map<PcdName, XfsObject>
	/**
	 * Every attribute id the match attributes and the expression refer to; a modif entry counts
	 * only if it touches one of these.
	 */
	private PlAttributeIdSet allQueryAttributeIds = new PlAttributeIdSet();

	public BasicPersXfsSearchVisitor(TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName aNameRelativeToPersDl,
			PlAttributes theMatchingAttributes,
			PlAttributes theReducedMatchAttrs, IExpression theExpression,
			IExpression theReducedExpression, boolean isAReducedSearch,
			SearchControls cons) throws NamingException {

		super(transactionHandle, theMatchingAttributes, theReducedMatchAttrs,
				theExpression, theReducedExpression, isAReducedSearch, cons);

		persDl = xfsPersDeltaLink;

		nameRelativeToPersDl = aNameRelativeToPersDl;

		// The target root is resolved once here and reused for the stale checks in the plus pass.
		persDlTargetUnitRoot = xfsPersDeltaLink
				.dlGetUnitRootOfTarget(transactionHandle);

		// check that target does really exist
		if (persDlTargetUnitRoot == null) {
			throw new XfsNamingException(
					"[XfsDeltalink] No children available since target could not be resolved!");
		}

		// collect query attribute ids which are needed for computing
		// the names of those entries in the sub tree of the modif folder
		// which affect the attributes of the target tree
		if (matchAttrs != null) {
			Enumeration attrIdEnum = matchAttrs.getIDs();
			while (attrIdEnum.hasMoreElements()) {
				allQueryAttributeIds.add(attrIdEnum.nextElement());
			}
		}
		if (expression != null) {
			expression.addAttributeIds(allQueryAttributeIds);
		} // if

	}

	/**
	 * The order matters: the plus and modif passes fill the exclusion set and the modif map that
	 * the target pass reads. A result of 2 from a traversal stops all later passes.
	 */
	public void doSearch(int scope) throws NamingException {

		XfsObject xfsObjectFromPlusTree = null;
		boolean isExplicitlyAdded;
		// traverse xfs subtree of deltalink plus folder which contains entries
		// which have been added explicitly (not by resolution of deltalink)
		if (!nameRelativeToPersDl.isEmpty()) {

			// The clone is passed by reference, and whatever name is still left in it afterwards
			// shows whether the search base lies inside an explicitly added entry.
			PcdName nameRelativeToIntermediatePlusFolder = nameRelativeToPersDl
					.pclone();
			xfsObjectFromPlusTree = BasicPersObject
					.findXfsChildInPersDlPlusTree(transactionHandle, persDl,
							nameRelativeToIntermediatePlusFolder);

			// When the base is itself inside an added entry, the target has nothing to contribute,
			// so the search ends after the plus pass.
			isExplicitlyAdded = !nameRelativeToIntermediatePlusFolder
					.isEmpty();

		} else {
			xfsObjectFromPlusTree = (XfsContext) persDl
					.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
			isExplicitlyAdded = false;
		} // if
		int sts = 0;
		if (xfsObjectFromPlusTree != null) {
			traversalMode = TraversalMode.PLUS_TREE;

			sts = xfsObjectFromPlusTree
					.traverseSubtree(transactionHandle, this, scope);

			// we return if explicitly plus entry has been added
			// or if the search has been stopped
			if (isExplicitlyAdded || sts == 2) {
				return;
			} // if

		} // if
		// now: consider what we get from the modif folder
		XfsObject xfsObjectFromModifTree = BasicPersObject
				.getExistingXfsChildFromPersDlModifTree(transactionHandle,
						persDl, nameRelativeToPersDl, false);

		if (xfsObjectFromModifTree != null) {
			traversalMode = TraversalMode.MODIF_TREE;
			sts = xfsObjectFromModifTree.traverseSubtree(transactionHandle,
					this, scope);
			// we return if the search has been stopped
			if (sts == 2) {
				return;
			} // if
		} // if
		// finally: consider what we get from the target
		XfsObject xfsObjectFromPersDlTarget = BasicPersObject
				.getExistingXfsChildFromPersDlTarget(transactionHandle, persDl,
						nameRelativeToPersDl);
		if (xfsObjectFromPersDlTarget != null) {
			traversalMode = TraversalMode.TARGET_TREE;
			xfsObjectFromPersDlTarget.traverseSubtree(transactionHandle, this,
					scope);
		} // if
	}

	/**
	 * Returns 0 to continue, 1 to skip the subtree and 2 to stop the search, which also happens
	 * once the time limit is exceeded.
	 */
	@Override
	public int evaluate(XfsObject xfsObject, int scope) {

		if (trace.levelIsActive(4, loc)) {
			trace.message(4, loc,
					"[BasicPersXfsSearchVisitor] evaluating ", xfsObject
							.getName());
		} // if

		// check time limit
		if (checkTimeLimit()) {
			return 2;
		} // if

		switch (traversalMode) {
		case PLUS_TREE:
			return evaluatePlusTree(xfsObject, scope);
		case MODIF_TREE:
			return evaluateModifTree(xfsObject, scope);
		case TARGET_TREE:
			return evaluateTargetTree(xfsObject, scope);
		} // switch
		throw new IllegalStateException(
				"BasicPersXfsSearchVisitor] Unknown traversal mode: "
						+ traversalMode);
	}

	private int evaluatePlusTree(XfsObject xfsObject, int scope) {

		if (BasicPersObject.isAddedInPersDl(xfsObject)) {

			PcdName unitInternalName = xfsObject.getUnitInternalName();

			// getSuffix(3) drops the first three components of the unit-internal name and gives
			// the name relative to the delta link; the modif and target passes build their keys
			// the same way.
			PcdName nameRelativeToPersDl = (PcdName) unitInternalName
					.getSuffix(3);

			// The stale check and the exclusion run only for the root of each added subtree; later
			// entries below the same root inherit that decision.
			if (currentPlusEntryRootUnitInternalName == null
					|| !unitInternalName
							.startsWith(currentPlusEntryRootUnitInternalName)) {

				PcdName parentNameRelativeToPersDl = nameRelativeToPersDl
						.pclone();
				// The parent is checked, not the entry itself, because an added entry is new and
				// normally has no counterpart in the target.
				parentNameRelativeToPersDl
						.remove(parentNameRelativeToPersDl.size() - 1);

				try {
					if (persDlTargetUnitRoot.getExistingChild(
							transactionHandle, parentNameRelativeToPersDl) == null) {

						if (trace.levelIsActive(4, loc)) {
							trace
									.message(4, loc,
											"[BasicPersXfsSearchVisitor] skipping stale plus entry ",
											xfsObject.getName());
						} // if

						// skip stale plus entry
						return 1;
					} // if

				} catch (NamingException e) {
					// When the lookup fails the entry is not treated as stale and is still
					// handled.
					trace
							.message(
									1,
									loc,
									"[BasicPersXfsSearchVisitor] exception caught while checking for stale plus entry ",
									xfsObject.getName(), e);
				} // try

				// This prunes the target subtree of the same name, so the added entry hides it.
				entryNamesToExcludeFromDlTarget.add(nameRelativeToPersDl);
				currentPlusEntryRootUnitInternalName = unitInternalName;
			} // if

			PlAttributes origAttributes = getOrigAttributes(xfsObject);
			// TODO: support matching with plattributes
			PlAttributes unitAttributes = null;
			String atomicName = xfsObject.getAtomicName();
			String objectClass = xfsObject.getObjectClass();
			String deltalinkTarget = getDeltaLinkTarget(xfsObject);
			boolean match = SearchUtils.matches(atomicName, objectClass,
					deltalinkTarget, origAttributes, unitAttributes,
					matchAttrs, expression, controls.getLocale());
			if (match) {
				// Results are named under the delta link rather than under the physical plus
				// folder.
				PcdName resultName = persDl.getName().pclone()
						.addAllUnchecked(nameRelativeToPersDl);
				if (addToResult(resultName.toString(), xfsObject, objectClass,
						deltalinkTarget, null)) {
					return 2;
				} // if
			} // if

			if (skipExpression != null) {
				if (skipExpression.evaluate(atomicName, objectClass,
						deltalinkTarget, origAttributes, unitAttributes)) {
					return 1;
				} // if
			} // if

		} else {

			// Objects in the plus tree that were not added are only walked through and never
			// reported.
			return 0;

		} // if

		return 0;

	}

	private int evaluateModifTree(XfsObject xfsObject, int scope) {

		// An explicit deletion hides the whole target subtree and has nothing below it to inspect,
		// so it returns 1.
		if (XfsDeltaLink.dlIsExplicitelyDeleted(xfsObject)) {

			PcdName unitInternalName = xfsObject.getUnitInternalName();

			PcdName nameRelativeToPersDl = (PcdName) unitInternalName
					.getSuffix(3);

			entryNamesToExcludeFromDlTarget.add(nameRelativeToPersDl);

			return 1;
		} // if

		// Checks attribute sets 0 to 2 of the delta link entry.
		entities: for (int i = 0; i < 3; i++) {

			PlAttributes attrs = xfsObject.getAttributesDL(i);

			if (attrs != null && attrs.size() > 0) {
				Enumeration attrEnum = attrs.getAll();
				while (attrEnum.hasMoreElements()) {
					PlAttribute nextAttribute = (PlAttribute) attrEnum
							.nextElement();

					Object nextAttrId = nextAttribute.getIdAsObject();
					// Only persisted attributes the query reads count, and ones ignored in delta
					// link modifications never do.
					if (nextAttribute.getPersistable()
							&& allQueryAttributeIds.contains(nextAttrId)
							&& !XfsDeltaLink.dlIsIgnoredInDlModifications(nextAttrId)) {
						// matters for target evaluation

						PcdName unitInternalName = xfsObject
								.getUnitInternalName();

						PcdName nameRelativeToPersDl = (PcdName) unitInternalName
								.getSuffix(3);

						modifEntryMap.put(nameRelativeToPersDl, xfsObject);

						// one relevant attribute is enough to record the entry
						break entities;

					} // if

				} // while
			} // if
		} // for

		return 0;

	}

	private int evaluateTargetTree(XfsObject xfsObject, int scope) {

		PcdName unitInternalName = xfsObject.getUnitInternalName();

		// Here the unit-internal name is used as-is as the key, on the assumption that target
		// names already line up with the suffix(3) names recorded in the other passes.
		PcdName nameRelativeToPersDl = unitInternalName;

		if (entryNamesToExcludeFromDlTarget.contains(nameRelativeToPersDl)) {
			return 1;
		} // if

		String atomicName;

		PlAttributes origAttributes;

		XfsObject modifEntry = (XfsObject) modifEntryMap
				.get(nameRelativeToPersDl);

		if (modifEntry == null) {

			origAttributes = getOrigAttributes(xfsObject);

		} else {
			try {

				// The attributes are cloned before modification only when there is something to
				// apply, so the read-only original is never changed.
				origAttributes = xfsObject.getAttributes(transactionHandle,
						true);

				List modificationItemList = new ArrayList();

				XfsDeltaLink.dlAddModificationItems(origAttributes,
						modifEntry, modificationItemList);
				if (!modificationItemList.isEmpty()) {
					origAttributes = origAttributes
							.shallowCloneKeepReadOnlyFlag();
					PlObject.modifyAttributes(origAttributes,
							(ModificationItem[]) modificationItemList
									.toArray(XfsDeltaLink.EMPTY_MODIFICATIONITEM_ARRAY));
				} // if
			} catch (Exception e) {
				ILocation adminLoc = Pcd.getInstance().getAdminLocation();

				Pcd.getInstance()
						.getTrace()
						.severe(
								adminLoc,
								"[BasicPersXfsSearchVisitor.evaluatetargetTree] Unexpected exception occured: Please report this to Example Vendor",
								e);
				// If the merge fails, matching runs against empty attributes rather than ending
				// the search.
				origAttributes = new PlAttributes();
			} // try
		} // if

		// TODO: support matching with plattributes
		PlAttributes unitAttributes = null;
		atomicName = xfsObject.getAtomicName();
		String objectClass = xfsObject.getObjectClass();
		String deltalinkTarget = getDeltaLinkTarget(xfsObject);

		boolean match = SearchUtils.matches(atomicName, objectClass,
				deltalinkTarget, origAttributes, unitAttributes, matchAttrs,
				expression, controls.getLocale());

		if (match) {
			PcdName resultName = persDl.getName().pclone()
					.addAllUnchecked(nameRelativeToPersDl);

			// Unlike the plus pass, this passes the merged attributes to the result so the
			// modifications show.
			if (addToResult(resultName.toString(), xfsObject, objectClass,
					deltalinkTarget, origAttributes)) {
				return 2;
			} // if
		}
		if (skipExpression != null) {
			if (skipExpression.evaluate(atomicName, objectClass,
					deltalinkTarget, origAttributes, unitAttributes)) {
				return 1;
			} // if
		} // if
		return 0;
	} // evaluateTargetTree
}
