/*
 * Exposes a persistent relation's source and target through a context object, passing reads and
 * writes to the wrapped relation. Each setter checks write permission and then checks that editing
 * is allowed. It then uses the thread's current transaction handle, or opens its own when none
 * exists. It rolls back its own transaction on a naming failure and commits it on success. Getters
 * read with whatever handle is current, possibly null. Naming failures in all four methods are
 * swallowed and reported as a null return.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * 
 * Title: PcdGlRelation
 * 
 * Description: Relation implementation
 *  
 */
public class PcdGlRelation extends PcdGlContext implements IRelation {

  /**
   * constructor
   * 
   * @param newPersRelation the relation object
   * @param env the environment
   */
  protected PcdGlRelation(PcdPersRelation newPersRelation, Hashtable env) {
    super(newPersRelation, env);
  }

  /**
   * Set source for relation.
   * 
   * @param source source Name
   * 
   * @return new source name
   */
  public final Name setSource(Name source) {
    try {

      if (this.persObject!=null) {
        // The permission check comes before any transaction is looked up or opened, so a denied
        // call leaves no transaction behind.
        if (!hasPermission("Pcd.WriteAttributes")) throw new PermissionControlException("Access denied",getNameInNamespace());
        
        TransactionHandle transactionHandle=TransactionHandleFactory.getInstance().getTransactionHandle();
        // This check is applied to the caller's existing handle, which is still null at this point
        // when no transaction is active.
        ensureEditingAllowed(transactionHandle);
        TransactionHandleWrapper handleWrapper = null;
        try {
          // A non-null handleWrapper marks a transaction owned by this method. Commit, rollback
          // and leave only touch that one, and an outer caller's transaction is left for the
          // caller to finish.
          if (transactionHandle==null)
          {
            handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
            transactionHandle=handleWrapper.getHandle();
            
            // add transaction parameters that we want to have passed through during the
            // transaction
            addTransactionParameters(transactionHandle);
          }
          
          try {
            ((PcdPersRelation)this.persObject).setSource(transactionHandle, new RelationAnchor(source.toString(),1));
          } catch(NamingException e) {
            // The rollback happens before the rethrow, so the outer catch only turns the failure
            // into a null return after the change is undone.
            if (handleWrapper != null)
              handleWrapper.rollback();
            throw e;
          }    
          if (handleWrapper != null)
            handleWrapper.commit();
        } finally {
          // Leave runs after commit or rollback on every path, including exceptions other than
          // NamingException.
          if (handleWrapper != null)
            handleWrapper.leave();
        }
      }
      // The argument is returned unchanged, even when persObject is null and nothing was stored.
      return source;
    } catch(NamingException e) {
    }
    // Reached only after a caught NamingException, so callers cannot tell a failed write from a
    // null argument result.
    return null;
  }

  /**
   * Set target for relation.
   * 
   * @param target target name
   * 
   * @return new target name
   */
  public final Name setTarget(Name target) {
    try {
      // Same permission, transaction, rollback and commit sequence as setSource, applied to the
      // target anchor.
      if (this.persObject!=null) {
        if (!hasPermission("Pcd.WriteAttributes")) throw new PermissionControlException("Access denied",getNameInNamespace());

        TransactionHandle transactionHandle=TransactionHandleFactory.getInstance().getTransactionHandle();
        ensureEditingAllowed(transactionHandle);
        TransactionHandleWrapper handleWrapper = null;
        try {
          if (transactionHandle==null)
          {
            handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
            transactionHandle=handleWrapper.getHandle();
            
            // add transaction parameters that we want to have passed through during the
            // transaction
            addTransactionParameters(transactionHandle);
          }
          
          try {
            ((PcdPersRelation)this.persObject).setTarget(transactionHandle, new RelationAnchor(target.toString(),1));
          } catch (NamingException e) {
            if (handleWrapper != null)
              handleWrapper.rollback();
            throw e;
          }    
          if (handleWrapper != null)
            handleWrapper.commit();
        } finally {
          if (handleWrapper != null)
            handleWrapper.leave();
        }
      }
      return target;
    } catch(NamingException e) {
    }
    return null;
  }

  /**
   * Get source from relation
   * 
   * @return source name
   */
  public Name getSource() {
    TransactionHandle transactionHandle=null;
    try {
      // A failure here is ignored and the read below proceeds with a null handle.
      transactionHandle=TransactionHandleFactory.getInstance().getTransactionHandle();
    }  catch (NamingException e1) {
    }

    try {
      return ((PcdPersRelation)this.persObject).getSource(transactionHandle);
    }  catch (NamingException e1) {
    }
    // Null signals that the persistent read threw a NamingException.
    return null;
  }

  /**
   * Get target from relation
   * 
   * @return target name
   */
  public Name getTarget() {
    TransactionHandle transactionHandle=null;
    try {
      transactionHandle=TransactionHandleFactory.getInstance().getTransactionHandle();
    }  catch (NamingException e1) {
    }

    try {
      // Uses the same null-handle fallback as getSource, and returns null on a read failure.
      return ((PcdPersRelation)this.persObject).getTarget(transactionHandle);
    }  catch (NamingException e1) {
    }
    return null;
  }

}
