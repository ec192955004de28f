package com.torberel.portal.pcd.gl.service;

import java.util.Properties;

import com.torberel.portal.pcd.gl.IPcdGlService;
import com.torberel.portal.pcd.gl.IPcdObjectFactory;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.admin.Administration;
import com.torberel.portal.pcd.gl.admin.IAdministration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

/**
 * The portal service "com.sap.portal.pcd.glservice.generic_layer": hands portal applications the
 * generic layer's helpers. The PCD itself is started by its server (or by the standalone start);
 * when the service's configuration names a database (Pcd.Pl.JdbcUrl) and no PCD runs yet in this
 * VM, the service starts one through {@link Init} on it.
 */
public class PcdGlService implements IService, IPcdGlService {

  private static final String[] SETTINGS = { Init.JDBC_DRIVER, Init.JDBC_URL, Init.DATABASE_USER, Init.DATABASE_PASSWORD,
                                             Init.JMS_BROKER_URL, Init.NODE_ID };

  private IServiceContext context;

  public void init(IServiceContext serviceContext) {
    context = serviceContext;
  }

  public void afterInit() {
    // Nothing is started without a database URL in the service configuration, or when a PCD
    // already runs in this VM, which shows as a set trace.
    if (context.getPropertyValue(Init.JDBC_URL) == null || Pcd.getInstance().getTrace() != null) {
      return;
    }
    Properties settings = new Properties();
    // Only settings the configuration holds are copied. A missing password later becomes "" and a
    // missing node id becomes "standalone" in Init.
    for (String key : SETTINGS) {
      String value = context.getPropertyValue(key);
      if (value != null) {
        settings.setProperty(key, value);
      }
    }
    Init init = Init.getInstance();
    // init() must come first, because it sets the settings and the trace that initPlFactory()
    // reads.
    init.init(settings);
    init.initPlFactory();
  }

  public void configure(IServiceConfiguration config) {
  }

  public void destroy() {
  }

  public void release() {
  }

  public IServiceContext getContext() {
    return context;
  }

  public String getKey() {
    return KEY;
  }

  public IPcdUtils getPcdUtils() {
    return PcdObjectFactory.getInstance();
  }

  public IPcdObjectFactory getPcdObjectFactory() {
    return PcdObjectFactory.getInstance();
  }

  public IAdministration getAdministration() {
    return Administration.getInstance();
  }
}
