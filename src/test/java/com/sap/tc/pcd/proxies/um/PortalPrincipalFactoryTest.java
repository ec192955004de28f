/*
 * Exercises the principal factory of the PCD engine service: it creates users, groups and user
 * accounts, finds them by name pattern and by UM id, adds a member to a group, and deletes them.
 * The anonymous principal is also resolved from a null UM object and found again by its id. Each
 * test gets its factory through factory(), which starts the shared server before the JNDI lookup.
 */
package com.sap.tc.pcd.proxies.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.Test;

public class PortalPrincipalFactoryTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  private static IPortalPrincipalFactory factory() throws Exception {
    PcdServer.get();
    // The factory is reached through the admin functions bound under the engine service name.
    return (IPortalPrincipalFactory) ((IAccessToAdminFunctions) new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE))
        .getPortalPrincipalFactory();
  }

  /** Users and groups are created, found by pattern, joined, and deleted through the service's factory. */
  @Test
  public void usersAndGroupsAreCreatedSearchedJoinedAndDeleted() throws Exception {
    IPortalPrincipalFactory factory = factory();
    factory.createPrincipal(PortalPrincipalType.USER, "pcdsrv.alice");
    factory.createPrincipal(PortalPrincipalType.GROUP, "pcdsrv.editors");

    // The user check uses contains, so other users matching "pcdsrv.*" do not fail it; the group
    // check expects exactly one match.
    List users = Collections.list(factory.getPrincipalNames(PortalPrincipalType.USER, "pcdsrv.*"));
    assertTrue(users.toString(), users.contains("pcdsrv.alice"));
    assertEquals(Collections.singletonList("pcdsrv.editors"), Collections.list(factory.getPrincipalNames(PortalPrincipalType.GROUP, "pcdsrv.*")));

    IPortalPrincipal alice = factory.getPrincipal(PortalPrincipalType.USER, "pcdsrv.alice");
    IPortalPrincipal editors = factory.getPrincipal(PortalPrincipalType.GROUP, "pcdsrv.editors");
    editors.addMember(alice);
    // The principal fetched again by UM id must show the membership added through a different
    // instance.
    assertTrue(factory.getPrincipalById(alice.getUmId()).isMemberOf(editors, false));
    assertEquals(alice.getName(), factory.getPrincipalById(alice.getUmId()).getName());

    factory.deletePrincipal(PortalPrincipalType.USER, "pcdsrv.alice");
    // Looking up a deleted user must throw NamingException rather than return null.
    try {
      factory.getPrincipal(PortalPrincipalType.USER, "pcdsrv.alice");
      fail("a deleted user is still found");
    } catch (NamingException expected) {
    }
    assertFalse(Collections.list(factory.getPrincipalNames(PortalPrincipalType.USER, "pcdsrv.*")).contains("pcdsrv.alice"));
  }

  /** The anonymous principal's id leads back to the anonymous principal. */
  @Test
  public void anonymousPrincipalIsFoundByItsId() throws Exception {
    IPortalPrincipalFactory factory = factory();
    // A null UM object yields the anonymous principal.
    IPortalPrincipal anonymous = factory.getPrincipalByUmObject(null);
    assertTrue(anonymous.hasType(PortalPrincipalType.ANONYMOUS));
    assertTrue(factory.getPrincipalById(anonymous.getUmId()).hasType(PortalPrincipalType.ANONYMOUS));
  }

  /** A user account is created, found by its logon id and by pattern, and deleted. */
  @Test
  public void userAccountsAreCreatedFoundAndDeleted() throws Exception {
    IPortalPrincipalFactory factory = factory();
    factory.createPrincipal(PortalPrincipalType.USERACCOUNT, "pcdsrv.bob");
    assertEquals("pcdsrv.bob", factory.getPrincipal(PortalPrincipalType.USERACCOUNT, "pcdsrv.bob").getName());
    assertEquals(Collections.singletonList("pcdsrv.bob"), Collections.list(factory.getPrincipalNames(PortalPrincipalType.USERACCOUNT, "pcdsrv.*")));
    factory.deletePrincipal(PortalPrincipalType.USERACCOUNT, "pcdsrv.bob");
    // Once the account is deleted, nothing may match the pattern.
    assertEquals(Collections.emptyList(), Collections.list(factory.getPrincipalNames(PortalPrincipalType.USERACCOUNT, "pcdsrv.*")));
  }
}
