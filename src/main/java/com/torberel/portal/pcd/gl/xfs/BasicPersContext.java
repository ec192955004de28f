package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.IBasicDeltaLink;
import com.torberel.portal.pcd.gl.IBasicLinkRef;
import com.torberel.portal.pcd.gl.IBasicObject;
import com.torberel.portal.pcd.gl.IBasicRelation;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

public class BasicPersContext extends BasicPersObject implements IBasicContext {
	
	public BasicPersContext(TransactionHandle transactionHandle, XfsObject anXfsUnitRoot, PcdName aUnitInternalName)
		 throws NamingException {
		super(transactionHandle, anXfsUnitRoot, aUnitInternalName);
	}

	public XfsEnumeration basicSearch(TransactionHandle transactionHandle, PlAttributes matchingAttributes, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
		ILocation loc = BasicObject.config.getXfsSearchLocation();
						
		Locale locale = null;
		if( cons instanceof PcdSearchControls ) {
			locale = ((PcdSearchControls) cons).getLocale();
		}
		IExpression expression = SearchUtils.getSearchFilterExpression(filterExpr, filterArgs, locale);
		BasicContext.adjustSearchControls(cons);			
		int searchScope = cons.getSearchScope();				
		switch( searchScope ) {
			case SearchControls.SUBTREE_SCOPE :
			case SearchControls.ONELEVEL_SCOPE :
			case 6 :
			case SearchControls.OBJECT_SCOPE :	{		
				boolean isAFullyReducedSearch = SearchUtils.isAFullyReducedSearch(matchingAttributes, expression);
			  IExpression fullyReducedExpression = SearchUtils.getFullyReducedExpression(expression);
			  PlAttributes fullyReducedMatchAttrs = SearchUtils.getFullyReducedMatchingAttributes(matchingAttributes);
			  return doTreeSearch( transactionHandle, matchingAttributes, fullyReducedMatchAttrs, expression,
			  									fullyReducedExpression, isAFullyReducedSearch,
			  									cons, loc );		
			}	
			case 3 :
			case 4 :
				 //empty enumeration
				 return XfsEnumeration.EMPTY_ENUMERATION;
			case 7 :	 
				throw new UnsupportedOperationException("Search with scope " + PcdSearchControls.getScopeDescription(searchScope) +
					" is not supported for personalization objects." );


			default :	{ 
				throw new IllegalStateException("[BasicPersContext] Unexpected search scope: " + searchScope);
			}
		}		
	}

	protected XfsEnumeration doTreeSearch( TransactionHandle transactionHandle, PlAttributes matchingAttributes, PlAttributes reducedMatchAttrs,
		IExpression expression, IExpression reducedExpression, boolean isAReducedSearch,
		SearchControls cons, ILocation loc ) throws NamingException {

		long begin = System.currentTimeMillis();
		XfsSearchVisitor searchVisitor = null;
		int scope;
		if( cons == null ) {
			scope = SearchControls.ONELEVEL_SCOPE;
		}
		else {
			scope = cons.getSearchScope();			
		}	
		BasicContext.searchWriteStartMessage(this, "doTreeSearch", matchingAttributes,
					reducedMatchAttrs, expression,
					reducedExpression, null, false,
					null, cons, loc);
		XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();		 			
		
		/* If we are searching "inside" the bone which is bounded by the personalizatino Delta-Link,
		   we can simply run through the normal (XfsContext) search, as searching inside the bone of
		   a Delta-Link is simply equivalent to searching inside a normal folder. */
		boolean physicalSearch = false;
		if( cons instanceof PcdSearchControls ) {
			PcdSearchControls pcdSearchControls = (PcdSearchControls) cons;
			physicalSearch = pcdSearchControls.getDoPhysicalTreeTraversal();
		}
		/* If physical tree traversal is explicitly requested, or if the search base or search subtree
		   is inside the personalization Delta-Link bone, use the physical search visitor. */
		if( (physicalSearch) || (isInsidePersDlBone()) ) {
			searchVisitor = new XfsSearchVisitor(transactionHandle, matchingAttributes, 
																						reducedMatchAttrs,
																						expression, reducedExpression,
																						isAReducedSearch, cons );
			xfsPersDeltaLink.traverseSubtree(
				transactionHandle, nameRelativeToPersDl.pclone(), searchVisitor, scope);
		}
		/* Otherwise use the "personalization-aware" search visitor which will take the personalization part
		   of the search base (i.e., the segments below the personalization Delta-Link) into account. */
		else {
			searchVisitor =
				new BasicPersXfsSearchVisitor(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl,
																						matchingAttributes, reducedMatchAttrs,
																						expression, reducedExpression,
																						isAReducedSearch, cons );
			((BasicPersXfsSearchVisitor) searchVisitor).doSearch(scope);
		}
		BasicContext.searchWriteEndMessage(this, "doTreeSearch", loc, searchVisitor, begin);
		return searchVisitor.getResult();
	}
	
	public IBasicDeltaLink createBasicDeltaLink(TransactionHandle transactionHandle, String atomicName, IPcdAttributes pcdAttributes, RelationAnchor target, int position) throws NamingException {
		BasicContext.checkAtomicNameForCreate(atomicName);
		BasicContext.removePcdInternalAttributes(pcdAttributes);
		String objectClass = XfsDeltaLink.dlValidateTargetAndGetObjectClass(transactionHandle, target);
		createXfsChild(transactionHandle, atomicName, (byte) 3, pcdAttributes, null, target, objectClass, position);
		return (IBasicDeltaLink) lookup(transactionHandle, atomicName);
	}
	
	public IBasicRelation createBasicRelation(TransactionHandle transactionHandle, String atomicName, IPcdAttributes pcdAttributes, RelationAnchor source, RelationAnchor target, String objectClass, int position) throws NamingException {
		BasicContext.checkAtomicNameForCreate(atomicName);
		BasicContext.removePcdInternalAttributes(pcdAttributes);
		createXfsChild(transactionHandle, atomicName, (byte) 2, pcdAttributes, source, target, objectClass, position);
		return (IBasicRelation) lookup(transactionHandle, atomicName);
	}

