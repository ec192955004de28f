/*
 * Builds a JNDI context over the per-user area of the UCD root for the principal passed as
 * Context.SECURITY_PRINCIPAL. getInitialContext looks up the child named by the encoded user id,
 * and if that lookup throws, createUserContext takes a named lock, creates the child in a
 * transaction and releases the lock. The found or created context is wrapped in a personalization
 * context together with the principal returned for a null user object, and the wrapper is handed
 * to PcdGlObjectFactory. Lock names come from the user id, so concurrent first requests for one
 * user contend on a single lock.
 */
package com.torberel.portal.pcd.gl.ucd;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.ILock;
import com.torberel.portal.pcd.gl.ILockHandle;
import com.torberel.portal.pcd.gl.LockingException;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdGlObjectFactory;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class UcdInitialContextFactory implements InitialContextFactory {
   
  /**
   * Attempts to take the creation lock; each failed attempt sleeps one second, so a caller that
   * never gets the lock sleeps about five seconds before the final lookup.
   */
  private static final int NUMBER_OF_RETRIES = 5;
  
  public Context getInitialContext(Hashtable<?,?> env) throws NamingException {     
    
    // create the proper personalization context and its wrapper
    Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getUcdLocation(),
        "Ucd initial context requested!");
    
    // validate enviroment parameters
    if (!env.containsKey(Context.SECURITY_PRINCIPAL)) {
      // Without a principal no per-user child name can be derived, so the request fails with an
      // unchecked exception before any lookup.
      throw new IllegalArgumentException("User principal was not provided in ucd access.");
    }
    
    // create or find the requested context 
    IBasicContext allPrincipalContext = BasicFactory.getInstance().getUcdRoot();    
    // find the principal for context
    IPortalPrincipal principalForContext = 
      Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(env.get(Context.SECURITY_PRINCIPAL));
    // encode the user id
    String encodedPrincipalId = PcdPersObjectFactory.encodePrincipalId(principalForContext.getUmId());

    // lookup the context that would be called by its principal ID
    IBasicContext principalContext = null;
    try {
      // Any NamingException, not only a missing name, sends the request down the creation path.
      principalContext = (IBasicContext)allPrincipalContext.lookup(null, encodedPrincipalId);
    } catch (NamingException ne) {
      // execute the creation of the context
      principalContext = createUserContext(allPrincipalContext, principalForContext, encodedPrincipalId);
    } 
    // create the context wrapper
    // get the principal for personalization
    IPortalPrincipal personalizationPrincipal = 
      Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null);
    // The user's context is passed as both final and child context with an empty child name, so
    // the wrapper is positioned at the user root itself.
    PcdPersContext ucdPersContext = 
     PcdPersObjectFactory.getInstance().createPcdPersContext(null,                 // entry handle
                                                             principalContext,     // final context
                                                             principalContext,     // child context
                                                             personalizationPrincipal,    // per. principal
                                                             new PcdName(),        // child name
                                                             null,                 // node def
                                                             3);   
    return PcdGlObjectFactory.getInstance().getNewUcdContext(ucdPersContext, env);
  }

  private IBasicContext createUserContext(IBasicContext allPrincipalContext, 
      IPortalPrincipal principal, String encodedPrincipalId) throws NamingException {
    ILock ucdLock = null;
    IBasicContext principalContext = null;
    int retry = NUMBER_OF_RETRIES;
    try  {
      // The loop ends on the first lock taken, or when a sleeping attempt finds the context
      // already created elsewhere; an interrupted sleep or a still-missing name just uses up one
      // retry.
      while (retry > 0) {
        try {
          ucdLock = createLock(principal.getUmId(), encodedPrincipalId, "UCD lock");
          break;
        }
        catch (LockingException e) {
          // the lock is held elsewhere; wait and check whether the
          // context was created in the meantime
          --retry;
          try {
            Thread.sleep(1000);
            // if this thread slept until now the context for
            // this subject exists
            principalContext = (IBasicContext)allPrincipalContext.lookup(null, encodedPrincipalId);
            break;
          } catch (InterruptedException i9) {
            // do nothing
          } catch (NameNotFoundException nf9) {
            // do nothing
          }           
        }
      }
      // final lookup; the context may already exist
      principalContext = (IBasicContext)allPrincipalContext.lookup(null, encodedPrincipalId);
      // The final lookup runs even when the lock was taken, so a context created between the first
      // lookup and locking is reused rather than created twice; NameNotFoundException from it
      // moves control to the creation branch.
      return principalContext;
    } catch (NameNotFoundException nf) {
      // Creation happens only while holding the lock; if all five attempts failed to lock and the
      // context still does not exist, the request fails.
      if (ucdLock != null) {
          // The transaction handle is obtained per user id and must be left in every case, which
          // the finally below ensures.
          TransactionHandleWrapper handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(principal.getUmId());
          try {
            // create the context For the principal root
            PlAttributes userAttributes = new PlAttributes();
            userAttributes.putAll(getAttributesForPrincipalRoot(principal.getUmId()));
            // The new child carries a single attribute holding the user id as its personalization
            // user name.
            principalContext = allPrincipalContext.createBasicSubcontext(handleWrapper.getHandle(), 
                             encodedPrincipalId, userAttributes,
                     "com.sap.portal.pcd.gl.GlContext",
                     Integer.MAX_VALUE);
            // If createBasicSubcontext throws, commit is skipped and the finally only leaves the
            // handle.
            handleWrapper.commit();
          } finally {
            if (handleWrapper != null) {
              handleWrapper.leave();
            }              
          }
        return principalContext;
      } else {
        throw new RuntimeException(
          "UcdInitialContextFactory.createUserContext(). Can not get lock to create user context:" + principal.getUmId());
      }
    }finally {
      // Runs on every exit, including exception paths, so a lock taken in the loop is always given
      // back; a null lock is ignored.
      releaseLock(ucdLock, principal.getUmId(), encodedPrincipalId);                
    }
  }
  
  /**
   * Returns a fresh set holding one string attribute whose value is the plain, unencoded user id.
   */
  private PlAttributes getAttributesForPrincipalRoot(String principalId) {
    PlAttributes userAttributes = new PlAttributes();
    PlAttribute userNameAttribute = 
      PlFactory.getInstance().getAttributeFactory().createPlAttribute(
          PcdPersObjectFactory.PERSONALIZATION_USER_NAME, 
              PcdAttributeValueType.STRING, 
              true , 
              principalId);
    userAttributes.put(userNameAttribute);
    return userAttributes;
  }

  /**
   * The lock name is "ucd:" plus the trimmed user id with spaces turned into underscores, e.g. "
   * a b " gives "ucd:a_b"; the encoded principal id is passed where a session id is expected.
   */
  private ILock createLock(String userId, String sessionId, String description) throws LockingException, NamingException {
    // the oid for the lock of service is the name of the ucd
    String nameInNamespace = "ucd:" + userId.trim();
    nameInNamespace = nameInNamespace.replace(" ", "_");
    ILockHandle lockHandle = PcdObjectFactory.getInstance().getLockHandle(nameInNamespace);
 
    return lockHandle.create(userId, sessionId, description);
  }
  
  /**
   * Release failures are only traced at level 2, so they never replace the caller's result or
   * pending exception.
   */
  private void releaseLock(ILock lock, String userId, String sessionId){
    if (lock != null) {
      try {
        // release the lock
        lock.release(userId, sessionId);
      } catch (LockingException le2) {
        Pcd.getInstance().getTrace().message(2, 
          GlConfiguration.getInstance().getUcdLocation(), 
          "Fail to release lock for user " + userId + " and session " + sessionId, le2);
      }
    }
  }  
}
