/*
 * Creates a fresh PCD folder holding a page with two iViews and lets the everyone group read,
 * change, delete and use it. It then calls the PageHelper component over HTTP with remove and
 * toogle parameters, once anonymously and once with Basic authentication. The results are read
 * back through three kinds of PCD context: one for the service user, one personalized for the
 * anonymous user and one personalized for the signed-in user. Comparing them shows whether a
 * change landed in a user's personalized view or in the shared objects.
 */
package com.torberel.portal.pb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sap.security.api.UMFactory;
import com.torberel.portal.pcd.gl.IAcl;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pcm.builder.PcmObjectService;
import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.junit.Test;

/**
 * PageHelper (com.sap.portal.pagebuilder.PageHelper) in the running portal, on a page with two iViews in the
 * content directory, for the anonymous user and for a user the container signed in.
 */
public class PageHelperHttpTest {

    /**
     * Opens a PCD directory context for the given principal; when personalized is true, the same
     * principal is also set as the personalization principal, and reads through that context are
     * what the assertions treat as that user's view.
     */
    private static DirContext pcd(Object user, boolean personalized) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        env.put(Context.SECURITY_PRINCIPAL, user);
        if (personalized) env.put("com.torberel.portal.pcd.gl.personalization_principal", user);
        return (DirContext) new InitialContext(env).lookup("");
    }

    /**
     * Builds the attribute set that a created subcontext needs to get the given object class.
     */
    private static IPcdAttributes ofClass(String objectClass) {
        IPcdAttributes attributes = PcdObjectFactory.getInstance().createPcdAttributes();
        attributes.put("com.sap.portal.pcd.gl.ObjectClass", objectClass);
        return attributes;
    }

    @Test
    public void removeMarksTheIViewAvailableForTheUserAndToogleIsSavedForSignedInUsersOnly() throws Exception {
        String portal = PortalServer.portal();
        PortalRuntime.getRuntimeResources().getService("com.sap.portal.pcmbuilderservice.pcmbuilder");
        DirContext root = pcd(Pcd.getInstance().getServiceUser(), false);
        // The time-based name gives each run its own folder, so objects from earlier runs in the
        // same PCD do not collide with this run's.
        String folder = "pagehelper" + System.currentTimeMillis();
        root.createSubcontext(folder, null);
        root.createSubcontext(folder + "/page", ofClass(PcmObjectService.PAGE_CLASS));
        root.createSubcontext(folder + "/page/news", ofClass(PcmObjectService.IVIEW_CLASS));
        root.createSubcontext(folder + "/page/weather", ofClass(PcmObjectService.IVIEW_CLASS));
        Object guest = UMFactory.getAnonymousUserFactory().getAnonymousUser();
        // The ACL is created by the service user on the folder, and the loop gives the everyone
        // group the four permissions, so requests made for the anonymous user can reach and change
        // the page and its iViews.
        IAcl acl = ((IPcdContext) root.lookup(folder)).getAclHandle().createAcl(Pcd.getInstance().getServiceUser());
        for (String permission : new String[] { "Pcd.Read", "Pcd.WriteAttributes", "Pcd.Delete", "Pcd.Use" })
            acl.createAclEntry(Pcd.getInstance().getServiceUser(), Pcd.getInstance().getEveryoneGroup(), permission);

        // The remove value is the page path and the iView's pcd: id joined by a semicolon, and the
        // toogle value is an iView path with a state after the comma.
        PortalServer.fetch(portal + "/prtroot/com.sap.portal.pagebuilder.PageHelper"
            + "?remove=" + folder + "/page"
            + ";pcd:" + folder + "/page/news&toogle=" + folder + "/page/weather,0", null);

        // the iView is on the page the user sees: it is marked available in the user's view, the page keeps it
        assertEquals("AVAILABLE", pcd(guest, true).getAttributes(folder + "/page/news").get("com.sap.portal.iview.Availability").get());
        // The shared iView has no Availability and the page still lists both iViews, so remove
        // changed only the anonymous user's view.
        assertNull(root.getAttributes(folder + "/page/news").get("com.sap.portal.iview.Availability"));
        assertEquals(Arrays.asList("news", "weather"), names(root, folder + "/page"));
        // The anonymous user's toogle left no ExpansionMode, even in that user's personalized
        // view.
        assertNull(pcd(guest, true).getAttributes(folder + "/page/weather").get("com.sap.portal.iview.ExpansionMode"));

        // a user the container signed in: the expansion is saved in this user's view only
        HttpURLConnection signedIn = (HttpURLConnection) new URL(portal + "/prtroot/com.sap.portal.pagebuilder.PageHelper"
            + "?toogle=" + folder + "/page/weather,0;" + folder + "/page/news,1").openConnection();
        // The Authorization header makes the container sign the request in, so PageHelper acts for
        // a named user instead of the anonymous one.
        signedIn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("alice:alice-pw".getBytes("UTF-8")));
        assertEquals(200, signedIn.getResponseCode());
        Object alice = UMFactory.getUserFactory().getUserByLogonID("alice");
        // The toogle list separates entries with ; and the reads show that state 0 becomes Close
        // and state 1 becomes Open.
        assertEquals("Close", pcd(alice, true).getAttributes(folder + "/page/weather").get("com.sap.portal.iview.ExpansionMode").get());
        assertEquals("Open", pcd(alice, true).getAttributes(folder + "/page/news").get("com.sap.portal.iview.ExpansionMode").get());
        // The shared weather object still has no ExpansionMode, so the saved states exist only in
        // the signed-in user's view.
        assertNull(root.getAttributes(folder + "/page/weather").get("com.sap.portal.iview.ExpansionMode"));
    }

    /**
     * Collects a context's child names in the order its listing returns them, which the assertion
     * compares with news followed by weather.
     */
    private static java.util.List<String> names(Context context, String name) throws NamingException {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (Object pair : Collections.list(context.list(name))) names.add(((NameClassPair) pair).getName());
        return names;
    }
}
