/*
 * Runs the portal end to end over HTTP through PortalServer. Each test gets the portal's base URL
 * from PortalServer.portal(), fetches pages with an optional form body and header, and checks
 * status, headers or rendered HTML. Where a page holds a link or form, find pulls out its relative
 * path and the test replays it against contextUrl(). Tests that change shared registry state (the
 * WP security mode, the Authenticator binding, an extra connection) put it back in finally blocks,
 * so the tests after them still see production mode. Personalized values saved by one fetch are
 * read back by later fetches in the same test.
 */
package com.torberel.portal.prt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.portal.prt.component.AbstractResourceComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.connection.ServletConnection;
import com.torberel.portal.prt.core.PortalServer.Response;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IPropertiesResource;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;

import org.junit.Test;

/**
 * The portal's jobs over HTTP, from the dispatcher servlet in web.xml to the components deployed
 * from their portalapp.xml descriptors.
 */
public class PortalHttpTest
{
    /**
     * Component path appended to the portal URL; mode and event segments such as /prtmode/config
     * follow it.
     */
    private static final String CONFIG = "/prtroot/com.sap.portal.runtime.system.config.ConfigComponent";

    /** Test component: its asynchronous event "fail" throws, "ok" answers. */
    public static class EventComponent extends AbstractResourceComponent
    {
        /**
         * doContent answers plain requests. doOk writes "ok " plus the event data's value for key
         * a, so a=1 gives "ok 1". doFail throws, so an event reaching it takes the error path.
         */
        protected void doContent(IPortalComponentRequest request, IPortalComponentResponse response) { response.write("content"); }
        public void doOk(IPortalComponentRequest request, IPortalComponentResponse response, AsyncEventData data) { response.write("ok " + data.getData("a")); }
        public void doFail(IPortalComponentRequest request, IPortalComponentResponse response, AsyncEventData data) { throw new IllegalStateException("failed"); }
    }

    /**
     * Returns capture group 1 of the first match, so every regex passed here needs one group. On
     * no match the assertion fails with the regex and the whole text, which makes failures
     * readable.
     */
    private static String find(String regex, String text)
    {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue("no " + regex + " in " + text, m.find());
        return m.group(1);
    }

