package com.sap.tc.pcd.srv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.ApplicationServer;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;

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
    IPcdContext root = (IPcdContext) new InitialContext().lookup("pcd:");
    assertNotNull(root);

    PcdServer.stop();
    try {
      new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE);
      fail("the admin access is still bound after stop");
    } catch (NameNotFoundException expected) {
    }
    try {
      admin.getTransportProcessor();
      fail("the transport processor is still there after stop");
    } catch (IllegalStateException expected) {
    }
    IUserMaint user = UMFactory.getUserFactory().newUser("pcdsrv.afterstop");
    user.save();
    user.commit();

    ApplicationServer again = PcdServer.get();
    assertTrue(new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE) instanceof PcdService);
    assertTrue(again.getServiceInterface(IAccessToAdminFunctions.PCD_ENGINE_SERVICE) instanceof PcdService);
  }
}
