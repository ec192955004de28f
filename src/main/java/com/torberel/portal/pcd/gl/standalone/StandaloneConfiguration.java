package com.torberel.portal.pcd.gl.standalone;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The configuration of the standalone PCD: the properties handed to Init. A client registered is
 * given the configuration at once.
 */
class StandaloneConfiguration implements IConfigurationService, IConfiguration {

  private final Properties properties;

  private final List<IConfigurable> clients = new ArrayList<IConfigurable>();

  StandaloneConfiguration(Properties properties) {
    this.properties = properties;
  }

  public IConfiguration getConfiguration() {
    return this;
  }

  public List getRegisteredClients() {
    return clients;
  }

  public void register(IConfigurable configurable) {
    clients.add(configurable);
    // The client gets the configuration before register returns. Registering the same client twice
    // adds it twice, so it is updated twice on reread.
    configurable.updateConfiguration(this);
  }

  public void unregister(IConfigurable configurable) {
    clients.remove(configurable);
  }

  /**
   * The properties are given in memory, so they are handed to the clients again as they are.
   */
  public void rereadConfigurationFiles() {
    // Iterating over a copy lets a client register or unregister during its update without
    // breaking the loop.
    for (IConfigurable client : new ArrayList<IConfigurable>(clients)) {
      client.updateConfiguration(this);
    }
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String defValue) {
    return properties.getProperty(key, defValue);
  }

  public long getLongProperty(String key, long dflt) {
    String value = properties.getProperty(key);
    // The default applies only to a missing key; text that is not a number after trimming throws
    // NumberFormatException.
    return value == null ? dflt : Long.parseLong(value.trim());
  }

  public boolean getBooleanProperty(String key, boolean dflt) {
    String value = properties.getProperty(key);
    // Any value other than "true" (ignoring case) gives false, not the default.
    return value == null ? dflt : Boolean.valueOf(value.trim()).booleanValue();
  }

  public Properties getProperties() {
    return properties;
  }
}
