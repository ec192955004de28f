/*
 * Builds the JNDI root context for personalization. It takes the user root from BasicFactory, a
 * principal resolved from a null user object, and the current transaction handle. These go into a
 * PcdPersContext with an empty PcdName, which PcdPersRootContext wraps with the caller's
 * environment.
 */
package com.torberel.portal.pcd.gl.pers;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class PcdPersInitialContextFactory implements InitialContextFactory {
  public Context getInitialContext(Hashtable environment) throws NamingException {
    Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getAccessLocation(), "Pcd personalization root context requested");

    IBasicContext basicCtx = BasicFactory.getInstance().getUserRoot();
    IPortalPrincipal principal = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null);
    TransactionHandle transactionHandle =
      TransactionHandleFactory.getInstance().getTransactionHandle();
    // The user root is passed as both context arguments, and the name starts empty, so lookups
    // begin at the root.
    PcdPersContext persCtx =
      new PcdPersContext(
        transactionHandle,
        basicCtx,
        basicCtx,
        principal,
        new PcdName(),
        null);
    return new PcdPersRootContext(persCtx, environment);
  }

  /**
   * Reads Context.SECURITY_PRINCIPAL and asks the principal factory for its user name.
   */
  private String getUserName(Hashtable environment) {
    Object umObject = environment.get (Context.SECURITY_PRINCIPAL);
    // a plain string principal is not treated as a user object
    if (umObject instanceof String) umObject = null;
    // Returns null when the principal is absent or a String, or when the factory throws
    // NamingException.
    if (umObject != null) {
      try {
        return Pcd.getInstance().getPrincipalFactory().getUserName(umObject);
      } catch(NamingException e) {
        return null;
      }
    }
    else return null;
  }
}
