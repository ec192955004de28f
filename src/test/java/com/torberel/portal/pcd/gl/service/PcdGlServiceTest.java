/*
 * Checks PCD work done through the generic layer service obtained from the portal runtime:
 * creating an object with attributes built by the service's utils, and listing who personalised an
 * object. Both tests share one in-memory H2 PCD started once in start. Objects therefore remain
 * from test to test, and each test uses its own object name.
 */
package com.torberel.portal.pcd.gl.service;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.directory.DirContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torberel.portal.pcd.gl.IAcl;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdGlService;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdInitialContextFactory;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.admin.PcdAdministration;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;
import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.runtime.PortalRuntime;

/**
 * Portal applications reach the PCD through the portal service "com.sap.portal.pcd.glservice.generic_layer"
 * (as 018 PageHelper and 022 PcdAdministration do), in the running portal.
 */
public class PcdGlServiceTest {

  /**
   * Standalone PCD start; tests take the initial PCD context from it.
   */
  private static Init init;

  @BeforeClass
  public static void start() throws Exception {
    // Called for its effect before the PCD is started; the returned address is ignored.
    PortalServer.portal();
    Properties settings = new Properties();
    settings.setProperty(Init.JDBC_DRIVER, "org.h2.Driver");
    // DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM lives. INIT runs the lock-table
    // and PCD-table scripts on connect; the escaped semicolon keeps the second script inside INIT
    // instead of ending the URL setting.
    settings.setProperty(Init.JDBC_URL, "jdbc:h2:mem:glservice;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/sap/portal/locks/ep_locks_h2.sql'"
                                        + "\\;RUNSCRIPT FROM 'classpath:com/torberel/portal/pcd/pl/ep_pcd_h2.sql'");
    settings.setProperty(Init.DATABASE_USER, "sa");
    init = Init.getInstance();
    init.init(settings);
    // The no-argument initPlFactory follows init, which has taken the settings.
    init.initPlFactory();
  }

  @Test
  public void portalApplicationsReachThePcdThroughTheService() throws Exception {
    IPcdGlService service = (IPcdGlService) PortalRuntime.getRuntimeResources().getService(IPcdGlService.KEY);
    IPcdAttributes attributes = service.getPcdUtils().createPcdAttributes();
    attributes.put("title", "through the service");
    IPcdContext root = init.getInitialPcdContext(null);
    root.createSubcontext("glservice", attributes);

    assertEquals("through the service", root.getAttributes("glservice").get("title").get());
    // Nobody has personalised the new object, so the administration answers an empty list.
    assertEquals(Collections.emptyList(), new PcdAdministration().getPersonalizingPrincipalIds("glservice", null));
  }

  @Test
  public void theCleanupRemovesEveryUsersPersonalizationOfADeletedObject() throws Exception {
    Object service = Pcd.getInstance().getServiceUser();
    IPcdAttributes page = PcdAccess.getPcdUtils().createPcdAttributes();
    // Registers the object class test.Page with its object and state factories and Java class and
    // interface, so objects given this ObjectClass below are built as PCD contexts.
    page.put("com.sap.portal.pcd.gl.ObjectFactory", "__IPcdContext__");
    page.put("com.sap.portal.pcd.gl.StateFactory", "__IPcdContext__");
    page.put("com.sap.portal.pcd.gl.JavaClass", "com.torberel.portal.pcd.gl.PcdGlContext");
    page.put("com.sap.portal.pcd.gl.JavaInterface", "com.torberel.portal.pcd.gl.IPcdContext");
    PcdAccess.getPcdUtils().recreateSchemaEntry("test.Page", page, service);
    IPcdContext root = init.getInitialPcdContext(null);
    IPcdAttributes unit = PcdAccess.getPcdUtils().createPcdAttributes();
    unit.put("com.sap.portal.pcd.gl.ObjectClass", "test.Page");
    root.createSubcontext("shared", unit);
    // The ACL of shared is created and owned by the service user, who then grants the entries.
    IAcl acl = ((IPcdContext) root.lookup("shared")).getAclHandle().createAcl(service);
    IPortalPrincipalFactory principals = Pcd.getInstance().getPrincipalFactory();
    for (String name : new String[] { "ann", "ben" }) {
      principals.createPrincipal(PortalPrincipalType.USER, name);
      Object user = principals.getPrincipal(PortalPrincipalType.USER, name).getUmObject();
      // Read, write-attributes and use are granted to each of the two users, enough for them to
      // store their own value of title.
      for (String permission : new String[] { "Pcd.Read", "Pcd.WriteAttributes", "Pcd.Use" }) {
        acl.createAclEntry(service, user, permission);
      }
      Hashtable env = new Hashtable();
      env.put(Context.SECURITY_PRINCIPAL, user);
      // Giving the same user as personalization principal makes the modify write that user's
      // personal copy of title rather than change the shared object.
      env.put("com.torberel.portal.pcd.gl.personalization_principal", user);
      IPcdAttributes own = PcdAccess.getPcdUtils().createPcdAttributes();
      own.put("title", name + "'s");
      ((DirContext) new PcdInitialContextFactory().getInitialContext(env)).modifyAttributes("shared", DirContext.REPLACE_ATTRIBUTE, own);
    }
    // Each of the two users personalised shared once, so two principal IDs are listed.
    assertEquals(2, new PcdAdministration().getPersonalizingPrincipalIds("shared", null).size());
    root.destroySubcontext("shared");
    // Works off the cleanup queue directly, so the removal of the personalizations has happened
    // before the final check.
    PersCleanupEngine.getInstance().processQueue();

    assertEquals(Collections.emptyList(), new PcdAdministration().getPersonalizingPrincipalIds("shared", null));
  }
}
