package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.InvalidDeltaLinkTargetException;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributeId;
import com.torberel.portal.pcd.pl.PlAttributeInheritanceType;
import com.torberel.portal.pcd.pl.PlAttributeWrapper;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.SubtreeNode;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;

/**
 * This class implements the delta link. Every delta link has aggregated roots, called bones.
 * The Modif root contains the differences between the target and the delta link itself.
 * The Plus root contains objects which are added to the target node tree.
 * If the plObject is a relation, the target is set via the link attributes of the plObject;
 * otherwise the target is held by the Target bone, a sub-relation of the delta link.
 * 
 * When drop virtual trees is enabled, the virtual tree is not referenced directly but through
 * a CollectableVirtualTree stored in virtualTreeOrRef.
 */

public final class XfsDeltaLink extends XfsContext
{
	/** There are no children available, since target could not be resolved*/
	protected static final String ERROR_DANGLING_DELTA_LINK = "[XfsDeltalink] No children available since target could not be resolved!";

	protected static final String CANNOT_HAPPEN_DUE_TO_EMPTY_NAME = "[XfsDeltalink] Assert failed: empty name caused exception.";

	private static String PLUSROOT_NAME = "com.sap.portal.pcd.gl.xfs.dl.Plus";
	private static String MODIFROOT_NAME = "com.sap.portal.pcd.gl.xfs.dl.Modif";

	public static final ModificationItem[] EMPTY_MODIFICATIONITEM_ARRAY = new ModificationItem[0];

