/*
 * Carries a service's name, fixed at construction, plus a settable alias and two Configuration
 * objects, the configuration and the profile, which the getters create empty on first access if
 * none was set.
 */
package com.torberel.portal.prt.deployment.descriptor;

public class Service implements IService
{
  private String mm_name = null;
  private String mm_alias = null;
  private Configuration mm_configuration = null;
  private Configuration mm_profile = null;
  
  protected Service(String name)
  {
    mm_name = name;
  }
  
  public String getName()
  {
    return mm_name;
  }
  
  public String getAlias()
  {
    return mm_alias;
  }
  
  protected void setAlias(String alias)
  {
    mm_alias = alias;
  }
  
  public IConfiguration getConfiguration()
  {
    // Lazy creation means this getter never returns null; after setConfiguration(null) the next
    // call builds a fresh empty Configuration.
    if (mm_configuration == null)
    {
      mm_configuration = new Configuration();
    }
    
    return mm_configuration;
    
  }
  
  protected void setConfiguration(Configuration configuration)
  {
    mm_configuration = configuration;
  }
  
  public IConfiguration getProfile()
  {
    if (mm_profile == null)
    {
      mm_profile = new Configuration();
    }
    
    return mm_profile;
  }
  
  protected void setProfile(Configuration profile)
  {
    mm_profile = profile;
  
  }
}
