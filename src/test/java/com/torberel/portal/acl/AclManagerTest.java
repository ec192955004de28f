package com.torberel.portal.acl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.gl.IPermissionCheckAcl;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.Test;

public class AclManagerTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /**
   * Created, committed, then read back by unique name so the returned IUser is the stored user.
   */
  private static IUser user(String name) throws Exception {
    IUserMaint user = UMFactory.getUserFactory().newUser(name);
    user.save();
    user.commit();
    return UMFactory.getUserFactory().getUserByUniqueName(name);
  }

  /**
   * The service's ACL factory has the PCD permissions (registered at start): an ACL grants what its
   * entries grant, with the permissions they include, and nothing else; the root's ACL from the
   * bootstrap lets everyone use the PCD.
   */
  @Test
  public void aclGrantsAndDeniesAsItsEntriesSay() throws Exception {
    // The start registers the PCD permissions the ACL checks below depend on.
    PcdServer.get();
    IAclFactory factory = (IAclFactory) ((IAccessToAdminFunctions) new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE))
        .getAclFactory();
    IAclManager manager = factory.getAclManager();
    IUser owner = user("pcdsrv.acl.owner");
    IUser creator = user("pcdsrv.acl.creator");
    IUser stranger = user("pcdsrv.acl.stranger");

    IAcl acl = manager.createAcl(owner, "pcdsrv/acltest");
    assertNotNull(acl.createAclEntry(owner, creator, "Pcd.Create", false));

    assertTrue(manager.isAllowed("pcdsrv/acltest", creator, "Pcd.Create"));
    // Per these checks, Pcd.Create includes Pcd.Lookup and PcdInternal.Create, but not
    // PcdInternal.Delete or Pcd.WriteAttributes.
    assertTrue(manager.isAllowed("pcdsrv/acltest", creator, "Pcd.Lookup"));
    assertTrue(manager.isAllowed("pcdsrv/acltest", creator, "PcdInternal.Create"));
    assertFalse(manager.isAllowed("pcdsrv/acltest", creator, "PcdInternal.Delete"));
    assertFalse(manager.isAllowed("pcdsrv/acltest", creator, "Pcd.WriteAttributes"));
    // The stranger has no entry, so nothing is granted, not even lookup.
    assertFalse(manager.isAllowed("pcdsrv/acltest", stranger, "Pcd.Lookup"));
    // The owner is granted PcdInternal.Delete without any entry of its own.
    assertTrue(manager.isAllowed("pcdsrv/acltest", owner, "PcdInternal.Delete"));

    // The root's ACL comes from the bootstrap: Pcd.Use for everyone, Pcd.Write not.
    IPermissionCheckAcl root = PcdServer.root().getAclHandle().getAclForPermissionCheck();
    assertTrue("the bootstrap lets everyone use the PCD's root", root.isAllowed(stranger, "Pcd.Use"));
    assertFalse(root.isAllowed(stranger, "Pcd.Write"));
  }
}
