package com.sap.tc.pcd.proxies;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.jmx.ObjectNameFactory;
import com.torberel.portal.pcd.gl.internal.IJmxProxy;

import javax.management.JMException;
import javax.management.MBeanServer;

/**
 * Registers the PCD MBeans at the engine's MBean server (service "jmx"), each under the per-node
 * name of the PCD service resource with the given name, e.g. "CacheMonitor".
 */
public class JeeJmxProxy implements IJmxProxy {

  /**
   * All PCD MBeans share this type and are told apart only by mbeanName.
   */
  private static final String MBEAN_TYPE = "PCDServiceResourceMBean";

  private ApplicationServiceContext serviceContext;

  public JeeJmxProxy(ApplicationServiceContext aServiceContext) {
    serviceContext = aServiceContext;
  }

  public void registerMBean(Object mbean, String mbeanName) throws JMException {
    // The same name is rebuilt in unregisterMBean, so both calls must pass the same mbeanName.
    getMBeanServer().registerMBean(mbean, ObjectNameFactory.getNameForServerChildPerNode(MBEAN_TYPE, mbeanName, null, null));
  }

  public void unregisterMBean(String mbeanName) throws JMException {
    getMBeanServer().unregisterMBean(ObjectNameFactory.getNameForServerChildPerNode(MBEAN_TYPE, mbeanName, null, null));
  }

  private MBeanServer getMBeanServer() throws JMException {
    // Looked up on every call rather than cached; a missing service becomes a JMException instead
    // of a NullPointerException.
    MBeanServer mbs = (MBeanServer) serviceContext.getContainerContext().getObjectRegistry().getServiceInterface("jmx");
    if (mbs == null) {
      throw new JMException("Service \"jmx\" not available.");
    }
    return mbs;
  }
}