    @Test
    public void configComponentRendersItsTableAndItsCloseEventLeavesConfigMode() throws Exception
    {
        // The /prtmode/config segment selects the component's configuration mode.
        Response page = PortalServer.fetch(PortalServer.portal() + CONFIG + "/prtmode/config", null);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<td class=\"urGrpTtlBox\">Configuration UI > /portal/com.sap.portal.runtime.system.config</td>"));
        // the URL of the Close button, built by the portal URL builder, leads back to the component
        String close = find("<a href=\"/irj([^\"]*)\" class=\"urBtnStd\"><nobr>Close", page.body);
        // The Close link must carry the closeConfig event, or the next fetch would not leave
        // config mode.
        assertTrue(close, close.contains("/prteventname/closeConfig/"));
        // The captured path starts after /irj, so it is appended to contextUrl() rather than to
        // the portal URL.
        Response closed = PortalServer.fetch(PortalServer.contextUrl() + close, null);
        assertTrue(closed.body, closed.body.contains("Configuration UI > "));
        // The title row is still rendered, but without the Close button, which shows the component
        // is back in its normal mode.
        assertFalse(closed.body, closed.body.contains("Close"));
    }

    @Test
    public void jspComponentRendersInsideThePortalPage() throws Exception
    {
        Response page = PortalServer.fetch(PortalServer.portal() + CONFIG, null);
        // Without a mode segment the component renders its default content inside the portal page.
        assertTrue(page.body, page.body.contains("<td class=\"urGrpBdyBox\"><div class=\"prtlConfigUI\">Configuration items below "
            + "<span class=\"prtlConfigRoot\">/portal/com.sap.portal.runtime.system.config</span></div>"));
        // the connection's headers
        assertEquals("text/html;charset=utf-8", page.header("Content-Type").replace(" ", "").toLowerCase());
        // These three headers together turn off client caching of portal pages.
        assertEquals("no-cache", page.header("Pragma"));
        assertEquals("no-cache", page.header("Cache-Control"));
        assertEquals("0", page.header("Expires"));
    }

    @Test
    public void personalizationDialogSavesPersonalizablePropertiesOnly() throws Exception
    {
        String portal = PortalServer.portal();
        Response dialog = PortalServer.fetch(portal + CONFIG + "/prtmode/edit", null);
        assertTrue(dialog.body, dialog.body.contains("NAME=\"ConfigRootFolder\""));
        // The edit dialog lists only personalizable properties: ConfigRootFolder is offered, Title
        // is not.
        assertFalse(dialog.body, dialog.body.contains("NAME=\"Title\""));
        String action = find("<form ACTION=\"/irj([^\"]*)\"", dialog.body);
        // Title=changed is posted too, but only ConfigRootFolder takes effect. Slashes are sent
        // form-encoded as %2F.
        Response saved = PortalServer.fetch(PortalServer.contextUrl() + action, "ConfigRootFolder=%2Fportal%2Fmine&Title=changed&save=Save");
        assertTrue(saved.body, saved.body.contains("Configuration UI > /portal/mine"));
        // a value belongs to the user who saved it: the signed-in alice and the anonymous user each see their own
        String alice = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes("UTF-8"));
        // The same form posted with Basic credentials stores the value for that signed-in user
        // only.
        saved = PortalServer.fetch(PortalServer.contextUrl() + action, "ConfigRootFolder=%2Fportal%2Falice&save=Save", "Authorization", alice);
        assertTrue(saved.body, saved.body.contains("Configuration UI > /portal/alice"));
        dialog = PortalServer.fetch(portal + CONFIG + "/prtmode/edit", null);
        // The anonymous dialog still shows /portal/mine, so the signed-in save did not overwrite
        // it.
        assertTrue(dialog.body, dialog.body.contains("VALUE=\"/portal/mine\""));
        assertTrue(dialog.body, dialog.body.contains("<LEFT>Configuration</LEFT>"));

        // An empty value is saved as empty, so the title ends right after "> ".
        Response empty = PortalServer.fetch(PortalServer.contextUrl() + action, "ConfigRootFolder=&save=Save");
        assertTrue(empty.body, empty.body.contains("Configuration UI > </td>"));
        // The default button discards the posted x and restores the descriptor's value.
        Response reset = PortalServer.fetch(PortalServer.contextUrl() + action, "ConfigRootFolder=x&default=Default");
        assertTrue(reset.body, reset.body.contains("Configuration UI > /portal/com.sap.portal.runtime.system.config</td>"));
        // The anonymous reset left the signed-in user's value untouched.
        dialog = PortalServer.fetch(portal + CONFIG + "/prtmode/edit", null, "Authorization", alice);
        assertTrue(dialog.body, dialog.body.contains("VALUE=\"/portal/alice\""));
    }

    @Test
    public void personalizationDialogShowsASelectPropertyThatHasNoValueYet() throws Exception
    {
        String alice = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes("UTF-8"));
        // Both components are checked in the same way.
        String[] components = { "test.hooks.SelectWithoutValue", "test.hooks.SelectWithoutValueStandardDialog" };
        for (int i = 0; i < components.length; i++) {
            Response dialog = PortalServer.fetch(PortalServer.portal() + "/prtroot/" + components[i] + "/prtmode/edit", null, "Authorization", alice);
            assertTrue(dialog.body, dialog.body.contains("NAME=\"Color\""));
            assertTrue(dialog.body, dialog.body.contains("VALUE=\"blue\""));
            // With no stored value, no option may be preselected, yet the option list must still
            // be rendered.
            assertFalse(dialog.body, dialog.body.contains("SELECTED"));
        }
    }

    @Test
    public void modeAndEventDataReachTheComponent() throws Exception
    {
        String portal = PortalServer.portal();
        Response about = PortalServer.fetch(portal + CONFIG + "/prtmode/about", null);
        assertTrue(about.body, about.body.contains("<p>Name: com.sap.portal.runtime.system.config.ConfigComponent</p>"));
        // Event name and event data travel as path segments placed before the component path; the
        // assertion shows the root folder the event sets.
        Response event = PortalServer.fetch(portal + "/prteventname/handleEditData/prteventdata/ConfigRootFolder!3D!2Fportal!2Fdata!26save!3DSave" + CONFIG, null);
        assertTrue(event.body, event.body.contains("Configuration UI > /portal/data"));
        // The same event sent as percent-encoded query parameters; its response is not checked.
        PortalServer.fetch(portal + CONFIG + "?prteventname=handleEditData&prteventdata=default%3D1%26ConfigRootFolder%3D", null);
    }

    @Test
    public void unknownComponentGivesTheErrorPage() throws Exception
    {
        Response error = PortalServer.fetch(PortalServer.portal() + "/prtroot/com.example.NoSuchComponent", null);
        assertTrue(error.body, error.body.contains("<h3>An exception occured while processing your request. </h3>"));
        // Production mode shows a generic page and hides the requested component name.
        assertFalse(error.body, error.body.contains("NoSuchComponent"));
        // The WP properties resource holds the security mode, which decides how much error detail
        // is shown.
        IPropertiesResource wp = (IPropertiesResource) PortalRegistry.getInstance().lookup("WP");
        wp.setAttributeValue("portal.runtime.security.mode", "development");
        try {
            error = PortalServer.fetch(PortalServer.portal() + "/prtroot/com.example.NoSuchComponent", null);
            assertTrue(error.body, error.body.contains("Portal component not found: com.example.NoSuchComponent"));
        } finally {
            // Restored in finally so a failed assertion cannot leave development mode on for later
            // tests.
            wp.setAttributeValue("portal.runtime.security.mode", "production");
        }
        // a failing component inside a page gets the error component in its place
        Response inPage = PortalServer.fetch(PortalServer.portal() + "/prtroot/test.hooks.BadDelegate/prtmode/edit", null);
        // The failing component is replaced inside the page by the error component's output, which
        // names the component and the message.
        assertTrue(inPage.body, inPage.body.contains("Component : test.hooks.BadDelegate<br>"));
        assertTrue(inPage.body, inPage.body.contains("Message: no.such.Dialog"));
        // A resource under an unknown application gives status 500 instead of an error page.
        assertEquals(500, PortalServer.fetch(PortalServer.contextUrl() + "/portalapps/com.example.none/a.css", null).status);
    }

    @Test
    public void errorPageInDevelopmentModeShowsTheCauseOnce() throws Exception
    {
        IPropertiesResource wp = (IPropertiesResource) PortalRegistry.getInstance().lookup("WP");
        wp.setAttributeValue("portal.runtime.security.mode", "development");
        try {
            String trace = PortalServer.fetch(PortalServer.portal() + "/prtroot/com.example.NoSuchComponent", null).body;
            // Splitting with limit -1 keeps trailing empty pieces, so occurrences equal pieces
            // minus one: one "Caused by: " gives 2 pieces, hence 1.
            assertEquals(trace, 1, trace.split("Caused by: ", -1).length - 1);
        } finally {
            wp.setAttributeValue("portal.runtime.security.mode", "production");
        }
    }

    @Test
    public void connectionWithoutAnAuthenticatorReportsTheMissingAuthenticator() throws Exception
    {
        // The result is discarded; the call comes before any registry use.
        PortalServer.portal();
        Context registry = PortalRegistry.getInstance();
        Object authenticator = registry.lookup("Authenticator");
        // The connection is bound under the name used in the /servlet/prt/unauthenticated URL
        // below, so that request goes through it.
        ServletConnection connection = new ServletConnection(PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.connection.portal"), "unauthenticated");
        registry.rebind("/runtime/connections/unauthenticated", connection);
        // The bound authenticator was saved above so it can be rebound afterwards.
        registry.unbind("Authenticator");
        IPropertiesResource wp = (IPropertiesResource) registry.lookup("WP");
        wp.setAttributeValue("portal.runtime.security.mode", "development");
        try {
            String trace = PortalServer.fetch(PortalServer.contextUrl() + "/servlet/prt/unauthenticated" + CONFIG, null).body;
            assertTrue(trace, trace.contains("Authentication service cannot be found in the registry"));
        } finally {
            wp.setAttributeValue("portal.runtime.security.mode", "production");
            // The authenticator is rebound and the temporary connection unbound before it is
            // destroyed, so no later request can reach a destroyed connection.
            registry.rebind("Authenticator", authenticator);
            registry.unbind("/runtime/connections/unauthenticated");
            connection.destroy();
        }
    }

    @Test
    public void asynchronousEventThatFailsOrHasNoHandlerGivesTheErrorComponent() throws Exception
    {
        // The event name follows the gwtasynchevent segment.
        String events = PortalServer.portal() + "/prtroot/test.hooks.Events/gwtasynchevent/";
        Response ok = PortalServer.fetch(events + "ok?a=1", null);
        assertEquals(200, ok.status);
        assertTrue(ok.body, ok.body.contains("ok 1"));
        // "fail" names a handler that throws and "missing" names no handler; both must produce the
        // error component's output.
        String[] failing = { "fail", "missing" };
        for (int i = 0; i < failing.length; i++) {
            Response error = PortalServer.fetch(events + failing[i], null);
            assertTrue(failing[i] + ": " + error.body, error.body.contains("Component : test.hooks.Events<br>"));
        }
    }

    @Test
    public void registryEntriesUnderOnePathAreAllBound() throws Exception
    {
        PortalServer.portal();
        // Each entry under runtime/prt.modes must be bound, not just the first, each to its own
        // mode name.
        assertEquals("preview", PortalRegistry.getInstance().lookup("runtime/prt.modes/preview"));
        assertEquals("print", PortalRegistry.getInstance().lookup("runtime/prt.modes/print"));
    }

    @Test
    public void componentHookFromADescriptorReplacesTheComponent() throws Exception
    {
        // The descriptor's hook answers instead of the component, so none of the configuration UI
        // appears.
        Response page = PortalServer.fetch(PortalServer.portal() + "/prtroot/test.hooks.Skipped", null);
        assertTrue(page.body, page.body.contains("skipped by skipper"));
        assertFalse(page.body, page.body.contains("Configuration UI"));
    }
}
