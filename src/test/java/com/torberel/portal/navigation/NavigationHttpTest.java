/*
 * Exercises the navigation components of the running portal over HTTP, and also calls the naming
 * handler, the events helper service and the profile inspector in-process. The get helper opens a
 * connection under /prtroot/, can send headers and a form body, keeps the connection in last so
 * the test can read its status and headers, and returns the body as text. Each test gets a new
 * CookieManager, which makes the test one cookie session. So state set by one request (portal
 * place, language, once-per-session messages) is seen by the next request in that test. The
 * handler that was there before the class ran is put back afterwards.
 */
package com.torberel.portal.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.connection.IConnectionAuthenticator;
import com.torberel.portal.prt.core.PortalServer;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The navigation's components, services and FPM listener in the running portal, each through its
 * portalapp.xml, over HTTP within one browser session.
 */
public class NavigationHttpTest {
    /**
     * The JVM-wide cookie handler in place before this class ran, kept so restore can put it back.
     * setDefault affects every HttpURLConnection in the process, not only the ones made here.
     */
    private static CookieHandler previous;
    /**
     * Connection of the most recent get call. Tests read its response code and headers after get
     * returns, so each such assertion refers to the request just before it.
     */
    private HttpURLConnection last;

    @BeforeClass
    public static void keepSession() {
        // Runs once, before newSession first replaces the default, so the value saved comes from
        // outside this class.
        previous = CookieHandler.getDefault();
    }

