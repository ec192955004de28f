package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicLinkRef;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class BasicPersLinkRef extends BasicPersObject implements IBasicLinkRef
{
	public BasicPersLinkRef(TransactionHandle handle, XfsObject anXfsUnitRoot, PcdName unitRootName) throws NamingException
	{
    super(handle, anXfsUnitRoot, unitRootName);
	}

	/**
	 * Accesses the underlying personalization Deltalink and looks up this link reference
	 * there to retrieve its target.
	 * @return the node name of the link reference's target
	 * @throws NamingException if no target could be found for the link reference
	 */

  public String getTarget(TransactionHandle handle) throws NamingException
  {
    XfsDeltaLink xfsPersDeltaLink;
    BasicPersObjectState theObjectState;
		// The Deltalink and the object state are taken under one lock so that they match each
		// other.
		synchronized (this)
		{
      // retrieve the persDl Deltalink and the object state together
      xfsPersDeltaLink = getXfsPersDeltaLink(handle);
      theObjectState = getObjectState(handle, xfsPersDeltaLink);
		}
		PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
    XfsObject foundXfsObject = null;
    // Link references among the Deltalink modifications are looked up in the Deltalink; all others
    // are resolved without those modifications.
    if (theObjectState.belongsToDlBone())
		{
			// the link reference belongs to the Deltalink modifications
      foundXfsObject =  xfsPersDeltaLink.getExistingChild(handle, nameRelativeToPersDl.pclone());
		}
		else
		{
      foundXfsObject = getExistingXfsChildWithoutDlModifications(handle, xfsPersDeltaLink, nameRelativeToPersDl, theObjectState);
		}
    if (foundXfsObject == null)
    {
      throw new NameNotFoundException("[BasicPersLinkRef] Object not found in personalization Delta-Link: " + getName());
    }
		// Throws ClassCastException if the object found is not an XfsLinkRef.
		return ((XfsLinkRef) foundXfsObject).getTarget().getNodeName();
  }

}
