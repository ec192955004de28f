/*
 * Builds the UCD context of the user named by the SECURITY_PRINCIPAL entry of the environment.
 * getInitialContext takes the UCD root from BasicFactory, encodes the user's UM id into a child
 * name and looks that child up; if the lookup fails, createUserContext makes it under a per-user
 * lock, retrying when the lock is busy and rechecking whether another request created the context
 * meanwhile. The user's context then serves as both transaction root and original root of a
 * personalization context, which the glue object factory wraps in a UCD context.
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

/**
 * Creates the UCD context of the user given in the environment.
 */
public class UcdInitialContextFactory implements InitialContextFactory {
	
    //The number of attempts to obtain the UCD lock
    private final static int NUMBER_OF_RETRIES = 5;   

	/**
	 * @param environment must contain the user principal
	 * 
	 * @return the UCD context of the user
	 */
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		   
		//create the initial context 
    	Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getUcdLocation(),
			"Ucd initial context requested!");
		   
    	//Check if we have a principal 
		if (!environment.containsKey(Context.SECURITY_PRINCIPAL)) {
            // Only the key's presence is checked, and a missing key fails with an unchecked
            // exception rather than a NamingException.
            throw new IllegalArgumentException("User principal was not provided in ucd access.");
		}

		//Get ucd glue layer root directly through BasicFactory
        
        IBasicContext allPrincipalContext = BasicFactory.getInstance().getUcdRoot();
		
		
        
		//Resolve the principal of the user
		IPortalPrincipal principal = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(environment.get(Context.SECURITY_PRINCIPAL)); 
		
		//May be it already exists  
		//If not - create a new context under ucd root for this user 
		
		String principalId = PcdPersObjectFactory.encodePrincipalId(principal.getUmId());
		IBasicContext principalContext = null;
		
        try{
        	// Any NamingException from this lookup, not only a missing name, leads to the creation
        	// path below.
        	principalContext = (IBasicContext)allPrincipalContext.lookup(null,principalId);
		}
		catch(NamingException e){
            principalContext = createUserContext(allPrincipalContext,principal,principalId);
		}
        
		
		
		//Create a UcdPersContext with the user context as the transaction root.
		//Create the pers context  
		IPortalPrincipal personalizationPrincipal = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null);
                
		// No transaction handle is passed, and the personalization principal is resolved from a
		// null UM object, not from the user's principal.
		PcdPersContext	persContext = PcdPersObjectFactory.getInstance().createPcdPersContext(
							null,
							principalContext,
							principalContext,
							personalizationPrincipal,
							new PcdName(),
							null,
							3);
				
		//return the UcdContext that wraps the UcdPersContext 
		return PcdGlObjectFactory.getInstance().getNewUcdContext(persContext,environment);
		
	}

    /**
     * Each loop pass tries to take the lock and stops once it succeeds; on a LockingException it
     * counts down, waits one second and looks the context up again, stopping if another request
     * has created it by then. The lookup after the loop decides the outcome: if the context is
     * found it is returned, whether or not the lock was taken; if it is missing and the lock is
     * held, it is created in a transaction. Example: five busy attempts with the context still
     * absent leave the lock null, which ends in a RuntimeException.
     */
    private IBasicContext createUserContext(IBasicContext allPrincipalContext, IPortalPrincipal principal, String principalId) throws NamingException{
        ILock ucdLock = null; 
        IBasicContext principalContext = null;
        int retry = NUMBER_OF_RETRIES;
        try{
            while(retry > 0){
                try{
                    // The encoded principal id is passed as the lock's session id and is used
                    // again when the lock is released.
                    ucdLock = createLock(principal.getUmId(), principalId, "UCD lock");
                    break;
                }
                catch(LockingException e){
                    retry--;
                    try{
                    // An interrupt during the wait skips the recheck and moves on to the next
                    // attempt.
                    Thread.currentThread().sleep(1000);
                    principalContext = (IBasicContext)allPrincipalContext.lookup(null,principalId);
                    //created meanwhile by another request
                    break;
                    }
                    catch(InterruptedException ie){
                        //ignore
                    }
                    catch(NameNotFoundException ne){
                        //ignore;
                    }
                }
            }
            
            //The context should exist now.
            principalContext = (IBasicContext)allPrincipalContext.lookup(null,principalId);

         }
         catch(NameNotFoundException e){//the context does not exist yet
                            
                // Holding the lock means this request is the one that creates the user's context.
                if(ucdLock != null){
                    // If creation throws, commit is skipped, but the finally block still leaves
                    // the transaction handle.
                    TransactionHandleWrapper handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(principal.getUmId());
                    try{       
                        PlAttributes userAttributes = new PlAttributes();
                        userAttributes.putAll(getAttributesForPrincipalRoot(principal.getUmId()));
                        principalContext = allPrincipalContext.createBasicSubcontext(handleWrapper.getHandle(), principalId, userAttributes, "com.sap.portal.pcd.gl.GlContext", Integer.MAX_VALUE);
                        handleWrapper.commit();
                    }
                    finally{
                        if(handleWrapper != null){
                            handleWrapper.leave();
                        }
                    }
                }
                else{
                    // Reached when every attempt found the lock busy and the context still does
                    // not exist.
                    throw new RuntimeException("UcdInitialContextFactory.createUserContext(). Can not get lock to create user context:"+principal.getUmId());
                }
         }      
         finally{
            // Runs on every path and does nothing when the lock was never obtained.
            releaseLock(ucdLock, principal.getUmId(), principalId);
         } 
         
         return principalContext;       
    }    

    /**
     * Despite the parameter name, callers pass the raw UM id here, not the encoded principal id.
     */
    private PlAttributes getAttributesForPrincipalRoot(String principalId) {
        PlAttributes userAttributes = new PlAttributes();
        PlAttribute userNameAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(PcdPersObjectFactory.PERSONALIZATION_USER_NAME,
                                                                                                        PcdAttributeValueType.STRING,
                                                                                                        true,
                                                                                                        principalId);
        userAttributes.put(userNameAttribute);    
        return userAttributes;
    }    

    private ILock createLock(String userId, String sessionId, String lockDescr) throws LockingException, NamingException {
        // The lock is keyed per user, so concurrent requests for the same user compete for it
        // while requests for different users do not.
        ILockHandle ucdLockHandle = PcdObjectFactory.getInstance().getLockHandle("ucd:"+userId);
        return ucdLockHandle.create(userId, sessionId, lockDescr);
    }

    
    private void releaseLock(ILock ucdLock, String userId, String sessionId) {
        if(ucdLock != null){
            try{
                ucdLock.release(userId, sessionId);
            }
            catch(LockingException e){
                // A failed release is only traced at level 2 and not rethrown, so the caller still
                // gets its context.
                Pcd.getInstance().getTrace().message(2,
                                                    GlConfiguration.getInstance().getUcdLocation(),
                                                    "Fail to release lock for user "+ userId + " and session "+sessionId, e);
            }
        }
    }
    
}
