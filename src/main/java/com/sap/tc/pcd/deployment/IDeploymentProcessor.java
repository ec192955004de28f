package com.sap.tc.pcd.deployment;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An IDeploymentProcessor provides methods to deploy EPAs and to give
 * information about the EPA contents.
 */
public interface IDeploymentProcessor {

  /**
   * This method returns a list of EPA specific file resources that exists inside
   * the EPA file. This method will only return entries that are current mapped
   * to a dc-mapping.
   *
   * @param epa
   *               a file instance for an EPA file
   * @param dcVendor
   *               the vendor of the application
   * @return a list of all affected dc's sorted by their order in the archive (first first)
   */
  public List deployArchive(File epa, String dcVendor) throws IOException;

 /**
  * This method is used to pass a deployment unit  to the deployment core.
  *
  * @param deploymentItem the deployable item
  * @return the deployment result, containing lists of affected objects
  */
  public IDeploymentResult deploy(IDeployItem deploymentItem) throws IOException;

}
