/*
 * Round-trips PCD content through the content service. The test creates a context and a child
 * page, exports both through the transport processor into an archive file, and deletes them. It
 * then deploys that archive through the registry under the handler "pcd" and reads the page's
 * title to show the objects came back. A second deploy of a file that is not an archive must throw
 * a ContentHandlerException that names the file.
 */
package com.sap.tc.pcd.cde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.ApplicationServer;
import com.sap.engine.services.content.container.api.Helper;
import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.registry.RegistryManager;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.transport.app.ITransportProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.Test;

public class PcdContentHandlerTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /**
   * The deploy item carries the application and provider names plus a single archive file; its
   * item name equals the application name.
   */
  private static ContentDeployItem item(File archive) {
    Properties properties = new Properties();
    properties.setProperty("application_name", "pcdsrv~content");
    properties.setProperty("provider_name", "torberel.com");
    return new ContentDeployItem("pcdsrv~content", properties, new File[]{archive});
  }

  /** An archive of PCD content, deployed through the server's content service, brings its objects (back). */
  @Test
  public void deployedArchiveBringsItsObjectsAndABrokenOneIsRefused() throws Exception {
    ApplicationServer server = PcdServer.get();
    IPcdContext root = PcdServer.root();
    BasicAttributes attributes = new BasicAttributes();
    attributes.put("com.sap.portal.pcm.Title", "Deployed content");
    // Both contexts get the same title, and the page's title is what proves the deploy worked.
    root.createSubcontext("pcdsrv_content", attributes).createSubcontext("page", attributes);

    // The transport processor comes from the admin functions bound in JNDI under the PCD engine
    // service name.
    ITransportProcessor processor = (ITransportProcessor) ((IAccessToAdminFunctions) new InitialContext()
        .lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE)).getTransportProcessor();
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    env.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
    env.put("EXECUTIONMODE", "SYNC_EXECUTIONMODE");
    List<Object> objects = new ArrayList<Object>();
    // The parent is exported before the page, so the archive holds both.
    objects.add(processor.createExportObject("pcdsrv_content", "com.sap.portal.pcd.gl.GlContext", env));
    objects.add(processor.createExportObject("pcdsrv_content/page", "com.sap.portal.pcd.gl.GlContext", env));
    File archive = new File("pcdsrv-content.epa");
    FileOutputStream out = new FileOutputStream(archive);
    try {
      // The stream is closed in finally even when the export reports an error.
      assertFalse(processor.exportList(objects, out, env, null).isError());
    } finally {
      out.close();
    }
    // The page is removed before its parent, so the parent is empty when it is destroyed.
    root.destroySubcontext("pcdsrv_content/page");
    root.destroySubcontext("pcdsrv_content");

    // The content service's interface supplies the registry that routes deploys to named handlers.
    RegistryManager registry = ((Helper) server.getServiceInterface("tc~je~content")).getRegistryManager();
    registry.deploy("pcd", item(archive));
    // The lookup only succeeds if the deploy recreated the page with its attributes.
    assertEquals("Deployed content", ((DirContext) root.lookup("pcdsrv_content/page")).getAttributes("").get("com.sap.portal.pcm.Title").get());

    File broken = new File("pcdsrv-broken.epa");
    FileOutputStream brokenOut = new FileOutputStream(broken);
    // The file has an archive's name but plain text content.
    brokenOut.write("no archive".getBytes("UTF-8"));
    brokenOut.close();
    try {
      registry.deploy("pcd", item(broken));
      fail("a broken archive was deployed");
    } catch (ContentHandlerException expected) {
      // The error message must name the failing file.
      assertTrue(expected.getMessage(), expected.getMessage().contains("pcdsrv-broken.epa"));
    }
  }
}
