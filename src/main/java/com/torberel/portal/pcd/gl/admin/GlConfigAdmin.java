/*
 * Singleton that holds the current IConfiguration and forwards it to registered IConfigurable
 * objects. init must run first because it creates the registration list. register pushes the
 * current configuration to the newcomer at once, updateConfiguration replaces it and re-pushes to
 * all registrants in registration order, and shutdown drops both.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GlConfigAdmin implements IConfigurable {
  private static final GlConfigAdmin INSTANCE = new GlConfigAdmin();
  private IConfiguration configuration;
  private List registeredClasses;

  public static GlConfigAdmin getInstance() {
    return INSTANCE;
  }

  private GlConfigAdmin() {}

  public void register(IConfigurable configurable) {
    registeredClasses.add(configurable);
    configurable.updateConfiguration(configuration);
  }

  public String getName() {
    return "PCD Generic Layer";
  }

  /**
   * Concatenates each registrant's parameters in registration order; duplicates between
   * registrants are kept.
   */
  public List getConfigurationParameters() {
    Vector pars = new Vector();
    Iterator it = registeredClasses.iterator();
    while (it.hasNext()) {
      IConfigurable configurable = (IConfigurable) it.next();
      pars.addAll(configurable.getConfigurationParameters());
    }
    return pars;
  }

  public IConfiguration getConfiguration() {
    return configuration;
  }

  public void updateConfiguration(IConfiguration aConfiguration) {
    configuration = aConfiguration;
    Iterator it = registeredClasses.iterator();
    while (it.hasNext()) {
      IConfigurable configurable = (IConfigurable) it.next();
      configurable.updateConfiguration(aConfiguration);
    }
  }

  public void init(IConfiguration aConfiguration) {
    configuration = aConfiguration;
    registeredClasses = new Vector();
  }

  public void shutdown() {
    registeredClasses = null;
    configuration = null;
  }
}