    @Before
    public void newSession() {
        // A new in-memory CookieManager (null store) with ACCEPT_ALL per test drops the cookies of
        // earlier tests. All requests within one test share the session cookie.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @AfterClass
    public static void restore() {
        // Restores the saved handler, which may be null; setDefault with null unsets the default.
        CookieHandler.setDefault(previous);
    }

    /**
     * Headers come as name/value pairs, so an odd-length array throws
     * ArrayIndexOutOfBoundsException at its last name. A non-null form is written as the UTF-8
     * request body, which turns the request into a POST.
     */
    private String get(String component, String form, String... headers) throws Exception {
        last = (HttpURLConnection) new URL(PortalServer.portal() + "/prtroot/" + component).openConnection();
        // Redirects are not followed, so tests can assert the 302 status and its Location header
        // themselves.
        last.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2) last.setRequestProperty(headers[i], headers[i + 1]);
        if (form != null) {
            last.setDoOutput(true);
            OutputStream out = last.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // getResponseCode sends the request. For status 400 and above, getInputStream would throw
        // an IOException, so the error stream is read instead; that stream may be null when there
        // is no body.
        InputStream in = last.getResponseCode() < 400 ? last.getInputStream() : last.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the body in 4096-byte chunks until read returns -1 at end of stream. A null
        // stream yields an empty string.
        for (int n; in != null && (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    @Test
    public void portalPlaceIsEnteredShownInTheMastheadAndLeft() throws Exception {
        get("com.sap.portal.navigation.portalplace.PortalPlaceRedirect?ppLaunchURL=pcd:portal_content/places/sales"
            + "&NavigationTarget=pcd:portal_content/home", null);
        // Entering a place answers with a redirect to the portal root rather than a page, and the
        // session now carries the place and the NavigationTarget.
        assertEquals(302, last.getResponseCode());
        assertEquals(PortalServer.portal(), last.getHeaderField("Location"));
        assertTrue(get("com.sap.portal.navigation.masthead.HeaderiView", null)
            .contains("<span class=\"prtlPortalPlace\">Sales Place</span>"));

        get("com.sap.portal.navigation.masthead.BackTargetComponent", null);
        // Leaving redirects to the NavigationTarget given on entry, URL-encoded in the query: ':'
        // becomes %3A and '/' becomes %2F.
        assertEquals(PortalServer.portal() + "?NavigationTarget=pcd%3Aportal_content%2Fhome", last.getHeaderField("Location"));
        // After leaving, the light masthead of the same session shows no place any more.
        assertFalse(get("com.sap.portal.navigation.masthead.LightHeaderiView", null).contains("prtlPortalPlace"));
    }

    @Test
    public void mastheadGreetsTheUserByName() throws Exception {
        // Edits the anonymous user's record, since these requests carry no credentials. save and
        // then commit persist the change before the masthead is fetched.
        IUserMaint user = UMFactory.getUserFactory().getMutableUser(UMFactory.getAnonymousUserFactory().getAnonymousUser().getUniqueID());
        try {
            user.setSalutation("Welcome");
            user.setFirstName("Ada");
            user.setLastName("Lovelace");
            user.save();
            user.commit();
            assertTrue(get("com.sap.portal.navigation.masthead.HeaderiView", null)
                .contains("<span class=\"prtlWelcome\">Welcome Ada Lovelace</span>"));
        } finally {
            // Clears the name fields even when the assertion fails, so later tests and runs get no
            // greeting from this one.
            user.setSalutation(null);
            user.setFirstName(null);
            user.setLastName(null);
            user.save();
            user.commit();
        }
    }

    @Test
    public void languageChosenInTheMastheadStaysInTheSession() throws Exception {
        get("com.sap.portal.navigation.masthead.HeaderiView", "htmlbevt_name=onSelect&htmlbevt_id=languageDDLB&languageDDLB=de");
        // The language posted as the dropdown's htmlb onSelect event is remembered: a plain GET in
        // the same session shows it preselected.
        assertTrue(get("com.sap.portal.navigation.masthead.HeaderiView", null).contains("<option value=\"de\" selected>"));
        get("com.sap.portal.navigation.masthead.LightHeaderiView?lang=fr", null);
        // The light masthead takes the language from its lang parameter, and a later request
        // without the parameter still marks that language selected.
        assertTrue(get("com.sap.portal.navigation.masthead.LightHeaderiView", null).contains("href=\"?lang=fr\" class=\"prtlSelected\""));
    }

    @Test
    public void documentModeHeaderOnlyForInternetExplorer() throws Exception {
        get("com.sap.portal.navigation.masthead.BrowserDocumentModeiView", null, "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0)");
        // The first user agent string gets the X-UA-Compatible response header. The second gets
        // none, so getHeaderField returns null.
        assertEquals("IE=EmulateIE7", last.getHeaderField("X-UA-Compatible"));
        get("com.sap.portal.navigation.masthead.BrowserDocumentModeiView", null, "User-Agent", "Mozilla/5.0 Firefox/115.0");
        assertNull(last.getHeaderField("X-UA-Compatible"));
    }

    @Test
    public void logOnAsksForCredentialsThenSendsToThePortalEntry() throws Exception {
        // This component does not sign in itself. It loads the theme stylesheet and sends the top
        // window to the logon page by script.
        String page = get("com.sap.portal.navigation.masthead.LogInComponent", null);
        assertTrue(page.contains("themes/default/ctrl.css"));
        assertTrue(page.contains("window.top.location.href = \"/irj/logon.jsp\""));
        // Uses its own connections rather than get, so last stays unchanged. The test's cookie
        // handler still applies to them.
        HttpURLConnection logon = (HttpURLConnection) new URL(PortalServer.contextUrl() + "/logon.jsp").openConnection();
        assertEquals(401, logon.getResponseCode());
        // The challenge is compared in lower case because the auth scheme name is
        // case-insensitive. If the header were missing, toLowerCase would throw a
        // NullPointerException.
        assertEquals("basic realm=\"portal\"", logon.getHeaderField("WWW-Authenticate").toLowerCase());
        logon = (HttpURLConnection) new URL(PortalServer.contextUrl() + "/logon.jsp").openConnection();
        logon.setInstanceFollowRedirects(false);
        // HTTP Basic credentials: "Basic " followed by the Base64 of "logon:password" in UTF-8.
        // The same value is sent again below to the masthead.
        String alice = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes("UTF-8"));
        logon.setRequestProperty("Authorization", alice);
        // With valid credentials the logon page redirects to the portal entry. Redirects are off,
        // so the 302 itself is checked.
        assertEquals(302, logon.getResponseCode());
        assertEquals(PortalServer.portal(), logon.getHeaderField("Location"));
        // the signed-in user's pages: the masthead greets alice
        assertTrue(get("com.sap.portal.navigation.masthead.HeaderiView", null, "Authorization", alice)
            .contains("<span class=\"prtlWelcome\"> alice</span>"));
    }

    @Test
    public void navigatePhaseResolvesTargetAndQuickLinks() throws Exception {
        String page = get("com.sap.portal.pagebuilder.utils.NavigationFrameworkPage?NavigationTarget=pcd:portal_content/places/sales", null);
        // A NavigationTarget parameter makes the page set the hierarchy position with that PCD URL
        // as both context and launch target, and write the target's title.
        assertTrue(page.contains("'SetHierarchyPosition',{context:'pcd:portal_content/places/sales',launch:'pcd:portal_content/places/sales'}"));
        assertTrue(page.contains("title:\"Sales\""));
        // A QuickLink of the form nav/_ plus a PCD URL launches that PCD object.
        page = get("com.sap.portal.pagebuilder.utils.NavigationFrameworkPage?QuickLink=nav/_pcd:portal_content/home/welcome", null);
        assertTrue(page.contains("launch:'pcd:portal_content/home/welcome'"));
    }

    @Test
    public void frameworkPhasesWriteScriptsAndLoginMessagesOncePerSession() throws Exception {
        String page = get("com.sap.portal.pagebuilder.utils.AFPFrameworkPage", null);
        assertTrue(page.contains("EPCM.doNavigate('/irj/servlet/prt/portal/prtroot/com.sap.portal.pagebuilder.emptyDocument',100,'width=400,height=300"));
        // In the first page of a session, the message window is opened before the headerless
        // configuration is initialised.
        assertTrue(page.indexOf("openMessageWindow") < page.indexOf("staticHeaderlessConfig.init"));
        assertTrue(page.contains("var AFPGlobal = {};"));
        // a named application's web resources lie in its own public folder
        assertTrue(page.contains("childHtmlPath:'" + PortalServer.contextUrl() + "/portalapps/com.sap.portal.navigation.helperservice/html/child.html'"));
        // A second request in the same cookie session gets no message window, since it is written
        // only once per session.
        assertFalse(get("com.sap.portal.pagebuilder.utils.AFPFrameworkPage", null).contains("openMessageWindow"));
    }

    @Test
    public void frameworkPhaseTellsTheAnonymousUser() throws Exception {
        // Without credentials the page reports anonymous:true. The same page requested with Basic
        // credentials reports anonymous:false.
        assertTrue(get("com.sap.portal.pagebuilder.utils.FrameworkPage", null).contains("anonymous:true"));
        assertTrue(get("com.sap.portal.pagebuilder.utils.FrameworkPage", null,
            "Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes("UTF-8"))).contains("anonymous:false"));
    }

    @Test
    public void composedNameStopsAtTheProtocol() throws Exception {
        DefaultNavigationNamingHandler handler = DefaultNavigationNamingHandler.getInstance();
        assertEquals("navurl://home/news", handler.composeName(null, "navurl://home/welcome", 1, new String[] {"news"}));
        // Two levels up would climb past home into the protocol part, so no name is composed and
        // null comes back.
        assertNull(handler.composeName(null, "navurl://home/welcome", 2, null));
    }

    /** The locale of the user of the request the thread serves, as the portal's connection finds that user per request. */
    @Test
    public void localeIsThatOfTheRequestsUser() throws Exception {
        // Called only for its effect before the registry and runtime are used; the returned
        // address is not needed.
        PortalServer.portal();
        IConnectionAuthenticator authenticator = (IConnectionAuthenticator) PortalRegistry.getInstance().lookup("Authenticator");
        NavigationEventsHelperService helper = (NavigationEventsHelperService) PortalRuntime.getRuntimeResources()
            .getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
        HttpServletRequest carol = request("carol");
        // Each stub request goes to the authenticator first, as the portal's connection does per
        // request, so the helper can then find that request's user.
        authenticator.getLoggedInUser(carol, null);
        IUserMaint user = UMFactory.getUserFactory().getMutableUser(UMFactory.getUserFactory().getUserByLogonID("carol").getUniqueID());
        // The signed-in user's own locale is set to GERMAN and wins over the FRENCH locale the
        // stub request reports.
        user.setLocale(Locale.GERMAN);
        user.commit();
        assertEquals(Locale.GERMAN, helper.getLocale(carol));
        HttpServletRequest anonymous = request(null);
        authenticator.getLoggedInUser(anonymous, null);
        // With no remote user, the locale returned is the request's own, FRENCH.
        assertEquals(Locale.FRENCH, helper.getLocale(anonymous));
    }

    /** A property is sent to the client when its own clientSideAttribute attribute is true. */
    @Test
    public void propertyMarkedAsClientSideAttributeIsSentToTheClient() throws Exception {
        // A dynamic proxy profile with the two properties theme and title. Only theme carries
        // clientSideAttribute with the value "true"; every other profile method returns null.
        IPortalComponentProfile profile = (IPortalComponentProfile) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {IPortalComponentProfile.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getProperties")) return Collections.enumeration(Arrays.asList("theme", "title"));
                    if (method.getName().equals("getProperty")) return args[0].equals("theme") ? "dark" : "Home";
                    if (method.getName().equals("getPropertyAttributes"))
                        return Collections.enumeration(args[0].equals("theme") ? Arrays.asList("clientSideAttribute") : Arrays.asList());
                    if (method.getName().equals("getPropertyAttribute"))
                        return args[0].equals("theme") && args[1].equals("clientSideAttribute") ? "true" : null;
                    return null;
                }
            });
        // Only theme qualifies, so the result is the one-entry map theme=dark; title, which has no
        // attributes, is left out.
        assertEquals(Collections.singletonMap("theme", "dark"), new POMInspector().getClientSideAttributes(profile));
    }

    /**
     * Request stub: getRemoteUser answers the given name (null for an anonymous request) and
     * getLocale answers FRENCH. Any other method returns null, so a method with a primitive return
     * type would throw a NullPointerException on unboxing.
     */
    private static HttpServletRequest request(final String remoteUser) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getRemoteUser") ? remoteUser : method.getName().equals("getLocale") ? Locale.FRENCH : null;
                }
            });
    }
}
