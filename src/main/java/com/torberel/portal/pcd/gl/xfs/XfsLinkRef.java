/*
 * Represents a link reference whose target is kept either as two attributes on the underlying
 * relation (target URL and tree id) or as the relation's own target name and namespace. setTarget
 * writes both attributes and then soft-links the relation to a resolved PCD path, or to a fixed
 * marker when the URL is not a PCD name. During a search, traverseSubtree can follow the link into
 * its target tree with a nested visitor, and addResult renames the hits so they appear under the
 * link's own name. A per-thread list of the links currently being followed stops cyclic links from
 * recursing forever.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdGlSearchResult;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Instances of this class are used internally by the XFS.
 */
public class XfsLinkRef extends XfsObject {

	protected XfsLinkRef(PlRelation plRelation, int treeID, boolean isRootOfUnit, XfsContext aUnit, PcdName aUnitInternalName) {
		super(plRelation, (byte) 4, treeID, isRootOfUnit, aUnit, aUnitInternalName);
	}

	private static final String TARGET_URL_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.LinkRefTarget";
	private static final String TARGET_TREE_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.LinkRefTargetTreeId";

	private PlRelation getPlRelation() {
		return (PlRelation) plObject;
	}

	/**
	 * Internal method to get the target of the LinkRef
	 */
	public RelationAnchor getTarget() throws NamingException {
		String url = null;
		int treeId = -1;
		PlAttributes attrs = getPlRelation().getAttributes(0);
		if (attrs != null) {
			// The tree-id attribute is read only when the URL attribute is present, relying on
			// setTarget always writing the two together.
			Attribute attr = attrs.get(TARGET_URL_ATTRIBUTE);
			if (attr != null) {
				url = (String) attr.get();
				treeId = ((IPcdAttribute) attrs.get(TARGET_TREE_ATTRIBUTE)).getInt();
			}
		}
		// With no stored URL attribute, the target comes from the relation's own target name, and
		// the tree id is looked up from its namespace.
		if (url == null) {
			url = getPlRelation().getTargetName();
			treeId = xfsFactory.getTreeId(getPlRelation().getTargetNamespace());
		}
		return new RelationAnchor(url, treeId);
	}

	/**
	 * Internal method to retarget the LinkRef
	 */
	public static void setTarget(TransactionHandle transactionHandle, PlRelation aPlRelation, RelationAnchor target, PcdName lrName, PlObject plUnit) throws NamingException {
		int targetTreeId = target.getTreeId();
		String targetUrl = target.getNodeName();
		PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
		PlAttribute attr1 = attrFactory.createPlAttribute(TARGET_URL_ATTRIBUTE, PcdAttributeValueType.STRING, true, targetUrl);
		PlAttribute attr2 = attrFactory.createPlAttribute(TARGET_TREE_ATTRIBUTE, PcdAttributeValueType.INTEGER, true, xfsFactory.getPlFactory().getInteger(targetTreeId));
		PlAttributes attrs = new PlAttributes();
		attrs.put(attr1);
		attrs.put(attr2);
		aPlRelation.modifyAttributes(transactionHandle, 2, 0, attrs, plUnit);
		String pcdUrl = null;
		// A "pcd:" prefix is dropped, so "pcd:a/b" links to "a/b".
		if (targetUrl.startsWith("pcd:")) {
			pcdUrl = targetUrl.substring("pcd:".length());
		} else if (targetUrl.startsWith("./")) {
			PcdName n = lrName.pclone();
			n.remove(n.size() - 1);
			pcdUrl = n.toString() + targetUrl.substring(1);
		} else {
			// Any other URL is linked as given only if it parses as a PcdName; otherwise pcdUrl
			// stays null and the NOT_IN_PCD marker is linked instead.
			try {
				@SuppressWarnings("unused")
				PcdName n = new PcdName(targetUrl);
				pcdUrl = targetUrl;
			} catch (InvalidNameException ex) {
				//do nothing => pcdUrl will remain null
			}
		}
		if (pcdUrl != null) {
			aPlRelation.linkTargetSoft(transactionHandle, xfsFactory.getPlNamespace(targetTreeId), pcdUrl, plUnit);
		} else {
			aPlRelation.linkTargetSoft(transactionHandle, xfsFactory.getPlNamespace(targetTreeId), NOT_IN_PCD, plUnit);
		}
	}

	private static final String NOT_IN_PCD = "!NOT_IN_PCD!";
	private static final String RELATIVE_URL_PREFIX = "./";

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.XfsObject#getDlModificationState(com.torberel.portal.pcd.pl.transaction.TransactionHandle)
	 */
	public IDlModificationState getDlModificationState(TransactionHandle transactionHandle) {
		// Link refs never have a modification state, so every call fails.
		throw new UnsupportedOperationException("[XfsLinkRef] No modification state available for this object: " + getName().toString());
	}

