package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicObject;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

/**
 * Base of the basic objects: holds a read-only copy of the unit-internal name and delegates
 * operations to the XFS object inside its unit.
 */
public abstract class BasicObject extends BasicObjectBase implements IBasicObject, IObservable, IBasicObserver
{
  protected int treeId;

  /**
   * Constructor.
   * anXfsUnitRoot is passed here for prepopulating this object.
   */
  public BasicObject(TransactionHandle handle, XfsObject anXfsUnitRoot, PcdName aUnitInternalName, int treeId) throws NamingException
  {
    // prepare Cloneable attributes:
    if (aUnitInternalName != null)
    {
      // Copied and made read-only so that later changes by the caller cannot change this object's
      // identity.
      unitInternalName = aUnitInternalName.pclone().setReadOnly();
    }
    else
    {
      unitInternalName = null;
    }
    // determine the correct XFS Object to delegate operations to
    xfsObject = getMyXfsObjectFromUnit(handle, anXfsUnitRoot, aUnitInternalName);
    // register for notifications with the unit root:
    boolean xfsObjectIsInvalid;
    // Registration and the validity check happen under one lock, so an invalidation cannot slip in
    // between them unseen.
    synchronized (anXfsUnitRoot)
    {
      anXfsUnitRoot.registerBasicObserver(this);
      // once registered, we can inspect the unit root's validity state
      xfsObjectIsInvalid = anXfsUnitRoot.isInvalid();
    }
    this.treeId = treeId;
    // a refresh of the local state of the new object
    // is only necessary if anXfsUnitRoot is invalid
    if (xfsObjectIsInvalid)
    {
      // Because the object was registered first, it can only have missed a refresh when the root
      // was already invalid.
      checkConnectionToXfsObject(handle, false);
    }

  }

	/**
	 * Retrieves my own XfsObject from my XfsUnitRoot.
	 */
	protected final XfsObject getMyXfsObjectFromUnit(TransactionHandle handle, XfsObject anXfsUnitRoot, PcdName aUnitInternalName) throws NamingException
	{
		XfsObject result;
		// A null or empty internal name both mean that this object is the unit root itself.
		if (aUnitInternalName != null && !aUnitInternalName.isEmpty())
		{  // not the root
			result = ((XfsContext)anXfsUnitRoot).getUnitInternalChild(handle, aUnitInternalName.pclone());
		}
		else
		{
			result = anXfsUnitRoot;
		}
		return result;
	}

  /**
   * returns one of the BasicTypes defined at the interface IBasicObject
   * according to this object's basic type.
   */
  public int getBasicType()
    {
    // DeltaLink is tested before Context, presumably because BasicDeltaLink extends BasicContext;
    // reversing the order would report a delta link as 1.
    if (this instanceof BasicDeltaLink)
      return 3;
    if (this instanceof BasicRelation)
      return 2;
    if (this instanceof BasicContext)
      return 1;
    if (this instanceof BasicLinkRef)
      return 4;

    throw new IllegalStateException("No BasicType defined for class " + getClass().toString());
  }

	public int getTreeId()
	{
		return treeId;
	}

	public final PcdName getName()
  {
    if (xfsObject != null)
    {
      return xfsObject.getName();
    }
    else
    {
      // Without an XFS object, the name is built from the unit root name plus the internal name,
      // e.g. root a/b with internal c/d gives a/b/c/d.
      if (unitInternalName == null)
      {
        return unitRootName;
      }
      else
      {
        return unitRootName.pclone().addAllUnchecked(unitInternalName).setReadOnly();
      }
    }
  }

