/*
 * A named service with an alias, a configuration and a profile.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IService
{

  public String getName();

  public String getAlias();

  public IConfiguration getConfiguration();
  
  public IConfiguration getProfile();

}
