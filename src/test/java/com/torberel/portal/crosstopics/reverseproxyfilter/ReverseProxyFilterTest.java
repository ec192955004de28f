package com.torberel.portal.crosstopics.reverseproxyfilter;

import static org.junit.Assert.assertEquals;

import com.torberel.portal.prt.core.PortalServer;

import java.net.HttpURLConnection;
import java.net.URL;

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

    @Test
    public void requestThroughProxyIsRedirectedToTheProxy() throws Exception {
        assertEquals("https://localhost:443/irj/servlet/prt/portal", redirect("portal-proxy"));
        assertEquals(PortalServer.portal(), redirect(null));
        assertEquals(PortalServer.portal(), redirect("another-proxy"));
    }
}