  public IPcdAttributes getAttributes(TransactionHandle handle, boolean inclSystem) throws NamingException
  {
    PlAttributes plAttributes = getXfsObject(handle).getAttributes(handle, inclSystem);
    if (plAttributes == null)
    {
      plAttributes = new PlAttributes();
    }
    else if (!inclSystem)
    {
      int dlState;
      XfsObject xo = getXfsObject(handle);
      // A context reads its delta link state through its own empty relative name; if that fails
      // the state is reported as 0.
      if ( xo instanceof XfsContext )
      {
        try
        {
          XfsContext xc = (XfsContext) getXfsObject(handle);
          dlState = xc.getDeltaLinkState(handle,PcdName.getAnInstance());
        }
        catch (NamingException e)
        {
          dlState = 0;
        }
      }
      else
      {
        dlState = getXfsObject(handle).getDeltaLinkState();
      }
      plAttributes.put(PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.gl.DeltaLinkState", PcdAttributeValueType.INTEGER, true,
        XfsObject.xfsFactory.getPlFactory().getInteger(dlState)));
      // The two sort-string attributes are kept out of the non-system view.
      plAttributes.remove("com.sap.portal.pcd.gl.xfs.SortString");
      plAttributes.remove("com.sap.portal.pcd.gl.xfs.ModifSortString");
    }
    return plAttributes;
  }

  public IPcdAttributes getAttributes(TransactionHandle handle, String[] attrIds) throws NamingException
  {
    PlAttributes plAttributes = (PlAttributes) getAttributes(handle, true);
    PlAttributes result = new PlAttributes();
    for (int i = 0; i < attrIds.length; i++)
    {
      if ("com.sap.portal.pcd.gl.DeltaLinkState".equals(attrIds[i]))
      {
        result.put(PlFactory.getInstance().getAttributeFactory().
          createPlAttribute("com.sap.portal.pcd.gl.DeltaLinkState", PcdAttributeValueType.INTEGER, true,
          XfsObject.xfsFactory.getPlFactory().getInteger(getXfsObject(handle).getDeltaLinkState())));
      }
      else
      {
        IPcdAttribute plAttribute = (IPcdAttribute) plAttributes.get(attrIds[i]);
        if (plAttribute != null)
        {
          result.put((IPcdAttribute) plAttribute.clone());
        }
      }
    }
    return result;
  }

  public void modifyAttributes(TransactionHandle handle, ModificationItem[] itemArray) throws NamingException
  {
    // before passing this array to the xfs object, we must make sure
    // no atomic add or atomic replace ops will be performed:
    ModificationItem[] condensedMods = getCleansedModificationItems(itemArray);
    XfsObject xfsUnitRoot = getXfsUnitRootCloned(handle);
    // The internal-name path is taken only when the root really is a unit root and the name is
    // non-empty; otherwise the root itself is changed.
    if (xfsUnitRoot.isRootOfUnit() && (unitInternalName != null && !unitInternalName.isEmpty()))
    {
			// part of a unit: pass the unit-internal name to XFS
      ((XfsContext) xfsUnitRoot).modifyAttributes(handle, getUnitInternalName(), condensedMods, true);
    }
    else
    {
			// modify the unit root directly
      xfsUnitRoot.modifyAttributes(handle, condensedMods, true);
    }
  }

  /**
   * Checks that the underlying XFS object (the unit root, or its child when the internal name
   * is set) still exists and still maps to this object's basic type.
   */
  protected final boolean ensureExistenceAndTypeConsistency(TransactionHandle handle, XfsObject aNewXfsUnitRoot) throws NamingException
  {
    byte newXfsType;
    if (unitInternalName != null)
    {
      newXfsType = ((XfsContext) aNewXfsUnitRoot).getXfsType(handle, unitInternalName.pclone());
    }
    else
    {
      newXfsType = aNewXfsUnitRoot.getXfsType();
    }
    // -1: the object does not exist
    if (newXfsType == XfsObject.XFS_TYPE_NOT_EXISTING)
    {
      return false;
    }
    int newBasicType = getBasicTypeForXfsObject(handle, newXfsType, aNewXfsUnitRoot, getUnitInternalName());
    return getBasicType() == newBasicType;
  }

  /** BasicObjects always delegate all kinds of non-Base operations to the Xfs Layer.
   */
  protected final XfsObject getXfsObject(TransactionHandle handle) throws NamingException
  {
    return getXfsObjectForDelegation(handle);
  }

  protected void refreshLocalState(TransactionHandle handle) throws NamingException
  {
    // Nothing to do here.
  }

  /**
   * Creates a newInstance of one of the BasicObjects according to the given basic type.
   * The param basicType has to be one of the values defined for this purpose at the interface
   * IBasicObject, otherwise, an IllegalArgumentException is thrown.
   */
  protected static BasicObject newInstance(int basicType, TransactionHandle transactionHandle, XfsObject anXfsUnitRoot, PcdName unitInternalName, int treeId) throws NamingException
  {
    // The numbers mirror getBasicType: 1 context, 2 relation, 3 delta link, 4 link reference.
    switch (basicType)
    {
      case 1:
        return new BasicContext(transactionHandle, anXfsUnitRoot, unitInternalName, treeId);
      case 4:
        return new BasicLinkRef(transactionHandle, anXfsUnitRoot, unitInternalName, treeId);
      case 3:
        return new BasicDeltaLink(transactionHandle, anXfsUnitRoot, unitInternalName, treeId);
      case 2:
        return new BasicRelation(transactionHandle, anXfsUnitRoot, unitInternalName, treeId);
      default:
        throw new IllegalArgumentException("Invalid basic type: " + basicType + " - cannot construct a basic object.");
    }
  }

}
