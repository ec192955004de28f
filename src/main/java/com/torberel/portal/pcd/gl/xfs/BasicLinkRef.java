/*
 * Represents a link reference as a basic object. It adds only target lookup, which reads the
 * delegated XFS object as an XfsLinkRef and returns the target's node name.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicLinkRef;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

public class BasicLinkRef extends BasicObject implements IBasicLinkRef
{
  protected BasicLinkRef(TransactionHandle aTransactionHandle, XfsObject anXfsUnitRoot, PcdName aUnitInternalName, int treeId) throws NamingException
  {
    super(aTransactionHandle, anXfsUnitRoot, aUnitInternalName, treeId);
  }

  public String getTarget(TransactionHandle transactionHandle) throws NamingException
  {
    return ((XfsLinkRef) getXfsObject(transactionHandle)).getTarget().getNodeName();
  }

}
