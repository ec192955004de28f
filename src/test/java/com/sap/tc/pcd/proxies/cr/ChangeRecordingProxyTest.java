/*
 * Checks change recording for PCD objects. The test creates and then changes pcdsrv_recorded, and
 * also creates pcdsrv_unrecorded. Through a change recording session it checks that only the first
 * is recorded, as CREATE, in a single open change list owned by pcdsrv.recorder. It then activates
 * that list through the change recording service, expects an archive as the export, and checks
 * that the object is checked in and the list is closed. The test relies on recording being on for
 * pcdsrv_recorded and off for pcdsrv_unrecorded.
 */
package com.sap.tc.pcd.proxies.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.IChangeRecordingSession;
import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.tc.di.cr.crService.api.access.ChangeRecordingServiceAccess;
import com.sap.tc.di.cr.crService.api.context.ChangeRecordingContextImpl;
import com.sap.tc.di.cr.crService.api.entities.PublicEntityFactory;
import com.sap.tc.di.cr.crService.api.entities.parts.ApplicationType;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import javax.naming.InitialContext;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.AfterClass;
import org.junit.Test;

public class ChangeRecordingProxyTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /**
   * With change recording on for pcdsrv_recorded, creating and changing the object checks it out in
   * the user's change list; activating the list exports the object and checks it in.
   */
  @Test
  public void changedObjectIsRecordedAndActivationExportsIt() throws Exception {
    IPcdContext root = PcdServer.root();
    BasicAttributes attributes = new BasicAttributes();
    attributes.put("com.torberel.pcdsrv.Note", "Recorded");
    root.createSubcontext("pcdsrv_recorded", attributes);
    // Replacing the note after creation still leaves the recorded modification type as CREATE.
    root.modifyAttributes("pcdsrv_recorded", new ModificationItem[]{
        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("com.torberel.pcdsrv.Note", "Recorded twice"))});
    // The same attributes are used on a second object, for which no version may be recorded.
    root.createSubcontext("pcdsrv_unrecorded", attributes);

    IChangeRecordingProxy proxy = (IChangeRecordingProxy) ((IAccessToAdminFunctions) new InitialContext()
        .lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE)).getChangeRecordingProxy();
    // The session is opened for the service user that made the changes.
    IChangeRecordingSession session = proxy.getChangeRecordingSession(Pcd.getInstance().getServiceUser(), Locale.ENGLISH);
    IPcdObjectVersion version = session.getObjectVersion("pcd:pcdsrv_recorded");
    assertNotNull(version);
    assertEquals(IPcdObjectVersion.ModificationType.CREATE, version.getModificationType());
    assertEquals(null, session.getObjectVersion("pcd:pcdsrv_unrecorded"));
    // The create and the change together must produce exactly one open list.
    List<IPcdChangeList> open = session.getChangeLists(null, IPcdChangeList.ChangeListState.OPEN);
    assertEquals(1, open.size());
    IPcdChangeList changeList = open.get(0);
    // The list's owner is pcdsrv.recorder, not the service user that made the changes.
    assertEquals("pcdsrv.recorder", changeList.getOwnerId());
    assertEquals("pcdsrv_recorded", changeList.getObjectVersions().get(0).getObjectId());

    // Activation runs in a context for the list's owner, pcdsrv.recorder, with application type
    // "EP".
    InputStream export = ChangeRecordingServiceAccess
        .getChangeListService(new ChangeRecordingContextImpl(PublicEntityFactory.createUser("pcdsrv.recorder"), Locale.ENGLISH,
            new ApplicationType("EP", "Enterprise Portal")))
        .activateChangeList(PublicEntityFactory.createChangelistKey(changeList.getChangeListId())).getExport();
    ZipInputStream zip = new ZipInputStream(export);
    // A non-null first entry means the export is a readable zip with at least one entry.
    assertNotNull("the activation's export is an archive", zip.getNextEntry());
    // Read again after activation, the object version must no longer be checked out.
    assertFalse(session.getObjectVersion("pcd:pcdsrv_recorded").isCheckedOut());
    assertEquals(IPcdChangeList.ChangeListState.CLOSED, session.getChangeList(changeList.getChangeListId()).getState());
    assertTrue(session.getChangeLists(null, IPcdChangeList.ChangeListState.OPEN).isEmpty());
  }
}
