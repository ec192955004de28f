package com.torberel.portal.prt.deployment.descriptor;

import java.util.List;

/**
 * Parsed application descriptor: name, alias, components, services, registry entries and sharing
 * references.
 */
public interface IApplication
{
  /**
   * Keys read from the application configuration.
   */
  final String CONFIG_KEY_MODE = "mode";
  final String CONFIG_KEY_DELEGATE = "delegate";

  /**
   * Same strings as IDescriptor.PROPERTY_SHARING_REFERENCE and PROPERTY_PRIVATE_SHARING_REFERENCE;
   * changing one set without the other splits the lookups.
   */
  final String PROFILE_KEY_SHARINGREF = "SharingReference";
  final String PROFILE_KEY_PRIVATESHARINGREF = "PrivateSharingReference";

  // class loading policy key and its values
  final String PROFILE_KEY_CLASSLOADINGPOLICY = "ClassLoadingPolicy";
  /**
   * This "5.0" is the same literal as DEPLOYMENTPOLICY_50 and AUTHENTICATIONPOLICY_50; the key,
   * not the value, tells them apart.
   */
  final String CLASSLOADINGPOLICY_NONTRANSITIVE = "5.0";

  /**
   * Further values of the ClassLoadingPolicy key.
   */
  final String CLASSLOADINGPOLICY_COREACCESSINAPI = "CoreAccessInAPI";
  final String CLASSLOADINGPOLICY_TESTINGCOREACCESS = "CoreAccessForTesting";

  final String PROFILE_KEY_SECURITY_ZONE = "SecurityZone";
  /**
   * Value used for SecurityZone when the profile names no zone.
   */
  public final static String DEFAULT_SECURITY_ZONE_VALUE = "com.sap.portal.ep50/ep50_safety";

  //AdapterDeploymentPolicy
  final String PROFILE_KEY_DEPLOYMENTPOLICY = "DeploymentPolicy";
  final String DEPLOYMENTPOLICY_50 = "5.0";

  //AdapterAuthenticationPolicy
  final String PROFILE_KEY_AUTHENTICATIONPOLICY = "AuthenticationPolicy";
  final String AUTHENTICATIONPOLICY_50 = "5.0";

  /**
   * Same string as IDescriptor.PROPERTY_SERVICES_REFERENCE.
   */
  final String PROFILE_KEY_SERVICESREF = "ServicesReference";
  /**
   * "system" is both a value here and the PROFILE_KEY_SYSTEM key below; compare by context, not by
   * string alone.
   */
  final String PROFILE_SHARING_SYSTEM = "system";

  final String PROFILE_KEY_SHARINGACCESS = "SharingAccess";
  /**
   * Value of the SharingAccess key.
   */
  final String PROFILE_SHARING_SHARED = "shared";

  /**
   * Profile key named "releasable".
   */
  final String PROFILE_KEY_RELEASABLE = "releasable";
  final String PROFILE_KEY_SYSTEM = "system";

  /**
   * Same string as IDescriptor.PROPERTY_STARTUP; it backs isLoadOnStartup and
   * getStartupServiceNames.
   */
  final String PROFILE_KEY_LOADONSTARTUP = "startup";

  /**
   * Returns application's name
   */
  public String getName();

  /**
   * Returns application's alias
   */
  public String getAlias();

  /**
   *  Returns list of RuntimeConfiguration objects for application
   */
  public IEntryList getEntries();

  /**
   * Returns application's configuration.
   */
  public IConfiguration getConfiguration();

/**
 * **************************************** COMPONENTS *****************************************
 */

  /**
   * Returns list of prt components.
   */
  public IComponentList getComponents();

  /**
   * Returns list of services
   */
  public IServiceList getServices();

  /**
   * Returns component wih specified name
   */
  public IComponent getComponent(String name);

  /**
   * Returns service wih specified name
   */
  public IService getService(String name);
  
  /**
   * Returns the list of component aliases
   */
  
  public List getAliases();
  
  /**
   * Returns the list of service aliases
   */
  public List getServiceAliases();
  
  /**
   * Returns component class name for specified component
   * @param name component's name
   */
  public String getComponentClassName(String name);

  /**
   * Returns list of component names
   */
  public List getComponentNames();
  
  /**
   * Get componentType for specified component
   * @param name component's name
   */
  public String getComponentType(String name);  

  /**
   * Returns component's configuration
   */
  public IConfiguration getConfiguration(String name);

  /**
   * Returns public sharing references
   */
  public List getPublicSharingRefs();

  /**
   * Returns private sharing references
   */
  public List getPrivateSharingRefs();

  /**
   * Returns coponent's profile
   */
  public IConfiguration getProfile(String name);

  /**
   * Returns service class name for specified service
   * @param name service's name
   */
  public String getServiceClassName(String name);

  /**
   * Returns the configuration of the specified service
   */
  public IConfiguration getServiceConfiguration(String name);

  /**
   * Returns service's profile
   */
  public IConfiguration getServiceProfile(String name);

  /**
   * Returns list of services's references
   */
  public List getServicesRefs();

  /**
   * Returns list of names of services, which should be loaded on portal startup
   */
  public List getStartupServiceNames();  
  
  /**
   * Returns true, if the application has SystemReference, which enables
   * this application to see all system services of the application server.
   */
  public boolean hasSystemReference();
  
  /**
   * Returns true, if application should be loaded on portal startup.
   */
  public boolean isLoadOnStartup();

}
