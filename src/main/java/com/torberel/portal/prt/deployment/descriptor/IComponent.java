package com.torberel.portal.prt.deployment.descriptor;

/**
 * One component from the descriptor: its name, configuration and profile.
 */
public interface IComponent
{

  /**
   * Returns component's name.
   */
  public String getName();

  /**
   * Returns configuration, according to which one should create configuration for component
   */
  public IConfiguration getConfiguration();

  /**
   * Returns profile for component
   */
   public IConfiguration getProfile();

}
