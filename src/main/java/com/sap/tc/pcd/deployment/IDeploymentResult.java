package com.sap.tc.pcd.deployment;

import java.util.List;

/**
 * Groups the object URLs that one deployment added, updated or removed, as returned by
 * IDeploymentProcessor.deploy.
 */
public interface IDeploymentResult {

  /**
   * Gets the addedObjectUrls attribute of the IDeploymentResult object
   *
   * @return   The addedObjectUrls value
   */
  public List<String> getAddedObjectUrls();

  /**
   * Gets the updatedObjectUrls attribute of the IDeploymentResult object
   *
   * @return   The updatedObjectUrls value
   */
  public List<String> getUpdatedObjectUrls();

  /**
   * Gets the removedObjectUrls attribute of the IDeploymentResult object
   *
   * @return   The removedObjectUrls value
   */
  public List<String> getRemovedObjectUrls();

}
