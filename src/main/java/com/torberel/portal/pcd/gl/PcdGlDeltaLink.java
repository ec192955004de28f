package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * A delta link as callers see it: a context whose attributes and children come from its target,
 * overlaid by its own changes.
 */
public class PcdGlDeltaLink extends PcdGlContext implements IDeltaLink {

  protected PcdGlDeltaLink(PcdPersDeltaLink persDeltaLink, Hashtable env) {
    super(persDeltaLink, env);
  }

  @Override
  protected Object getNewContextInstance(PcdPersContext personalizationContext, Hashtable env) {
    return PcdGlObjectFactory.getInstance().getNewGlContext(personalizationContext, env);
  }

  /**
   * The target, or null when it cannot be read.
   */
  public Name getTarget() {
    TransactionHandle transactionHandle = null;
    // If no transaction handle can be obtained, the exception is dropped and the read runs with a
    // null handle.
    try {
      transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    } catch (NamingException e) {
    }
    return ((PcdPersDeltaLink) persObject).getTarget(transactionHandle);
  }

  public String getTargetAsString() {
    Name target = getTarget();
    // A null target yields null rather than the string form of null.
    return target == null ? null : target.toString();
  }

  /**
   * Points the delta link to another target, keeping its own changes when keepDelta is set.
   * Like the setters of PcdGlRelation it returns null when the change fails.
   */
  public Name setTarget(Name target, boolean keepDelta) {
    try {
      // The permission check comes first, so a denied call never opens a transaction.
      if (!hasPermission("Pcd.WriteAttributes")) {
        throw new PermissionControlException("Access denied", getNameInNamespace());
      }
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      ensureEditingAllowed(transactionHandle);
      TransactionHandleWrapper handleWrapper = null;
      try {
        // Only a transaction started here is committed, rolled back and left; a handle the caller
        // already holds is left for the caller to finish.
        if (transactionHandle == null) {
          handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
          transactionHandle = handleWrapper.getHandle();
          addTransactionParameters(transactionHandle);
        }
        Name result;
        try {
          result = ((PcdPersDeltaLink) persObject).setTarget(transactionHandle, target, keepDelta);
        } catch (NamingException e) {
          if (handleWrapper != null) {
            handleWrapper.rollback();
          }
          // Rethrown so that the outer catch turns it into the null result.
          throw e;
        }
        if (handleWrapper != null) {
          handleWrapper.commit();
        }
        return result;
      } finally {
        if (handleWrapper != null) {
          handleWrapper.leave();
        }
      }
    } catch (NamingException e) {
      return null;
    }
  }
}