	/**
	  * Overrides the method of XfsObject.
	  */
	public int traverseSubtree(TransactionHandle transactionHandle, IXfsVisitor visitor, int scope) throws NamingException {
		if (visitor instanceof XfsSearchVisitor) {
			XfsSearchVisitor xfsSearchVisitor = (XfsSearchVisitor) visitor;
			// Links are followed only when the search controls ask for dereferencing; otherwise
			// the link is traversed like any other object.
			if (xfsSearchVisitor.controls.getDerefLinkFlag()) {
				String url = getTarget().getNodeName();
				// Only targets with a "pcd:" scheme or no scheme at all are followed; URLs with
				// any other scheme fall through to the default traversal.
				boolean isPcdTarget = url.startsWith("pcd:") || url.indexOf(':') < 0;
				if (isPcdTarget) {
					boolean contains = false;
					// guards against cycles of link refs on the current thread
					List<XfsLinkRef> lstLinkRefsSequence = linkRefsSequence.get();
					// The list is created lazily on the first link followed by this thread. An
					// existing list is scanned by name, and a link already on it is not followed
					// again.
					if (lstLinkRefsSequence == null) {
						lstLinkRefsSequence = new ArrayList<XfsLinkRef>(2);
						linkRefsSequence.set(lstLinkRefsSequence);
					} else {
						for (Iterator<XfsLinkRef> itr = lstLinkRefsSequence.iterator(); (!contains && itr.hasNext());) {
							XfsLinkRef xfsLinkRef = itr.next();
							contains = xfsLinkRef.getName().equals(getName());
						}
					}
					if (!contains) {
						try {
							lstLinkRefsSequence.add(this);
							// Because of the isPcdTarget check, a colon here can only come from
							// the "pcd:" prefix, which is stripped.
							int beginIndex = url.indexOf(":");
							if (beginIndex >= 0)
								url = url.substring(beginIndex + 1);
							else if (url.startsWith(RELATIVE_URL_PREFIX)) {
								// A relative target resolves against the link's parent.
								PcdName n = getName().pclone();
								n.remove(n.size() - 1);
								url = n.toString() + url.substring(1);
							}
							// The target is looked up under the root of the link's target tree. If
							// it does not exist, nothing is added and 0 is returned.
							XfsObject target = XfsFactory.getInstance().getRoot(getTarget().getTreeId()).getExistingChild(transactionHandle, new PcdName(url));
							if (target == null) {
								return 0;
							} else {
								XfsSearchVisitor nestedVisitor;
								String newName;
								if (xfsSearchVisitor instanceof BasicPersXfsSearchVisitor) {
									BasicPersXfsSearchVisitor basicPersXfsSearchVisitor = (BasicPersXfsSearchVisitor) xfsSearchVisitor;
									// For personalization visitors, the result name is the
									// personalization object's name extended by a suffix of the
									// unit-internal name whose length depends on the traversal
									// mode.
									int len = ((basicPersXfsSearchVisitor.traversalMode == BasicPersXfsSearchVisitor.TraversalMode.TARGET_TREE) ? 0 : 3);
									newName = basicPersXfsSearchVisitor.persDl.getName().pclone().addAll(getUnitInternalName().getSuffix(len)).toString();
									nestedVisitor = new XfsSearchVisitorPers(transactionHandle, xfsSearchVisitor.matchAttrs, xfsSearchVisitor.reducedMatchAttrs, xfsSearchVisitor.expression, xfsSearchVisitor.reducedExpression, false, xfsSearchVisitor.controls, (XfsContext) basicPersXfsSearchVisitor.persDl.getUnitRootNode());
								} else {
									newName = getName().toString();
									nestedVisitor = new XfsSearchVisitor(transactionHandle, xfsSearchVisitor.matchAttrs, xfsSearchVisitor.reducedMatchAttrs, xfsSearchVisitor.expression, xfsSearchVisitor.reducedExpression, false, xfsSearchVisitor.controls);
								}

								// The nested search gets only the count that the outer search
								// still has left, so together they stay within the outer limit.
								nestedVisitor.countLimit = nestedVisitor.countLimit - xfsSearchVisitor.count;
								nestedVisitor.timeLimit = xfsSearchVisitor.timeLimit;
								int sts = target.traverseSubtree(transactionHandle, nestedVisitor, scope);
								return addResult(xfsSearchVisitor, nestedVisitor, target.getName().toString(), newName, sts);
							}
						} finally {
							// This link is always popped, even on exception, and the thread-local
							// list is cleared once it is empty, so no list stays behind on the
							// thread.
							lstLinkRefsSequence.remove(lstLinkRefsSequence.size() - 1);
							if (lstLinkRefsSequence.size() <= 0) {
								linkRefsSequence.set(null);
							}
						}
					}
				}
			}
		}
		return super.traverseSubtree(transactionHandle, visitor, scope);
	}

	private static final ThreadLocal<List<XfsLinkRef>> linkRefsSequence = new ThreadLocal<List<XfsLinkRef>>();

	/**
	 * Rewrites each nested result by replacing the first occurrence of oldName with newName, e.g.
	 * oldName "t/a", newName "l" and result "t/a/c" give "l/c". As soon as addToResult returns
	 * true, it stops and returns 2; otherwise it passes sts through.
	 */
	protected static int addResult(XfsSearchVisitor xfsSearchVisitor, XfsSearchVisitor nextVisitor, String oldName, String newName, int sts) {
		Iterator<PcdGlSearchResult> itr = nextVisitor.result.iterator();
		StringBuilder sb = new StringBuilder();
		for (; itr.hasNext();) {
			PcdGlSearchResult sr = itr.next();
			int startIndex = sr.getName().indexOf(oldName);
			sb.setLength(0);
			sb.append(sr.getName());
			sr.setName(sb.replace(startIndex, startIndex + oldName.length(), newName).toString());
			if (xfsSearchVisitor.addToResult(sr)) {
				return 2;
			}
		}
		return sts;
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.XfsObject#print()
	 */
	public void print() {
		// Prints the link's own description before the inherited object details.
		messageOut("XfsLinkRef: " + toString());
		messageOut("XfsObject: ");
		super.print();
	}
}
