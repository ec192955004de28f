package com.sap.tc.pcd.deployment;

import java.io.File;

/**
 * An IDeployItem represents a unit for deployment.
 */
public interface IDeployItem {
  /**
   * Returns the name of the deployable archive, previously set by the client
   * invoking the deployment tool.
   * 
   * @return the name of the deployable archive
   */
  public String getDcName();

  /**
   * Returns the vendor of the deployable archive, previously set by the client
   * invoking the deployment tool.
   * 
   * @return the vendor of the deployable archive
   */
  public String getDcVendor();

  /**
   * Returns the File instance representing the deployable archive file.
   * 
   * @return the File instance of the deployable archive
   */
  public File getArchive();
}