	protected XfsObject createXfsChild(TransactionHandle transactionHandle, String atomicName, byte xfsChildType, IPcdAttributes pcdAttributes, RelationAnchor source, RelationAnchor target, String objectClass, int position) throws NamingException, XfsNamingException, InvalidNameException, NameAlreadyBoundException {

		XfsDeltaLink xfsPersDeltaLink;
		BasicPersObjectState theObjectState;
		synchronized(this) {
			xfsPersDeltaLink = getXfsPersDeltaLinkForModification(transactionHandle);
			theObjectState = getObjectState(transactionHandle, xfsPersDeltaLink);
		}
		
		/* If we are creating the object "inside" the bone which is bounded by the personalizatino Delta-Link,
		   we can simply run through the normal (XfsContext) creation mechanisms, as creating inside the bone
		   of a Delta-Link is simply equivalent to creating inside a normal folder. */		
		if( theObjectState.belongsToDlBone() ) {				
			// Inside the bone the personalization Delta-Link behaves like a plain folder, so the
			// existing context at this name is asked to create the child directly; the cast
			// assumes that name resolves to an XfsContext.
			XfsContext xfsContext = (XfsContext) xfsPersDeltaLink.getExistingChild(transactionHandle, getNameRelativeToPersDl());
			return xfsContext.createChildAtomicName(transactionHandle, atomicName, xfsChildType, objectClass, (PlAttributes) pcdAttributes, position, source, target, true, null);
		}
		/* Dangling virtual (deltalink) tree => creating children not possible: */
		else if( theObjectState.isPersDlDangling() ) {
			throw new XfsNamingException("[XfsDeltalink] No children available since target could not be resolved!");
		}	

		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
		// Child path relative to the personalization Delta-Link; pclone keeps nameRelativeToPersDl
		// unchanged, because it is reused below for the modification entry and the child list.
		PcdName childNameRelativeToPersDl = nameRelativeToPersDl.pclone().padd(atomicName);
		/******************************************************************************
		 * -----------------------------create in plus ----------------------------------		 * 
		 *   - states ADDED_IN_PERS_DL, EXPLICITLY_DELETED/PLUS_INTERMEDIATES_ARE_NONTREE/
		 *     PLUS_INTERMEDIATES_ARE_TREE						 
		 */
		XfsContext persDlPlusRoot =	(XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
		XfsObject xfsChildFromPlusTree = null;
		// A parent that was itself added in the personalization has no counterpart in the target,
		// so the child only needs to be created in the Plus tree; no name check against the target
		// and no modification entry are needed.
		if( theObjectState.isAddedInPersDl() ) {	
			xfsChildFromPlusTree =  
				persDlPlusRoot.createChild(transactionHandle,
				  childNameRelativeToPersDl.pclone(),
				  xfsChildType, objectClass, (PlAttributes) pcdAttributes, position, source,
				  target, false, null);			  						
		} 		
		/******************************************************************************
		 * -----------------------------create in modif ----------------------------------
		 * - state not ADDED_IN_PERS_DL and therefore modifTree Entry exists
		 *   => create in modifEntry, create in plus, rename in modifEntry (copy) */
		else {								
			// Looks up the child under the same name in the target; a hit blocks creation unless
			// the personalization deleted it explicitly.
			XfsObject xfsChildFromPersDlTarget = getExistingXfsChildFromPersDlTarget(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone() );
			/* (1a) If there already exists a child object at the creation position in the target tree,
				then
					a. if that object has been explicitly deleted within the personalization, creating another object
					   of the same name is fine => go on
					b. otherwise throw an exception, saying that the object already exists in the virtual tree... 
			*/
			if( (xfsChildFromPersDlTarget != null) && 
					(! isExplicitlyDeletedInPersDl(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone())) ) {
				throw new NameAlreadyBoundException( "[BasicPersContext] Object already exists in virtual tree of personalization Delta-Link: " + 
					xfsChildFromPersDlTarget.getName() );				
			}			
			/* If there exist intermediate Plus folders up until now, these might be "stale", so we are doing some 
			   anticipated pruning: */			
			persDlPlusRoot.createIntermediateFolders(transactionHandle, childNameRelativeToPersDl.pclone(), false);						
			/* (1c) try to create the object child within the Plus part of the personalization Delta-Link tree... */
			try {
				// The first try may fail when a stale Plus folder already holds this name; the
				// catch block below deals only with that case.
				xfsChildFromPlusTree =  
					persDlPlusRoot.createChild(transactionHandle,
					childNameRelativeToPersDl.pclone(),
					xfsChildType, objectClass, (PlAttributes) pcdAttributes, position, source,
				  target, false, null);					
			}
			catch( NamingException firstException ) {
				/* (1d) This may fail if the Xfs child has not been created because there is a stale intermediate folder
					- in case the intermediate Plus folders do not exist up until now, there must be something weird
					  happening => rethrow exception
					- otherwise try once again to delete the folder which seems to be in the Plus tree but does not
					  exist in the view which is presented to us... */
				if( ! theObjectState.doesIntermediatePlusFolderExistInPersDl() ) {
					// Without intermediate Plus folders nothing stale can be in the way, so the
					// original failure is passed on unchanged.
					throw firstException;
				}
				xfsChildFromPlusTree = getExistingXfsChildFromPersDlPlusTree(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone() );				 
				// A Plus entry that is missing, or that is itself added in the personalization, is
				// a real conflict rather than a stale leftover, so the first exception is
				// rethrown.
				if( (xfsChildFromPlusTree == null) || ( isAddedInPersDl(xfsChildFromPlusTree))  ) { 
					throw firstException;
				}
				else {
					// The stale Plus entry is removed without notification, since it was never
					// visible in the virtual tree; the create is then retried once, and a second
					// failure propagates.
					persDlPlusRoot.destroySubobject(transactionHandle, childNameRelativeToPersDl.pclone(), true,
						NotificationLevel.NO_NOTIFICATION, IXfs.InitiatingMethod.DESTROY, true);	//true: Cache removal is ok here...				
					/* Now it should be possible to create the object, since the dangling folder reference should have
					   been deleted... */
					xfsChildFromPlusTree =  
						persDlPlusRoot.createChild(transactionHandle,
						childNameRelativeToPersDl.pclone(),
						xfsChildType, objectClass, (PlAttributes) pcdAttributes, position, source,
					  target, false, null);
				}
			}
			/* (1e) Modify the modifTree Entry, which has to exist within these preconditions... */
			XfsContext modifEntry = getExistingXfsChildFromPersDlModifTree(transactionHandle, xfsPersDeltaLink, 
				nameRelativeToPersDl.pclone(), true ); // triggerModifTreeRebuild
			// The modifEntry is passed in so the list is sorted with the stored sort string before
			// the new name is put at the requested position.
			XfsList childList = getChildList(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState, modifEntry);
			childList.putNameAt(atomicName, objectClass, position);			
			// The new order is stored as a sort string on the modification entry; without this
			// step, later listings would drop the position given here.
			adaptModifSortAttribute(transactionHandle, childList, modifEntry);
		}			

		// The Plus entry for a new child is marked with delta link state 3, which isAddedInPersDl
		// then reports. If the child was just created under an added parent it may already have
		// that state, so it is not set a second time.
		if( ! isAddedInPersDl(xfsChildFromPlusTree) ) {
			xfsChildFromPlusTree.setDeltaLinkState(transactionHandle, 3);
		}
			
		/*Register UMP and Pls-Events. They must be registered at the unit internal object itself (info
		  must get to consumers which are interested in the object which has been added!), and not at
		  the localInRepositoryObject, since the localInRepositoryObject in this case doesn't have
		  any knowledge about the added object... */
		XfsObject unitRootNode = xfsPersDeltaLink.getUnitRootNode();				
		// Registered in this order: CHILD_ADDED on the parent first, then NODE_ADDED on the new
		// child's own name.
		transactionHandle.registerEvent(unitRootNode, unitRootNode.getObjectClass(),
			getUnitInternalName(), XfsOperation.CHILD_ADDED,
			objectClass, atomicName, null);
		transactionHandle.registerEvent(unitRootNode, unitRootNode.getObjectClass(),
			getUnitInternalName().padd(atomicName), XfsOperation.NODE_ADDED, 
			objectClass, null, null);			
		return xfsChildFromPlusTree;
	}

	/**
	 * Writes the child list's current order as a single-valued string that replaces the sort
	 * attribute on the modification entry; getChildList reads it back through applyNewSorting.
	 */
	private static void adaptModifSortAttribute(TransactionHandle transactionHandle, XfsList childList, XfsContext modifEntry) throws NamingException {
		// - (2) Adapt modification tree entry
		Attribute modifSortStrAttribute 
			=  PlFactory.getInstance().getAttributeFactory().createPlAttribute(
																									"com.sap.portal.pcd.gl.xfs.ModifSortString",
																								  PcdAttributeValueType.STRING,
																								  true,
																								  childList.getSortString());
		// REPLACE_ATTRIBUTE overwrites any earlier sort string, so only the latest order is kept.
		ModificationItem[] modItems = new ModificationItem[1];
		modItems[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
			modifSortStrAttribute);		
		modifEntry.modifyAttributes(transactionHandle, modItems, false);	
	}

	public IBasicContext createBasicSubcontext(TransactionHandle transactionHandle, String atomicName, IPcdAttributes pcdAttributes, String objectClass, int position) throws NamingException {
		BasicContext.checkAtomicNameForCreate(atomicName);
		BasicContext.removePcdInternalAttributes(pcdAttributes);			
		createXfsChild(transactionHandle, atomicName, (byte) 1, pcdAttributes, null, null, objectClass, position);
		return (IBasicContext) lookup(transactionHandle, atomicName);
	}	
	
	public IBasicLinkRef createLinkRef(TransactionHandle transactionHandle, String atomicName, RelationAnchor target, int position) throws NamingException {
		BasicContext.checkAtomicNameForCreate(atomicName);
		createXfsChild(transactionHandle, atomicName, (byte) 4, null, null, target, "com.sap.portal.pcd.gl.GlLinkRef", position);
		return (IBasicLinkRef) lookup(transactionHandle, atomicName);
	}
	
	public void destroySubobject(TransactionHandle transactionHandle, String atomicName, boolean recursive, NotificationLevel notificationLevel) throws NamingException {

		XfsDeltaLink xfsPersDeltaLink;
		BasicPersObjectState theObjectState;
		synchronized(this) {
			xfsPersDeltaLink = getXfsPersDeltaLinkForModification(transactionHandle);
			theObjectState   = getObjectState(transactionHandle, xfsPersDeltaLink);
		}
		// padd changes the name returned by getNameRelativeToPersDl; each use below passes a
		// pclone.
		PcdName childNameRelativeToPersDl = getNameRelativeToPersDl().padd(atomicName);
		
		/* If we are destroying the object "inside" the bone which is bounded by the personalizatino Delta-Link,
		   we can simply run through the normal (XfsContext) destroy mechanisms, as destroying inside the bone
		   of a Delta-Link is simply equivalent to destroying inside a normal folder. */		
		if( theObjectState.belongsToDlBone() ) {				
			xfsPersDeltaLink.destroySubobject(transactionHandle, childNameRelativeToPersDl.pclone(), recursive,
				notificationLevel, IXfs.InitiatingMethod.DESTROY, true /*objectBelongsToDelta*/);
			return;
		}		
		/* Dangling virtual (deltalink) tree => destroy is pointless. => just throw an exception */
		else if( theObjectState.isPersDlDangling() ) {
			throw new XfsNamingException("[XfsDeltalink] No children available since target could not be resolved!");
		}
		
		String childClass = null;						
		XfsObject child = null;
		XfsContext xfsChildFromPlusTree = null;
		// An object added in the personalization exists only in the Plus tree, so removing it
		// there deletes it completely. No deletion marker is needed, because the target never held
		// it.
		if( theObjectState.isAddedInPersDl() ) { //plus, and we are "added in plus" => object exists in Plus-Tree, 
			// so we delete it in plus!				
			xfsChildFromPlusTree = (XfsContext) getExistingXfsChildFromPersDlPlusTree(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());
			childClass = xfsChildFromPlusTree.getObjectClass();
			child = xfsChildFromPlusTree;
			XfsContext persDlPlusRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
			persDlPlusRoot.destroySubobject(transactionHandle, childNameRelativeToPersDl.pclone(), recursive,
				NotificationLevel.NO_NOTIFICATION, IXfs.InitiatingMethod.DESTROY, true /*objectBelongsToDelta*/);			
		}		
		else {
			if( theObjectState.doesIntermediatePlusFolderExistInPersDl() ) {
				xfsChildFromPlusTree = (XfsContext) getExistingXfsChildFromPersDlPlusTree(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());			
				// A Plus entry under an intermediate Plus folder shadows the target object. It is
				// removed first; if there is none, the target object is hidden instead by a
				// deletion entry.
				if( xfsChildFromPlusTree != null ) { // not ADDED_IN_PERS_DL
					childClass = xfsChildFromPlusTree.getObjectClass();
					child = xfsChildFromPlusTree;
					XfsContext persDlPlusRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
					persDlPlusRoot.destroySubobject(transactionHandle, childNameRelativeToPersDl.pclone(), recursive,
						NotificationLevel.NO_NOTIFICATION, IXfs.InitiatingMethod.DESTROY, true /*objectBelongsToDelta*/);			
				}			
			}			
			if( (xfsChildFromPlusTree == null) ) {
				XfsObject xfsChildFromPersDlTarget = getExistingXfsChildFromPersDlTarget(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());															
				// The name exists neither in Plus nor in the target, so there is nothing to
				// delete.
				if( xfsChildFromPersDlTarget == null ) { 
					throw new NameNotFoundException(
						"[BasicPersContext.destroySubobject] Child object \"" + atomicName+
						"\" not found in target of personalization Delta-Link: " + this);
				}
				childClass = xfsChildFromPersDlTarget.getObjectClass(); 						
				child = xfsChildFromPersDlTarget;
				XfsObject deletionEntry = getExistingXfsChildFromPersDlModifTree(transactionHandle, xfsPersDeltaLink, 
				  childNameRelativeToPersDl, true ); // triggerModifTreeRebuild
				// The target object is never touched. Delta link state 4 on its modification entry
				// marks it as explicitly deleted, so getChildList filters it from the view.
				deletionEntry.setDeltaLinkState(transactionHandle, 4);
			}		
		}					
		// With NO_NOTIFICATION no event is raised. SUBTREE_NOTIFICATION raises an event only for a
		// recursive destroy. FULL_NOTIFICATION raises one in every case: SUBTREE_REMOVED if
		// recursive, NODE_REMOVED otherwise.
		if( notificationLevel.getLevel() > NotificationLevel.NO_NOTIFICATION.getLevel() ) {
			XfsObject unitRootNode = xfsPersDeltaLink.getUnitRootNode();
			if( notificationLevel.equals(NotificationLevel.FULL_NOTIFICATION) ) {
				transactionHandle.registerEvent(unitRootNode, unitRootNode.getObjectClass(),
					getUnitInternalName().padd(atomicName), 
					((recursive) ? XfsOperation.SUBTREE_REMOVED : XfsOperation.NODE_REMOVED),
					childClass, unitRootNode, IXfs.InitiatingMethod.DESTROY);
			}
			else if( (recursive) && (notificationLevel.equals(NotificationLevel.SUBTREE_NOTIFICATION)) ) {
				transactionHandle.registerEvent(unitRootNode, unitRootNode.getObjectClass(),
					getUnitInternalName().padd(atomicName), 
					XfsOperation.SUBTREE_REMOVED,
					childClass, child, IXfs.InitiatingMethod.DESTROY);
			}
		}
	}

	public int getChildPosition(TransactionHandle transactionHandle, String atomicName) throws NamingException {
		return getChildList(transactionHandle).getPosition(transactionHandle, atomicName);
	}
	
	public String getObjectClass(TransactionHandle transactionHandle, String atomicNameOfChild) throws NamingException {
		return getChildList(transactionHandle).getObjectClass(transactionHandle, atomicNameOfChild);
	}
	
	/**
	 * Returns true iff the current virtual tree contains an object named like atomicNameOfChild.
	 * In case of tombstone handled namespaces, the current tree is to be interpreted as the
	 * current view of the namespace; tombstone entries do not count.
	 * @param transactionHandle
	 * @param atomicNameOfChild
	 * @return
	 * @throws NamingException
	 */
	public boolean hasChild(TransactionHandle transactionHandle, String atomicNameOfChild) throws NamingException {
		return getChildList(transactionHandle).hasChild(transactionHandle, atomicNameOfChild);
	}
	

	/**
	 * childName is ignored; the answer depends only on whether the unit root is cached in the
	 * transaction.
	 */
	public boolean isCachedInTransactionHandle(TransactionHandle transactionHandle, String childName) throws NamingException {
		XfsObject xfsUnitRoot = getXfsUnitRoot(transactionHandle);
		return isCachedInTransactionHandle(transactionHandle, xfsUnitRoot);
	}
	
	/**
	 * Builds the merged view of the children: target entries without explicitly deleted ones, plus
	 * entries added in the personalization, in the stored sort order. fromIndex and toIndex are
	 * passed to XfsEnumeration to select a range of that ordered view.
	 */
	public Enumeration list(TransactionHandle transactionHandle, int fromIndex, int toIndex) throws NamingException {
		XfsDeltaLink xfsPersDeltaLink;
		BasicPersObjectState theObjectState;
		synchronized(this) {
			xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
			theObjectState   = getObjectState(transactionHandle, xfsPersDeltaLink);
		}		
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
		/* If we are resolving the children of the object inside the bone bounded by the personalization
		   Delta-Link, we can simply redirect the call through the normal XfsContext machinery, as resolving
		   e.g. the path (com.sap.portal.pcd.P13nDeltaLink/com.sap.portal.pcd.TestFolder) within the bone of a
		   Delta-Link (where the Delta-Link targets e.g. com.sap.portal.xfs.L ocationRegistry) is simply equivalent
		   to resolving the path (com.sap.portal.TestFolder) in the location registry where the Delta-Link points at.
		*/		
		if( theObjectState.belongsToDlBone() ) {				
			XfsContext xfsContext = (XfsContext) xfsPersDeltaLink.getExistingChild(transactionHandle, nameRelativeToPersDl);
			return xfsContext.list(transactionHandle, fromIndex, toIndex);
		}
		/* Dangling virtual (deltalink) tree => no children... */
		else if( theObjectState.isPersDlDangling() ) {
			// An unresolvable target gives an empty listing instead of an error, unlike the
			// modifying methods, which throw.
			return XfsEnumeration.EMPTY_ENUMERATION;
		}
		/* Otherwise we have the following situation: 

					- personalization Delta-Link is the basenode
					- some other Delta-Link is somewhere inside the virtual tree of that Delta-Link
					  (or even the same!)
					Let us  <personalization Delta-Link>      := Dp
					        <"other" Delta-Link>              := De
					        the Name by which De is seen from Dp  := Nn.
					        (Note that that Name Nn may be composed of many segments...)
					 any access to an object (attribute/child) O inside Dp(e) has to be done as a mixture:
					 - Does an "ADDED_IN_PERS_DL-Entry" for O exist in the plus tree below Dp? Then we have to deliver that result
					 - Otherwise:
             - deliver result by delegation to the target De of the "other" Delta-Link Dp(e)
						 - If an "EXPLICITLY_DELETED-Entry" exists in the modification tree below Dp for that result,
						   filter  that object from that result...
						 - In addition, deliver results from all nodes O' for which "ADDED_IN_PERS_DL-Entries"s exist
						   in the plus tree below Dp
					 */
		
		/******************************************************************************************************************
                                 *- Obtain childList (either Plus-Tree or target + modification + plus) *
                ******************************************************************************************************************/
		 
		XfsList childList = getChildList(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState);
			
		return new XfsEnumeration( childList.getOrderedEntries(transactionHandle),
															 XfsEnumeration.TYPE_LIST, fromIndex, toIndex );
	}

	public Enumeration list(TransactionHandle transactionHandle) throws NamingException {
		// Integer.MAX_VALUE as the upper bound lists every child.
		return list(transactionHandle, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * Counts the same merged view as list, so both agree for bone, dangling and merged states; a
	 * dangling target counts as 0.
	 */
	public int listSize(TransactionHandle transactionHandle) throws NamingException {
		XfsDeltaLink xfsPersDeltaLink;
		BasicPersObjectState theObjectState;
		synchronized(this) {
			xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
			theObjectState   = getObjectState(transactionHandle, xfsPersDeltaLink);
		}		
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();		
		/* If we are resolving the children of the object inside the bone bounded by the personalization
		   Delta-Link, we can simply redirect the call through the normal XfsContext machinery, as resolving
		   e.g. the path (com.sap.portal.pcd.P13nDeltaLink/com.sap.portal.pcd.TestFolder) within the bone of a
		   Delta-Link (where the Delta-Link targets e.g. com.sap.portal.xfs.L ocationRegistry) is simply equivalent
		   to resolving the path (com.sap.portal.TestFolder) in the location registry where the Delta-Link points at.
		*/				
		if( theObjectState.belongsToDlBone() ) {					
			XfsContext xfsContext = (XfsContext) xfsPersDeltaLink.getExistingChild(transactionHandle, nameRelativeToPersDl);												
			return xfsContext.listSize(transactionHandle);
		}
		/* Dangling virtual (deltalink) tree => no children... */
		else if( theObjectState.isPersDlDangling() ) {
			return 0;
		}
		/* Otherwise we have the following situation: 

					- personalization Delta-Link is the basenode
					- some other Delta-Link is somewhere inside the virtual tree of that Delta-Link
					  (or even the same!)
					Let us  <personalization Delta-Link>      := Dp
					        <"other" Delta-Link>              := De
					        the Name by which De is seen from Dp  := Nn.
					        (Note that that Name Nn may be composed of many segments...)
					 any access to an object (attribute/child) O inside Dp(e) has to be done as a mixture:
					 - Does an "ADDED_IN_PERS_DL-Entry" for O exist in the plus tree below Dp? Then we have to deliver that result
					 - Otherwise:
             - deliver result by delegation to the target De of the "other" Delta-Link Dp(e)
						 - If an "EXPLICITLY_DELETED-Entry" exists in the modification tree below Dp for that result,
						   filter  that object from that result...
						 - In addition, deliver results from all nodes O' for which "ADDED_IN_PERS_DL-Entries"s exist
						   in the plus tree below Dp
					 */

		
		/******************************************************************************************************************
                                                         *- Obtain childList (either Plus-Tree or target + modification + plus) *
                                 ******************************************************************************************************************/
		
		XfsList childList = getChildList(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState);
												 
		return childList.size(transactionHandle);		
	}
	
	/**
	 * Returns a consolidated list of the contents of this context in the current Delta-Links view of the
	 * namespace. (i.e., shadowed nodes etc. are handled depending on the notion of the current Delta-Link)
	 * The list does not contain tombstone entries...
	 * @param transactionHandle
	 * @return
	 * @throws NamingException
	 */
	protected XfsList getChildList(TransactionHandle transactionHandle) throws NamingException {
		XfsDeltaLink xfsPersDeltaLink;
		BasicPersObjectState theObjectState;
		synchronized(this) {
			xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
			theObjectState   = getObjectState(transactionHandle, xfsPersDeltaLink);
		}		
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();		
		return getChildList(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState );												 
	}
	
	
	/**
	 * Returns a list of the children on an algorithmic level...
	 * @param transactionHandle
	 * @param xfsPersDeltaLink
	 * @param nameRelativeToPersDl
	 * @param theObjectState
	 * @return
	 * @throws NamingException
	 */
	protected static XfsList getChildList(TransactionHandle transactionHandle, XfsDeltaLink xfsPersDeltaLink,
		PcdName nameRelativeToPersDl, BasicPersObjectState theObjectState)	throws NamingException {
			
		return getChildList(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState, null /*modifEntry*/);			
	}
	
	/**
	 * Returns a list of the children on an algorithmic level...
	 * @param transactionHandle
	 * @param xfsPersDeltaLink
	 * @param nameRelativeToPersDl
	 * @param theObjectState
	 * @param modifEntry
	 * @return
	 * @throws NamingException
	 */
	protected static XfsList getChildList(TransactionHandle transactionHandle, XfsDeltaLink xfsPersDeltaLink,
		PcdName nameRelativeToPersDl, BasicPersObjectState theObjectState, XfsContext modifEntry)	throws NamingException {
			
		XfsList childList = null;						
	/******************************************************************************************************************
                                                         *- Obtain targetTreeList  *
                                 ******************************************************************************************************************/
		/* Note that in the case when the xfsChild is ADDED_IN_PERS_DL: At this point the resulting virtual tree 
		   under the personalization Delta-Link does NOT have to be rebuilt, since nothing from the target of the
			 personalization Delta-Link is taken into account... */
			XfsList childListFromPlusTree = null;
			// An object added in the personalization takes its children only from the Plus tree;
			// target and modification tree are never consulted, and the result carries no stored
			// sorting.
			if( theObjectState.isAddedInPersDl() ) {
				/* Note that getChildList must work in the case that the addedInPersDlEntry has always 
					 SUBCONTEXT semantics, since e.g. BasicPersContext.list() must work from both 
					 BasicContext.getChild() and from simple navigation into hierarchical namespaces
					 like Pcd Org. => personalization Delta-Link must adapt his state to SUBCONTEXT 
					 for intermediates...*/									
				XfsContext xfsObjectFromPlusTree = (XfsContext)
					 getExistingXfsChildFromPersDlPlusTree(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl );
				childListFromPlusTree = getXfsChildList(transactionHandle, xfsObjectFromPlusTree);                
				if( childListFromPlusTree != null ) {
					childList = new XfsList(false, true, childListFromPlusTree.size(transactionHandle));
					childList.addAllEntries(childListFromPlusTree.getOrderedEntries(transactionHandle));					
				}
				else {
					// A missing Plus child list yields an empty list, so callers always receive a
					// non-null list.
					childList = new XfsList(false, true, 0);					
				}
				return childList;				
			}
			/* Collect the children of the intermediate Plus folder, if one exists: */			
			if( theObjectState.doesIntermediatePlusFolderExistInPersDl() ) {					
				XfsContext xfsObjectFromPlusTree = (XfsContext)
					 getExistingXfsChildFromPersDlPlusTree(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl.pclone() );
				childListFromPlusTree = (XfsList) xfsObjectFromPlusTree.getChildList(false);					
			}
		
			/******************************************************************************************************************
		 * Get target stuff (tree!=null allowed if exists. Might be a context, might be a basic object like deltaLink!)	
		  ******************************************************************************************************************/
			
			/* target on modification or direct creation of entry in plus tree,
			 even if no entry in AST exists. */
			
			XfsContext xfsContextFromPersDlTarget = (XfsContext)
					 getExistingXfsChildFromPersDlTarget(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl.pclone() );
			
			if( xfsContextFromPersDlTarget != null ) {
				XfsList childListOfTarget = getXfsChildList(transactionHandle, xfsContextFromPersDlTarget);
				// Capacity is the sum of both sources, for example 5 target children plus 2 Plus
				// children gives 7, even though filtering may leave fewer.
				int capacity = ((childListOfTarget != null) ? childListOfTarget.size(transactionHandle) : 0) +
					(( childListFromPlusTree != null) ? childListFromPlusTree.size(transactionHandle) : 0);
				childList = new XfsList(false, true, capacity); 
												 

		/******************************************************************************************************************
							
			*- filter all entries which exist in target but are EXPLICITLY_DELETED in AST *
							  
								 ******************************************************************************************************************/
				if( childListOfTarget != null ) {			
					// When no modification entry exists, nothing can be marked deleted, so the
					// per-child lookups are skipped.
					boolean modifEntryExists = theObjectState.doesModifEntryExistInPersDl();
					Iterator it = childListOfTarget.getOrderedEntries(transactionHandle).iterator();
					XfsListEntry nextEntry = null;
					while( it.hasNext() ) {
						nextEntry = (XfsListEntry) it.next();
						if( modifEntryExists ) {
							PcdName childNameRelativeToPersDl = nameRelativeToPersDl.pclone().padd(nextEntry.getAtomicName());
							if( isExplicitlyDeletedInPersDl(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl) ) {
								continue;
							}
						}
						childList.addEntry(nextEntry);
					}
				}
		/******************************************************************************************************************
							
			*- for each node O' for which "ADDED_IN_PERS_DL-Entries"s exist in the plus tree below Dp => add node *
							  
								 ******************************************************************************************************************/					
			
				if( childListFromPlusTree != null ) {
					 // Only Plus children that are themselves added in the personalization are
					 // appended. Other Plus entries only carry changes to target objects, which
					 // are already in the list.
					 for( int i = 0; i < childListFromPlusTree.size(transactionHandle); i++ ) {
							XfsObject nextChild = childListFromPlusTree.getChild(i);										
							if( isAddedInPersDl(nextChild) ) {
								 XfsListEntry nextEntry = childListFromPlusTree.getEntry(i);
								 childList.addEntry(nextEntry);
							}
					 }
			 }
				/* If there exists no childList from plus tree, this means that none of the intermediate nodes
				   between nameRelativeToPersDlPmzRootContext and name exist in the Plus box....
					 Otherwise the result is located in the target and the filtered deltalink tree, we are finished!
					 */
				
				if( modifEntry == null && theObjectState.doesModifEntryExistInPersDl() ) {
					modifEntry = getExistingXfsChildFromPersDlModifTree(transactionHandle, xfsPersDeltaLink, 
						nameRelativeToPersDl.pclone(), false); // !triggerModifTreeRebuild
				}
				
				if( modifEntry != null ) {
					Attribute modifSortStrAttribute = null;
					PlAttributes modifEntryAttrs = modifEntry.getAttributes(transactionHandle, true);
					modifSortStrAttribute = modifEntryAttrs.get("com.sap.portal.pcd.gl.xfs.ModifSortString");
					// Without a sort string the list keeps target order followed by added entries.
					// The first value is taken, since the attribute is written as single-valued.
					if( (modifSortStrAttribute != null) && (modifSortStrAttribute.size() > 0) ) { 					
						String modifSortStr = (String) modifSortStrAttribute.get(0);
						childList.applyNewSorting(modifSortStr);
					}
				}									
			}
		/******************************************************************************************************************/
			else { //if(xfsContextFromPersDlTarget does not exist!
				throw new XfsNamingException("[Xfs] Object not found");
			
			}
		/******************************************************************************************************************/			
			return childList;									 
	}
	
	/**
	 * A Delta-Link contributes the children of its virtual tree. The result is null when that tree
	 * is unavailable, and callers treat null as no children.
	 */
	private static XfsList getXfsChildList(TransactionHandle transactionHandle, XfsContext xfsContext) throws NamingException {
		XfsList childList = null;
		if( xfsContext instanceof XfsDeltaLink ) {
			 XfsDeltaLink xfsDeltaLink = (XfsDeltaLink) xfsContext;		
			 XfsContext vtree = xfsDeltaLink.dlGetVirtualTree(transactionHandle);
			 if( vtree != null ) { 
				childList = (XfsList) vtree.getChildList(false);
			 }
		}
		else {
			childList = (XfsList) xfsContext.getChildList(false);
		}
		return childList;	
	}
	
	public void setChildPosition(TransactionHandle transactionHandle, String atomicName, int position) throws NamingException {
		XfsDeltaLink xfsPersDeltaLink;
		BasicPersObjectState theObjectState;
		synchronized(this) {
			xfsPersDeltaLink = getXfsPersDeltaLinkForModification(transactionHandle);
			theObjectState   = getObjectState(transactionHandle, xfsPersDeltaLink);
		}				
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
		PcdName childNameRelativeToPersDl = nameRelativeToPersDl.pclone().padd(atomicName);		
		// Repositioning inside the bone delegates to the Delta-Link; the true flag matches the
		// objectBelongsToDelta argument used for bone destroys.
		if( isInsidePersDlBone() ) {
			xfsPersDeltaLink.setChildPosition(transactionHandle, childNameRelativeToPersDl, position, true);
			return;
		}
		/* Dangling virtual (deltalink) tree => setting Child Positions not possible: */
		else if( theObjectState.isPersDlDangling() ) {
			throw new XfsNamingException("[XfsDeltalink] No children available since target could not be resolved!");
		}		
		
		else if ( theObjectState.isAddedInPersDl() ) {
			XfsContext plusRoot  = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
			plusRoot.setChildPosition(transactionHandle, childNameRelativeToPersDl, position, false);			
		}
		else {						
			// With the modification tree rebuilt and the current order applied, the existing name
			// is moved and the whole order is stored again as the sort string.
			XfsContext modifEntry = getExistingXfsChildFromPersDlModifTree(transactionHandle, xfsPersDeltaLink, 
			 nameRelativeToPersDl.pclone(), true ); // triggerModifTreeRebuild	
			 XfsList childList = getChildList(transactionHandle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState, modifEntry);
			 childList.putExistingNameAt(atomicName, position);			
			 adaptModifSortAttribute(transactionHandle, childList, modifEntry);								
		}
		
		/*Register UMP events. They must be registered at the unit internal object itself (info
	  must get to consumers which are interested in the object which has been added!), and not at
	  the localInRepositoryObject, since the localInRepositoryObject has no maintained context inside
	  the base delta link: */
		XfsObject unitRootNode = xfsPersDeltaLink.getUnitRootNode();	
	
		String objectClass = theObjectState.getObjectClass();
		transactionHandle.registerEvent(unitRootNode, unitRootNode.getObjectClass(),
			getUnitInternalName(), XfsOperation.CHILDLIST_RESORTED,
			objectClass, null, null);			
	}
	
	public IBasicObject lookup(TransactionHandle transactionHandle, String atomicName) throws NamingException {
		/******************************************************************************************************************/
		/*   ^^^^^^^^^^^^^^^^^^^-- try to take from cache																												*/
		/******************************************************************************************************************/
		BasicPersObject basicObject = null;

		XfsObject anXfsUnit = getXfsUnitRoot(transactionHandle);
		if( ! anXfsUnit.isRootOfUnit() ) {
			throw new IllegalStateException("Basic personalization object outside of unit: " + this);
		}	

		// A cached object is reused only when the unit root is not cached in this transaction;
		// otherwise a new instance is built and the shared cache is left unchanged.
		boolean cachedInTransaction = isCachedInTransactionHandle(transactionHandle, anXfsUnit);
		PcdName absoluteChildName = getName().pclone().padd(atomicName);										
		basicObject = (BasicPersObject)basicFactory.getBasicObjectFromCache(getTreeId(), absoluteChildName);
		// The temporary name is closed once the cache lookup has finished; a fresh name is built
		// again for the put below.
		absoluteChildName.close();
		if( (basicObject != null) && (! cachedInTransaction) ) {
		  return basicObject;
		}								

		XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLink(transactionHandle);
		
		PcdName childNameRelativeToPersDl = getNameRelativeToPersDl().padd(atomicName);
		int xfsType = getXfsType(transactionHandle, xfsPersDeltaLink, childNameRelativeToPersDl.pclone());
		// getXfsType returns -1 when the name is not in the merged personalization view.
		if( xfsType == -1 ) { 
			throw new NameNotFoundException( "[BasicPersContext] Object not found in personalization Delta-Link: " + 
				getName().pclone().padd(atomicName));
		}
		PcdName unitRelativeChildName = getUnitInternalName().padd(atomicName);
		int basicType = getBasicTypeForXfsObject(transactionHandle, xfsType, anXfsUnit, unitRelativeChildName);
		basicObject = BasicPersObject.newInstance(basicType, transactionHandle,
				anXfsUnit, unitRelativeChildName);
		if( ! cachedInTransaction ) {
			basicFactory.putBasicObjectIntoCache(getTreeId (), getName().pclone().padd(atomicName), basicObject);	}
		return basicObject;
	}
		
	public void copy( TransactionHandle transactionHandle, String atomicSourceName, IBasicContext targetContext, String atomicTargetName, int targetPosition, boolean recursive, boolean physically, PlAttributes incomingAttributes, IXfsAttributesFilter filter) throws NamingException {
		copyImpl(transactionHandle, atomicSourceName, targetContext, atomicTargetName, targetPosition, recursive, physically, IXfs.InitiatingMethod.COPY, incomingAttributes, filter);
	}
		
	private void copyImpl( TransactionHandle transactionHandle, String atomicSourceName, IBasicContext targetContext, String atomicTargetName, int targetPosition, boolean recursive, boolean physically, IXfs.InitiatingMethod initiatingMethod, PlAttributes incomingAttributes, IXfsAttributesFilter filter) throws NamingException {
		// Stops a recursive copy into its own subtree. For example, copying "a" from "/x" into
		// "/x/a/b" would copy again and again. startsWith compares name segments, so a sibling
		// whose name only shares a prefix is not matched.
		if( (recursive) && (targetContext.getName().startsWith( getName().pclone().addUnchecked(atomicSourceName) )) ) {
		    throw new NamingException("Cannot copy recursively: The destination folder \"" + targetContext.getName().toString() + "\" is a subfolder of the source \"" + getName ().toString() + '/' + atomicSourceName + "\"." );
		}
		PcdName targetName = targetContext.getName().pclone().padd(atomicTargetName);
		XfsCopyTarget copyTarget = BasicObject.xfsFactory.getCopyTarget(transactionHandle, targetName, targetContext.getTreeId());
		// Open (do not bubble up when using getXfsPersDeltaLink ) the actual object and returns the opened
		// personalization Delta-Link on which then an ordinary copy can be invoked, but this time from
		// the XFS level:
		// From here no editing is possible any more, since we have not opened the Delta-Link object itself,
		// but some namespace in his target  (see comment on getXfsPersDeltaLinkForModification()):
		XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLinkForModification(transactionHandle);
		PcdName persDlRelativeCopySrcName = getNameRelativeToPersDl().padd(atomicSourceName);
		// Ensure that the modif tree and virtual tree is upToDate!
		// -> recalc of modification-, plus-, & virtual-Tree...
		xfsPersDeltaLink.dlTriggerRebuildVirtualTree(transactionHandle);
		xfsPersDeltaLink.bubbleAndCopy(transactionHandle, persDlRelativeCopySrcName,
			copyTarget, atomicTargetName, incomingAttributes, targetPosition , recursive, physically, true, initiatingMethod , filter);
		//maybe something has been copied into a deltaLink, thus recalc of modif tree is needed.
		xfsPersDeltaLink.dlTriggerRebuildVirtualTree(transactionHandle);
		// When the copy target lies inside a Delta-Link, that unit's Delta-Links are reinitialized
		// so they see the copied content.
		if(copyTarget.getInnermostDeltaLink() != null){
	 		PcdName aUnitInternalName = copyTarget.getInnermostDeltaLink().unitInternalName.pclone();
 			XfsContext unitRootOfCopyTarget =  (XfsContext) copyTarget.getPhysicalCopyTarget().getUnitRootNode();
 			unitRootOfCopyTarget.reInitializeDeltaLinks(transactionHandle, aUnitInternalName.pclone());
		}
	}
	
	public void rename( TransactionHandle transactionHandle, String atomicName, IBasicContext targetContext, String newName, int targetPosition, boolean recursive, PlAttributes incomingAttributes) throws NamingException {
		Object child = this.lookup(transactionHandle, atomicName);
		// do extra checks to ensure non-recursive renames fail if this object has children
		if (child instanceof IBasicContext) {
			IBasicContext basicChild = (IBasicContext) child;
			boolean childHasChildren = basicChild.listSize(transactionHandle) > 0;
			if (recursive == false && childHasChildren) {
				throw new NamingException("Non-recursive rename not possible: object has children.");
			}
		}
		// Same name in the same parent only moves the child; anything else is a physical copy
		// followed by a destroy of the source with full notification. If the destroy fails, the
		// copy remains.
		if( (atomicName.equals(newName)) && (targetContext.getName().equals(this.getName())) ) {
			this.setChildPosition(transactionHandle, atomicName, targetPosition);
		}
		else {			
			copyImpl(transactionHandle, atomicName, targetContext, newName, targetPosition, recursive, true /*physically*/, IXfs.InitiatingMethod.RENAME, incomingAttributes, null);	
			destroySubobject(transactionHandle, atomicName, recursive, NotificationLevel.FULL_NOTIFICATION);
		}
	}

}
