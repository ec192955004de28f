/*
 * Runs the portal web application in one embedded Jetty server, started lazily by the first call
 * to portal or contextUrl and then reused for the rest of the JVM. mm_base caches the base URL
 * under /irj, so later calls skip startup and only build URLs on it. fetch sends a GET, or a POST
 * when form data is given, and reads the status, the decoded body and the still-usable connection
 * into a Response.
 */
package com.torberel.portal.prt.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the portal web application (src/main/webapp, classes from the test class path) in an
 * embedded Jetty on a free localhost port, started once per test run.
 */
public class PortalServer
{
    /**
     * Null until the server has started; afterwards the base URL without the servlet path, written
     * only inside the synchronized portal method.
     */
    private static String mm_base;

    /** The URL of the portal connection, e.g. http://localhost:1234/irj/servlet/prt/portal. */
    public static synchronized String portal() throws Exception
    {
        if (mm_base == null) {
            // Port 0 lets the operating system pick a free port; the actual number can be read
            // only after start.
            Server server = new Server(new InetSocketAddress("localhost", 0));
            final WebAppContext webapp = new WebAppContext("../src/main/webapp", "/irj");
            // Parent-first class loading makes the webapp use the classes of the test class path.
            webapp.setParentLoaderPriority(true);
            // Jasper, the JSP engine, looks up an InstanceManager under this attribute name to
            // create JSP servlets.
            webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            // The managed bean starts together with the webapp, so JSP support is initialised on
            // its servlet context before requests are served.
            webapp.addBean(new AbstractLifeCycle() {
                protected void doStart() throws Exception {
                    new JettyJasperInitializer().onStartup(null, webapp.getServletContext());
                }
            }, true);
            server.setHandler(webapp);
            server.start();
            mm_base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/irj";
        }
        return mm_base + "/servlet/prt/portal";
    }

    public static String contextUrl() throws Exception
    {
        // Called only to make sure the server is running; mm_base is set once it returns.
        portal();
        return mm_base;
    }

    /** GETs (or POSTs the form data to) the URL, with the headers (name, value, ...), and returns the connection, read. */
    public static Response fetch(String url, String formData, String... headers) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Headers come in name, value pairs; an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        if (formData != null) {
            // Enabling output makes HttpURLConnection send a POST; with null form data the request
            // stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(formData.getBytes("UTF-8"));
            out.close();
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.connection = connection;
        // For status 400 and above getInputStream throws, so the error stream is read instead;
        // that stream can be null, which the loop below checks.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0;)
            body.write(buffer, 0, n);
        // The body is always decoded as UTF-8, whatever charset the response declares.
        response.body = body.toString("UTF-8");
        return response;
    }

    /**
     * Keeps the connection so that header can read response headers after the body has been
     * consumed.
     */
    public static class Response
    {
        public int status;
        public String body;
        public HttpURLConnection connection;

        public String header(String name)
        {
            return connection.getHeaderField(name);
        }
    }
}
