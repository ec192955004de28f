package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.gl.IPcdGlService;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.util.List;

import javax.naming.NamingException;

/**
 * Thin facade that forwards each call unchanged to the generic layer administration.
 */
public class PcdAdministration {
  /**
   * Resolved once per instance at construction, so the runtime must already hold the service; an
   * absent service makes the cast or the call throw here.
   */
  private IAdministration admin =
    ((IPcdGlService) PortalRuntime.getRuntimeResources().getService(IPcdGlService.KEY))
      .getAdministration();

  /**
   * Clones the personalization of the principal specified by sourcePrincipalId for a list
   * of target principals
   *
   * @param sourcePrincipalId string with the uniqueId of the source user or group
   * @param targetPrincipalIds a list of principal ids
   * @param overwrite passed on to the administration service
   */
  public void clonePersonalization(String sourcePrincipalId, List targetPrincipalIds, boolean overwrite) throws NamingException {
    // Arguments pass through unchecked; null or empty lists get whatever handling the
    // administration service gives them.
    admin.clonePersonalization(sourcePrincipalId, targetPrincipalIds, overwrite);
  }

  /**
   * Returns a list of all personalized objects of a principal
   *
   * @param principalId string with the uniqueId of user or group
   * @return a list of all objects for the principal
   */
  public List getPersonalizedObjects(String principalId) throws NamingException {
    return admin.getPersonalizedObjects(principalId);
  }

  /**
   * Returns a list of the principals who personalized the specified object
   *
   * @param nameInNamespace unique name of object
   * @param principalIds list with the principal ids to check
   * @return list of the ids of the principals who personalized the object
   */
  public List getPersonalizingPrincipalIds(String nameInNamespace, List principalIds) throws NamingException {
    // Only ids from principalIds can come back, narrowed to those that personalized the object.
    return admin.getPersonalizingPrincipalIds(nameInNamespace, principalIds);
  }

  /**
   * Removes a pcd object from cache by uniqueName
   *
   * @param name Unique name of object
   */
  public void removeObjectFromCache(String name) throws NamingException {
    admin.removeObjectFromCache(name);
  }

  /**
   * Removes personalization for a list of principals of a list of objects
   *
   * @param principalIds List with all principal ids
   * @param objectIds List with the ids of the objects
   */
  public void removePersonalization(List principalIds, List objectIds) throws NamingException {
    admin.removePersonalization(principalIds, objectIds);
  }

}
