/*
 * Administrative operations on the PCD, gathered in one interface. It covers dropping one object
 * from the cache, either locally or cluster-wide, or releasing the whole cache; reading
 * configuration as a list or as Properties; finding, removing and cloning the personalization of
 * principals; and reading indexing settings. Lists are untyped, so implementations and callers
 * must agree on what their elements are.
 */
package com.torberel.portal.pcd.gl.admin;

import java.util.List;
import java.util.Properties;
import javax.naming.NamingException;

/**
 * Administration of the PCD: caches, personalization, indexing.
 */
public interface IAdministration {

  public void removeObjectFromCache(String nameInNamespace) throws NamingException;

  public void removeObjectFromCacheClusterWide(String nameInNamespace) throws NamingException;

  public void releaseCompleteCache() throws NamingException;

  public List getConfigurationParameters();

  public Properties getConfigurationProperties();

  public List getPersonalizingPrincipalIds(String nameInNamespace, List principalIds) throws NamingException;

  public List getPersonalizedObjects(String userId) throws NamingException;

  public void removePersonalization(List principalIds, List objectIds) throws NamingException;

  /**
   * In the overloads that take an extra Object securityPrincipal, the interface leaves the type of
   * that argument open.
   */
  public void removePersonalization(List principalIds, List objectIds, Object securityPrincipal) throws NamingException;

  public void clonePersonalization(String sourcePrincipalId, List targetPrincipalIds, boolean overwrite) throws NamingException;

  public void clonePersonalization(String sourcePrincipalId, List targetPrincipalIds, boolean overwrite, Object securityPrincipal) throws NamingException;

  public void clonePersonalization(String name, String sourcePrincipalId, List targetPrincipalIds, boolean overwrite, Object securityPrincipal) throws NamingException;

  public String getIndexPolicy();

  public long getInstanceDowntime();

  public boolean getIndexedSearchActive();

  public Integer[] getIndexingInstanceIds();

  public long getIndexingStartupDelayMillis();
}
