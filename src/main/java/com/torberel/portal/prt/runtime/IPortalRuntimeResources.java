/*
 * Gives access to runtime-wide resources: localized portal bundles, a default personalization
 * component, and services looked up by name, optionally with an id or a configuration. It also
 * builds typed resources from files and resolves named locations.
 * PortalRuntime.getRuntimeResources returns the instance that has been set. Location keys are
 * stateless LocationType objects, told apart only by identity.
 */
package com.torberel.portal.prt.runtime;

import com.torberel.portal.prt.component.IPortalComponent;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceId;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract interface IPortalRuntimeResources
{
  /**
   * Each constant is its own instance, and the private constructor stops outside code from making
   * more. So == on these keys is enough, and the set of locations is closed.
   */
  public static final LocationType LT_PUBLIC_DEPLOYMENT = new LocationType();
  public static final LocationType LT_PRIVATE_DEPLOYMENT = new LocationType();
  public static final LocationType LT_PUBLIC_RESOURCES = new LocationType();
  public static final LocationType LT_PRIVATE_RESOURCES = new LocationType();
  public static final LocationType LT_PUBLIC_SERVICES = new LocationType();
  public static final LocationType LT_PRIVATE_SERVICES = new LocationType();
  public static final LocationType LT_SYSTEM_HOME = new LocationType();
  public static final LocationType LT_SYSTEM_RESOURCES = new LocationType();
  public static final LocationType LT_SYSTEM_DEPLOYMENT = new LocationType();
  public static final LocationType LT_SYSTEM_DEPLOYMENT_PCD = new LocationType();
  public static final LocationType LT_SYSTEM_DEPLOYMENT_TEMP = new LocationType();
  public static final LocationType LT_SYSTEM_CONTENT = new LocationType();
  public static final LocationType LT_PRT_LIBS = new LocationType();
  public static final LocationType LT_PRT_CLASSES = new LocationType();

  public abstract ResourceBundle getPortalBundle(Locale aLocale);

  public abstract IPortalComponent getDefaultPersonalizationDelegate();

  public abstract IService getService(String aServiceName);

  public abstract IService getService(String aServiceName, IServiceId aServiceId);

  public abstract IService getService(String aServiceName, IServiceConfiguration aConfiguration);

  public abstract IResource getResource(String aType, File aFile);

  /**
   * getPath and getLocation take the same keys. The first answers with a String and the second
   * with a File.
   */
  public abstract String getPath(LocationType aLocationType);

  public abstract File getLocation(LocationType aLocationType);

  /**
   * Empty marker class. Because it is nested, the interface's constants may call its private
   * constructor.
   */
  public static class LocationType
  {
    private LocationType()
    {
    }
  }
}
