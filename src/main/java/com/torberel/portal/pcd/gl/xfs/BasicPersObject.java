package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicObject;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

/**
 * Descendants of this class represent basic GL objects <i>inside</i> a personalization unit, that is, descendents of an XFS
 * delta-link object.
 * 
 * <p><b>Important:</b> In addition to the concurrency requirements described in {@link BasicObjectBase}, this
 * class implements "non-atomic" fine-grained synchronization.
 * <ul><li>
 * All operations that read or modify attributes of the object or of its descendants use internal state of the object.<br>
 * The consistency of this state with the XFS state is guaranteed by synchronizing the access to it on the object.
 * </li><li>
 * All methods executed in an XFS transaction that contain non-atomic operations on the descendants of the object,
 * as "insert", "remove", "replace", etc., are synchronized on the object in order to ensure the consistency
 * of the object state independently of other threads that access the same object.<br>
 * This synchronization occurs before the access to the local state and to the code that choses the XFS objects from the
 * object's designated delegate tree(s), since the synchronization of the part of these operations that modifies XFS data
 * is implicitly guaranteed by the transactional lock for modification of the commit/rollback operation.
 * </li></ul>
 * </p>
 * 
 */
public class BasicPersObject extends BasicObjectBase
                      implements IBasicObserver, IObservable, IBasicObject
{
	/**
	 * The buffered state of this object for use as long
	 * as the corresponding XFS object is not being modified in a transaction.
	 */
	private BasicPersObjectState objectState;

	public BasicPersObject(TransactionHandle transactionHandle, XfsObject anXfsUnitRoot, PcdName aUnitInternalName)
		throws NamingException
	{
		super();
		// Positions 0 and 1 of the unit-internal name address the personalization delta-link;
		// anything shorter cannot name an object inside it.
		if ((aUnitInternalName == null) || (aUnitInternalName.size() < 2)) {
			throw new IllegalArgumentException("[BasicPersObject.<init>]: at XFS-Unit-Root: \""
				 + anXfsUnitRoot + "\" - illegal unit internal name: \""
				 + aUnitInternalName + "\"  - for personalization objects, the unit-internal name must have at least length of 2.");
		}
		// The name is copied and frozen so later changes by the caller cannot alter this object's
		// identity.
		unitInternalName = aUnitInternalName.pclone().setReadOnly();
		xfsObject = getMyXfsObjectFromUnit( transactionHandle, anXfsUnitRoot, aUnitInternalName);
		boolean unitRootIsInvalid;
		// The unit root is read for invalidity under its own lock in the same block as
		// registration, so no invalidation can slip in between registering and checking.
		synchronized (anXfsUnitRoot) {
			anXfsUnitRoot.registerBasicObserver(this);
			unitRootIsInvalid = anXfsUnitRoot.isInvalid();
		}
		objectState = new BasicPersObjectState();
		synchronized (this) {
			// A unit root that was already invalid at registration time means the delegate may be
			// stale, so the connection is re-checked before the local state is built from it.
			if (unitRootIsInvalid) {
				checkConnectionToXfsObject(transactionHandle, false);
			}
			refreshLocalState(transactionHandle);
		}
	}
	
	/**
	 * Refreshes the cached local state object when I become valid again
	 * @param transactionHandle the current transaction handle (may be null)
	 * @throws NamingException
	 */
	protected void refreshLocalState(TransactionHandle transactionHandle) throws NamingException
	{
		// The delegate of a personalization object is always the delta-link itself, not the XFS
		// object at the full name; the remaining name is resolved relative to it.
		XfsDeltaLink persDl = (XfsDeltaLink) xfsObject;
		if (persDl != null) {
			persDl.dlConnectToTargetAndRegisterObserver(transactionHandle);
			objectState.init(transactionHandle, persDl, getNameRelativeToPersDl());
		} else {
			objectState.clear();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.xfs.BasicObjectBase#invalidate()
	 */
	protected synchronized void invalidate()
	{
		// The buffered state is cleared together with the base invalidation under the same lock,
		// so readers synchronized on this object never see a valid object with stale attributes.
		super.invalidate();
		objectState.clear();
	}

	/**
	 * Returns the state of this basic object inside a certain delta-link,
	 * either from the transaction handle, if the transaction handle has
	 * cached a currently modified state for this basic object inside the
	 * given delta-link, or from this object's own buffered state.  
	 * 
	 * @param transactionHandle the current transaction handle
	 * @param xfsPersDeltaLink the XfsDeltaLink in which my state is requested
	 * @return the object-state for my local operations
	 */
	protected BasicPersObjectState getObjectState(TransactionHandle transactionHandle, XfsDeltaLink xfsPersDeltaLink)
			throws NamingException
	{
		BasicPersObjectState cachedObjectState;
		// A transaction that has cloned this unit root must see its own uncommitted changes, so a
		// fresh state is built from the handle instead of the shared buffer.
		if (isCachedInTransactionHandle(transactionHandle, xfsPersDeltaLink.getUnitRootNode()))
		{ 			// We might have a cached state inside this transaction, so let's make use of it
			cachedObjectState = new BasicPersObjectState(transactionHandle, xfsPersDeltaLink,
					                getNameRelativeToPersDl());
		} else {	// No currently modified state of my delta-link: use the buffered state of this object
			// Outside such a transaction the shared buffered state is returned; callers only read
			// it after leaving the lock.
			cachedObjectState = objectState;		// the state of the *basic* PD Object, not the XFS object
		}
		return cachedObjectState;
	}
	/**
	 * Determine if the transaction handle has a current modified state for
	 * any object of the XFS unit of which this basic object has a delegate.
	 * 
	 * @param transactionHandle the current transaction handle
	 * @param xfsUnitRoot the root of an XFS tree corresponding to this object's unit
	 * @return true if the transaction handle has cached modifications
	 * that belong to this object.
	 */
	public boolean isCachedInTransactionHandle(TransactionHandle transactionHandle, XfsObject xfsUnitRoot)
	{
		boolean isCachedModified = false;
		// A null handle means no transaction, so there can be no cached modifications.
		if (transactionHandle != null) {
			// The cache is keyed by tree id, parent name and atomic name of the unit root, so any
			// modification anywhere in the unit counts.
			isCachedModified = (transactionHandle.getFromCache(getTreeId(),
		         xfsUnitRoot.getName().getParentName(), xfsUnitRoot.getAtomicName()) != null);
		}
		return isCachedModified;
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.IBasicObject#getAttributes(com.torberel.portal.pcd.pl.transaction.TransactionHandle, boolean)
	 */
	public IPcdAttributes getAttributes(TransactionHandle transactionHandle, boolean readOnly) throws NamingException {
        final ILocation basicAccessLoc = config.getBasicAccessLocation();
        if (trace.levelIsActive(4, basicAccessLoc))
            trace.message(4, basicAccessLoc,
				"[BasicPersObject.getAttributes(TransactionHandle, boolean)] entering for ", this, " with parameters ", transactionHandle, ", ",
				Boolean.valueOf(readOnly));
		PlAttributes result = null;
        try {
			BasicPersObjectState theObjectState;
			// Only the choice of state is locked; the returned state is then read without the
			// lock, which is why getObjectState hands out either a fresh or the buffered instance.
			synchronized (this) 
			{
				XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
				theObjectState = getObjectState(transactionHandle, xfsPersDeltaLink);
			}
			// In read-only mode the state's attribute set is returned directly, without a copy.
			if (readOnly) {
				result = theObjectState.getAttributes();
			} else {
				// A writable result is a wrapped clone so the caller's edits do not reach the
				// buffered state.
				PlAttributes clonedAttributes = theObjectState.getAttributes().cloneAndWrapAttributes();

				// put the dl state into result
				int dlState = theObjectState.getDeltaLinkState();
				// The delta-link state is exposed as a synthetic attribute; it is created with the
				// readOnly flag, which is always false in this branch.
				clonedAttributes.put(
					PlFactory.getInstance().getAttributeFactory().createPlAttribute(
						"com.sap.portal.pcd.gl.DeltaLinkState", PcdAttributeValueType.INTEGER, readOnly,
						XfsObject.xfsFactory.getPlFactory().getInteger(dlState)));
				// The internal sort-string attributes are removed from the writable copy so they
				// are not visible to, or written back by, the caller.
				clonedAttributes.remove("com.sap.portal.pcd.gl.xfs.SortString");
				clonedAttributes.remove("com.sap.portal.pcd.gl.xfs.ModifSortString");
				result = clonedAttributes;
			}
		} finally {
            if (trace.levelIsActive(4, basicAccessLoc))
                trace.message(4, basicAccessLoc,
					"[BasicPersObject.getAttributes(TransactionHandle, boolean)] exiting for ", this, " with parameters ", transactionHandle, ", ",
					Boolean.valueOf(readOnly), "; result = ", result);
		}
		return result;
	}
	
	public IPcdAttributes getAttributes( TransactionHandle transactionHandle, String[] attrIds )
		throws NamingException
	{
		BasicPersObjectState theObjectState;
		synchronized (this) 
		{
			XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
			theObjectState = getObjectState(transactionHandle, xfsPersDeltaLink);
		}
		PlAttributes result = new PlAttributes();
		// Unknown ids are skipped silently, so the result may hold fewer attributes than were
		// requested; an empty id array yields an empty set.
		for ( int i=0; i<attrIds.length; i++ ) {
			// The delta-link state is not stored as an attribute and is synthesized on request.
			if ("com.sap.portal.pcd.gl.DeltaLinkState".equals(attrIds[i])) {
				int dlState = theObjectState.getDeltaLinkState();
				result.put(
					PlFactory.getInstance().getAttributeFactory().createPlAttribute(
						"com.sap.portal.pcd.gl.DeltaLinkState", PcdAttributeValueType.INTEGER, false,
						Integer.valueOf(dlState)));
			} else {
				IPcdAttribute plAttribute = (IPcdAttribute)(theObjectState.getAttributes().get(attrIds[i]));
				if (plAttribute != null) {
					// Each attribute is cloned so the caller cannot change the buffered state.
					result.put((IPcdAttribute) plAttribute.clone());
				}
			}
		}
		return result;
	}
	
    /* (non-Javadoc)
     * @see com.torberel.portal.pcd.gl.IBasicObject#getBasicType()
     */
    public int getBasicType()
    {
    	int basicType;
        // Subclass checks map to the same numbers newInstance uses: 1 context, 2 relation, 3
        // delta-link, 4 link reference.
        if (this instanceof BasicPersDeltaLink) {
    			basicType = 3;
    	} else if (this instanceof BasicPersRelation) {
    			basicType = 2;
    	} else if (this instanceof BasicPersContext) {
    			basicType = 1;
    	} else if (this instanceof BasicPersLinkRef) {
    			basicType = 4;
    	} else {
    			throw new IllegalStateException("No BasicType defined for class " +	this.getClass().toString());
    	}
        return basicType;
    }

    /**
     * @return		the tree id of personalization objects
     */
	public int getTreeId() {
		return 2;
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.IBasicObject#modifyAttributes(com.torberel.portal.pcd.pl.transaction.TransactionHandle, javax.naming.directory.ModificationItem[])
	 */
	public void modifyAttributes(TransactionHandle transactionHandle,
					ModificationItem[] mods) throws NamingException
	{
        final ILocation basicAccessLoc = config.getBasicAccessLocation();
        if (trace.levelIsActive(4, basicAccessLoc))
            trace.message(4, basicAccessLoc,
				"[BasicPersObject.modifyAttributes(TransactionHandle, ModificationItem[])] entering for ", this, " with parameters ", transactionHandle, ", ", mods);
		try {
			// Modifications are cleansed before any lock is taken or any XFS data is touched.
			ModificationItem[] cleansedMods = getCleansedModificationItems(mods);
			//			Ok now we have the cleansed modfications. Send them into the context
			XfsDeltaLink xfsPersDeltaLink;
			BasicPersObjectState theObjectState;
			synchronized(this) 
			{
				// The modification path works on the unit root cloned into the transaction, so
				// changes stay inside it until commit.
				xfsPersDeltaLink = getXfsPersDeltaLinkForModification(transactionHandle);
				theObjectState = getObjectState(transactionHandle, xfsPersDeltaLink);
			}
			PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
			
				// Objects that are part of the delta-link's own bone structure are modified
				// directly on the delta-link, and no change event is registered for them.
				if (theObjectState.belongsToDlBone()) {
					xfsPersDeltaLink.modifyAttributes(transactionHandle, nameRelativeToPersDl.pclone(), cleansedMods, true);
					return;
				}
			// A dangling delta-link has no resolvable target, so nothing below it can be modified.
			if (theObjectState.isPersDlDangling()) {
				throw new XfsNamingException("[XfsDeltalink] No children available since target could not be resolved!");
			}
			// Objects added by personalization live only in the plus tree and are modified there.
			if (theObjectState.isAddedInPersDl()) {
				// This element is added to the pers delta link, it has to lie inside the plus tree
				XfsContext plusRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
				plusRoot.modifyAttributes(transactionHandle, nameRelativeToPersDl.pclone(), cleansedMods, false);
			} else {
				// This element might lie inside the target
				XfsObject xfsChildFromPersDlTarget =
							getExistingXfsChildFromPersDlTarget(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl.pclone());
				XfsObject xfsChild;
				// creates the path in the modif tree as folders if it does not exist yet
				XfsObject xfsChildFromPersDlModifTree =
					getExistingXfsChildFromPersDlModifTree(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl.pclone(), true);
				// The object must exist in the target and must not be marked deleted in the modif
				// tree; otherwise it is reported as not found.
				if ((xfsChildFromPersDlTarget != null) && !XfsDeltaLink.dlIsExplicitelyDeleted(xfsChildFromPersDlModifTree)) {
					// given child belongs to pers dl target and is not deleted -> we modify the corresponding modification object from the modif bone
					xfsChild = xfsChildFromPersDlModifTree;
					XfsDeltaLink.dlModifyAttributesOfModifChild(transactionHandle, xfsChild, cleansedMods, null, null);
				} else {
					throw new NameNotFoundException("[BasicPersObject.modifyAttributes] The corresponding XFS object does not exist.");
				}
			}
			XfsObject unitRootNode = xfsPersDeltaLink.getUnitRootNode();
			String objectClass = theObjectState.getObjectClass();
			// The change event is registered only after the modification succeeded, with the
			// object's unit-internal name.
			transactionHandle.registerEvent(unitRootNode, unitRootNode.getObjectClass(),
				unitInternalName, XfsOperation.OBJECT_CHANGED, objectClass, cleansedMods, null);
		} finally {
			if (trace.levelIsActive(4, basicAccessLoc))
					trace.message(4, basicAccessLoc,
						"[BasicPersObject.modifyAttributes(TransactionHandle, ModificationItem[])] exiting for ", this, " with parameters ", transactionHandle, ", ",
						mods);
		}
		
	}
	
	public final synchronized PcdName getName() {
		// The name is built from the delegate's current name so a rename of the delta-link shows
		// up here.
		if (xfsObject != null) {
			// Name on the basis of the xfsObject, this ensures that the rename is also represented
			// The getNameRelativeToPersDl always returns a clone and is thus thread save.
			return xfsObject.getName().pclone().addAllUnchecked(getNameRelativeToPersDl()).setReadOnly();
		} else if (unitInternalName == null) {
			// With neither delegate nor internal name the unit root name alone identifies the
			// object.
			return unitRootName;
		} else {
			return unitRootName.pclone().addAllUnchecked(unitInternalName).setReadOnly();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.xfs.BasicObjectBase#ensureExistenceAndTypeConsistency(com.torberel.portal.pcd.pl.transaction.TransactionHandle, com.torberel.portal.pcd.gl.xfs.XfsObject)
	 */
	protected boolean ensureExistenceAndTypeConsistency( TransactionHandle transactionHandle,
							XfsObject aNewXfsUnitRoot)
		throws NamingException
	{
		XfsDeltaLink newXfsPersDeltaLink =
			(XfsDeltaLink) getMyXfsObjectFromUnit(transactionHandle, aNewXfsUnitRoot, getUnitInternalName());
		
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
	
		// A type of -1 means the name is absent from both the plus tree and the target, or deleted
		// in the modif tree.
		int newXfsType = getXfsType(transactionHandle, newXfsPersDeltaLink, nameRelativeToPersDl.pclone());
		if (newXfsType == -1) {
			return false;	// this object was not found in the delta-link
		}
		int newBasicType;
		// An empty relative name means this object is the delta-link itself, whose basic type is
		// always 3.
		if (nameRelativeToPersDl.isEmpty()) {
			newBasicType = 3;
		} else {
			newBasicType = getBasicTypeForXfsObject(transactionHandle, newXfsType, aNewXfsUnitRoot, getUnitInternalName());
		}
		// The object stays usable only if its basic type is unchanged under the new unit root.
		return (getBasicType() == newBasicType);
	}

	/* (non-Javadoc)
	 * @see com.torberel.portal.pcd.gl.xfs.BasicObjectBase#getMyXfsObjectFromUnit(com.torberel.portal.pcd.pl.transaction.TransactionHandle, com.torberel.portal.pcd.gl.xfs.XfsObject, com.torberel.portal.pcd.pl.PcdName)
	 */
	protected XfsObject getMyXfsObjectFromUnit(TransactionHandle transactionHandle,
			XfsObject anXfsUnitRoot, PcdName aUnitInternalName)
		throws NamingException
	{
		if (! anXfsUnitRoot.isRootOfUnit()) {
			throw new IllegalArgumentException("Invalid XFS object: personalization basic objects cannot be used outside of units.");
		}
		if ((aUnitInternalName == null) || (aUnitInternalName.size() < 2)) {
			throw new IllegalArgumentException("Invalid unit-internal name: for personalization basic objects, the length must be at least 2.");
		}
		// Only the first two segments are used: the delegate is the delta-link, not the nested
		// object.
		return ((XfsContext) anXfsUnitRoot).getUnitInternalChild(transactionHandle,
								(PcdName) aUnitInternalName.getPrefix(2));
	}
	
	protected XfsDeltaLink getXfsPersDeltaLink(TransactionHandle transactionHandle)
		throws NamingException
	{
		return (XfsDeltaLink) getXfsObjectForDelegation(transactionHandle);
	}

	/**
	 * Gets the cloned XFS unit-root for this basic object, ensures that all
	 * necessary objects are both cloned AND registered by the given TransactionHandle
	 * and retrieves the XFS delta-link object belonging to this basic object
	 * from its cloned XFS unit-root.
	 * 
	 * @param transactionHandle the current TransactionHandle (must not be null)
	 * @return the cloned XFS delta-link object
	 * @throws NamingException
	 */
	protected XfsDeltaLink getXfsPersDeltaLinkForModification(TransactionHandle transactionHandle)
		throws NamingException
	{
		XfsContext xfsUnitRootContextForModification =
				(XfsContext) getXfsUnitRootCloned(transactionHandle);
		// Same two-segment prefix as in getMyXfsObjectFromUnit, but resolved against the cloned
		// unit root.
		return (XfsDeltaLink) xfsUnitRootContextForModification.getUnitInternalChild(transactionHandle
				,(PcdName) getUnitInternalName().getPrefix(2));		
	}
	
	/**
	 * Retrieves the (cloned) child of the given name from the target of the given
	 * XFS delta-link object.
	 * 
	 * @param transactionHandle the current transaction handle (may be null; then the global,
	 * non-transaction version is retrieved)
	 * @param xfsPersDeltaLink the delta-link belonging to this basic object
	 * @param childNameRelativeToPersDl this object's complete name relative
	 * to the delta-link
	 * @return the (cloned) child XFS object corresponding to the given relative
	 * name of this object, or null if there is no such child in the delta-link target
	 * @throws NamingException
	 */
	protected static XfsObject getExistingXfsChildFromPersDlTarget(
			TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl)
		throws NamingException
	{
		XfsContext persDlTargetUnitRoot = xfsPersDeltaLink.dlGetUnitRootOfTarget(transactionHandle);
		// An unresolvable target yields null rather than an exception.
		if (persDlTargetUnitRoot == null) {
			return null;
		}
		return persDlTargetUnitRoot.getExistingChild(transactionHandle, childNameRelativeToPersDl);
	}
	
	/**
	 * Retrieves the child of the given name from the plus tree of the given
	 * XFS delta-link object.
	 * 
	 * @param transactionHandle the current transaction handle (may be null; then the global,
	 * non-transaction version is retrieved)
	 * @param xfsPersDeltaLink the delta-link belonging to this basic object
	 * @param childNameRelativeToPersDl this object's complete name relative
	 * to the delta-link
	 * @return the child XFS object corresponding to the given relative name of
	 * this object, or null if there is no such child in the given delta-link's
	 * plus-tree.<br><b>Attention:<b> the returned child is NOT cloned or registered in the
	 * given TransactionHandle!!
	 * 
	 * @throws NamingException
	 */
	protected static XfsObject getExistingXfsChildFromPersDlPlusTree(
			TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl)
		throws NamingException
	{
		XfsContext plusRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
		return plusRoot.getExistingChild(transactionHandle, childNameRelativeToPersDl);
	}
	
	/**
	 * Retrieves the (cloned) child of the given name from the delta-link's plus tree.
	 * 
	 * @param transactionHandle the current transaction handle (may be null; then the global,
	 * non-transaction version is retrieved)
	 * @param xfsPersDeltaLink the delta-link belonging to this basic object
	 * @param childNameRelativeToPersDl this object's complete name relative
	 * to the delta-link
	 * @return the child XFS object corresponding to the given relative name of
	 * this object, or null if there is no such child in the given delta-link's
	 * plus-tree.<br><b>Attention:<b> the returned child is NOT cloned or registered in the
	 * given TransactionHandle!!
	 * 
	 * @throws NamingException
	 */
	protected static XfsObject findXfsChildInPersDlPlusTree(
			TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl)
		throws NamingException
	{
		XfsObject nextPlusObject;
		
		XfsContext plusRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
		// Collects the plus-tree folders that were traversed only as intermediate folders, to
		// check that they also exist as folders in the target.
		PcdName intermediateFolderRelativeName = PcdName.getAnInstance();
		nextPlusObject = plusRoot;
		XfsContext nextPlusContext = plusRoot;
		// The passed name is consumed in place; callers must pass a copy, and after return it
		// holds the part not yet walked.
		while (! childNameRelativeToPersDl.isEmpty()) {
			String nextAtomicChildName = childNameRelativeToPersDl.get(0);
			nextPlusObject = nextPlusContext.getExistingChildAtomicName(transactionHandle, nextAtomicChildName);
			if (nextPlusObject == null) {
				return null;
			}
			if (! (nextPlusObject instanceof XfsContext)) {
				// A non-context stops the walk; the rest of the name is then looked up from the
				// last context.
				break;
			}
			// A folder added by personalization owns its whole subtree, so the walk stops there.
			if (isAddedInPersDl(nextPlusObject)) {
				break;
			}
			childNameRelativeToPersDl.remove(0);
			intermediateFolderRelativeName.addUnchecked(nextAtomicChildName);
			nextPlusContext = (XfsContext) nextPlusObject;
		}
		XfsContext unitRootOfPersDlTarget = xfsPersDeltaLink.dlGetUnitRootOfTarget(transactionHandle);
		if (unitRootOfPersDlTarget == null) {
			throw new XfsNamingException("[XfsDeltalink] No children available since target could not be resolved!");
		} else {
			// A pure intermediate path in the plus tree is valid only if the same path is a folder
			// in the target; otherwise null is returned.
			if (! intermediateFolderRelativeName.isEmpty()) {
				XfsObject xfsObjectInTarget =
					unitRootOfPersDlTarget.getExistingChild(transactionHandle, intermediateFolderRelativeName);
				if ((xfsObjectInTarget == null) || (! (xfsObjectInTarget instanceof XfsContext))) {
					return null;
				}
			}
			if (! childNameRelativeToPersDl.isEmpty()) {
				// For a/b/c where a is intermediate and b was added, the remaining b/c is resolved
				// from a's plus context.
				nextPlusObject = nextPlusContext.getExistingChild(transactionHandle, childNameRelativeToPersDl.pclone());
			}
		}
		return nextPlusObject;
	}
	

	/**
	 * Get the size of the existing part of a child object's name relative to a context,
	 * i.e. the maximum size for the beginning part of the child's name for which the corresponding
	 * XFS objects exist, but for which the next greater prefix does not.
	 * 
	 * @param transactionHandle the current transaction handle
	 * @param xfsContext the XFS context for which the child's name is given relative
	 * @param relativeChildName the child's name relative to the XFS context
	 * @return the size of the existing part
	 * @throws NamingException
	 */
	protected static int getExistingPartOfChildNameSize(TransactionHandle transactionHandle,
			XfsContext xfsContext, PcdName relativeChildName)
		throws NamingException
	{
		XfsContext nextChildContext = xfsContext;
		int i;
		// Example: with a/b existing as contexts and c missing, the loop stops at i = 2; a
		// non-context at b also stops there, so the count is 1.
		for (i=0; i < relativeChildName.size(); i++)	{
			String atomicChildName = relativeChildName.get(i);
			XfsObject nextChildObject = nextChildContext.getExistingChildAtomicName(
								transactionHandle, atomicChildName);
			if (nextChildObject == null) {
				break;
			}
			if (! (nextChildObject instanceof XfsContext)) {
				break;
			}
			nextChildContext = (XfsContext) nextChildObject;
		}
		return i;
	}

	
	/**
	 * Retrieves the (cloned) child of the given name & relative path to
	 * persDl from the delta-link's modif tree. In case that corresponding
	 * context is not found in the child list and <code>createAsFolder</code>
	 * is set to true, this context is created as a folder.
	 * 
	 * @param transactionHandle the current transaction handle (may be null; then the global,
	 * non-transaction version is retrieved)
	 * @param xfsPersDeltaLink the delta-link belonging to this basic object
	 * @param childNameRelativeToPersDl this object's complete name relative
	 * to the delta-link
	 * @param createAsFolder true when a nonexistent name is to be created as folder
	 * @return the child XFS context corresponding to the given relative name of
	 * this object or null if there is no such child in the given delta-link's
	 * modif-tree.<br><b>Attention:<b> the returned child is NOT cloned or registered in the
	 * given TransactionHandle!!
	 * 
	 * @throws NamingException
	 */
	protected static XfsContext getExistingXfsChildFromPersDlModifTree(
			TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl, boolean createAsFolder)
		throws NamingException
	{
		XfsContext modifRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");
		XfsObject child = modifRoot.getExistingChild(transactionHandle,childNameRelativeToPersDl.pclone());
		if (createAsFolder && (child==null))
		{
			// A placeholder last segment is appended so createIntermediateFolders creates every
			// segment of the real name as a folder.
			modifRoot.createIntermediateFolders(transactionHandle,childNameRelativeToPersDl.pclone().padd("dummy"),false);
			child = modifRoot.getExistingChild(transactionHandle,childNameRelativeToPersDl);
		}
		// The cast assumes any entry in the modif tree at this name is a context.
		return (XfsContext) child;	
	}
	
	/**
	 * Retrieves the (cloned) child of the given name from the delta-link
	 * without the modifications of match folder in the given delta-link
	 * and without plus-objects of deleted folder.
	 * Contracts that ignore the delta-link modifications of shadowed
	 * folders guarantee that the collection of modifications of the 
	 * deltalink is consistent.
	 * 
	 * @param transactionHandle the current transaction handle (may be null; then the global,
	 * non-transaction version is retrieved)
	 * @param xfsPersDeltaLink the delta-link belonging to this basic object
	 * @param childNameRelativeToPersDl this object's complete name relative
	 * to the delta-link
	 * @return the child XFS object corresponding to the given relative name of
	 * this object, or null if there is no such child in the given delta-link's
	 * deltalink.<br><b>Attention:<b> the returned child is NOT cloned or registered in the
	 * given TransactionHandle!!
	 * 
	 * @throws NamingException
	 */
	protected static XfsObject getExistingXfsChildWithoutDlModifications(
			TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl, BasicPersObjectState theObjectState)
		throws NamingException
	{
		XfsObject xfsChild = null;
		// Dangling is checked first, since neither the plus tree nor the target can be searched
		// then.
		if (theObjectState.isPersDlDangling()) {
			// the target can't be resolved, so there are no children
			return null;
		} else if (theObjectState.isAddedInPersDl()) {
			// This element is added to the pers delta link, it has to lie inside the plus tree
			xfsChild = getExistingXfsChildFromPersDlPlusTree(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());
		} else {
			// This element might lie inside the target
			XfsObject xfsChildFromPersDlTarget =
				getExistingXfsChildFromPersDlTarget(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());
			if (xfsChildFromPersDlTarget != null) {	//match
				// A deletion marker on any ancestor in the modif tree hides the target child.
				if (! isExplicitlyDeletedInPersDl(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl)) {
					// given child belongs to pers dl target and is not deleted -> simply use unmodified xfsChildFromPersDlTarget
					xfsChild = xfsChildFromPersDlTarget;
				} else {
					// explicitly deleted in the pers delta link
					xfsChild = null;
				}
			}
		}
		return xfsChild;
	}
	
	/**
	 * Retrieves the XFS type of the given name belonging to this basic object
	 * from the given delta-link's plus-tree if that name exists there or in the delta-link's
	 * target otherwise.
	 * 
	 * @param transactionHandle the current transaction handle (may be null; then the global,
	 * non-transaction version is retrieved)
	 * @param xfsPersDeltaLink the delta-link belonging to this basic object
	 * @param childNameRelativeToPersDl this object's complete name relative
	 * to the delta-link
	 * @return the XFS type of the object belonging to the given name relative
	 * to the given delta-link  or -1 if the object was not found!
	 * @throws NamingException
	 */
	protected static int getXfsType(TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl)
		throws NamingException
	{
		int xfsType;
		XfsContext persDlTargetUnitRoot = xfsPersDeltaLink.dlGetUnitRootOfTarget(transactionHandle);
		if (persDlTargetUnitRoot == null) {
			xfsType = -1;
		} else {
			XfsObject xfsChildFromPlusTree = null;
			PcdName childNameRelativeToIntermediatePlusFolder = null;
			// An empty name refers to the delta-link itself and is never looked up in the plus
			// tree.
			if (! childNameRelativeToPersDl.isEmpty()) {
				childNameRelativeToIntermediatePlusFolder = childNameRelativeToPersDl.pclone();
				xfsChildFromPlusTree = findXfsChildInPersDlPlusTree(transactionHandle, xfsPersDeltaLink,
						childNameRelativeToIntermediatePlusFolder);
			}
			// The plus tree wins only if findXfsChildInPersDlPlusTree left part of the name
			// unconsumed, that is, the match is below an added folder rather than an intermediate
			// path.
			if ((xfsChildFromPlusTree != null) && (! childNameRelativeToIntermediatePlusFolder.isEmpty())) {
				xfsType = xfsChildFromPlusTree.getXfsType();
			} else {
				// This element might lie inside the target
				XfsObject xfsChildFromPersDlTarget =
						getExistingXfsChildFromPersDlTarget(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());
				if (xfsChildFromPersDlTarget == null) {
					xfsType = -1;
				} else if (isExplicitlyDeletedInPersDl(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl)) {
					// path explicitly deleted in pers delta link
					xfsType = -1;
				} else {
					// Any child found in the target and not deleted is reported with its own XFS type.
					xfsType = xfsChildFromPersDlTarget.getXfsType();
				}
			}
		}
		return xfsType;
	}
	
	protected static boolean isAddedInPersDl(XfsObject plusEntry) {
			// Only -1 means not added; states 1, 2, 3 and 5 count as added, and any other value is
			// rejected.
			int dlState = plusEntry.getObjectDeltaLinkState();
		switch (dlState) {
			case -1:
				return false;
			case 1:
			case 2:
			case 3:
			case 5:
				return true;
			default:
				throw new IllegalStateException("Unexpected delta-link state: " + dlState);
		}
	}
	
	protected static boolean isExplicitlyDeletedInPersDl(TransactionHandle transactionHandle,
			XfsDeltaLink xfsPersDeltaLink, PcdName childNameRelativeToPersDl)
		throws NamingException
	{
		XfsContext modifContext = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");
		// lookup for the child context in the modif bone of the deltalink
		// returns true, when a folder exists and is explicitly deleted
		for (int i=0; i < childNameRelativeToPersDl.size(); i++) {
			// Walks one segment at a time so a deleted ancestor is detected even when deeper
			// entries are missing.
			modifContext = (XfsContext) modifContext.getExistingChildAtomicName(transactionHandle,childNameRelativeToPersDl.get(i));
			if (modifContext == null) {
				return false;
			} else if (XfsDeltaLink.dlIsExplicitelyDeleted(modifContext)) {
				return true;
			}
		}
		return false;
	}
	
	protected PcdName getNameRelativeToPersDl() {
		// Example: for a unit-internal name d/l/x/y this yields x/y; getName relies on it being a
		// fresh copy.
		return (PcdName) unitInternalName.getSuffix(2);
	}

	/**
	 * Returns a modifiable copy of the relative name of this object combined with 
	 * the given child name, relative to the delta-link belonging to this basic object.
	 *  
	 * 
	 * @param relativeChildName the child-name relative to this object,
	 * that is, the path of child relative to this object.
	 * @return the complete name of the child relative to the delta-link.
	 */
	protected PcdName getChildNameRelativeToPersDl(PcdName relativeChildName)
	{
		PcdName childNameRelativeToPersDl = getNameRelativeToPersDl();
		if (relativeChildName != null) {
			// The name from getNameRelativeToPersDl is already a copy, so appending here leaves
			// the stored name untouched.
			childNameRelativeToPersDl.addAllUnchecked(relativeChildName);
		}
		return childNameRelativeToPersDl;
	}
	
	/**
	 * Create a new basic personalization persistency object
	 * of the given legal basic type.
	 * 
	 * @param basicType the legal basicType of the desired object
	 * @param transactionHandle the current TransactionHandle, may be null
	 * @param anXfsUnitRoot the unit-root XFS object
	 * @param aUnitInternalName the unit-internal name of the object
	 * @return a new instance of a BasicPersObject with the given basic type
	 * and the specified TransactionHandle, XFS unit-root object and unit-internal name 
	 * @throws NamingException 
	 */
	protected static BasicPersObject newInstance(int basicType, TransactionHandle transactionHandle,
			XfsObject anXfsUnitRoot, PcdName aUnitInternalName)
		throws NamingException
	{
		BasicPersObject newObject;
		// The numbers match getBasicType; any other value is rejected.
		switch (basicType) {
			case 1:
				newObject = new BasicPersContext(transactionHandle, anXfsUnitRoot, aUnitInternalName);
				break;
			case 2:
				newObject = new BasicPersRelation(transactionHandle, anXfsUnitRoot, aUnitInternalName);
				break;
			case 3:
				newObject = new BasicPersDeltaLink(transactionHandle, anXfsUnitRoot, aUnitInternalName);
				break;
			case 4:
				newObject = new BasicPersLinkRef(transactionHandle, anXfsUnitRoot, aUnitInternalName);
				break;
			default:
				throw new IllegalArgumentException("Invalid basic type: " + basicType + " - cannot construct a basic object.");
		}
		return newObject;
	}
	protected boolean isInsidePersDlBone() {
		// Segment 2 is the first one below the delta-link's own name, so a bone name there marks
		// the object as inside a bone.
		return (unitInternalName.size() > 2) && (XfsDeltaLink.dlIsOneOfMyBones(unitInternalName.get(2)));
	}
}
