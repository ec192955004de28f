/*
 * Keeps the live PCD configuration, built from the service's own property set, and pushes it to
 * registered clients. The constructor builds the first configuration. updateProperties lays
 * incoming values over it and notifies every client; if any client throws, it restores a clone
 * taken beforehand, notifies again and throws. Clients are held through weak references, and
 * cleared entries are dropped whenever the list is read. notifyRegisteredClients writes the
 * collected client errors into the configuration itself, and updateProperties reads them back from
 * there.
 */
package com.sap.tc.pcd.srv;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.container.runtime.RuntimeConfiguration;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class PcdServiceConfigurationHandler extends RuntimeConfiguration implements IConfigurationService {

  private static final String PARAMETER_CONFIGSTATUS = "ConfigurationStatus";
  /**
   * notifyRegisteredClients stores newline-joined client error messages under this key and removes
   * the key when every client accepts.
   */
  private static final String PARAMETER_ERRORMESSAGES = "ConfigurationErrors";
  private static final String MSG_SUCCESS = "PCD-Configuration was read from 'com.sap.tc.pcd.gl.srv' service.";
  
  // the application service context passed in at boot time
  private ApplicationServiceContext appServiceContext = null;
  
  // the configuration of the PCD service for the clients which require it
  private Configuration configuration = null;

  /**
   * Weak references mean registration alone does not keep a client reachable; getRegisteredClients
   * prunes cleared entries.
   */
  private List<WeakReference<IConfigurable>> registeredClients = new Vector<WeakReference<IConfigurable>>();

  public PcdServiceConfigurationHandler(final ApplicationServiceContext serviceContext) {
  	super();
  	appServiceContext = serviceContext;
  	// getNewConfiguration reads appServiceContext, so the field must be assigned before this call.
  	configuration = getNewConfiguration();
  }

  @Override
  public void updateProperties(final Properties properties) throws ServiceException {
    // A copy is taken before any value is applied, so the previous property set can be put back if
    // a client rejects the update.
    Configuration backupConfig = (Configuration)configuration.clone();
    String propertyKey;
    // The update step runs after the body has read the next key, so each incoming pair is applied
    // in turn. Keys absent from the incoming set keep their values: current {a=1,b=2} with update
    // {b=3} gives {a=1,b=3}.
    for (Enumeration<Object> it = properties.keys(); it.hasMoreElements(); configuration.setProperty(propertyKey, properties.getProperty(propertyKey))) {
      propertyKey = (String) it.nextElement();
    }

    notifyRegisteredClients();
    // The notify call just made has set or removed this key, so it reflects only this round of
    // client updates.
    String errorMessages = configuration.getProperty(PARAMETER_ERRORMESSAGES);
    if(errorMessages != null) {
      SimpleLogger.log(Severity.ERROR, PcdService.CATEGORY, PcdService.LOCATION, "com.sap.ep.pcd.000012",
          "[PcdServiceConfigurationHandler.updateProperties] Runtime update of PCD configuration failed. Undo the changes.");
      // undo changes, because we have a configuration error
      configuration = backupConfig;
      // Clients are notified again so they go back to the restored values; this round also
      // rewrites the error key in the restored configuration.
      notifyRegisteredClients();
      throw new ServiceException(errorMessages);
    }
    else {
      if (PcdService.CATEGORY.beInfo()) {
        PcdService.CATEGORY.logT(Severity.INFO, PcdService.LOCATION, "[PcdServiceConfigurationHandler.updateProperties] Runtime update of PCD configuration finished succesfully.");
      }
    }
  }

  /**
   * Return the current configuration instance.
   * 
   * @return the configuration instance read
   */
  public IConfiguration getConfiguration() {
  	return configuration;
  }

  /**
   * Builds a new list of the clients still reachable and removes cleared references from
   * registeredClients as it iterates.
   */
  public List<IConfigurable> getRegisteredClients() {
    Vector<IConfigurable> result = new Vector<IConfigurable>();
    for(Iterator<WeakReference<IConfigurable>> it=registeredClients.iterator(); it.hasNext(); ) {
      WeakReference<IConfigurable> wRef = it.next();
      IConfigurable aClient = wRef.get();
      if (aClient != null) {
        result.add(aClient);
      }
      else {
        // remove the empty entry
        it.remove();
      }
    }
    return result;
  }

  @Override
  public synchronized void register(final IConfigurable client) {
    registeredClients.add(new WeakReference(client));
    // A new client receives the current configuration at once.
    client.updateConfiguration(this.getConfiguration());
  }

  public void rereadConfigurationFiles() {
    // Replaces the configuration with one built from the current service properties; client errors
    // from the notification are recorded in it but not thrown.
    configuration = this.getNewConfiguration();
    notifyRegisteredClients();
  }

  @Override
  public void unregister(final IConfigurable client) {
    // Removes only the first live entry that is the same instance; cleared entries are skipped
    // without removal.
    Iterator<WeakReference<IConfigurable>> iter = registeredClients.iterator();
    while(iter.hasNext()) {
      WeakReference<IConfigurable> wr = iter.next();
      Object c = wr.get();
      if(c != null) {
        if(c == client) {
          iter.remove();
          break;
        }
      }
    }
  }

  @Override
  public Properties getProperties() {
  	Properties props = appServiceContext.getServiceState().getProperties();
    if (props != null) {
      // Returns a copy, so changes made through Configuration do not write into the service
      // state's Properties object.
      return (Properties)props.clone();
    }
    else {
      return null;
    }
  }

  /**
   * Compose a new PCD configuration.
   * 
   * @return the read configuration.
   */
  private final Configuration getNewConfiguration() {
    Properties properties = this.getProperties();
    return getNewConfiguration(properties);
  }

  private final Configuration getNewConfiguration(final Properties props) {
    Configuration aConfiguration;

  	aConfiguration = new Configuration(props, MSG_SUCCESS);
    // The success text is also stored as a property, so clients can read the status like any other
    // setting.
    aConfiguration.setProperty(PARAMETER_CONFIGSTATUS, aConfiguration.getMessage());
    return aConfiguration;
  }

  /**
   * Notify all clients with the new configuration
   */
  private void notifyRegisteredClients() {
    // Iterates a fresh list of reachable clients, which also prunes cleared references.
    Iterator<IConfigurable> clients = this.getRegisteredClients().iterator();
    IConfigurable client = null;
    StringBuffer errorMessages = new StringBuffer();
    while(clients.hasNext()) {
      // Each client's failure is caught on its own, so the remaining clients still receive the
      // configuration.
      try {
        client = clients.next();
        client.updateConfiguration(configuration);
      }
      catch(Exception ex) {
        SimpleLogger.log(Severity.ERROR, PcdService.CATEGORY, PcdService.LOCATION, "com.sap.ep.pcd.000012",
            "[PcdServiceConfigurationHandler.notifyRegisteredClients()] Error in PCD configuration. {0} service. Error: {1}",
            new Object[] {client.getName(), ex.getMessage()});
        // Messages are joined with a newline after each: failures "A" and "B" give "A\nB\n".
        errorMessages.append(ex.getMessage()).append('\n');
      }
    }
    if(errorMessages.length() > 0) {
      configuration.setProperty(PARAMETER_ERRORMESSAGES, errorMessages.toString());
    }
    else {
      // ensure that no old error messages are stored in config
      configuration.removeProperty(PARAMETER_ERRORMESSAGES);
    }
  }

}
