package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicDeltaLink;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

/**
 * A personalization delta link whose target is read and written through the enclosing
 * personalization Deltalink.
 */
public class BasicPersDeltaLink extends BasicPersContext implements IBasicDeltaLink
{
	public BasicPersDeltaLink(TransactionHandle handle, XfsObject anXfsUnitRoot, PcdName unitRootName) throws NamingException
	{
		super(handle, anXfsUnitRoot, unitRootName);
	}

	/**
	 * Accesses the underlying personalization Deltalink bone's target and delegates to that object
	 * @return the target of the relation.
	 * @exception NamingException if for any reason the target of the delta link cannot be obtained
	 */
  public RelationAnchor getTarget(TransactionHandle handle) throws NamingException
  {
		// Retrieve my name relative to the personalization Deltalink. Note that
		// this call will throw an XfsNamingException if this object is not
		// inside the personalization Deltalink tree which should be impossible in the case of
		// a BasicPerContext!
	  PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
		// Now, access the persDl Deltalink. If that Deltalink isn't there, this method
		// will throw a NamingException which we simply pass through.
    XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLink(handle);
		return xfsPersDeltaLink.getDeltalinkTarget(nameRelativeToPersDl);
  }

	/**
	 * Accesses the underlying personalization Deltalink bone and delegates to that object.
	 * @param targetAnchor the target anchor to set
	 * @exception NamingException if for any reason the target of the delta link cannot be set
	 */
  public void setTarget(TransactionHandle handle, RelationAnchor targetAnchor, boolean dlTargetIsPersonalizedObject) throws NamingException
  {
    // Retrieve my name relative to the personalization Deltalink. Note that
    // this call will throw an XfsNamingException if this object is not
    // inside the personalization Deltalink tree which should be impossible in the case of
    // a BasicPerContext!
    PcdName nameRelativeToPersDl = getNameRelativeToPersDl();
		// Now, access the persDl Deltalink for modification.
    XfsDeltaLink xfsPersDeltaLink = getXfsPersDeltaLinkForModification(handle);
		// An empty relative name means this object is the personalization Deltalink itself, so its
		// target is set directly.
		if (nameRelativeToPersDl.isEmpty())
		{
			xfsPersDeltaLink.dlSetTarget(handle, targetAnchor, dlTargetIsPersonalizedObject, true);
		}
		else
		{
			XfsContext plusRoot = (XfsContext) xfsPersDeltaLink.dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
			// Remove the "Plus" bone's name from the name relative to persDL of this object,
			// since the name passed on is relative to the "Plus" bone.
      if (nameRelativeToPersDl.get(0).equals("com.sap.portal.pcd.gl.xfs.dl.Plus"))
			{
        nameRelativeToPersDl.remove(0);
        plusRoot.setDeltalinkTarget(handle, nameRelativeToPersDl.pclone(), targetAnchor, dlTargetIsPersonalizedObject, true);
			}
			else
			{
				plusRoot.setDeltalinkTarget(handle, nameRelativeToPersDl.pclone(), targetAnchor, dlTargetIsPersonalizedObject, true);
			}
		}
  }

}
