package com.torberel.portal.crosstopics.reverseproxyfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The filter as web.xml configures it: requests that carry the proxy header are seen with the
 * proxy's scheme, host and port, and their redirects point to the proxy.
 */
public class ReverseProxyFilterTest {

    private final Map<String, String> calls = new HashMap<String, String>();

    private <T> T fake(Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    String key = m.getName() + (args != null && args.length == 1 ? ":" + args[0] : "");
                    if (m.getName().equals("sendRedirect")) calls.put("redirect", (String) args[0]);
                    return answers.containsKey(key) ? answers.get(key) : answers.get(m.getName());
                }
            }));
    }

    private ReverseProxyFilter filter() throws Exception {
        Map<String, Object> init = new HashMap<String, Object>();
        init.put("getInitParameter:scheme", "https");
        init.put("getInitParameter:proxy-host-name", "proxy.example.org");
        init.put("getInitParameter:proxy-port-https", "443");
        init.put("getInitParameter:filter-header-name", "X-Via-Proxy");
        init.put("getInitParameter:filter-header-value", "proxy-a");
        ReverseProxyFilter filter = new ReverseProxyFilter();
        filter.init(fake(FilterConfig.class, init));
        return filter;
    }

    private HttpServletRequest request(String proxyHeader) {
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("getScheme", "http");
        req.put("getServerName", "localhost");
        req.put("getServerPort", 8080);
        req.put("getHeader:X-Via-Proxy", proxyHeader);
        return fake(HttpServletRequest.class, req);
    }

    @Test
    public void requestThroughProxySeesProxyAndRedirectsToIt() throws Exception {
        final ServletRequest[] seen = new ServletRequest[1];
        filter().doFilter(request("proxy-a,proxy-b"), fake(HttpServletResponse.class, new HashMap<String, Object>()),
            new FilterChain() {
                public void doFilter(ServletRequest req, ServletResponse res) throws java.io.IOException {
                    seen[0] = req;
                    ((HttpServletResponse) res).sendRedirect("http://localhost:8080/irj/portal?x=1");
                }
            });
        assertEquals("https", seen[0].getScheme());
        assertEquals("proxy.example.org", seen[0].getServerName());
        assertEquals(443, seen[0].getServerPort());
        assertEquals("https://proxy.example.org:443/irj/portal?x=1", calls.get("redirect"));
    }

    @Test
    public void requestWithoutOrWithOtherProxyHeaderPassesUnchanged() throws Exception {
        for (String header : new String[] {null, "proxy-c"}) {
            final ServletRequest[] seen = new ServletRequest[1];
            HttpServletRequest req = request(header);
            filter().doFilter(req, fake(HttpServletResponse.class, new HashMap<String, Object>()), new FilterChain() {
                public void doFilter(ServletRequest r, ServletResponse s) {
                    seen[0] = r;
                }
            });
            assertSame(req, seen[0]);
        }
    }
}
