package com.torberel.portal.crosstopics.reverseproxyfilter;

import static org.junit.Assert.assertEquals;

import com.torberel.portal.prt.core.PortalServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The filter as web.xml joins it to the portal: a request that came through the proxy
 * (X-Forwarded-Server: portal-proxy) is redirected to the proxy's scheme, host and port; others
 * are not.
 */
public class ReverseProxyFilterTest {

    private static String redirect(String proxyHeader) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PortalServer.portal()
            + "/prtroot/com.sap.portal.navigation.portalplace.BackTargetRedirect").openConnection();
        connection.setInstanceFollowRedirects(false);
        if (proxyHeader != null) connection.setRequestProperty("X-Forwarded-Server", proxyHeader);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The location that the wrapper sends for a redirect of the original request that came through portal-proxy. */
    private static String redirectThroughProxy(HttpServletRequest original, String location) throws Exception {
        final String[] sent = new String[1];
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ReverseProxyFilterTest.class.getClassLoader(),
            new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("sendRedirect")) sent[0] = (String) args[0];
                    return null;
                }
            });
        RequestWrapper request = new RequestWrapper(original, "https", "portal-proxy", null, "443");
        new ResponseWrapper(request, response).sendRedirect(location);
        return sent[0];
    }

    @Test
    public void requestThroughProxyIsRedirectedToTheProxy() throws Exception {
        assertEquals("https://localhost:443/irj/servlet/prt/portal", redirect("portal-proxy"));
        assertEquals(PortalServer.portal(), redirect(null));
        assertEquals(PortalServer.portal(), redirect("another-proxy"));
    }

    /** A redirect to the original server on its default port, written without the port, goes to the proxy. */
    @Test
    public void redirectToTheServerWithoutItsDefaultPortIsRedirectedToTheProxy() throws Exception {
        HttpServletRequest original = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getScheme")) return "http";
                    if (method.getName().equals("getServerName")) return "portal.internal";
                    if (method.getName().equals("getServerPort")) return 80;
                    return null;
                }
            });
        assertEquals("https://portal-proxy:443/irj/portal", redirectThroughProxy(original, "http://portal.internal/irj/portal"));
    }

    /** A redirect to a page name in the same folder keeps the folder of the request, as the container resolves it. */
    @Test
    public void aRelativeRedirectKeepsItsFolder() throws Exception {
        HttpServletRequest original = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getRequestURI") ? "/irj/servlet/prt/portal/prtroot/news" : null;
                }
            });
        assertEquals("https://portal-proxy:443/irj/servlet/prt/portal/prtroot/weather", redirectThroughProxy(original, "weather"));
    }
}
