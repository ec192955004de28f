/*
 * Extends the JNDI Context with administrative operations on named entries keyed by principal IDs,
 * namely querying, copying and renaming them, along with controls over a personalization cleanup
 * thread and its queue; every method reports failure as a NamingException.
 */
package com.torberel.portal.pcd.gl.pers;

import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

public abstract interface IPersAdmin
  extends Context
{
  public abstract List getPersonalizingPrincipalIds(String name, List principalIds)
    throws NamingException;
  
  public abstract void copy(String name, List principalIds, boolean overwrite)
    throws NamingException;
  
  public abstract void copy(String name, List principalIds, String targetPrincipalId, boolean overwrite)
    throws NamingException;
  
  /**
   * Unlike the other copy overloads, this one lets the source and the target differ in both name
   * and principal ID.
   */
  public abstract void copy(String sourceName, String sourcePrincipalId, String targetName, String targetPrincipalId, boolean overwrite)
    throws NamingException;
  
  public abstract void rename(String oldName, String newName, String principalId, boolean overwrite)
    throws NamingException;
  
  public abstract void suspendPersonalizationCleanupThread(boolean suspend)
    throws NamingException;
  
  public abstract void stopPersonalizationCleanup()
    throws NamingException;
  
  public abstract void cleanupPersonalization()
    throws NamingException;
  
  public abstract long getNumOfObjectsInPersonalizationCleanupQueue()
    throws NamingException;
}
