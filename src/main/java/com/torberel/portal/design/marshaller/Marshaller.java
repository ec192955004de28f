package com.torberel.portal.design.marshaller;

import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.persistency.IPersistencyManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is the base class for all marshallers that retrieve their configuration data
 * from stand-alone configuration files.
 *
 */
public abstract class Marshaller
{
  // constants
  private static final String CONFIGURATION_PERSISTENCY_MANAGER = "persistencyManager";

  // member variables
  private IPersistencyManager persistencyManager;

  private Properties config = new Properties();

  private IBrowserDescriptorHandler browsers;

  /**
   * Constructs the marshaller and sets its persistency manager. The marshaller fails
   * with an exception if the operation results in an error. If the persistencyManager
   * is null, then the implementation named in the configuration will be used.
   *
   * @param persistencyManager The persistencyManager
   * @param browsers           The handler for the browser descriptors to be used during marshalling
   * @throws MarshallerException The operation results in an error.
   *
   */
  protected Marshaller(IPersistencyManager persistencyManager, final IBrowserDescriptorHandler browsers) throws MarshallerException
  {
    this(persistencyManager, browsers, null);
  }

  /**
   * Constructs the marshaller and sets its persistency manager. The marshaller fails
   * with an exception if the operation results in an error. This could happen if the
   * config property file could not be read. If the persistencyManager is null, then the
   * implementation that was provided in the configuration file will be used.
   * <p/>
   * The class of the persistencyManager is taken from the properties loaded from the configuration file.
   *
   * @param persistencyManager The persistencyManager
   * @param browsers           The handler for the browser descriptors to be used during marshalling
   * @param configFile         The configuration file to load the dynamic configuration properties
   * @throws MarshallerException The operation results in an error.
   *
   */
  protected Marshaller(IPersistencyManager persistencyManager, final IBrowserDescriptorHandler browsers, final String configFile) throws MarshallerException
  {
    if (configFile != null)
    {
      try
      {
        // A missing resource passes a null stream to the buffered stream. Only IOException is
        // turned into a MarshallerException here.
        config.load(new BufferedInputStream(getClass().getResourceAsStream(configFile)));
      }
      catch (IOException ex)
      {
        // The message always names DesignParameterPoolMarshaller, whichever subclass is being
        // built.
        throw new MarshallerException(new StringBuffer().append("Unable to get configuration for ").append("DesignParameterPoolMarshaller").append(" (")
                                      .append(configFile).append(").").toString());
      }
    }
    this.persistencyManager = persistencyManager;
    // With no manager passed in, the class named by the persistencyManager property is created
    // through its public no-argument constructor. If configFile is null, the properties are empty
    // and Class.forName receives null.
    if (this.persistencyManager == null)
    {
      try
      {
        // Each failure becomes a MarshallerException whose message quotes the configured class
        // name. The original exception is not kept as the cause.
        this.persistencyManager = (IPersistencyManager) Class.forName(getConfiguration().getProperty(CONFIGURATION_PERSISTENCY_MANAGER)).newInstance();
      }
      catch (ClassNotFoundException ex)
      {
        throw new MarshallerException(new StringBuffer().append("Can't find persistency manager ")
                                      .append("(").append(getConfiguration().getProperty(CONFIGURATION_PERSISTENCY_MANAGER)).append(").").toString());
      }
      catch (IllegalAccessException ex)
      {
        throw new MarshallerException(new StringBuffer().append("Can't access persistency manager ").append("(").append(getConfiguration().getProperty(CONFIGURATION_PERSISTENCY_MANAGER)).append("). ").append(ex.getMessage()).toString());
      }
      catch (InstantiationException ex)
      {
        throw new MarshallerException(new StringBuffer().append("Can't instanciate persistency manager ").append("(").append(getConfiguration().getProperty(CONFIGURATION_PERSISTENCY_MANAGER)).append("). ").append(ex.getMessage()).toString());
      }
      catch (ClassCastException ex)
      {
        throw new MarshallerException(new StringBuffer().append("Class \"").append(getConfiguration().getProperty(CONFIGURATION_PERSISTENCY_MANAGER)).append("\" doesn't implement IPersistencyManager. ").append(ex.getMessage()).toString());
      }
    }
    this.browsers = browsers;
  }

  protected final IPersistencyManager getPersistencyManager()
  {
    return persistencyManager;
  }

  protected final Properties getConfiguration()
  {
    return config;
  }

  protected final IBrowserDescriptorHandler getBrowsers()
  {
    return browsers;
  }
}
