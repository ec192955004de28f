package com.torberel.portal.pcd.gl.service;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdGlService;
import com.torberel.portal.pcd.gl.admin.PcdAdministration;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.runtime.PortalRuntime;

/**
 * Portal applications reach the PCD through the portal service "com.sap.portal.pcd.glservice.generic_layer"
 * (as 018 PageHelper and 022 PcdAdministration do), in the running portal.
 */
public class PcdGlServiceTest {

  @Test
  public void portalApplicationsReachThePcdThroughTheService() throws Exception {
    // The portal is started before Init and the service lookup below, which depend on it being up.
    PortalServer.portal();
    Properties settings = new Properties();
    settings.setProperty(Init.JDBC_DRIVER, "org.h2.Driver");
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and INIT runs both
    // scripts on each connect; the escaped semicolon separates the two RUNSCRIPT commands inside
    // the URL.
    settings.setProperty(Init.JDBC_URL, "jdbc:h2:mem:glservice;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/sap/portal/locks/ep_locks_h2.sql'"
                                        + "\\;RUNSCRIPT FROM 'classpath:com/torberel/portal/pcd/pl/ep_pcd_h2.sql'");
    settings.setProperty(Init.DATABASE_USER, "sa");
    Init init = Init.getInstance();
    init.init(settings);
    init.initPlFactory();
    // The service is found by its key through the portal runtime, not through Init.
    IPcdGlService service = (IPcdGlService) PortalRuntime.getRuntimeResources().getService(IPcdGlService.KEY);
    IPcdAttributes attributes = service.getPcdUtils().createPcdAttributes();
    attributes.put("title", "through the service");
    IPcdContext root = init.getInitialPcdContext(null);
    root.createSubcontext("glservice", attributes);

    assertEquals("through the service", root.getAttributes("glservice").get("title").get());
    // Nobody has personalized the new object, so the list of personalizing principals is empty.
    assertEquals(Collections.emptyList(), new PcdAdministration().getPersonalizingPrincipalIds("glservice", null));
  }
}
