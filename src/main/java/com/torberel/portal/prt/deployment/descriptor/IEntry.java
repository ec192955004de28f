package com.torberel.portal.prt.deployment.descriptor;

/**
 * Registry entry from the descriptor; the getters return its path, application-name, name, type
 * and rebind attributes.
 */
public interface IEntry
{   

  /**
   * Returns entry's  path.
   */
  public String getPath();

  /**
   * Returns application name for service related entry
   * or empty string for component related entry.
   */
  public String getApplicationName();


  /**
   * Returns entry (service ) name.
   */
  public String getName();

  /**
   * Returns entry's type .
   */
  public String getType();

  /**
   * Returns entry's rebind value.
   */
  public String getRebind();
  
  /**
   * Returns the descriptor for this entry's application.
   */
   public IDescriptor getDescriptor();
}