	private static Set instancesWithGetVirtualTreeIsRunning;
	private static Set instancesWithGetVirtualTreeIsRunning_2;
	static
	{
		// orders the instances by identity, using their hash codes
		Comparator comparator = new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{ //this returns 0 if the parameters are same object, otherwize a number which is !=0
				if (obj1 == obj2)
					return 0; // obj1 and obj2 are same object --> 0 !
				// Returns 0 only for the identical instance, so the TreeSet never merges two
				// distinct delta links even when their hash codes collide; ordering among unequal
				// objects is not consistent, and a lookup of an existing instance may miss it if
				// the tree's path passes differently-ordered nodes.
				return obj2.hashCode() - obj1.hashCode();
			}
		};
		// Two sets give a two-level reentrancy counter per instance: the first holds instances
		// with one running dlGetVirtualTree call, the second those with a nested one. Both are
		// synchronized because delta links from many threads share them.
		instancesWithGetVirtualTreeIsRunning = Collections.synchronizedSet(new TreeSet(comparator));
		instancesWithGetVirtualTreeIsRunning_2 = Collections.synchronizedSet(new TreeSet(comparator));
	}

	/** 
	 * contains a direct reference to the virtual tree or a CollectableVirtualTree
	 */
	private Object virtualTreeOrRef = null;
	private XfsContext unitRootOfTarget;

	private XfsContext modifRoot =
		(XfsContext) getChildAtomicName(
			XfsDeltaLink.MODIFROOT_NAME);
	private XfsContext plusRoot =
		(XfsContext) getChildAtomicName(
			XfsDeltaLink.PLUSROOT_NAME);
	private XfsRelation targetRelation;

	/**
	 * the method returns the virtual tree, if it is referenced directly or indirectly (CollectableVirtualTree).
	 * The method does not build up the virtual tree; it returns null if there is none.
	 */
	private XfsContext dlGetExistingVirtualTree()
	{
		if (virtualTreeOrRef instanceof XfsContext)
		{
			return (XfsContext) virtualTreeOrRef;
		}
		else if (virtualTreeOrRef instanceof CollectableVirtualTree)
		{
			return ((CollectableVirtualTree) virtualTreeOrRef).getExistingVirtualTree();
		}
		else
		{
			return null;
		}
	}

	/**
	 * the method stores the passed virtual tree into virtualTreeOrRef.
	 * If the virtualTree shall not be directly stored (property drop virtual tree is true),
	 * a CollectableVirtualTree will be created and stored in the ref.
	 */
	public void dlSetVirtualTree(XfsContext aVirtualTree) throws NamingException
	{
		if (aVirtualTree == null)
		{
		    virtualTreeOrRef = null;
		}
		else if (virtualTreeOrRef instanceof CollectableVirtualTree)
		{
			((CollectableVirtualTree) virtualTreeOrRef).setVirtualTree(aVirtualTree);
		}
		else if (
			GlConfiguration.getInstance().getDropVirtualTrees()
				&& GlConfiguration.getInstance().getUseStackedAttributes()
				&& !CollectableVirtualTree.isInPlusRootOfDL(this.getName()))
		{
			virtualTreeOrRef = new CollectableVirtualTree();
			((CollectableVirtualTree) virtualTreeOrRef).setVirtualTree(aVirtualTree);
		}
		else
		{
			virtualTreeOrRef = aVirtualTree;
		}
	}

	/**
	 * Constructor. Called from the xfs factory.
	 * At the first call of a method which needs a virtual tree, it is built dynamically.
	 */
	XfsDeltaLink(
		int aTreeId,
		boolean aIsRootOfUnit,
		XfsContext aUnit,
		PcdName aUnitInternalName,
		SubtreeNode aSubtreeNode,
		boolean withPersistables)
		throws NamingException
	{
		super(
			(byte) 3,
			aTreeId,
			aIsRootOfUnit,
			aUnit,
			aUnitInternalName,
			aSubtreeNode,
			withPersistables);
			
			PlContext plContext = (PlContext)aSubtreeNode.getObject();
			if(plContext instanceof PlRelation){
			    targetRelation = null;
			}
			else{
			    // set the target bone
				targetRelation =
					(XfsRelation) getChildAtomicName(
						"com.sap.portal.pcd.gl.xfs.dl.Target");
			}
			
		unitRootOfTarget = null;
		dlSetVirtualTree(null);
	}

	/**
	 * This method sets the target of the delta link.
	 * Unless keepModifications is set, all modifications of the delta link are withdrawn.
	 */
	public synchronized void dlSetTarget(
		TransactionHandle transactionHandle,
		RelationAnchor aTarget,
		boolean keepModifications,
		boolean notify)
		throws NamingException
	{
		RelationAnchor target = aTarget;

		if (!isPersistable())
		{
			throw new XfsNamingException("[XfsDeltaLink.dlSetTarget] Method not allowed since object is not persistable!");
		}

		try
		{
			// normalize the name of the target
			target =
				new RelationAnchor(
					new PcdName(target.getNodeName()).toString(),
					target.getTreeId());

			
			if(targetRelation != null){
			    targetRelation.setTargetSoft(transactionHandle, target, false);
			}
			else{
	        XfsRelation.setTargetSoft(
	            transactionHandle,
	            (PlRelation) getPlObject(),
	            target,
	            getUnitPlObject());
			}
	
			if (!keepModifications)
			{
				plusRoot.deleteAllChildren(transactionHandle, IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
				modifRoot.deleteAllChildren(transactionHandle, IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
				modifRoot.plObject.setAttributes(
					transactionHandle,
					0,
					new PlAttributes(),
					modifRoot.getUnitPlObject());
				modifRoot.plObject.setAttributes(
					transactionHandle,
					2,
					null,
					modifRoot.getUnitPlObject());
				modifRoot.plObject.setAttributes(
					transactionHandle,
					1,
					null,
					modifRoot.getUnitPlObject());
			}
	
			dlTriggerRebuildVirtualTree(transactionHandle);
		}
		finally
		{
			// in case of notification, add an event, since setting the target does many changes
			if (notify)
			{
				transactionHandle.registerEvent(this, XfsOperation.DL_TARGET_CHANGED, getObjectClass(), target, null);
			}
		}
	}

	public RelationAnchor dlGetTargetAnchor()
		throws NamingException
	{
	    if(targetRelation!=null){
	        return targetRelation.getTarget();
	    }
	    else{
			PlRelation plRelation = (PlRelation) plObject;
			if (plRelation.isTargetInitial())
				return null;
			
			return new RelationAnchor(
				plRelation.getTargetName(),
				XfsObject.xfsFactory.getTreeId(plRelation.getTargetNamespace()));
	    }
	}

	/**
	 * Returns the virtual tree. 
	 * If the virtual tree does not exist, it is built dynamically.
	 * This dynamically built virtual tree does NOT get persisted by this method.
	 * Returns null if the target unit is not accessible.
	 */
	public synchronized XfsContext dlGetVirtualTree(TransactionHandle transactionHandle)
		throws NamingException
	{
		XfsContext theVirtualTree = dlGetExistingVirtualTree();

		if (theVirtualTree == null)
		{

			// try to obtain the virtual tree
			// -> if the target is not accessible or valid, return null
			// -> else, if the target is a delta link and its virtual tree is not available yet, return null
			// -> else build the virtual tree and store a reference to it

            // check whether the transactionhandle is relevant for the delta link target

            TransactionHandle usedTransactionHandle = transactionHandle;
            // A handle is only passed on if this unit is the object cached in that transaction;
            // otherwise the target is resolved outside the transaction, so a handle belonging to
            // some other unit cannot leak into the build.
            if (usedTransactionHandle != null)
            {
                XfsObject myUnit = getUnitRootNode();
                Object objectFromTransactionCache =
                    usedTransactionHandle.getFromCache(
                        getTreeId(),
                        myUnit.getName().getParentName(),
                        myUnit.getAtomicName());
                if (myUnit != objectFromTransactionCache)
                {
                    usedTransactionHandle = null;
                }
            }

			ILocation loc = XfsConfiguration.getInstance().getDlExpansionLocation();

			// one nested call for the same instance is tolerated, a further one is treated as a cycle
			if(	instancesWithGetVirtualTreeIsRunning.contains(this) && instancesWithGetVirtualTreeIsRunning_2.contains(this))
			{
				trace.message(2, loc, "[XfsDeltaLink.dlGetVirtualTree] cycle! at ", getName());
				return null;
			}

			try
			{
				// Enter the first free level; the finally block below leaves the deepest occupied
				// level, so entries and exits stay paired.
				if(instancesWithGetVirtualTreeIsRunning.contains(this))
					instancesWithGetVirtualTreeIsRunning_2.add(this);
				else
					instancesWithGetVirtualTreeIsRunning.add(this);

				boolean succeeded = false;
				// Loops only when registering as observer failed with ObjectOutdatedException; the
				// target is then resolved again and the build repeated against the current object.
				while (!succeeded)
				{
					succeeded = true;

					// (re)check the target
					XfsContext targetRoot = dlGetUnitRootOfTarget(usedTransactionHandle);
	
					// checks for target existence and unit-boundary crossing
					if (!isValidDlTarget(targetRoot))
					{
						/* in this case, return null without a message. The delta link seems to be broken.*/
						unitRootOfTarget = null;
						return null;
					}
	                else // check whether target is a delta link without virtual tree
	                   if (targetRoot instanceof XfsDeltaLink && ((XfsDeltaLink) targetRoot).dlGetVirtualTree(usedTransactionHandle) == null)
	                   {
	                       // only register as observer of the target
	                       if (unitRootOfTarget != targetRoot)
	                       {
	                           this.unitRootOfTarget = targetRoot;
	                           try
	                           {
	                               unitRootOfTarget.registerXfsObserver(this);
	                           } catch (ObjectOutdatedException t)
	                           {
	                               succeeded = false;
	                               dlSetVirtualTree(null);
	                               unitRootOfTarget = null;
	                           }
	                       }
	
	                       return null;
	                   } else
	                   {
	                       // Must run before the build so a delta link created without class takes
	                       // the target's class once the target resolves.
	                       dlSetObjectClassForNoLongerDanglingDeltalink(usedTransactionHandle, targetRoot.getObjectClass());
	                       try
	                       {
	                           theVirtualTree = dlBuildupVirtualTree(usedTransactionHandle, targetRoot);
	                       } catch (NamingException e)
	                       {
	                           trace.message(2, loc, "[XfsDeltaLink] ", getName(), " cannot build the virtual tree", e);
	                           theVirtualTree = null;
	                           unitRootOfTarget = null;
	                           return null;
	                       }
	                       if (theVirtualTree == null)
	                       {
	                           trace.message(2, loc, "[XfsDeltaLink] ", getName(), " cannot build the virtual tree");
	                           unitRootOfTarget = null;
	                           return null;
	                       }
	                       // Records the target in the ancestor chain; the following check then
	                       // detects a target that contains this delta link's own unit, which
	                       // would make the tree include itself.
	                       theVirtualTree.addToAncestors(targetRoot.getName());
	                       // the target contains this delta link's unit: a cycle
	                       if (theVirtualTree.hasAncestor(transactionHandle, getUnitRootNode().getName())){
	                           unitRootOfTarget = null;
	                           return null;
	                       }
	                       // Stored before observer registration so that a notification arriving
	                       // during registration finds the tree to invalidate.
	                       dlSetVirtualTree(theVirtualTree); // direct or indirect
	                        
	                       this.unitRootOfTarget = targetRoot;
	                       try
	                       {
	                           unitRootOfTarget.registerXfsObserver(this);
	                       } catch (ObjectOutdatedException t)
	                       {
	                           // the target is outdated: retry with the current target
	                           succeeded = false;
	                           dlSetVirtualTree(null);
	                           unitRootOfTarget = null;
	                       }
			           }
				}
			}
			finally
			{
				// Removes from the deepest level first, mirroring the entry order, so a nested
				// call does not clear the outer call's marker.
				if (instancesWithGetVirtualTreeIsRunning_2.contains(this))
					instancesWithGetVirtualTreeIsRunning_2.remove(this);
				else
					instancesWithGetVirtualTreeIsRunning.remove(this);
			}
		}
		return theVirtualTree;
	}

    /**
     * Checks whether a unit can be defined as a target for a delta link. The delta link is considered to be broken if this
     * method returns false, and the delta link will be handled as being empty (no virtual tree will be built).
     */
    protected static boolean isValidDlTarget(XfsObject targetRoot)
    {
        // A target must exist, be a unit root and not be a link reference; any other target makes
        // the delta link count as broken.
        return  (targetRoot != null) &&
                targetRoot.isRootOfUnit() &&
                !targetRoot.getObjectClass().equals("com.sap.portal.pcd.gl.GlLinkRef");
    }

	/***
	 * This method checks whether the target of a delta link is a valid unit.
	 * 
	 * @return  the object class of the target, or an empty string if it cannot be resolved
	 */
	protected static String dlValidateTargetAndGetObjectClass(
		TransactionHandle transactionHandle,
		RelationAnchor target)
		throws InvalidDeltaLinkTargetException
	{
		String childClass = "";
		try
		{
			XfsObject targetRoot =
				(xfsFactory.getRoot(target.getTreeId())).lookup(
					transactionHandle,
					new PcdName(target.getNodeName()));

			// An existing object that is no unit is rejected with an exception, whereas a target
			// that does not exist yields the empty class.
			if (isValidDlTarget(targetRoot))
				childClass = targetRoot.getObjectClass();
			else if (targetRoot != null)
				throw new InvalidDeltaLinkTargetException("Invalid delta link target. Target must be a unit.");
		}
		catch (InvalidDeltaLinkTargetException idte)
		{
			throw idte;
		}
		catch (Exception e)
		{
		} // targets that cannot be resolved yield an empty class
		return childClass;
	}

	public XfsContext dlGetUnitRootOfTarget(TransactionHandle transactionHandle)
	{
		RelationAnchor targetAnchor = null;
		try
		{
			targetAnchor = this.dlGetTargetAnchor();
		}
		catch (NamingException e)
		{
			ILocation loc = XfsConfiguration.getInstance().getDlExpansionLocation();
			trace.severe(
				loc,
				"[XfsDeltalink.dlGetVirtualTree] this.dlGetTargetAnchor() threw an exception",
				e);
		}

		if (targetAnchor == null)
		{
			return null;
		}
		String theTargetTreeURL = targetAnchor.getNodeName();
		int theTargetTreeId = targetAnchor.getTreeId();


		if (theTargetTreeURL == null || theTargetTreeURL.length() == 0)
		{
			return null;
		}
		try
		{
			PcdName targetName =
				PcdName.getAnInstance().appendUrl(theTargetTreeURL, true);
			// The transaction cache is consulted first so that a target created or changed in the
			// same, not yet committed transaction is found.
			XfsContext result = (XfsContext) xfsFactory.getXfsObjectFromTransactionCache(transactionHandle, theTargetTreeId, targetName);
			if (result == null)
			{
			    result = (XfsContext) xfsFactory.getXfsObjectCached(targetName, theTargetTreeId);
			}
			return result;
		}
		catch (IllegalAccessIntoUnitException e)
		{
			return null;
		}
		catch (NamingException e)
		{
			return null;
		}
		catch (ClassCastException e)
		{
			// target is not a context
			return null;
		}
	}

	/**
	 * This method is called when building up the virtual tree,
	 * if the dl has no class -and- the target has a class.
	 * In this case, the class attribute gets set.
	 */
	private void dlSetObjectClassForNoLongerDanglingDeltalink(TransactionHandle existingTransactionHandle, String targetClass)
		throws NamingException
	{
		// Only acts if the delta link has no class of its own and the target has one; a class set
		// on the delta link is never overwritten.
		if (((super.getObjectClass() == null) || (super.getObjectClass().length() == 0))
			&& // only if there is no class in the dl attributes
		(targetClass != null) && (targetClass.length() != 0))
			// and if there is a class in the target
		{
			// persist the class for the delta link
			if (isPersistable())
			{
			    TransactionHandle transactionHandle = null;
			    TransactionHandleWrapper handleWrapper = null;

			    try
			    {
	                // reuse the existing transaction if it already modifies this delta link, otherwise use a new one
	                if(existingTransactionHandle!=null && isModifiedInTransactionHandle(existingTransactionHandle))
			        {
			            transactionHandle = existingTransactionHandle;
			        }
			        else
			        {
			            handleWrapper = TransactionHandleFactory.getInstance().requireNewTransactionHandle();
			            transactionHandle = handleWrapper.getHandle();
						// The class write is an internal repair, so change recording is switched
						// off for the new transaction.
						transactionHandle.addParameter("com.sap.portal.pcd.cr.disableRecording", "true");
			            
			        }

			    
				plObject.setObjectClass(transactionHandle, targetClass, getUnitPlObject());
	            // Only a transaction opened here is committed; a reused handle is committed by its
	            // owner.
	            if(handleWrapper != null)
	                handleWrapper.commit();
			    }
			    finally
			    {
			        if(handleWrapper != null)
			            handleWrapper.leave();
			    }
	                
	            //   create a modification item with replacement value ...
				PlAttribute oc =
					PlFactory.getInstance().getAttributeFactory().createPlAttribute(
						"com.sap.portal.pcd.gl.ObjectClass",
						PcdAttributeValueType.STRING,
						true,
						targetClass,
						false);
				// insert the modification item into the contexts attribute dictionary
				plObject.modifyAttribute(
					null,
					2, // replacement
					0, // value index
					oc,
					getUnitPlObject());
			}
			
			// update the objectclass in the parent childlist
			XfsContext parent;
			// The parent's cached child list stores the class too; without this update listings
			// would still show the delta link without class.
			if (isInnerPartOfUnit())
			{
				PcdName uin = this.getUnitInternalName();
				// For an inner object the parent is the unit-internal prefix one component
				// shorter, e.g. a/b/c yields a/b.
				parent = (XfsContext) (((XfsContext) getUnitRootNode()).getUnitInternalChild(existingTransactionHandle, (PcdName) uin.getPrefix(uin.size() - 1)));
			}
			else
			{
				parent =
					(XfsContext) xfsFactory.getXfsObjectFromCacheOrTransaction(
						existingTransactionHandle,
						this.getName().getParentName(),
						this.getTreeId());
			}
			if (parent != null)
			{
				parent.getChildList(true).setObjectClass(
					this.getAtomicName(),
					targetClass);
			}
		}
	}

	/**
	 * Build up a virtual tree for the passed dl.
	 * -> read the target tree and clone it
	 * -> apply the bones
	 */
	private synchronized XfsContext dlBuildupVirtualTree(TransactionHandle transactionHandle, XfsContext targetRoot)
		throws NamingException
	{
		ILocation loc = XfsObject.config.getDlExpansionLocation();
		XfsContext theVirtualTree;
		boolean repeat = false;
		// Repeats only when dlApplyPlusEntries reports false; it currently always returns true, so
		// the loop runs once.
		do
		{
			try
			{
				if (trace.levelIsActive(4, loc))
				{
					// regular debugging info (contains stracktrace)
					trace.message(4, loc, "[XfsDeltalink.dlBuildupVirtualTree] Called at \"" + this.getName().toString() + "\". Now cloning the target unit \"" + targetRoot.getName().toString() + "\".", new Exception("This exception does not mark an error, the stacktrace is just logged for debugging purposes."));
				}
				else if (trace.levelIsActive(3, loc))
				{
					trace.message(3, loc, "[XfsDeltalink.dlBuildupVirtualTree] Called at \"", this.getName().toString(), "\". Now cloning the target unit \"", targetRoot.getName().toString(), "\".");
				}
    			// clone the target unit and use it as base for the virtual tree

    			theVirtualTree = (XfsContext) (targetRoot.deepClone(
					transactionHandle,
					this.getUnitRootNode(),
					true,
					unitInternalName.pclone(),
					false));

			}
			catch (Exception e)
			{
				trace.severe(loc, "[XfsDeltalink.dlBuildupVirtualTree] targetRoot.deepClone threw an exception", e);
				return null;
			}


   			// update the state (if dl=3 or 5)
			int dlstate = getObjectDeltaLinkState();
			// Added states 3 and 5 of the delta link are carried over to the root of the virtual
			// tree; other states come from the clone.
			if (dlstate == 3 || dlstate == 5)
			{
				theVirtualTree.setDeltaLinkState(null, dlstate);
			}

			// as an additional, set the atomic name
			theVirtualTree.setAtomicName(this.getAtomicName());
			theVirtualTree.setRootOfUnit(this.isRootOfUnit());
			theVirtualTree.setInnerPartOfUnit(this.isInnerPartOfUnit());

			// Modifications go first so that deletions and attribute changes hit only target
			// objects; plus entries added afterwards are not affected by them.
			Map dlSortFiles = dlApplyModificationEntries(transactionHandle, theVirtualTree);
			repeat = false;
			if (dlApplyPlusEntries(transactionHandle, theVirtualTree))
			{
				// Sorting runs last, after plus entries are inserted, so the stored sort strings
				// can order added children too.
				dlApplyModifSorting(transactionHandle, dlSortFiles, theVirtualTree);
			}
			else
			{
				if (trace.levelIsActive(3, loc))
				{
					trace.message(3, loc, "[XfsDeltalink.dlBuildupVirtualTree] Called at \"", this.getName().toString(), "\". Method dlApplyPlusEntries() returned with repeat=true.");
				}
				// we have to start over
				repeat = true;
			}
		} while (repeat);

		return theVirtualTree;
	}

	/**
	 * Applies the sort strings of the passed Modif contexts to the corresponding containers of the virtual tree.
	 */
	private synchronized void dlApplyModifSorting(
		TransactionHandle transactionHandle,
		Map reSortingContexts,
		XfsContext theVirtualTree)
	{
		Iterator it = reSortingContexts.keySet().iterator();

		while (it.hasNext())
		{
			PcdName relativeName = (PcdName) it.next();
			XfsContext reSortingContext = (XfsContext) reSortingContexts.get(relativeName);

			try
			{
				XfsContext virtualContext =
					(XfsContext) theVirtualTree.getUnitInternalChild(
						transactionHandle,
						relativeName.pclone());

				if (virtualContext != null)
				{
					PlAttributes attrs = reSortingContext.getAttributes(transactionHandle, true);
					Attribute attr = attrs.get("com.sap.portal.pcd.gl.xfs.ModifSortString");
					// Assumes the entry holds a sort string, since the map only contains entries
					// with one; any failure is logged and the container keeps its original order.
					String sortString = (String) attr.get(0);
					// Links the virtual container to its Modif folder so later position changes
					// can update the stored sorting.
					virtualContext.modifContext = reSortingContext;
					virtualContext.getChildList(true).applyNewSorting(sortString);
				}
			}
			catch (Exception e)
			{
				if (trace.levelIsActive(
					3,
					GlConfiguration.getInstance().getAccessLocation()))
				{
					trace.message(
						3,
						GlConfiguration.getInstance().getAccessLocation(),
						"[XfsDeltalink:dlApplyModifSorting] Can't apply modified sorting due to exception: "
							+ e.getMessage(),
						e);
				}
				// catch all exceptions here and ignore them
			}
		}
	}

	/**
	 * Ensures that a folder of the virtual tree has a Modif folder which holds its sorting,
	 * unless the folder was explicitely added in the plus tree.
	 */
	private void dlEnsureSortability(
		TransactionHandle transactionHandle,
		PcdName relativeName,
		XfsContext theVirtualTree)
	{
		try
		{
			// The root of the delta link is never a plus entry, so for an empty name the Modif
			// root itself holds the sorting.
			if (!relativeName.isEmpty())
			{
				XfsObject plusEntry =
					plusRoot.getExistingChild(
						transactionHandle,
						relativeName.pclone());
				if ((plusEntry != null)
					&& XfsDeltaLink.dlIsExplicitelyAdded(plusEntry))
				{
					// added objects keep their sorting in the plus tree
					return;
				}
			}
			modifRoot.createIntermediateFolders(
				transactionHandle,
				relativeName.pclone().addUnchecked("dummy"),
				false);

			XfsContext reSortingContext =
				(XfsContext) modifRoot.getUnitInternalChild(
					transactionHandle,
					relativeName.pclone());
			IPcdAttribute sortAttr =
				(IPcdAttribute) reSortingContext.getAttributes(transactionHandle, true).get("com.sap.portal.pcd.gl.xfs.ModifSortString");

			String sortString = null;
			if (sortAttr != null)
			{
				sortString = (String) sortAttr.get(0);
			}
			// A missing sort string is applied as empty.
			if (sortString == null)
				sortString = "";

			XfsContext virtualContext =
			    (XfsContext) theVirtualTree.getUnitInternalChild(
					transactionHandle,
					relativeName.pclone());
			virtualContext.modifContext = reSortingContext;
			virtualContext.getChildList(true).applyNewSorting(sortString);
		}
		catch (Exception e)
		{
     		trace.severe(
    			Pcd.getInstance().getAdminLocation(),
    			"[XfsDeltaLink.dlEnsureSortability] Failed due to exception: " + e.getMessage(),
    			e);
		}
	}

	/**
	 * remove leading components of a unit internal name
	 * e.g. for 
	 * longName=a/b/c/d and shortName=a/b, the resulting name is c/d
	 */
	public PcdName dlRemoveLeadingComponents(PcdName longName, PcdName shortName)
	{
		// Example: long a/b/c/d, short a/b: indexes 0 and 1 must equal a and b and are dropped,
		// leaving c/d. A mismatching prefix throws.
		int idx = -1;
		int shortLength = shortName.size();
		PcdName result = PcdName.getAnInstance();

		Enumeration nameEnum = longName.getAll();
		while (nameEnum.hasMoreElements())
		{
			if (++idx < shortLength)
			{
				// the first <shortLength> entries must match and are skipped
				if (!((String) nameEnum.nextElement()).equals(shortName.get(idx)))
				{
					throw new PcdRuntimeException(
						"[XfsDeltalink.dlRemoveLeadingComponents] failed:"
							+ this.getName().toString()
							+ ", "
							+ longName.toString()
							+ ", "
							+ shortName.toString());
				}
			}
			else
			{
				result.addUnchecked((String) nameEnum.nextElement());
			}
		}
		return result;
	}

	/** 
	 * returns true, if there is a modification item which does not change a Gl Attribute.
	 */
	private boolean dlContainsNonGLAttribute(ModificationItem[] mods)
	{
		for (int i = 0; i < mods.length; i++)
			if (mods[i] != null)
			{
				// Only modifiable attributes count as a real change; purely technical attributes
				// do not alter the delta link state.
				if (PlAttribute.isModifiableAttribute(mods[i].getAttribute().getID()))
					return true;
			}
		return false;
	}

	/**
	 * returns true for all objects which have delta link states of 3 or 5
	 */
	public static boolean dlIsExplicitelyAdded(XfsObject xfsObject)
	{	
	    int state = xfsObject.getObjectDeltaLinkState();
		return state == 3 || state == 5;
	}

	/**
	 * returns true for all objects which have delta link state of 4
	 */
	public static boolean dlIsExplicitelyDeleted(XfsObject xfsObject)
	{
		return xfsObject.getObjectDeltaLinkState() == 4;
	}

	/**
	 * adds the plus entries to a given tree.
	 * Plus entries which are delta links with a target but without virtual tree are skipped.
	 * Always returns true.
	 */
	private synchronized boolean dlApplyPlusEntries(TransactionHandle transactionHandle, XfsContext theVirtualTree)
		throws NamingException
	{
		if (plusRoot != null)
		{
			final Vector plusEntries = new Vector();

			plusRoot.traverseSubtree(
				transactionHandle,
				new IXfsVisitor()
				{
					public boolean isPhysical()
					{
						return true;
					}
					public int evaluate(XfsObject xfsObject, int scope)
					{
						if (dlIsExplicitelyAdded(xfsObject))
						{
							// Returning 1 stops descending into an added entry, since its subtree
							// is copied as a whole; nested entries would otherwise be added twice.
							plusEntries.add(xfsObject);
							return 1;
						}
						return 0;
					}
				},
				2);

			Enumeration result = plusEntries.elements();
			PcdName plusEntriesRelativeName;
			XfsObject plusEntry;
			XfsObject virtualPlusEntry;

			while (result.hasMoreElements())
			{
				plusEntry = (XfsObject) result.nextElement();

				// get the name, relative to the plus node
				plusEntriesRelativeName =
					dlRemoveLeadingComponents(plusEntry.unitInternalName, plusRoot.unitInternalName);

				if (!plusEntriesRelativeName.isEmpty())
				{
					if (plusEntry instanceof XfsDeltaLink)
					{ // this is a special handling for plus contexts which know more than its real children in the plus tree
						XfsDeltaLink dlPlusEntry = (XfsDeltaLink) plusEntry;
						virtualPlusEntry =
							dlPlusEntry.dlShallowClone(
								transactionHandle,
								this.getUnitRootNode(),
								this.unitInternalName.pclone().addAllUnchecked(plusEntriesRelativeName));
						XfsContext plusVTree = dlPlusEntry.dlGetVirtualTree(transactionHandle);
						if (plusVTree != null)
						{
						    // Entries whose virtual tree already contains this delta link's unit
						    // are skipped to avoid a cyclic tree.
						    if(dlPlusEntry.dlGetVirtualTree(transactionHandle).hasAncestor(transactionHandle, getUnitRootNode().getName())){
						        // skip this dl entry as it has an ancestor of this deltalink
						        continue;
						    }
							((XfsContext) virtualPlusEntry).children = plusVTree.children;
							virtualPlusEntry.ancestors = plusVTree.ancestors;
							// The children were handed over to the virtual entry, so the plus
							// entry drops its tree and builds a fresh one on next use instead of
							// sharing these children.
							dlPlusEntry.dlSetVirtualTree(null);
						}
						else
						{
							// A target exists but is not expandable yet; the entry stays out until
							// the target is available and a rebuild is triggered.
							if (dlPlusEntry.dlGetUnitRootOfTarget(transactionHandle) != null)
							{
								// there is a target, but it's a dl without virtual tree yet, so the entry is skipped
								continue;
							}
							((XfsContext) virtualPlusEntry).children = null;

							PlAttributeFactory attrFactory =
								PlFactory.getInstance().getAttributeFactory();

							PlAttribute plat =
								attrFactory.createPlAttribute(
									"com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink",
									PcdAttributeValueType.BOOLEAN,
									true,
									Boolean.TRUE,
									false);
	
							virtualPlusEntry.modifyAttributes(
								null,
								new ModificationItem[] {
										new ModificationItem(DirContext.REPLACE_ATTRIBUTE, plat),
										// remove TargetLinkSoft:
										new ModificationItem(DirContext.REMOVE_ATTRIBUTE,  attrFactory.createPlAttribute(
					                                            "com.sap.portal.pcd.gl.pl.TargetLinkSoft",
					                                            PcdAttributeValueType.STRING,
					                                            true)),
					                    // remove TargetLinkNamespace:
										new ModificationItem(DirContext.REMOVE_ATTRIBUTE,  attrFactory.createPlAttribute(
					                                            "com.sap.portal.pcd.gl.pl.TargetLinkNamespace",
					                                            PcdAttributeValueType.INTEGER,
					                                            true))},
								false);
						}
						virtualPlusEntry.setUnitRelations(
							transactionHandle,
							unitInternalName.pclone().paddAll(plusEntriesRelativeName));
						virtualPlusEntry.isVisibleAsDeltalink = true; // this is part of the dl
						// keep the added state (3 or 5) of the plus entry
						int dlState = plusEntry.getObjectDeltaLinkState();
						if (dlState == 3 || dlState == 5)
						{
							virtualPlusEntry.setDeltaLinkState(
								null,
								dlState);
						}
					}
					else
					{ // this is the default handling
						virtualPlusEntry =
							plusEntry.deepClone(
								transactionHandle,
								this.getUnitRootNode(),
								false,
								unitInternalName.pclone().addAllUnchecked(plusEntriesRelativeName),
								false);
					}

					try
					{
						// Integer.MAX_VALUE places the entry at the end; its order is settled
						// later by dlApplyModifSorting.
						theVirtualTree.putVirtualChild(
							transactionHandle,
							virtualPlusEntry,
							plusEntriesRelativeName.pclone(),
							Integer.MAX_VALUE,
							false,
							false);
					}
					catch (NamingException e1)
					{
						// the plus entry is stale and is ignored
						ILocation loc = XfsObject.config.getDlExpansionLocation();
						if (trace.levelIsActive(4, loc))
						{
							trace.message(
								4,
								loc,
								"[XfsDeltaLink.dlApplyPlusEntries] Failed to apply plus entry \"",
								plusEntriesRelativeName,
								"\". The plus entry is considered to be stale and is ignored for now. ");
						}
					}
				}
			}
		}
		return true;
	}

    /**
     * applies the modif entries (deletions and attribute modifications) to a given tree.
     * returns a mapping between container names (PcdName) and Modif Contexts for re-sorting leaf objects inside the container
     */
    private synchronized Map dlApplyModificationEntries(TransactionHandle transactionHandle, XfsContext theVirtualTree)
    	throws NamingException
    {
    	
    	Hashtable reSortingContexts = new Hashtable();
    
    	if (modifRoot != null)
    	{
    		final ArrayList modificationEntries = new ArrayList();
    
    		modifRoot.traverseSubtree(
    			null,
    			new IXfsVisitor()
    			{
    				public boolean isPhysical()
    				{
    					return true;
    				}
    				public int evaluate(XfsObject xfsObject, int scope)
    				{
    					// Every Modif entry is collected, but deleted entries stop the descent:
    					// their subtree is destroyed anyway.
    					modificationEntries.add(xfsObject);
                        if (dlIsExplicitelyDeleted(xfsObject))
                        {
                            return 1;
                        }
                        else
                        {
                            return 0;
                        }
    				}
    			},
                2);
    
    		Iterator result = modificationEntries.iterator();
    		PcdName modifEntriesRelativeName;
    		XfsObject modifEntry;
    
    		while (result.hasNext())
    		{
    			modifEntry = (XfsObject) result.next();
    
    			// get the name, relative to the modif node
    			modifEntriesRelativeName =
    				dlRemoveLeadingComponents(
    					modifEntry.unitInternalName,
    					modifRoot.unitInternalName);
    
    			if(dlIsExplicitelyDeleted(modifEntry))            
        		{
    				try{
        				theVirtualTree.destroySubobject(
        					null,
        					modifEntriesRelativeName.pclone(),
        					true,
        					NotificationLevel.NO_NOTIFICATION,
        					IXfs.InitiatingMethod.DESTROY,
        					false);    				    
    				}
    				catch( NamingException e ){
    					if (
    						trace.levelIsActive(
    							3,
    							GlConfiguration.getInstance().getAccessLocation()))
    						{
    							StringBuffer sb = new StringBuffer(200);
    							sb.append("[XfsDeltaLink.dlApplyModificationEntries] applying a deletion failed: ");
    							sb.append(getName());
    							sb.append(", ");
    							sb.append(modifEntriesRelativeName);
    							
    							trace.message(
    								3,
    								GlConfiguration.getInstance().getAccessLocation(),
    								sb.toString(),
    								e);
    						}
    				}
        		}
    			else
        		{
    				boolean objectIsModified = false;

    				PlAttributes origAttrs;
    				try
    				{
    					origAttrs = theVirtualTree.getAttributes(transactionHandle, modifEntriesRelativeName.pclone(), true);
    				}
    				catch (NamingException e)
    				{
    					// A Modif entry whose object no longer exists in the target is skipped.
    					continue;
    				}

					// build modification items from dl Modif Folder
        		    
					PlAttributes replaceAttrs = modifEntry.getAttributesDL(0);
					PlAttributes addAttrs = modifEntry.getAttributesDL(1);
					PlAttributes removeAttrs = modifEntry.getAttributesDL(2);

                    int arraySize = 0;
                    if (replaceAttrs != null)
                    {
                        arraySize += replaceAttrs.size();
                    }
                    if (addAttrs != null)
                    {
                        arraySize += addAttrs.size();
                    }
                    if (removeAttrs != null)
                    {
                        arraySize += removeAttrs.size();
                    }

                    IPcdAttribute modifSortAttr = replaceAttrs != null
                        ? (IPcdAttribute) replaceAttrs.get("com.sap.portal.pcd.gl.xfs.ModifSortString")
                        : null;
                    if (modifSortAttr != null)
                    {
                        // Containers with a stored sort string are remembered for
                        // dlApplyModifSorting, which runs after the plus entries.
                        reSortingContexts.put(modifEntriesRelativeName, modifEntry);
                    }
                    List modificationItemList = new ArrayList(arraySize);
                    objectIsModified = dlAddModificationItems(origAttrs, modifEntry, modificationItemList);

					try
					{
						if (!modificationItemList.isEmpty())
					    {
							theVirtualTree.modifyAttributes(
								null,
								modifEntriesRelativeName.pclone(),
							        (ModificationItem[]) modificationItemList.toArray(EMPTY_MODIFICATIONITEM_ARRAY),
								false);
					    }
					} 
					catch (Exception e)
					{
						if(trace.levelIsActive(3, GlConfiguration.getInstance().getAccessLocation()))
						{
						    StringBuffer sb = new StringBuffer(200);
						    sb.append("[XfsDeltaLink.dlApplyModificationEntries] ");
							sb.append("Attribute modification failed at ");
							sb.append(getName());
						    trace.message(3, GlConfiguration.getInstance().getAccessLocation(), sb.toString(), e);
						}
					}
	
					// set the modified flag in the corresponding virtual object
	                if (objectIsModified)
	                {
	                
	                    // An added delta link (3) whose own root is modified becomes 5, added and
	                    // modified, both physically and in its virtual tree.
	                    if (modifEntriesRelativeName.isEmpty() && 
	                            getObjectDeltaLinkState() == 3)
	                    {
	                        setDeltaLinkState(null, 5);
	                        theVirtualTree.setDeltaLinkState(null, 5);
	                    }
	                    
	                    XfsObject virtualObject = theVirtualTree.getUnitInternalChild(transactionHandle, modifEntriesRelativeName.pclone());
	                    switch (virtualObject.getObjectDeltaLinkState())
	                    {
	                        // Target objects go from 1 to modified 2; added objects go to 5 only
	                        // when shown as a delta link.
	                        case 1 :
	                            virtualObject.setDeltaLinkState(null, 2);
	                            break;
	                        case 3 :
	                            if(virtualObject.isVisibleAsDeltalink())
	                                virtualObject.setDeltaLinkState(null, 5);
	                            break;
	                    }
	                }
        		}
    		}
    	}
    
    	return reSortingContexts;
    }
    
    /**
     * Adds modification items to a List and returns true if there is a modification item which changes an Attribute which is
     * is not protected
     * @param origAttrs the original Attributes of the target unit
     * @param modifEntry the  XfsObject containing the modifications
     * @param modificationItemList the List to add the modification items to
     */
    public static boolean dlAddModificationItems(PlAttributes origAttrs, XfsObject modifEntry, List modificationItemList)
    {
        boolean objectIsModified = false;
        // Types 0, 1 and 2 are replace, add and remove, matching dlGetModificationItem.
        for (int deltaLinkType = 0; deltaLinkType < 3; deltaLinkType++)
        {
            PlAttributes attrs = modifEntry.getAttributesDL(deltaLinkType);
            if (attrs != null)
            {
                Enumeration modifEnum = attrs.getAll();
                while (modifEnum.hasMoreElements())
                {
                    PlAttribute attr = (PlAttribute) modifEnum.nextElement();
                    if (!dlIsIgnoredInDlModifications(attr.getID()) && attr.getPersistable())
                    {
                        ModificationItem mid = dlGetModificationItem(deltaLinkType, attr);
                        if (mid != null)
                        {
                            String attrId = mid.getAttribute().getID();
                            // Modifications of attributes marked FINAL in the target are dropped,
                            // so the target's final values are kept.
                            if (!attrIsFinal(origAttrs, attrId))
                            {
                                modificationItemList.add(dlGetModificationItem(deltaLinkType, attr));
                                if (PlAttribute.isModifiableAttribute(attrId))
                                    objectIsModified = true; 
                            }
                        } 
                    }
                }
            }
        }
        return objectIsModified;
    }

    /** 
    * returns true for attributes which are not reflected in the delta link modifications
    */
    public static boolean dlIsIgnoredInDlModifications(String attrId)
    {
    	// modifications to sorting strings and delta link states are not defined by the user directly and should
    	// not be reflected in the delta link
    	int offset = IPcdAttribute.GL_NAMESPACE_PREFIX_LENGTH;
    	// The ID is compared only after the GL namespace prefix; sort strings and delta link
    	// states are ignored unless the ID is modifiable. A null ID is always ignored.
    	return (
    		attrId==null ||
    		(
            !PlAttribute.isModifiableAttribute(attrId) &&
    		(
    		attrId.regionMatches(offset, "com.sap.portal.pcd.gl.xfs.ModifSortString", offset, attrId.length()-offset)
    		|| attrId.regionMatches(offset, "com.sap.portal.pcd.gl.DeltaLinkState", offset, attrId.length()-offset)
    		)
    		)
    		);
    }

    public static boolean dlIsIgnoredInDlModifications(Object attrId)
    {

        if (attrId instanceof String) {
            String attrIdStr = (String)attrId;
            return dlIsIgnoredInDlModifications(attrIdStr);
        }
        else 
           if (attrId instanceof PlAttributeId) {
               // Attribute ID objects are never ignored; any other type is rejected.
               return false;
           }
           else {
               throw new IllegalArgumentException("Attribute ID must be either a String or a PlAttributeId instance");
           }
        
     
    }


    /**
    * Check whether the attribute is final in the inherited attributes.
    * @param origAttrs The Attributes of the target
    * @param attrId
    */
    protected static boolean attrIsFinal(PlAttributes origAttrs, String attrId)
    {
	    // Without inherited attributes nothing counts as final.
	    if (origAttrs == null) 
	    {
	        // not final
	        return false;
	    }
    	PlAttribute foundAttr =(PlAttribute)origAttrs.get(attrId);
    	return foundAttr != null && foundAttr.getInheritanceType().equals(PlAttributeInheritanceType.FINAL);
    }
    
    private static ModificationItem dlGetModificationItem(int deltaLinkType, PlAttribute attr)
    {
    	int mod_op;
    
        switch (deltaLinkType) {
        case 0: mod_op = DirContext.REPLACE_ATTRIBUTE;      break;
        case 1: mod_op = DirContext.ADD_ATTRIBUTE;          break;
        case 2: mod_op = DirContext.REMOVE_ATTRIBUTE;       break;
        default: throw new PcdRuntimeException("no such delta link type");
        }

    	return new ModificationItem(mod_op, attr);
    }

	/**
	* Name-relative
	*/
	public int traverseSubtree(TransactionHandle transactionHandle, PcdName name, IXfsVisitor visitor, int scope)
		throws NamingException
	{

		// Names starting with a bone address the physical bone; the bone name is removed from the
		// name before delegating.
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.traverseSubtree(transactionHandle, name, visitor, scope);
		}
		else if (name.isEmpty())
		{
			// Non-empty names are resolved in the virtual tree; the empty name traverses this node
			// directly.
			name.close();
 			return super.traverseSubtree(transactionHandle, visitor, scope);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
				RelationAnchor ra = dlGetTargetAnchor();
				if ( ra != null )
				    throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK + " Target = " + dlGetTargetAnchor().getNodeName());
				else
				    throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK + " Target is not set.");
			}

			return vtree.traverseSubtree(transactionHandle, name, visitor, scope);
		}
	}

    /**
	 * Non-physical visitors traverse the virtual tree; if there is none, only this node is evaluated.
	 * Physical visitors traverse the persisted subtree.
	 */
	public int traverseSubtree(
		TransactionHandle transactionHandle,
		IXfsVisitor visitor,
		int scope)
		throws NamingException
	{
		// Non-physical visitors see the virtual content; for a broken delta link scope 0 limits
		// the visit to this node.
		if (!visitor.isPhysical())
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			if (vtree != null)
			{
				return vtree.traverseSubtree(transactionHandle, visitor, scope);
			}
			return super.traverseSubtree(transactionHandle, visitor, 0);
		}

		// visitor must be physical
		return super.traverseSubtree(transactionHandle, visitor, scope);
	}

	protected synchronized void setUnitRelations(TransactionHandle transactionHandle, PcdName aUnitInternalName)
	{
		super.setUnitRelations(transactionHandle, aUnitInternalName);
		XfsContext vTree = dlGetExistingVirtualTree();
		// The virtual tree is kept at the same unit-internal name as the delta link.
		if (vTree != null)
			vTree.setUnitRelations(transactionHandle, aUnitInternalName.pclone());
	}

	/**
	 * returns true if and only if the passed name is a name of one of the bones of a delta link.
	 * This means, it is id of the modifroot, plusroot or target-relation node.
	 */
	protected static boolean dlIsOneOfMyBones(String name)
	{
		return PLUSROOT_NAME.equals(name)
			|| MODIFROOT_NAME.equals(name)
			|| "com.sap.portal.pcd.gl.xfs.dl.Target".equals(name);
	}
	
	public boolean dlHasBone(String name)
	{
		if (PLUSROOT_NAME.equals(name))
		{
			return (plusRoot != null);
		}
		else if (MODIFROOT_NAME.equals(name))
		{
			return (modifRoot != null);
		}
		else if ("com.sap.portal.pcd.gl.xfs.dl.Target".equals(name))
		{
			return (targetRelation != null);
		}
		else
		{
			throw new PcdRuntimeException("[XfsDeltaLink.dlHasBone] called with invalid parameter " + name);
		}
	}

	public XfsObject dlGetBone(String name)
	{
		if (PLUSROOT_NAME.equals(name))
		{
			return (plusRoot);
		}
		else if (MODIFROOT_NAME.equals(name))
		{
			return (modifRoot);
		}
		else if ("com.sap.portal.pcd.gl.xfs.dl.Target".equals(name) && targetRelation != null)
		{
			return(targetRelation);
		}
		else
		{
			throw new PcdRuntimeException("[XfsDeltaLink.dlGetBone] called with invalid parameter " + name);
		}
	}

    /**
	 * Lists the children of the named object. Names starting with a bone are listed in the bone,
	 * all others in the virtual tree.
	 */
	public XfsEnumeration list(
		TransactionHandle transactionHandle,
		PcdName name,
		int fromIndex,
		int toIndex)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.list(transactionHandle, name, fromIndex, toIndex);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
				if (name.isEmpty())
				{
					name.close();
					return new XfsEnumeration(new Vector(), 1);
				}
				else
				{
					name.close();
					throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
				}
			}

			return vtree.list(transactionHandle, name, fromIndex, toIndex);
		}
	}

	/**
	 * returns the children list of the named object
	 */
	public XfsEnumeration list(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.list(transactionHandle, name);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
				if (name.isEmpty())
				{
					name.close();
					return new XfsEnumeration(new Vector(), 1);
    			}
				else
				{
					name.close();
					throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
				}
			}

			return vtree.list(transactionHandle, name);
		}
	}

	/**
	 * Virtual / physical copy - used on all elements.
	 * note: The atomicSourceName is required, to allow RENAME - copy actions.
	 */
	protected synchronized void bubbleAndCopy(
		TransactionHandle transactionHandle,
		PcdName name,
		XfsCopyTarget copyTarget,
		String atomicTargetName,
		PlAttributes incomingAttributes,
		int position,
		boolean recursive,
		boolean physically,
		boolean notify,
		IXfs.InitiatingMethod initiatingMethod,
		IXfsAttributesFilter filter)
		throws NamingException
	{

		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{

			String boneName = (String) name.remove(0);
			XfsContext bone = (XfsContext) dlGetBone(boneName);
			
			String targetBoneName = copyTarget.getBoneName();
			if ( targetBoneName != null && boneName.equals(targetBoneName) ){
			    copyTarget.setDeltaLinkStateToBeTransferred(true);
			}			
			
			bone.bubbleAndCopy(
				transactionHandle,
				name.pclone(),
                copyTarget,
                atomicTargetName,
				incomingAttributes,
				position,
				recursive,
				physically,
				notify,
				initiatingMethod,
				filter);

		}
		else{
			// A physical copy of something added in the plus tree copies the plus entry itself, so
			// the copy is a real object and not a virtual clone.
			if(physically){
				XfsObject pe;
				try{
					pe = plusRoot.getValidCopySourceFromPlusRoot(transactionHandle,name.pclone(), false);
				}
				catch (NamingException e){
					pe = null;
				}
				if(pe!=null){
					plusRoot.bubbleAndCopy(
						transactionHandle,
						name,
						copyTarget,
						atomicTargetName,
						incomingAttributes,
						position,
						recursive,
						physically,
						notify,
						initiatingMethod,
						filter);
					return; 
				}
			}

			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
			    throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
			}

			vtree.bubbleAndCopy(
				transactionHandle,
				name,
                copyTarget,
                atomicTargetName,
				incomingAttributes,
				position,
				recursive,
				physically,
				notify,
				initiatingMethod,
				filter);
		}
	}

	/**
	 * Virtual copy - used on all elements.
	 */
	protected synchronized void copy(
		TransactionHandle transactionHandle,
		String atomicSourceName,
		XfsCopyTarget copyTarget,
		String atomicTargetName,
		PlAttributes incomingAttributes,
		int position,
		boolean recursive,
		boolean physically,
		boolean notify,
		IXfs.InitiatingMethod initiatingMethod,
		IXfsAttributesFilter filter)
		throws NamingException
	{
		XfsObject srcObject = null;
	
		// Physical copies go through bubbleAndCopy; this path only copies virtual children.
		if (physically)
			throw new IllegalStateException("XfsDeltaLink.copy() - this method must not be called for physical copy actions.");
		else
		{
			srcObject =
				dlGetVirtualTree(transactionHandle).getChildAtomicName(
					transactionHandle,
					atomicSourceName,
					false);
		}

        XfsCopyTarget newCopyTarget = copyChild(transactionHandle, srcObject, copyTarget, atomicTargetName, incomingAttributes, position, physically, notify, initiatingMethod, filter);

		if (newCopyTarget != null)
		{
			// A delta link copied into a delta link brings its content through its own target, so
			// its children are not copied.
			if (newCopyTarget.getPhysicalCopyTarget() instanceof XfsDeltaLink)
			{ // a delta link copied into a delta link: its children are not copied
				recursive = false;
			}
		}

		if (recursive && srcObject instanceof XfsContext && !(srcObject instanceof XfsDeltaLink))
		{
			Enumeration listEnum = ((XfsContext) srcObject).list(transactionHandle, false);
			int i = 0;
			while (listEnum.hasMoreElements())
			{
				String name = ((NameClassPair) listEnum.nextElement()).getName();
				((XfsContext) srcObject).copy(
					transactionHandle,
					name,
					newCopyTarget,
					name,
					incomingAttributes,
					(i++),
					true,
					physically,
					notify,
					initiatingMethod,
					filter);
			}
		}
	}

    /**
     * Copies a virtual child as a delta link and applies the bones of the containing delta link to the new delta link.
     */
    protected static final XfsCopyTarget copyVirtualChildAsDeltalink(
        TransactionHandle transactionHandle,
        XfsObject srcObject,
        XfsCopyTarget copyTarget,
        String atomicTargetName,
        PlAttributes incomingAttributes,
        int position,
        boolean physically,
        boolean notify,
        IXfs.InitiatingMethod initiatingMethod, 
        IXfsAttributesFilter filter)
        throws NamingException
    {
        // The name is cloned because getContainingDeltaLinkAndAdjustName shortens it in place to
        // the name relative to the target.
        PcdName srcInternalName = (PcdName)srcObject.getUnitInternalName().clone();
        XfsDeltaLink containingDeltaLink = getContainingDeltaLinkAndAdjustName(transactionHandle, srcObject, srcInternalName);     
        // get the target root of the dl containing the child
        XfsContext targetRoot = containingDeltaLink.dlGetUnitRootOfTarget(transactionHandle);
        // get the virtual target ...
        XfsObject virtualTarget = targetRoot.getUnitInternalChild(transactionHandle, (PcdName)srcInternalName.clone());
        // An object that is shown as a delta link is taken from the plus tree so the copy starts
        // from the persisted delta link.
        if (virtualTarget.isVisibleAsDeltalink)
        {
        	virtualTarget = targetRoot.getValidCopySourceFromPlusRoot(transactionHandle,(PcdName)srcInternalName.clone(),false);
        }
        
        
        // copyChild copies an XfsObject without any modifications or target changes. 
        XfsCopyTarget newDLinkCopyTarget = copyChild(transactionHandle, virtualTarget, copyTarget, atomicTargetName, incomingAttributes, position, physically, notify, initiatingMethod, filter);
        
        /*
         * copy the contents of the bones of the containing dl below the source name
         * to the bones of the new delta link. 
         */
        XfsObject plusRootToApply = null;
        XfsObject plusRootOfContainingDeltaLink = containingDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
        if (plusRootOfContainingDeltaLink != null && plusRootOfContainingDeltaLink instanceof XfsContext)
        {
            plusRootToApply = ((XfsContext) plusRootOfContainingDeltaLink).getExistingChild(transactionHandle, (PcdName) srcInternalName.clone());
        }
        XfsObject modifRootToApply = null;
        XfsObject modifRootOfContainingDeltaLink = containingDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");
        if (modifRootOfContainingDeltaLink != null && modifRootOfContainingDeltaLink instanceof XfsContext)
        {
            modifRootToApply = ((XfsContext) modifRootOfContainingDeltaLink).getExistingChild(transactionHandle, (PcdName) srcInternalName.clone());
        }
        // apply these nodes
        applyDeltaFromBonesOfContainingDeltalink(newDLinkCopyTarget, modifRootToApply, plusRootToApply, transactionHandle);

        return newDLinkCopyTarget;
    } 

    protected static boolean shouldBeCopiedAsDeltalink(XfsObject srcObject, TransactionHandle transactionHandle, boolean physically) throws InvalidNameException, NamingException
    {
        // Copies as delta links happen only for physical copies, when the configuration enables
        // them, and for objects that have a delta link state.
        if (!physically)
        {
            return false;
        }
        
    	if (!GlConfiguration.getInstance().getCopyVirtualChildrenAsDeltalinks()) 
    	{ 
    		return false;
    	}
        
        if (srcObject.getDeltaLinkState() == -1)
        {
            return false;
        }

        // objects inside a bone are not copied as delta links
        Enumeration e = srcObject.getUnitInternalName().getAll();
        // Anything below a Plus or Modif bone is a physical bone object and is copied normally.
        while(e.hasMoreElements()){
            String element = (String)e.nextElement();
            if("com.sap.portal.pcd.gl.xfs.dl.Modif".equals(element) || "com.sap.portal.pcd.gl.xfs.dl.Plus".equals(element)){
                return false;
            }                
        }
                
        byte srcType = srcObject.getXfsType();
        if (srcType == 1)
        {
            
            if (srcObject.getDeltaLinkState() == -1) 
            {
                return false;
            }
            
            PcdName srcInternalName = (PcdName) srcObject.getUnitInternalName().clone();
            XfsDeltaLink containingDeltaLink = XfsDeltaLink.getContainingDeltaLinkAndAdjustName(transactionHandle, srcObject, srcInternalName);
            XfsContext targetRoot = containingDeltaLink.dlGetUnitRootOfTarget(transactionHandle);
            XfsObject virtualTarget = targetRoot.getExistingChild(transactionHandle, (PcdName) srcInternalName.clone());

            if (virtualTarget == null)
                return false;

            // A delta link shown in the target is copied as delta link; objects the user added in
            // the target (3) are copied as they are; otherwise the check recurses on the target
            // object.
            if (virtualTarget.isVisibleAsDeltalink)
                return true;
            else if (virtualTarget.getDeltaLinkState() == 3)
                // the user has intentionally added this object in the target
                return false;
            else
                return shouldBeCopiedAsDeltalink(virtualTarget, transactionHandle, physically);
        }
        else if (srcType == 3)
        {
            return true;
        }
        else
        {
            throw new PcdRuntimeException("originatesFromDeltalink() should only be called for contexts or deltalinks...");
        }
        
    }
    
    private static XfsDeltaLink getContainingDeltaLinkAndAdjustName(TransactionHandle transactionHandle, XfsObject srcObject, PcdName srcInternalName) throws InvalidNameException, NamingException
    {
        // find the innermost delta link containing the object
        PcdName tmp = (PcdName)srcInternalName.clone();  // this is a real copy here
        XfsObject unitRoot = srcObject.getUnitRootNode();
                
        XfsDeltaLink innermostDL = null;
        XfsContext currentContext = (XfsContext) unitRoot; 
        
        while (!tmp.isEmpty())
        {
            // Walks down the name, entering the Plus bone of every delta link passed, so the last
            // delta link seen is the innermost containing one.
            if(currentContext instanceof XfsDeltaLink) 
            {
                innermostDL = (XfsDeltaLink) currentContext;
                currentContext = (XfsContext) innermostDL.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
            }
            if (currentContext == null) break; 
            String currentSegment = (String) tmp.remove(0);
            currentContext = (XfsContext) currentContext.getExistingChild(transactionHandle, new PcdName(currentSegment));
        }
        
        /*
         * remove the part of the given path which leads to the delta link to obtain the 
         * corresponding relative path in the delta link target
         */
        PcdName dlName = innermostDL.getUnitInternalName();  
        int dlNameSize = innermostDL.getUnitInternalName().size();
        // Removes one leading component for every non-Plus component of the delta link's name.
        // Example: delta link a/Plus/b, source a/Plus/b/x/y: a and b are counted, so two leading
        // components are removed. Assumes a delta link was found.
        for(int i = 0 ; i < dlNameSize; i++)
        {
            if( !"com.sap.portal.pcd.gl.xfs.dl.Plus".equals(dlName.get(i)))
				srcInternalName.remove(0);
        }   
        return innermostDL;
    }
    
    private static void applyDeltaFromBonesOfContainingDeltalink(
            XfsCopyTarget newDLinkCopyTarget,
            XfsObject modifRootToApply,
            XfsObject plusRootToApply,
            TransactionHandle transactionHandle)
            throws NamingException
    {
        
        // Modif content is merged first, since it deletes plus entries that the source marks as
        // deleted.
        if( modifRootToApply != null){ 
            XfsContext modifRootOfNewDlink=(XfsContext)((XfsDeltaLink)newDLinkCopyTarget.getPhysicalCopyTarget()).dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");
            XfsCopyTarget modifRootTarget = new XfsCopyTarget(modifRootOfNewDlink);
            modifRootTarget.setDeltaLinkStateToBeTransferred(true);
            XfsContext plusRootOfNewDlink=(XfsContext)((XfsDeltaLink)newDLinkCopyTarget.getPhysicalCopyTarget()).dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
            mergeModifTrees(modifRootTarget, plusRootOfNewDlink, modifRootToApply, transactionHandle, true);
        }
        if( plusRootToApply != null){ 
            XfsContext plusRootOfNewDlink=(XfsContext)((XfsDeltaLink)newDLinkCopyTarget.getPhysicalCopyTarget()).dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
            XfsCopyTarget plusRootTarget = new XfsCopyTarget(plusRootOfNewDlink);
            plusRootTarget.setDeltaLinkStateToBeTransferred(true);
            mergePlusTrees(plusRootTarget, plusRootToApply, transactionHandle);
        }
    }
    
    private static void mergePlusTrees(
        XfsCopyTarget target,
        XfsObject source,
        TransactionHandle transactionHandle)
        throws NamingException
    {
        if(source instanceof XfsContext)
        {
            IXfsList sourceList = ((XfsContext) source).getChildList(false);
            IXfsList targetList = target.getPhysicalCopyTarget().getChildList(false);
            
            int numberOfChildren = 0;
            if(sourceList != null)
            {
               numberOfChildren=sourceList.size(transactionHandle);               
            }            
            
            for(int i = 0 ; i < numberOfChildren ; i++)
            {
                XfsObject sourceChild = sourceList.getChild(i);
                String childName = sourceChild.getAtomicName();
                XfsObject targetChild = null;
                if(targetList!=null)
                    targetChild = targetList.getChild(childName);
                boolean isAdded = dlIsExplicitelyAdded(sourceChild);
                
                XfsCopyTarget newTarget = null;
                if(isAdded){
                    // An added source entry replaces a target entry of the same name completely; a
                    // non-added entry only serves as a container to recurse into.
                    if(targetChild != null)
                    {
                        target.getPhysicalCopyTarget().destroySubobject(transactionHandle,new PcdName(childName),true,NotificationLevel.NO_NOTIFICATION,IXfs.InitiatingMethod.COPY,true);
                    }
                    newTarget = copyChild(transactionHandle,sourceChild,target,childName,null,-1,true,false,IXfs.InitiatingMethod.COPY,null);
                }
                else{
                    if(targetChild == null)
                    {
                        newTarget = copyChild(transactionHandle,sourceChild,target,childName,null,-1,true,false,IXfs.InitiatingMethod.COPY,null);
                    }
                    else
                    {
                        newTarget = new XfsCopyTarget((XfsContext)targetChild);
                    }
                }
                newTarget.setDeltaLinkStateToBeTransferred(true);
                mergePlusTrees(newTarget ,sourceChild,transactionHandle);
            }            
        }
    }
    
    private static void mergeModifTrees(
        XfsCopyTarget modifRootTarget,
        XfsContext plusRootTargetCtx,
        XfsObject modifSource,
        TransactionHandle transactionHandle,
        boolean mergeAttributesOfCurrentNode)
        throws NamingException
    {

        if(mergeAttributesOfCurrentNode){
        mergeModifTreeAttributeModifications(modifSource,
            modifRootTarget.getPhysicalCopyTarget(),
            transactionHandle);
        }
                
        if(modifSource instanceof XfsContext)
        {
            IXfsList sourceList = ((XfsContext) modifSource).getChildList(false);
            IXfsList modifTargetList = modifRootTarget.getPhysicalCopyTarget().getChildList(false);
            
            IXfsList plusTargetList = null;
            if(plusRootTargetCtx!=null)
                plusTargetList = plusRootTargetCtx.getChildList(false);
            
            
            int numberOfChildren = 0;
            if(sourceList != null)
            {
               numberOfChildren=sourceList.size(transactionHandle);               
            }
            
            
            for(int i = 0 ; i < numberOfChildren ; i++)
            {
                XfsObject sourceChild = sourceList.getChild(i);
                String childName = sourceChild.getAtomicName();
                XfsContext targetModifChild = null;
                if (modifTargetList != null)
                    targetModifChild = (XfsContext) modifTargetList.getChild(childName);
                XfsContext targetPlusChild = null;
                if (plusTargetList != null)
                    targetPlusChild = (XfsContext) plusTargetList.getChild(childName);
                boolean isDeleted = dlIsExplicitelyDeleted(sourceChild);
                
                // A deletion replaces any existing Modif entry and also removes a plus entry of
                // that name, so nothing shows below the deleted node.
                if(isDeleted)
                {    
                    if(targetModifChild != null)
                    {
                        modifRootTarget.getPhysicalCopyTarget().destroySubobject(transactionHandle,new PcdName(childName),true,NotificationLevel.NO_NOTIFICATION,IXfs.InitiatingMethod.COPY,true);
                    }
                    copyChild(transactionHandle,sourceChild,modifRootTarget,childName,null,-1,true,false,IXfs.InitiatingMethod.COPY,null);

                    // suppress all virtual objects below the modif node
                    if (targetPlusChild != null)
                    {
                    	plusRootTargetCtx.destroySubobject(transactionHandle, new PcdName(childName), true, NotificationLevel.NO_NOTIFICATION, IXfs.InitiatingMethod.COPY, true);                    	
                    }
                }
                else
                {
                	XfsCopyTarget newModifTarget = null;
                 	boolean childAttrsNeedMerging =true;
                    // check whether the object has already been added in the plus tree of the target DL
                    if ((targetPlusChild != null)  && dlIsExplicitelyAdded(targetPlusChild))
                    {
                    	if (targetPlusChild instanceof XfsDeltaLink)
                        {
                    		// an added delta link: merge into its own bones
                    	    targetModifChild =
                    	        (XfsContext) ((XfsDeltaLink) targetPlusChild).dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Modif");
                            targetPlusChild =
                                (XfsContext) ((XfsDeltaLink) targetPlusChild).dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
                        }
                        else
                        {
                            targetModifChild = targetPlusChild;
                            targetPlusChild = null;
                           
                        }
                    }
                    // if there is nothing in the target DL modification tree, we simply copy the modification
                    if (targetModifChild == null)
                    {
                        newModifTarget = copyChild(transactionHandle,sourceChild,modifRootTarget,childName,null,-1,true,false,IXfs.InitiatingMethod.COPY,null);
                       	// A freshly copied Modif child already holds the source attributes, so
                       	// they must not be merged a second time.
                       	childAttrsNeedMerging = false;
                    }
                    else
                    { 
                        // targetModifChild and possibly targetPlusChild exist, so we need to recurse
                        newModifTarget  = new XfsCopyTarget(targetModifChild);
                        childAttrsNeedMerging =true;
                    }

                    newModifTarget.setDeltaLinkStateToBeTransferred(true);
					mergeModifTrees(newModifTarget,targetPlusChild,sourceChild,transactionHandle, childAttrsNeedMerging);
                }
                
            }            
        }
    }
    
    private static void mergeModifTreeAttributeModifications(
            XfsObject source,
            XfsObject target,
            TransactionHandle transactionHandle)
            throws NamingException
    {
        Set modifItems = new HashSet();
        PlAttributes targetAttrs = target.getAttributes(transactionHandle, true);

        PlAttributes sourceReplaceAttrs = source.plObject.getAttributes(0);
        PlAttributes sourceAddAttrs = source.plObject.getAttributes(1);
        PlAttributes sourceRemoveAttrs = source.plObject.getAttributes(2);
        // modifications of attributes which are final in the target are not transferred
        if(sourceReplaceAttrs != null)
        {
            NamingEnumeration sourceReplaceAttrEnum = sourceReplaceAttrs.getAll();
        
            while (sourceReplaceAttrEnum.hasMoreElements())
            {
                Attribute thisAttr = (Attribute) sourceReplaceAttrEnum.next();
                Attribute targetAttr = targetAttrs.get(thisAttr.getID());
                // Attributes marked FINAL in the target are left unchanged for all three kinds of
                // modification.
                if(targetAttr instanceof IPcdAttribute && ((IPcdAttribute) targetAttr).getInheritance().equals("FINAL"))
                {
                    continue;
                }
                modifItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,(Attribute)thisAttr.clone()));
            }
        }
        if(sourceAddAttrs != null)
        {    
            NamingEnumeration sourceAddAttrEnum = sourceAddAttrs.getAll();

            while (sourceAddAttrEnum.hasMoreElements())
            {
                Attribute thisAttr = (Attribute) sourceAddAttrEnum.next();
                Attribute targetAttr = targetAttrs.get(thisAttr.getID());
                if(targetAttr instanceof IPcdAttribute && ((IPcdAttribute) targetAttr).getInheritance().equals("FINAL"))
                {
                    continue;
                }
                modifItems.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, (Attribute) thisAttr.clone()));
            }
        }
        if(sourceRemoveAttrs != null)
        {
            NamingEnumeration sourceRemoveAttrEnum = sourceRemoveAttrs.getAll();
            while (sourceRemoveAttrEnum.hasMoreElements())
            {
                Attribute thisAttr = (Attribute) sourceRemoveAttrEnum.next();
                Attribute targetAttr = targetAttrs.get(thisAttr.getID());
                if(targetAttr instanceof IPcdAttribute && ((IPcdAttribute) targetAttr).getInheritance().equals("FINAL"))
                {
                    continue;
                }
                modifItems.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, (Attribute) thisAttr.clone()));
            }
        }
        
        // A set removes duplicate modification items only where ModificationItem considers them
        // equal.
        int numOfModifs = modifItems.size();
        ModificationItem [] modsArray = new ModificationItem[numOfModifs];
        Iterator modsIterator = modifItems.iterator();

        for (int index = 0; index < numOfModifs; index++)
        {  
            modsArray[index] = (ModificationItem) modsIterator.next();   
        }
        target.modifyAttributes(transactionHandle, modsArray, false);
    }


	/**
	 * Name-relative
	 */
	public XfsEnumeration list(
		TransactionHandle transactionHandle,
		int fromIndex,
		int toIndex)
		throws NamingException
	{
		XfsContext vtree = dlGetVirtualTree(transactionHandle);

		if (vtree == null)
		{
			//	returning an empty enumeration means, if the delta-link is broken,
			//	do not display anything...
			return new XfsEnumeration(new Vector(), 1);
		}

		return vtree.list(transactionHandle, fromIndex, toIndex);
	}

	/**
	 * Gets the children of the virtual tree
	 */
	public XfsEnumeration list(TransactionHandle transactionHandle, boolean clone) 
		throws NamingException
	{	    
	    XfsContext vtree = dlGetVirtualTree(transactionHandle);

		if (vtree == null)
		{
			return new XfsEnumeration(new Vector(), 1);
		}

		return vtree.list(transactionHandle, clone);
	}

	/**
	 * Root-relative
	 */
	public XfsObject getValidCopySourceFromPlusRoot(TransactionHandle transactionHandle, PcdName name,boolean isPlus) throws IllegalAccessIntoUnitException, NamingException
	{
		XfsObject result;

			// Only the Plus bone is a valid copy source; other bones give not found. Names without
			// a bone are resolved in the plus root.
			if (dlIsOneOfMyBones(name.get(0)))
			{
				if(! PLUSROOT_NAME.equals(name.get(0))) throw new XfsNamingException("[Xfs] Object not found");
				XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
				result = bone.getValidCopySourceFromPlusRoot(transactionHandle,name,false);
			}
			else
			{
				result = plusRoot.getValidCopySourceFromPlusRoot(transactionHandle,name,false);
			}
		
		return result;
	}
	
	/**
	 * Root-relative
	 */
	public XfsObject getUnitInternalChild(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		XfsObject result;
		if (dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			result = bone.getUnitInternalChild(transactionHandle, name);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			if (vtree == null)
			{
				throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
			}
			result = vtree.getUnitInternalChild(transactionHandle, name);
		}
		return result;
	}

	/**
	 * Root-relative
	 * Look up the object specified by name 'name' relative to this delta link.
	 * note: we handle some special names:
	 * - names starting with a bone are looked up in the bone
	 * - all other names are looked up in the virtual tree
	 */
	public XfsObject getExistingChild(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		XfsObject result;
	
		// The empty name denotes the delta link itself.
		if (name.size() == 0)
		{
			name.close();
			return this;
		}
		else
		{
			if (dlIsOneOfMyBones(name.get(0)))
			{
				XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
				result = bone.getUnitInternalChild(transactionHandle, name);
			}
			else
			{
				XfsContext vtree = dlGetVirtualTree(transactionHandle);
				if (vtree == null)
				{
					result = null;
				}
				else
				{
					result = vtree.getExistingChild(transactionHandle, name);
				}
			}
		}

		return result;
	}

	/**
	 * Root-relative
	 * lookup in virtual copy
	 */
	public XfsObject getExistingChildAtomicName(
		TransactionHandle transactionHandle,
		String anAtomicName)
		throws NamingException
	{
		XfsContext vtree = dlGetVirtualTree(transactionHandle);
		if (vtree == null) return null;
		return vtree.getExistingChildAtomicName(transactionHandle, anAtomicName);
	}

	/**
	 * Root-relative
	 * hasChild in virtual copy
	 */
	public boolean hasChild(TransactionHandle transactionHandle, String name)
	{
		XfsContext vtree = null;
		try{
		    vtree = dlGetVirtualTree(transactionHandle);
		}
		catch(NamingException e){
		}
		if (vtree == null){ 
			return false;
		}
		return vtree.hasChild(transactionHandle,name);
	}

    /**
	 * returns the attributes of this delta link
	 */
	public PlAttributes getAttributes(TransactionHandle transactionHandle, boolean readOnly)
		throws NamingException
	{
		return getAttributes(transactionHandle, PcdName.getAnInstance(), readOnly);
	}

	/**
	 * returns the attributes of the named object; a broken delta link returns its own attributes
	 * marked as broken
	 */
	public PlAttributes getAttributes(TransactionHandle transactionHandle, PcdName name, boolean readOnly)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.getAttributes(transactionHandle, name, readOnly);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			if (vtree == null)
			{
				// A broken delta link shows its own attributes without target attributes and
				// flagged as broken; named children have none.
				if (name.isEmpty())
				{
					name.close();
					PlAttributes attrs = super.getAttributes(transactionHandle, false);

					// Reads a writable copy because the target attributes are removed and the
					// broken flag is added.
					attrs.remove("com.sap.portal.pcd.gl.pl.TargetLinkSoft");
					attrs.remove("com.sap.portal.pcd.gl.pl.TargetLinkNamespace");

					PlAttribute attr =
						PlFactory.getInstance().getAttributeFactory().createPlAttribute(
							"com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink",
							PcdAttributeValueType.BOOLEAN,
							true,
							Boolean.TRUE,
							false);
					attrs.put(attr);
					return attrs;
				}
				else
				{
					throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
				}
			}
			return vtree.getAttributes(transactionHandle, name, readOnly);
		}
	}


	/**
	 * Create a child in a delta link object. The child is created in the plus tree and
	 * inserted into the virtual tree.
	 * If the delta link target does not exist, the creation of 
	 * objects in the delta link is forbidden and is signaled by the IllegalDeltaLinkStateException
	 *
	 * @param childObjectClass The class of the newly created child
	 * @param plAttributes The normal attributes of this context
	 * @param position The intended position of this context in the context list
	 * @param source The relation anchor of the source.
	 * @param target The relation target.
	 */
	public synchronized XfsObject createChild(
		TransactionHandle transactionHandle,
		PcdName name,
		byte childType,
		String childObjectClass,
		PlAttributes plAttributes,
		int position,
		RelationAnchor source,
		RelationAnchor target,
		boolean notify,
		IXfs.InitiatingMethod initiatingMethod)
		throws NamingException
	{
		if (dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			// delegate this call to the bone:
			return bone.createChild(transactionHandle, name.pclone(), childType, childObjectClass, plAttributes, position, source, target, notify, initiatingMethod);
		}

		XfsContext vtree = dlGetVirtualTree(transactionHandle);
		// Children can only be created below a resolvable target and in a persistable delta link;
		// anything else is an illegal state.
		if (!name.isEmpty() && isPersistable() && vtree != null)
		{
			// ensure that name's parent is sortable (by creating an empty ModifChild if necessary)
			dlEnsureSortability(transactionHandle, name.getParentName(), vtree);
			if (vtree.getExistingChild(transactionHandle, name.pclone()) == null)
			{
				plusRoot.createIntermediateFolders(
					transactionHandle,
					name.pclone(),
					false);
				XfsObject plusEntry;
				try{
			    // The child is created physically in the plus tree; the virtual tree only receives
			    // a clone of it.
			    plusEntry =
					plusRoot.createChild(
						transactionHandle,
						name.pclone(),
						childType,
						childObjectClass,
						plAttributes,
						position,
						source,
						target,
						false,
						initiatingMethod);	
				}
				catch(IllegalDeltaLinkStateException e0){
	    			throw e0; // pass throw
				}
				catch(InvalidAttributesException e1){
					throw e1; // pass throw
				}
				catch(NamingException e2){
				    // remove a stale plus entry and try again
				    plusRoot.destroySubobject(transactionHandle, name.pclone(), true, NotificationLevel.NO_NOTIFICATION, IXfs.InitiatingMethod.DESTROY, true);
				    plusEntry =
				        plusRoot.createChild(
				            transactionHandle,
				            name.pclone(),
				            childType,
				            childObjectClass,
				            plAttributes,
				            position,
				            source,
				            target,
				            false,
				            initiatingMethod);  
				}

				if (childType == 3)
				{
					// check whether there is a virtual tree for the target
					// this check ensures that we get correct deltalinkstates
					// for entries below a newly added delta link
					XfsDeltaLink plusEntryDl = (XfsDeltaLink) plusEntry;
					XfsContext plusEntryVtree =
						plusEntryDl.dlGetVirtualTree(transactionHandle);
					// An added delta link whose target content is already modified (2) gets state
					// 5, otherwise state 3.
					if ((plusEntryVtree != null)
						&& (plusEntryVtree.getObjectDeltaLinkState()
							== 2))
					{
						plusEntry.setDeltaLinkState(
							transactionHandle,
							5);
					}
					else
					{
						plusEntry.setDeltaLinkState(
							transactionHandle,
							3);
					}
				}
				else
				{
					plusEntry.setDeltaLinkState(
						transactionHandle,
						3);
				} 
				XfsObject virtualEntry =
					plusEntry.deepClone(
						transactionHandle,
						this.getUnitRootNode(),
						false,
						unitInternalName.pclone().addAllUnchecked(name),
						false);
				vtree.putVirtualChild(transactionHandle, virtualEntry, name.pclone(), position, true, notify);

				// Returns null at the unit root and the plus entry for a delta link; otherwise it
				// returns the virtual object.
				if (isRootOfUnit())
                    return null;
                
                if (childType == 3)
                    return plusEntry;
                else
                    return vtree.getUnitInternalChild(transactionHandle, name.pclone()); // this returns the virtual object reflecting the newly created!

            }
            else 
            {
                // The name already exists in the target or the plus tree, so creating it would
                // shadow an existing object.
                throw new NamingException("[XfsDeltaLink] Object exists already in virtual tree: " + name.toString());
            }
        }
        else 
        {
            throw new IllegalDeltaLinkStateException("[XfsDeltaLink] CreateDeltaLink not possible due to bad state or empty name", this);
		}
	}
	    
	/**
	 * finds out the linkRefs target of a delta link
	 */
	public RelationAnchor getLinkRefTarget(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.getLinkRefTarget(transactionHandle, name);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
				throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
			}
			return vtree.getLinkRefTarget(transactionHandle, name);
		}
	}

	/**
	 * Intentionally does nothing for delta links.
	 */
	protected void adaptSortAttribute(TransactionHandle transactionHandle, boolean 
			adaptSorting, boolean notify)
	{
	}

	// this method determines whether the object came from the plus root
	private XfsObject dlComesFromPlusRoot(TransactionHandle transactionHandle, PcdName name)
	{
		XfsObject pe = null;
		try
		{
			if (!name.isEmpty())
			{
				pe =
					plusRoot.getExistingChild(
						transactionHandle,
						name.pclone());
			
				if (pe == null)
				{
					return null;
				}
			}
		}
		catch (NamingException e)
		{
			return null;
		}

		// Returns the plus entry only if it or an entry on its path has an added state; for the
		// empty name a flagged plus root returns null.
		if (plusRoot.findDeltaLinkStateAdded(name.pclone()))
	    {
		    return pe;
		}
		else
		{
			return null;
		}
	}

	/** see XfsContext.modifyAttributes
	 * -> calls a modifyAttributes for an empty name
	 */
	public synchronized void modifyAttributes(TransactionHandle transactionHandle, 
			ModificationItem[] mods, boolean notify)
		throws NamingException
	{
		modifyAttributes(transactionHandle, new PcdName(), mods, notify);
	}

	/** see XfsContext.modifyAttribute
	 * in addition to super.method, dl behavior is applied...
	 */
	public synchronized void modifyAttributes(TransactionHandle transactionHandle, 
			PcdName name, ModificationItem[] mods, boolean notify)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			bone.modifyAttributes(transactionHandle, name, mods, notify);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			ArrayList illegalMods = new ArrayList();
			
			if (name.isEmpty())
			{
	            try
	            {
	                // Failures of the delta link's own attributes are ignored; its Modif root and
	                // virtual tree are still updated.
	                super.modifyAttributes(transactionHandle, mods, notify);
	            } catch (NamingException e)
	            {
	                // ignore it for modifications of dl node
	            }
	        }
			
			// A child can only be modified while the virtual tree exists; the delta link itself
			// also when it is broken.
			if ((name.isEmpty() || vtree != null) && isPersistable())
			{
				XfsObject pe;
				boolean comesFromPlusRoot;
				pe = dlComesFromPlusRoot(transactionHandle, name);
				comesFromPlusRoot = (pe!=null);
                
                
				XfsObject virtualObject = null;
				if (vtree != null){
					virtualObject =
					vtree.getUnitInternalChild(
					transactionHandle,
					name.pclone());
				}

				// apply modifications to the plus root or to the modif root
				if (isPersistable())
				{

					// Changes of added objects are written into the plus entry; changes of target
					// objects go into the Modif tree.
					if (comesFromPlusRoot)
					{
						plusRoot.modifyAttributes(
							transactionHandle,
							name.pclone(),
							mods,
							false);
					}
					else
					{
						if (name.size() > 0)
						{
							// The dummy component makes sure every folder of the name exists in
							// the Modif tree.
							modifRoot.createIntermediateFolders(
								transactionHandle,
								name.pclone().addUnchecked("dummy"),
								false);
						}
						
						XfsObject modifChild =
							modifRoot.getUnitInternalChild(
								transactionHandle,
								name.pclone());
						
						
						PlAttributes inheritedAttributes = null;
						XfsContext urot = unitRootOfTarget;
						{
							if (urot != null)
							{
								// Attributes of the target at this name are used to find final
								// attributes, which may not be changed.
								inheritedAttributes = urot.getAttributes(transactionHandle, name.pclone(), true);
							}
						}

                        dlModifyAttributesOfModifChild(transactionHandle, modifChild, mods, inheritedAttributes, illegalMods);
					}
				}

				// apply modifications to the virtual unit, regardless of comesFromPlusRoot
				if (vtree != null)
				{
					ModificationItem[] cleanedMods;
					// Final attributes rejected above are also left out of the changes to the
					// virtual tree.
					if (illegalMods.size() > 0)
					{
						ArrayList altemp = new ArrayList(mods.length);
						for (int i = 0; i < mods.length; i++)
						{
							if (mods[i] != null && !illegalMods.contains(mods[i].getAttribute().getID()))
							{
								altemp.add(mods[i]);
							}
						}
						cleanedMods = (ModificationItem[]) altemp.toArray(new ModificationItem[altemp.size()]);
					}
					else
					{
						cleanedMods = mods;
					}

					// apply modifications to the virtual tree
					virtualObject.modifyAttributes(transactionHandle, cleanedMods, notify);

					if (dlContainsNonGLAttribute(cleanedMods))
					{
						// Added objects keep their added state, a shown delta link becoming 5;
						// target objects become modified 2.
						if (comesFromPlusRoot && pe.deltaLinkStateIsAdded())
						{
							// objects added in the plus root keep their added state
                            if (virtualObject.isVisibleAsDeltalink())
                                virtualObject.setDeltaLinkState(transactionHandle, 5);
						}
						else
						{
							// set state to modified
							virtualObject.setDeltaLinkState(transactionHandle, 2);
						}
					}
				}
			}
			else
			{
				throw new IllegalDeltaLinkStateException(
					"[XfsDeltaLink] modifyAttributes not possible due to bad state",
					this);
			}
		}
	}


    /**
     * applies modification items to an existing XfsObject in the Modif tree of a delta link. At the same time,
     * it determines which Attributes have actually been changed by the modification items and creates modification
     * items that represent this information. The attributes in the Modif tree are modified by the union of those
     * modification items (for each type of DL attributes).
     * This method assumes that each attribute has at most one modification item applied to it and will not work
     * correctly if any attribute occurs more than once in the modification items.
     * @param transactionHandle the transaction handle
     * @param modifChild the XfsObject that is the target of the modifications
     * @param mods the modification items
     * @param inheritedAttributes the attributes to be inherited into  this DL (for checking whether those attributes are final)
     * @param illegalMods the Mutable list to which the IDs of final attributes addressed by the modification items are added
     * @throws NamingException
     */
    public static void dlModifyAttributesOfModifChild(
        TransactionHandle transactionHandle,
        XfsObject modifChild,
        ModificationItem[] mods,
        PlAttributes inheritedAttributes,
        List illegalMods)
        throws NamingException
    {

        // 1. for the current object, get the current modifications

        PlAttributes oldAddAttrs = modifChild.getAttributesDL(1);
        PlAttributes oldReplaceAttrs = modifChild.getAttributesDL(0);
        PlAttributes oldRemoveAttrs = modifChild.getAttributesDL(2);
        
        // 2. for each modification item, calculate changes to the delta link modification
        // information

        ArrayList addMods = new ArrayList(mods.length);
        ArrayList replaceMods = new ArrayList(mods.length);
        ArrayList removeMods = new ArrayList(mods.length);
        for (int j = 0; j < mods.length; j++)
        {
            if (mods[j] != null)
            {
                PlAttribute modAttr = (PlAttribute) mods[j].getAttribute();
                if(attrIsFinal(inheritedAttributes,modAttr.getID())){
                	if(illegalMods!=null)
                		illegalMods.add(modAttr.getID());
                }
                else
                {
                    ModifState ms =
                        new ModifState(modAttr.getIdAsObject(), oldReplaceAttrs,
                            oldAddAttrs, oldRemoveAttrs);
                    // Each item updates the persisted state of its attribute only; the method
                    // assumes every attribute occurs at most once in mods.
                    ms.applyModification(mods[j]);
                    ms.addPersistencyState(addMods, removeMods, replaceMods);
                }
            }
        }
        
        // 3. apply the modification information to the XfsObject 

        modifChild.modifyAttributesDL(transactionHandle, (ModificationItem[]) replaceMods.toArray(new ModificationItem[replaceMods.size()]),
                (ModificationItem[]) addMods.toArray(new ModificationItem[addMods.size()]),
                (ModificationItem[]) removeMods.toArray(new ModificationItem[removeMods.size()]), mods, false);
    }


	public RelationAnchor getRelationAnchor(
		TransactionHandle transactionHandle,
		PcdName name,
		int direction)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.getRelationAnchor(transactionHandle, name, direction);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
				throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
			}
			return vtree.getRelationAnchor(transactionHandle, name, direction);
		}
	}

	/**
	 * This method cannot be called for delta link objects:
	 * source and target of relations in delta links cannot be modified.
	 */
	public synchronized void setRelationAnchor(TransactionHandle transactionHandle, PcdName relativeName, int direction, RelationAnchor relationAnchor, boolean notify)
	{
		throw new UnsupportedOperationException("[XfsDeltaLink.setRelationAnchor] Source and target of relations in delta links cannot be changed!");
	}

    /***
     * Name-relative.
     * If relativeName is empty, the target of this delta link is returned,
     * otherwise the target of the delta link in the plus root.
     * @param relativeName
     */
	public RelationAnchor getDeltalinkTarget(PcdName relativeName) throws NamingException
	{
		// The empty name returns this delta link's target; other names address delta links in the
		// plus tree. Bones other than Plus give not found.
		switch (relativeName.size())
		{
						// get anchor from dl
			case 0	: return dlGetTargetAnchor(); 
						// looks inside the plus root ...
			default : if (dlIsOneOfMyBones(relativeName.get(0)))
						{
						 	if (!relativeName.get(0).equals("com.sap.portal.pcd.gl.xfs.dl.Plus"))
								throw new XfsNamingException("[Xfs] Object not found");
							else
								relativeName.remove(0);
						}
			return plusRoot.getDeltalinkTarget(relativeName);
		}
	}

    /***
     * Name-relative. 
     * If relativeName is empty, the target of this delta link is set,
     * otherwise the target of the delta link in the plus root.
     * @param relativeName
     * @param targetAnchor
     * @throws NamingException
     */
	public synchronized void setDeltalinkTarget(
		TransactionHandle transactionHandle,
		PcdName relativeName,
		RelationAnchor targetAnchor,
		boolean keepModifications,
		boolean notify)
		throws NamingException
	{
		switch (relativeName.size())
		{
			case 0 : {
					dlSetTarget(transactionHandle, targetAnchor, keepModifications, notify);
					return;
				  }
			// Only delta links in the plus tree can be retargeted by name; the virtual tree gets a
			// new clone of the changed entry.
			default : {	if (relativeName.get(0).equals("com.sap.portal.pcd.gl.xfs.dl.Plus"))
							relativeName.remove(0);

					plusRoot.setDeltalinkTarget(transactionHandle, relativeName.pclone(), targetAnchor, keepModifications, notify);
				
					XfsContext vtree = dlGetVirtualTree(transactionHandle);
					if (vtree != null)
					{
						XfsObject plusEntry = plusRoot.lookup(transactionHandle, relativeName.pclone()).deepClone(transactionHandle, this.getUnitRootNode(), false, unitInternalName.pclone().addAllUnchecked(relativeName), false);
						vtree.putVirtualChild(transactionHandle, plusEntry, relativeName.pclone(), -1, true, notify);
					}
				  }
		}
	}

	public synchronized void setChildPosition(
			TransactionHandle transactionHandle,
			PcdName name,
			int position,
			boolean notify)
			throws NamingException
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			
			if (name.isEmpty()) 
	            throw new NamingException("[XfsDeltaLink.setChildPosition] Illegal call with empty name!");

			
			if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
			{
				XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
				bone.setChildPosition(transactionHandle, name, position, notify);
			}
			else
			{
				// Positions can only change in a persistable delta link with a virtual tree.
				if ((!name.isEmpty() && vtree == null) || !isPersistable())
					throw new IllegalDeltaLinkStateException("[XfsDeltaLink.setChildPosition] action not possible due to bad state!", this);
				
					XfsObject pe = null;
					try
					{
						if (!name.isEmpty())
							pe = plusRoot.getExistingChild(transactionHandle, name.pclone());
					}
					catch (NamingException e)
					{
					}

				// decide whether the position change goes into the plus root or into the modif root
				boolean comesFromPlusRoot = (pe!=null);

                // we need a virtual tree
                if (vtree != null)
                {
                	// Called to make the object resolve in the virtual tree; its result is not
                	// used.
                	vtree.getUnitInternalChild(transactionHandle,name.pclone());
                }
					
				if (isPersistable())
				{

						if (comesFromPlusRoot)
						{
							plusRoot.setChildPosition(
								transactionHandle,
								name.pclone(),
								position,
								notify);
						}
						else
						{
							// the sorting of virtual objects is kept in the Modif entry of the parent
							dlEnsureSortability(
								transactionHandle,
								name.getParentName(),
								vtree);

						}
						// set the position of the corresponding object in the virtual tree.
						vtree.setChildPosition(transactionHandle, name, position, notify);
					}
					
			}
		}
		/**
		 * get child position of an object inside the dl.
		 * Names starting with a bone are resolved in the bone, all others in the virtual tree.
		 * @param transactionHandle
		 * @param name
		 * @throws NamingException
		 */
		public int getChildPosition(TransactionHandle transactionHandle, PcdName name) throws NamingException
		{
			if (dlIsOneOfMyBones(name.get(0)))
			{
				XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
				return bone.getChildPosition(transactionHandle, name);
			}
			else
			{
	            if (name.isEmpty()) 
	                throw new NamingException("[XfsDeltaLink.getChildPosition] Illegal call with empty name!");
				int result;
				XfsContext vt;
	
				// we need a virtual tree
	            if ((vt=dlGetVirtualTree(transactionHandle))!=null)
	            {
					result = vt.getChildPosition(transactionHandle, name);
	            }
				else
				{
					throw new IllegalDeltaLinkStateException("[XfsDeltaLink.getChildPosition] action not possible due to bad state!", this);
				}
				return result;
			}
		}
		

	/** see XfsContext.destroySubobject
	 * in addition to super.method, dl behavior is applied...
	 */
	public synchronized void destroySubobject(
		TransactionHandle transactionHandle,
		PcdName name,
		boolean withSubObjects,
		NotificationLevel notifLevel,
		IXfs.InitiatingMethod initiatingMethod,
		boolean adaptSorting)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			bone.destroySubobject(
				transactionHandle,
				name,
				withSubObjects,
				notifLevel, 
				initiatingMethod, 
				adaptSorting);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			// Children can only be removed in a persistable delta link; the empty name is
			// rejected.
			if (!name.isEmpty() && isPersistable())
			{
				if (vtree == null)
					throw new NamingException("[XfsDeltaLink] destroySubobject not possible: target object does not exist");
				// ensure that name's parent is sortable (by creating an empty ModifChild if necessary)
				dlEnsureSortability(
					transactionHandle,
					name.getParentName(),
					vtree);
				// delegate the destroy operation into the virtual copy
				   
				vtree.destroySubobject(
					transactionHandle,
					name.pclone(),
					withSubObjects,
					notifLevel, 
					initiatingMethod, adaptSorting);

				if (isPersistable())
				{
					XfsObject pe;
					try
					{
						pe = plusRoot.getExistingChild(transactionHandle, name.pclone());
					}
					catch (NamingException e)
					{
						pe = null;
					}

					// decide whether the deletion goes into the plus root or into the modif root
					if (pe != null)
					{
						plusRoot.destroySubobject(
							transactionHandle,
							name.pclone(),
							withSubObjects,
							NotificationLevel.NO_NOTIFICATION,	
							initiatingMethod, adaptSorting);

					}
					else
					{
						// mark the object as deleted in the modif root
						modifRoot.createIntermediateFolders(transactionHandle, name.pclone().addUnchecked("dummy"), false);
						modifRoot.getUnitInternalChild(
							transactionHandle,
							name.pclone()).setDeltaLinkState(
							transactionHandle,
							4);
					}
				}

			}
			else{ 
				throw new NamingException("[XfsDeltaLink] destroySubobject not possible: empty name");
			}
		}
	}
	
	/**
	 * Checks whether the dl target or the (persistable) dl has been modified in this TransactionHandle. 
	 * This is usually the case when the dl itself was just created, because in that case the dl target is just set. 
	 * A new or modified target tree is NOT looked for in the transactionHandle. 
	 * @param transactionHandle
	 * @return true if the dl target or the dl (only if unit root) has been modified in this transactionHandle. 
	 */ 
	private boolean isModifiedInTransactionHandle(TransactionHandle transactionHandle)
	{
	    XfsObject myUnit = getUnitRootNode();

	    // The unit itself or the target relation in the transaction cache means the delta link was
	    // changed in this transaction.
	    if(transactionHandle.getFromCache(myUnit.getTreeId(),myUnit.getName().getParentName(),myUnit.getAtomicName()) != null)
	        return true;
        
        if(targetRelation != null)
        {
            PcdName targetName = targetRelation.getName();
            if (transactionHandle.getFromCache(targetRelation.getTreeId(), targetName.getParentName(), targetName.getAtomicName()) != null)
                return true;   
        }
        return false;
	}

	public int getDeltaLinkState() {
		try {
			return getDeltaLinkState(null, PcdName.getAnInstance());
		} catch (NamingException ne) {
			// An unresolved delta link is reported as state 0.
			return 0;
		}
	}

    /**
     * returns the deltalink state of the named object.
     */
	public int getDeltaLinkState(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.getDeltaLinkState(transactionHandle, name);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			if (vtree == null)
			{
				RelationAnchor ra = dlGetTargetAnchor();
				if ( ra != null )
				    throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK + " Target = " + ra.getNodeName());
				else
				    throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK + " Target is not set.");
			}
			return vtree.getDeltaLinkState(transactionHandle, name);
		}
	}

	public byte getXfsType()
	{
		return super.getXfsType();
	}

	/**
	 * returns the xfs type of the named object, or -1 if the delta link target cannot be resolved
	 */
	public byte getXfsType(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.getXfsType(transactionHandle, name);
		}
		else if(name.isEmpty())
		{
			name.close();
			return super.getXfsType();
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);
			if (vtree == null)
			{
				// returning -1 to make sure the dl is not regarded
				return -1;
			}
			return vtree.getXfsType(transactionHandle, name);
		}
	}

	/**
	 * name-relative
	 * returns the number of children of the named object; a broken delta link has no children
	 */
	public int listSize(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.listSize(transactionHandle, name);
		}
		else
		{
			XfsContext vtree = dlGetVirtualTree(transactionHandle);

			if (vtree == null)
			{
				if (name.isEmpty())
				{
					name.close();
					return 0;
				}
				else
				{
					throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
				}
			}
			else
			{
				return vtree.listSize(transactionHandle, name);
			}
		}
	}

	public int listSize(TransactionHandle transactionHandle)
		throws NamingException
	{
		return listSize(transactionHandle, new PcdName());
	}

	/**
	 * name-relative
	 * Copy targets inside the delta link are created in the plus root, unless the name starts with a bone.
	 */
	public XfsCopyTarget getCopyTarget(TransactionHandle transactionHandle, PcdName name)
		throws NamingException
	{
		// Copy targets need a non-empty name in a persistable delta link.
		if (name.isEmpty() || !isPersistable())
		{
			throw new NamingException("[XfsDeltaLink] getCopyTarget not possible: empty name");
		}
		else
		{
		    String firstName = name.get(0);
			XfsCopyTarget result;
			if (dlIsOneOfMyBones(firstName))
	    	{
	    	    XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
	    	    result = bone.getCopyTarget(transactionHandle, name);
	    	}
	    	else
	    	{
				plusRoot.createIntermediateFolders(transactionHandle, name.pclone(), false);
				result = plusRoot.getCopyTarget(transactionHandle, name.pclone());
				// Objects copied into the delta link count as added.
				result.setDeltaLinkStateAdded(true);
	    	}
			// The outermost delta link that produced the target is recorded; inner ones do not
			// overwrite it.
			if(result.getInnermostDeltaLink()==null){
	    	    result.setInnermostDeltaLink(this);	
	    	    if (dlIsOneOfMyBones(firstName)){
	    		    result.setBoneName(firstName);
    		    }    	    
			}
			return result;
		}
	}
	
	/**
	 * Name-relative
	 * If the name is inside the dl, we have to ask the virtual children.
	 * For broken delta links, non-empty names cause an exception.
	 */
	protected String getObjectClass(TransactionHandle transactionHandle, PcdName name) throws NamingException
	{
		if (!name.isEmpty() && dlIsOneOfMyBones(name.get(0)))
		{
			XfsContext bone = (XfsContext) dlGetBone((String) name.remove(0));
			return bone.getObjectClass(transactionHandle,name);
		}
		else if(name.isEmpty())
		{
		    return super.getObjectClass();
		}
		else
		{
    		XfsContext vtree = dlGetVirtualTree(transactionHandle);
    		if (vtree != null)
        	{
    			return vtree.getObjectClass(transactionHandle,name);
        	}
    		else
			{
    			throw new XfsNamingException(ERROR_DANGLING_DELTA_LINK);
			}
		}
	}
		
	/**
	* Processes notifications for this delta link: the delta links of the unit are reinitialized
	* and the observers of the unit are informed.
	*/
	public void dlObserve(TransactionHandle transactionHandle, NotifItems notifItems)
	{
		ILocation loc = config.getXfsNotifLocation();
		
		trace.message(4, loc, "[XfsDeltaLink.dlObserve] called at ", getName(),", ", this);

		NotifItems myNotifItems = null;
		if(notifItems != null){
			myNotifItems = new NotifItems(notifItems.isPlainFolder());
			Iterator iter = notifItems.getEntries().iterator();
			while(iter.hasNext()){
				NotifItem oldNotifItem = (NotifItem)iter.next();
				PcdName newUnitInternalName = null;
				// Bone components are removed so the notification names the object at its virtual
				// location. Example: unit-internal x/Plus/y becomes x/y before the item's own name
				// is appended.
				try {
					newUnitInternalName = unitInternalName.pclone();
					for(int j = newUnitInternalName.size()-1; j>=0 ;j--)
						if("com.sap.portal.pcd.gl.xfs.dl.Plus".equals(newUnitInternalName.get(j)))
							newUnitInternalName.remove(j);
					newUnitInternalName.addAll(oldNotifItem.getUnitInternalName());
				} catch (InvalidNameException ne) {
					
				}
				NotifItem newNotifItem = ((NotifItem)oldNotifItem.clone()).setUnitInternalName(newUnitInternalName);
				myNotifItems.add(newNotifItem);
			}
		}
	    try{
	        ((XfsContext)this.getUnitRootNode()).reInitializeDeltaLinks(transactionHandle, this.unitInternalName.pclone());
	        this.getUnitRootNode().informBasicObservers(transactionHandle,myNotifItems);
	        this.getUnitRootNode().informXfsObservers(transactionHandle,myNotifItems);
	    }
	    catch(Exception e){
	        trace.message(
	                1,
	                loc,
					"[XfsDeltaLink] Calling this.unit.reInitializeDeltaLinks or this.unit.informObservers throws an exception",
					e);
		}
	}
	
	/**
	 * Copies all bones of this Delta Link onto the passed target Delta Link.
	 */
	protected void dlCopyBones(
		TransactionHandle transactionHandle,
		XfsDeltaLink target,
		boolean notify,
		IXfs.InitiatingMethod initiatingMethod, 
	    IXfsAttributesFilter filter)
		throws NamingException
	{
		try
		{
		    final Vector plusEntries = new Vector();
		    plusRoot.traverseSubtree(
		        null,
		        new IXfsVisitor()
		        {
		            public boolean isPhysical()
		            {
		                return true;
		            }
		            public int evaluate(XfsObject xfsObject, int scope)
		            {
		                plusEntries.add(xfsObject);

		                // Returning 1 stops at delta links inside the bones; they are copied with
		                // their subtree.
		                if (xfsObject.getXfsType() == 3)
		                    return 1;
		                else
		                    return 0;
		            }
		        },
		        2);
		
		Enumeration result = plusEntries.elements();
		PcdName plusEntriesRelativeName;
		PcdName parentRelativeName;
		XfsObject plusEntry;
		XfsContext targetParent;
		while (result.hasMoreElements())
		{
			plusEntry = (XfsObject) result.nextElement();
			// get the name, relative to the plus node
			plusEntriesRelativeName =
				dlRemoveLeadingComponents(
					plusEntry.unitInternalName,
					plusRoot.unitInternalName);

			if (!plusEntriesRelativeName.isEmpty()){
				parentRelativeName = plusEntriesRelativeName.getParentName();
				// The parent must already exist in the target, which holds because entries are
				// visited parent first.
				targetParent = (XfsContext) target.plusRoot.getUnitInternalChild(transactionHandle, parentRelativeName.pclone());    	
				XfsCopyTarget copyTarget = new XfsCopyTarget(targetParent);
				copyTarget.setDeltaLinkStateToBeTransferred(true);	
					
				// copy the complete subtree
				plusRoot.bubbleAndCopy(
					transactionHandle,
					plusEntriesRelativeName.pclone(),
                    copyTarget,
					plusEntry.getAtomicName(),
					null,
					Integer.MAX_VALUE,
					false, 
					true,
					notify, initiatingMethod, filter);
			}
		}

		    final Vector modifEntries = new Vector();
		    modifRoot.traverseSubtree(
		        null,
		        new IXfsVisitor()
		        {
		            public boolean isPhysical()
		            {
		                return true;
		            }
		            public int evaluate(XfsObject xfsObject, int scope)
		            {
		                modifEntries.add(xfsObject);

		                if (xfsObject.getXfsType() == 3)
		                    return 1;
		                else
		                    return 0;
		            }
		        },
		        2);

        result = modifEntries.elements();
        PcdName modifEntriesRelativeName;
        PcdName parentRelativeName2;
        XfsObject modifEntry;
        XfsContext targetParent2;
        while (result.hasMoreElements())
        {
            modifEntry = (XfsObject) result.nextElement();
            // get the name, relative to the modif node
            modifEntriesRelativeName = dlRemoveLeadingComponents(modifEntry.unitInternalName, modifRoot.unitInternalName);

            if (!modifEntriesRelativeName.isEmpty())
            {
                parentRelativeName2 = modifEntriesRelativeName.getParentName();
                targetParent2 = (XfsContext) target.modifRoot.getUnitInternalChild(transactionHandle, parentRelativeName2.pclone());
                XfsCopyTarget copyTarget = new XfsCopyTarget(targetParent2);
                copyTarget.setDeltaLinkStateToBeTransferred(true);
                // copy the complete subtree
                modifRoot.bubbleAndCopy(transactionHandle, modifEntriesRelativeName.pclone(), copyTarget, modifEntry.getAtomicName(),
                    null, Integer.MAX_VALUE, false, true, notify, initiatingMethod, filter);
            }
        }
        
        // copy modification information
        target.modifRoot.modifyAttributesDL(transactionHandle, getModItems(DirContext.REPLACE_ATTRIBUTE, modifRoot.getFilteredAttributesDL(0, filter)),
	                getModItems(DirContext.REPLACE_ATTRIBUTE, modifRoot.getFilteredAttributesDL(1, filter)),
	                getModItems(DirContext.REPLACE_ATTRIBUTE,modifRoot.getFilteredAttributesDL(2, filter)),
	                null,
	                notify);
		}
		finally
		{
			// The target's virtual tree is rebuilt even after a failed copy, so it never stays
			// based on half-copied bones.
			target.dlTriggerRebuildVirtualTree(transactionHandle);
		}
	}

	/**
	 * Rebuild the virtual tree of this dl.
	 */
	public void dlRebuildVirtualTree(TransactionHandle transactionHandle) throws NamingException
	{
		dlTriggerRebuildVirtualTree(transactionHandle);
		dlGetVirtualTree(transactionHandle);
	}
	
	/**
	 * Delete the virtual tree of this dl, thereby forcing a rebuild
	 * on the next access to the virtual tree.
	 */
	public void dlTriggerRebuildVirtualTree(TransactionHandle transactionHandle)
		throws NamingException
	{
	    // Only the reset is synchronized; the class update below may open a transaction and runs
	    // outside the lock.
	    synchronized (this)
	    {
    		dlSetVirtualTree(null);
    		if (unitRootOfTarget != null)
    		{
    			unitRootOfTarget.unregisterXfsObserver(this);
    			unitRootOfTarget = null;
    		}
	    }
		// update dl class if target class is also there ...
		if (super.getObjectClass().length() == 0)
		{
			XfsContext aUnitRootOfTarget = dlGetUnitRootOfTarget(transactionHandle);
			if (aUnitRootOfTarget != null)
			{
				dlSetObjectClassForNoLongerDanglingDeltalink(
					transactionHandle,
					aUnitRootOfTarget.getObjectClass());
			}
		}
	}

	/**
	 * recursively reinitializes the delta links contained in this delta link, and in addition triggers the rebuild
	 * of the virtual tree of this delta link.
	 */
	public void reInitializeDeltaLinks(TransactionHandle transactionHandle, PcdName aUnitInternalName) throws NamingException{
		super.reInitializeDeltaLinks(transactionHandle, aUnitInternalName);
		dlTriggerRebuildVirtualTree(transactionHandle);
	}

	/**
	 * The delta link state is mirrored into an existing virtual tree so both report the same
	 * state.
	 */
	public synchronized void setDeltaLinkState(TransactionHandle transactionHandle, int newValue) throws NamingException{
		super.setDeltaLinkState(transactionHandle, newValue);
		XfsContext vTree = dlGetExistingVirtualTree();
		if(vTree != null)
			vTree.setDeltaLinkState(transactionHandle, newValue);
	}	
 
   /**
    * Withdraws the modifications of this delta link itself: all of them if attributeIds is null,
    * otherwise those of the given attributes.
    */ 
  protected synchronized void dlWithdrawModifications(
      TransactionHandle transactionHandle,
      String[] attributeIds,
      boolean notify)
      throws NamingException
  {
    if (!isPersistable())
    {
      throw new NamingException("[XfsDeltaLink] withdrawModifications not possible: not persistable");
    }
    else{
    	try{
        if(attributeIds == null){
    	  PlAttributes oldReplaceAttrs = plObject.getAttributes(0);
    	  PlAttributes newReplaceAttrs = new PlAttributes();
    	  IPcdAttribute attr;

    	  //preserve namespace and soft target
          if( (attr = (IPcdAttribute)oldReplaceAttrs.get("com.sap.portal.pcd.gl.pl.TargetLinkNamespace")) != null)
        	  newReplaceAttrs.put(attr);
          if( (attr = (IPcdAttribute)oldReplaceAttrs.get("com.sap.portal.pcd.gl.pl.TargetLinkSoft")) != null)
        	  newReplaceAttrs.put(attr);

          // modify the attributes
        plObject.setAttributes(transactionHandle,
                               0,
                               newReplaceAttrs,
                               getUnitPlObject());
        plObject.setAttributes(transactionHandle, 1, null, getUnitPlObject());
        plObject.setAttributes(transactionHandle, 2, null, getUnitPlObject());

          // also destroy the modifSortString in the modifRoot
        modifRoot.plObject.setAttributes(transactionHandle, 0, new PlAttributes(), modifRoot.getUnitPlObject());
        modifRoot.plObject.setAttributes(transactionHandle, 1, null, modifRoot.getUnitPlObject());
        modifRoot.plObject.setAttributes(transactionHandle, 2, null, modifRoot.getUnitPlObject());	  
        modifRoot.deleteAllChildren(transactionHandle, IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
        plusRoot.deleteAllChildren(transactionHandle, IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
        }
        else{
        	PlAttributes dlAttrs = getAttributes(transactionHandle, false);
        	PlAttributes remAttrs = new PlAttributes();
        	IPcdAttribute anyAttr;
        	PlAttribute dlattr;
        	for(int i=0;i< attributeIds.length;i++){
        		anyAttr = (IPcdAttribute)dlAttrs.get(attributeIds[i]);
        		// Wrapped attributes are unwrapped so the cleared value is the one stored.
        		if(anyAttr instanceof PlAttributeWrapper){
        			dlattr = ((PlAttributeWrapper)anyAttr).getInternalObject();
        		}
        		else 
        			dlattr = (PlAttribute)anyAttr;
        		
        		if(dlattr != null){
        			dlattr.clear();
        			remAttrs.put(dlattr);
        		}
        	}
        	super.modifyAttributes(transactionHandle, getModItems(DirContext.REMOVE_ATTRIBUTE, remAttrs), notify);
        	// also reset them in the modifRoot
            XfsObject modifChild = modifRoot;

            PlAttributes oldAddAttrs = modifChild.getAttributesDL(1);
            PlAttributes oldReplaceAttrs = modifChild.getAttributesDL(0);
            PlAttributes oldRemoveAttrs = modifChild.getAttributesDL(2);

            ArrayList addMods = new ArrayList(attributeIds.length);
            ArrayList replaceMods = new ArrayList(attributeIds.length);
            ArrayList removeMods = new ArrayList(attributeIds.length);
            for (int i = 0; i < attributeIds.length; i++)
            {
            	ModifState ms = new ModifState(attributeIds[i], oldReplaceAttrs, oldAddAttrs, oldRemoveAttrs);
            	ms.reset();
            	ms.addPersistencyState(addMods, removeMods, replaceMods);
            }
            
            // apply the modification information to the XfsObject
            modifChild.modifyAttributesDL(transactionHandle,
                    (ModificationItem[]) replaceMods.toArray(new ModificationItem[replaceMods.size()]),
                    (ModificationItem[]) addMods.toArray(new ModificationItem[addMods.size()]),
                    (ModificationItem[]) removeMods.toArray(new ModificationItem[removeMods.size()]),
                    null, notify);  
        }
    	}
		finally{
		    // An event is registered and the tree rebuilt even if withdrawing failed halfway.
		    transactionHandle.registerEvent(this, XfsOperation.SUBTREE_CHANGED, getObjectClass(), null, IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
			dlTriggerRebuildVirtualTree(transactionHandle);
		}
  }
}

  
  /** 
   * Name-relative
   * Withdraws the modifications of the named object: all of them if attributeIds is null,
   * otherwise those of the given attributes.
   *
   * @param name
   * @throws NamingException
   */
  public synchronized void withdrawModifications(
      TransactionHandle transactionHandle,
      PcdName name,
      String[] attributeIds,
      boolean insidePlusTree,
      boolean notify)
      throws NamingException
    {
  	// The empty name withdraws the delta link's own modifications.
  	if(name.isEmpty()){
  		dlWithdrawModifications(transactionHandle, attributeIds, notify);
  		return;
  	}
  	
  	if(dlIsOneOfMyBones(name.get(0))){
	    try {
			XfsContext bone =(XfsContext)dlGetBone((String) name.remove(0));
  	    	bone.withdrawModifications(transactionHandle, name, attributeIds, true, notify);
        }
		finally{
		    dlTriggerRebuildVirtualTree(transactionHandle);
		}
    }
  	else{
  		try{
		  	try{
		  		// Without attribute IDs the whole Modif entry goes; otherwise only the listed
		  		// attributes are reset.
		  		if(attributeIds == null){
		  			modifRoot.destroySubobject(transactionHandle, name.pclone(), true, (notify) ? NotificationLevel.FULL_NOTIFICATION : NotificationLevel.NO_NOTIFICATION, IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS, true);		        
		  		}
		  		else{
		  			XfsContext modifChild = (XfsContext)modifRoot.getUnitInternalChild(transactionHandle, name.pclone());
		            PlAttributes oldAddAttrs = modifChild.getAttributesDL(1);
		            PlAttributes oldReplaceAttrs = modifChild.getAttributesDL(0);
		            PlAttributes oldRemoveAttrs = modifChild.getAttributesDL(2);

		            ArrayList addMods = new ArrayList(attributeIds.length);
		            ArrayList replaceMods = new ArrayList(attributeIds.length);
		            ArrayList removeMods = new ArrayList(attributeIds.length);
		            for (int i = 0; i < attributeIds.length; i++)
		            {
		            	ModifState ms = new ModifState(attributeIds[i], oldReplaceAttrs, oldAddAttrs, oldRemoveAttrs);
		            	ms.reset();
		            	ms.addPersistencyState(addMods, removeMods, replaceMods);
		            }

		            // apply the modification information to the XfsObject
		            modifChild.modifyAttributesDL(transactionHandle,
		                    (ModificationItem[]) replaceMods.toArray(new ModificationItem[replaceMods.size()]),
		                    (ModificationItem[]) addMods.toArray(new ModificationItem[addMods.size()]),
		                    (ModificationItem[]) removeMods.toArray(new ModificationItem[removeMods.size()]),
		                    null, notify);  
		  		}
			} catch (Exception e1) {
				trace.message(4,Pcd.getInstance().getAdminLocation(),"[XfsDeltaLink.withdrawModifications] caught exception (1): ",e1);}
			try{
		  		plusRoot.withdrawModifications(transactionHandle, name.pclone(), attributeIds, true, notify);
			} catch (Exception e1) {
				trace.message(4,Pcd.getInstance().getAdminLocation(),"[XfsDeltaLink.withdrawModifications] caught exception (2): ",e1);}
  	
	  	}
  		finally{
		    dlTriggerRebuildVirtualTree(transactionHandle);
                    PcdName unitInternalNameOfChangedObject = getUnitInternalName().pclone().addAllUnchecked(name);
                    String objectClassOfChangedObject = "";	  		    
                    if (attributeIds == null)
	  		    transactionHandle.registerEvent(
                            getUnitRootNode(),
                            getUnitRootNode().getObjectClass(),
                            unitInternalNameOfChangedObject,
                            XfsOperation.SUBTREE_CHANGED,
                            objectClassOfChangedObject,
                            null,
                            IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
	  		else
	                  transactionHandle.registerEvent(
	                          getUnitRootNode(),
	                          getUnitRootNode().getObjectClass(),
	                          unitInternalNameOfChangedObject,
	                          XfsOperation.OBJECT_CHANGED,
	                          objectClassOfChangedObject,
	                          null,
	                          IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
  		}
    }
  }

	/**
	 * Clones this DL object and all of its subnodes in the passed unit subtree.
	 * For a transactional deepClone, the delta link itself is cloned.
	 * Otherwise the virtual tree is cloned into a plain context.
	 */
	public synchronized XfsObject deepClone(
		TransactionHandle transactionHandle,
		XfsObject aUnit,
		boolean forgetAboutDeltaLinks,
		PcdName aUnitInternalName,
		boolean forTransaction)
		throws NamingException
	{

		// Transaction clones keep the delta link; the bone fields point to the clone's own
		// children and the virtual tree is rebuilt on demand.
		if(forTransaction){
			XfsDeltaLink theClone =
				(XfsDeltaLink) super.deepClone(
					transactionHandle,
					aUnit,
					forgetAboutDeltaLinks,
					aUnitInternalName,
					forTransaction);
			theClone.dlSetVirtualTree(null);
			theClone.unitRootOfTarget = null;
			theClone.modifRoot =
				(XfsContext) theClone.children.getChild(
					"com.sap.portal.pcd.gl.xfs.dl.Modif");
			theClone.plusRoot =
				(XfsContext) theClone.children.getChild(
					"com.sap.portal.pcd.gl.xfs.dl.Plus");
			if (targetRelation != null)
				theClone.targetRelation =
					(XfsRelation) theClone.children.getChild(
						"com.sap.portal.pcd.gl.xfs.dl.Target");
			return theClone;
		}
		// Other clones become plain contexts with the virtual content; a broken delta link becomes
		// an empty context flagged broken.
		XfsContext vtree = dlGetVirtualTree(transactionHandle);
		XfsContext result =
			dlShallowClone(
				transactionHandle,
				aUnit,
				aUnitInternalName.pclone());

		if(vtree!=null){
			if(vtree.children!=null)
				result.children =
					vtree.children.deepClone(
						transactionHandle,
						aUnit,
						forgetAboutDeltaLinks,
						aUnitInternalName.pclone(),
						forTransaction);
			else
				result.children = null;
			if(vtree.ancestors instanceof ArrayList)
				result.ancestors = (ArrayList)((ArrayList)vtree.ancestors).clone();
			else
				result.ancestors = vtree.ancestors;
		} else {
			result.children = null;
			PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
			PlAttribute plat = attrFactory.createPlAttribute("com.sap.portal.pcd.gl.xfs.dl.IsBrokenDeltalink", PcdAttributeValueType.BOOLEAN, true,
			    Boolean.TRUE, false);
			result.modifyAttributes(null, new ModificationItem[] {
			    new ModificationItem(DirContext.REPLACE_ATTRIBUTE, plat), new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrFactory.createPlAttribute("com.sap.portal.pcd.gl.pl.TargetLinkSoft",
			        PcdAttributeValueType.STRING, true)),
			    new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrFactory.createPlAttribute("com.sap.portal.pcd.gl.pl.TargetLinkNamespace", PcdAttributeValueType.INTEGER, true)) }, false);
		}

		// Clones that forget delta links get state 1 as plain target content.
		if(forgetAboutDeltaLinks)
			result.setDeltaLinkState(null,1);
		else{
			result.isVisibleAsDeltalink = true;
			// keep the added state (3 or 5) of the delta link
			int dlState = getObjectDeltaLinkState();
			if(dlState==3 || dlState==5 )
				result.setDeltaLinkState(null,dlState);
		}
		
		return result;
	} 

	/**
	 * returns a shallow copy of this dl. The only difference to normal cloning is that the
	 * result is an XfsContext and not an XfsDeltaLink
	 * @param aUnit
	 * @param aUnitInternalName
	 */
	private XfsContext dlShallowClone(
		TransactionHandle transactionHandle,
		XfsObject aUnit,
		PcdName aUnitInternalName)
	{
        XfsContext result = new XfsContext(
			transactionHandle, 
			this,
			(XfsContext)aUnit,
			aUnitInternalName);
		result.setAtomicName(this.getAtomicName());
		result.setUnitRootNode(aUnit);
		// The clone is virtual and must never be persisted.
		result.setPersistable(false);
		if(aUnitInternalName.isEmpty()) result.setName(result.getUnitRootNode().getName());
		else  result.setName(result.getUnitRootNode().getName().pclone().addAllUnchecked(aUnitInternalName));
		return result;
	}

	public void print()
	{
		super.messageOut("XfsDeltaLink: " + this.toString());
		super.print();
		XfsContext vTree = dlGetExistingVirtualTree();
		if (vTree != null)
		{
			vTree.print();
		}
	}

        public IDlModificationState getDlModificationState(TransactionHandle transactionHandle)
        throws NamingException
        {
            PlAttributes[] attrArray= new PlAttributes[3];
            for (int i=0; i<3; i++)
            {
                attrArray[i]= this.modifRoot.getAttributesDL(i);
                if (attrArray[i]!= null)
                  attrArray[i]= attrArray[i].deepClone();
            }
            boolean sortingIsModified=
                (  this.modifRoot.getAttributes(transactionHandle, true).get
                    ("com.sap.portal.pcd.gl.xfs.ModifSortString")
                   != null);
            String sourceUrl;
            RelationAnchor ra= this.dlGetTargetAnchor();
            if (ra != null)
              sourceUrl= ra.getNodeName();
            else
              sourceUrl= null;
            PlAttributes inheritedAttributes = null;
	        XfsContext urot = unitRootOfTarget;
            if (urot != null)
                inheritedAttributes = urot.getAttributes(transactionHandle, true);
            DlModificationState result=
                new DlModificationState(attrArray, sortingIsModified, sourceUrl, inheritedAttributes);



            final java.util.ArrayList deletedEntries = new java.util.ArrayList();
            this.modifRoot.traverseSubtree(
                null,
                new IXfsVisitor()
                {
                    public boolean isPhysical()
                    {
                        return true;
                    }
                    
                    public int evaluate(XfsObject xfsObject, int scope)
                    {
			            if (dlIsExplicitelyDeleted(xfsObject))
			            {
			                deletedEntries.add(dlRemoveLeadingComponents(
			                    xfsObject.unitInternalName,
			                    modifRoot.unitInternalName));
			                return 1;
			            }
			            return 0;
                    }
                },
                2);
		
            result.setDeletedEntries(deletedEntries);

            return result;
        }
    
        public IDlModificationState getDlModificationState(TransactionHandle transactionHandle, PcdName aName)
        throws NamingException
        {
            if (aName.isEmpty())
                return getDlModificationState(transactionHandle);
            IDlModificationState result;
            if (dlIsOneOfMyBones(aName.get(0)))
            {
                XfsObject bone= this.dlGetBone((String) aName.remove(0));
                return ((XfsContext) bone).getDlModificationState(transactionHandle, aName.pclone());
            }
            else if (dlComesFromPlusRoot(transactionHandle, aName) != null)
            {
                return this.plusRoot.getDlModificationState(transactionHandle, aName.pclone());
            }
            else
            {
                // 'aName' belongs to the modification folder
                XfsContext modifChild = null;
                try {
                    modifChild = (XfsContext)this.modifRoot.getExistingChild(transactionHandle, aName.pclone());
                }
                catch (NamingException nx) {}
                PlAttributes[] attrArray= new PlAttributes[3];
                if (modifChild != null)
                {
	                if(dlIsExplicitelyDeleted(modifChild)){
		                throw new XfsNamingException("[XfsDeltaLink] DlModificationState is not available for deleted objects.");
		            }
                    for (int i=0; i<3; i++)
                    {
                        attrArray[i]= modifChild.getAttributesDL(i);
                        if (attrArray[i] != null)
                            attrArray[i] = attrArray[i].deepClone();
                    }
    
                }
                boolean sortingIsModified=
                  (modifChild != null && modifChild.getAttributes(transactionHandle, true).get
                  ("com.sap.portal.pcd.gl.xfs.ModifSortString")
                  != null);
                String sourceUrl;
                RelationAnchor ra= this.dlGetTargetAnchor();
                if (ra != null)
                    sourceUrl= ra.getNodeName();
                else
                    sourceUrl= null;
                // The target's URL is extended by the name to address the object in the target,
                // e.g. target t and name a/b give t/a/b.
                if (aName.size() > 0)
                {
					StringBuffer sb = new StringBuffer(200);
					sb.append(sourceUrl);
					sb.append('/');
					sb.append(aName.toString());
					sourceUrl = sb.toString();
                }
                PlAttributes inheritedAttributes = null;
	            XfsContext urot = unitRootOfTarget;
                if (urot != null)
                    inheritedAttributes = urot.getAttributes(transactionHandle, aName.pclone(), true);

                result=
                    new DlModificationState(
                        attrArray,
                        sortingIsModified, 
                        sourceUrl, inheritedAttributes);
            }
            return result;
        }

	    protected PlObject dlGetPlObjectForCloning(TransactionHandle transactionHandle)
	    {
	        XfsContext vtree;
            try {
                vtree = dlGetVirtualTree(transactionHandle);
            } catch (NamingException ne) {
                vtree=null;
            }
	        if (vtree != null)
	        {
	            return vtree.getPlObject();
	        }
	        else
	        {
	            return this.getPlObject();
	        }
	    }

	    public Date getDateOfLastChange(TransactionHandle transactionHandle)
        	throws NamingException
	    {
	        Date date1= super.getDateOfLastChange(transactionHandle);
            Date date2= this.dlGetDateOfLastChangeFromTarget(transactionHandle, new PcdName());
            // The later of the own and the target's change date counts, since either changes the
            // visible content.
            if (date2 != null && date2.compareTo(date1) > 0)
                return date2;
            else 
                return date1;
	    }
	    
        public Date getDateOfLastChange(TransactionHandle transactionHandle, PcdName aName)
        	throws NamingException
        {
	        if (aName.isEmpty())
	            return this.getDateOfLastChange(transactionHandle);
	        Date date1;
            if (dlIsOneOfMyBones(aName.get(0)))
            {
                XfsObject bone= this.dlGetBone((String) aName.remove(0));
                return ((XfsContext) bone).getDateOfLastChange(transactionHandle, aName.pclone());
            }
            else if (dlComesFromPlusRoot(transactionHandle, aName) != null)
            {
                return this.plusRoot.getDateOfLastChange(transactionHandle, aName.pclone());
            }
            else
            {
                try {
                    XfsContext modifChild = (XfsContext)this.modifRoot.getExistingChild(transactionHandle, aName.pclone());
	                if (modifChild != null)
                        date1= modifChild.getDateOfLastChange(transactionHandle);
	                else
	                    date1= null;
                }
                catch (NamingException nx) 
                {
                    date1= null;
                }
            }
            
            Date date2= this.dlGetDateOfLastChangeFromTarget(transactionHandle, aName.pclone());
            if (date2 != null && (date1 == null || date2.compareTo(date1) > 0))
                return date2;
            else 
                return date1;
	    }
        
	    private Date dlGetDateOfLastChangeFromTarget(TransactionHandle transactionHandle, PcdName aName) 
        	throws NamingException
	    {
	        Date result;
            XfsContext uRoot = this.dlGetUnitRootOfTarget(transactionHandle);
            if (uRoot != null)
                result= uRoot.getDateOfLastChange(transactionHandle, aName.pclone());
            else
                result= null;
	        return result;
	    }
	    
	    /*
	     * This method is checking ancestors of the vtree.
	     * @param name The name, we want to exclude to be the ancestor of this dl
	     */
	    protected boolean hasAncestor(TransactionHandle transactionHandle, PcdName name)
	    	throws NamingException
	    {
	        if(config.useBasicPersObjects()) {
	        	// Personalization delta links are never considered to have ancestors.
	        	if(dlIsPersonalizationDeltaLink()){
	        		return false;
	        	}
	        }
	    	
	    	XfsContext vt = dlGetVirtualTree(transactionHandle);
	        // A delta link whose build is running counts as its own ancestor, which blocks cycles
	        // during the build.
	        return instancesWithGetVirtualTreeIsRunning.contains(this) || 
	        		(vt!=null  && vt.hasAncestor(transactionHandle, name));
	    }
	    

		/**
		 * Bones are deleted before the delta link's own object.
		 */
		protected void deletePlTreeRecursively(TransactionHandle transactionHandle) throws NamingException
		{
			// delete dl in 4 steps:
			// 1. delete plusRoot
			plusRoot.deletePlTreeRecursively(transactionHandle);
			// 2. delete modifRoot
			modifRoot.deletePlTreeRecursively(transactionHandle);
			// 3. delete relation
			if (targetRelation != null) {
				targetRelation.deletePlTreeRecursively(transactionHandle);
			}
			// 4. destroy my plobject
			plObject.destroy(transactionHandle, getUnitPlObject());
		}
	    

	    protected void dlUnregisterFromObservedTarget()
	    {
	    	ILocation loc = XfsObject.config.getXfsNotifRegistrationLocation();
	    	if(trace.levelIsActive(4, loc)){
	    		trace.message(4, loc, "[XfsDeltaLink.dlUnregisterFromObservedTarget()] Called for " + this + ": unregistering from " + unitRootOfTarget);
	    		}
	      	XfsContext target = unitRootOfTarget;
		    if (target != null)
		    {
		        // unregister dl as an observer of the target
		    	target.unregisterXfsObserver(this);
		    }
	    }
	  

	    protected void dlConnectToTargetAndRegisterObserver(TransactionHandle transactionHandle)
	    {
	    	ILocation loc = XfsObject.config.getXfsNotifRegistrationLocation();
	    	if(trace.levelIsActive(4, loc)){
	    		trace.message(4, loc, "[XfsDeltaLink.dlConnectToTargetAndRegisterObserver()] Called for " + this);
	    	}
	    	XfsContext target = unitRootOfTarget;
	    	if(target == null){
	    		synchronized(this){
        	        boolean succeeded = false;
        	        while (!succeeded)
        	        {
        	            succeeded = true;
        	            // Retries until registration succeeds with a current target, or until no
        	            // target resolves.
        	            unitRootOfTarget= this.dlGetUnitRootOfTarget(transactionHandle);
        		        if (unitRootOfTarget != null)
        		        {
        		            try {
                				unitRootOfTarget.registerXfsObserver(this);
                            } catch (ObjectOutdatedException t)
                            {
                                // the target is outdated: retry with the current target
                                succeeded = false;
                            }
        		        }
        	        }
	    		}
	    	}
	    }
	    
	    /***
	     * checks for a personalization delta link, i.e. a delta link with a name of three components
	     * inside the personalization object context
	     */
	    protected boolean dlIsPersonalizationDeltaLink()
	    {
	    	PcdName myName = getName();
	    	// Only names of exactly three components can be personalization delta links.
	    	if(myName.size()==3){
	    		return BasicObjectBase.isPartOfPersonalizationObjectContext(getTreeId(), myName);
	    	}
	    	return false;
	    }
   

}
