/*
 * Checks PcdService's life cycle and its directory operations. The first test stops the shared
 * server in mid-test, then shows that the JNDI binding is gone, that the old admin object refuses
 * calls, and that user management still works. It then restarts the server and finds a new
 * PcdService bound. The second test renames and moves a node through one wrapper and shows that
 * delete removes the node where it ended up.
 */
package com.sap.tc.pcd.srv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.ApplicationServer;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.tc.pcd.proxies.PcdDirOperationsWrapper;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;

import javax.naming.CompositeName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.Test;

public class PcdServiceTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /**
   * start binds the admin access and brings up the PCD; stop takes both down (the user management
   * works on without it), and a new start works.
   */
  @Test
  public void startBindsAdminAccessAndStopTakesItDown() throws Exception {
    PcdServer.get();
    IAccessToAdminFunctions admin = (IAccessToAdminFunctions) new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE);
    assertNotNull(admin.getTransportProcessor());
    assertNotNull(admin.getAclFactory());
    // The "pcd:" name resolves to the PCD root context while the service runs.
    IPcdContext root = (IPcdContext) new InitialContext().lookup("pcd:");
    assertNotNull(root);

    // PcdServer.stop clears its server, so the later PcdServer.get starts a new one.
    PcdServer.stop();
    try {
      new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE);
      fail("the admin access is still bound after stop");
    } catch (NameNotFoundException expected) {
    }
    try {
      // This reference was taken before stop and now throws IllegalStateException.
      admin.getTransportProcessor();
      fail("the transport processor is still there after stop");
    } catch (IllegalStateException expected) {
    }
    // A user is saved and committed while the PCD is down.
    IUserMaint user = UMFactory.getUserFactory().newUser("pcdsrv.afterstop");
    user.save();
    user.commit();

    ApplicationServer again = PcdServer.get();
    // After the restart a PcdService is bound again and is also the server's service interface.
    assertTrue(new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE) instanceof PcdService);
    assertTrue(again.getServiceInterface(IAccessToAdminFunctions.PCD_ENGINE_SERVICE) instanceof PcdService);
  }

  /** The directory operations of a node delete it where rename and move have taken it. */
  @Test
  public void dirOperationsDeleteTheNodeWhereRenameAndMoveTookIt() throws Exception {
    IPcdContext root = PcdServer.root();
    root.createSubcontext("pcdsrv_dirops");
    root.createSubcontext("pcdsrv_dirops/a");
    root.createSubcontext("pcdsrv_dirops/folder");
    PcdDirOperationsWrapper operations = (PcdDirOperationsWrapper) Pcd.getInstance().getJndiProxy()
        .getDirOperationsWrapper((IPcdContext) root.lookup("pcdsrv_dirops/a"), root, new CompositeName("pcdsrv_dirops/a"));
    // After the rename and the move, the node sits at pcdsrv_dirops/folder/b.
    operations.rename("b");
    operations.move("pcdsrv_dirops/folder");
    // A new node at the old path checks that delete follows the moved node and not its original
    // name.
    root.createSubcontext("pcdsrv_dirops/a");

    operations.delete();
    assertNotNull(root.lookup("pcdsrv_dirops/a"));
    try {
      root.lookup("pcdsrv_dirops/folder/b");
      fail("the moved node is still there after delete");
    } catch (NameNotFoundException expected) {
    }
  }
}
