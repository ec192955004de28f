/*
 * Tests HttpsConnectionFactory against an in-process HTTPS server that listens on a free localhost
 * port and demands a client certificate. startServer builds the server's TLS context from a key
 * store and a trust store. The handler stores the request path, the client's certificate subject
 * and the X-Portal header in the static field seen, then answers 200 with a cookie and a short
 * body. The tests drive the factory either through main, with a properties file, or through its
 * constructor, and check the printed output, the recorded request, or that connecting fails.
 */
package com.sap.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The https sample against a server on localhost that asks for the client's certificate.
 */
public class HttpsConnectionFactoryTest {
    /**
     * Relative path, resolved against the working directory; load and config prepend it to each
     * store file name.
     */
    private static final String DATA = "test-classes/security/";
    private static HttpsServer server;
    /**
     * Written on the server's handler thread and read by the test after main returns; only the
     * first test checks it.
     */
    private static String seen;

    @BeforeClass
    public static void startServer() throws Exception {
        // The key managers give the server its own certificate, and the trust managers decide
        // which client certificates the handshake accepts; the null random source leaves the
        // platform default in place.
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("server.jks"), "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("server-trust.jks"));
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, so the tests read the real one from
        // server.getAddress().
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                // With client authentication required, a handshake without a client certificate
                // fails, which the last test relies on.
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Index 0 of the peer chain is the client's own certificate; the cast holds
                // because the context belongs to an HttpsServer.
                X509Certificate client = (X509Certificate) ((com.sun.net.httpserver.HttpsExchange) exchange)
                    .getSSLSession().getPeerCertificates()[0];
                // For the first test this yields "/portal/a:b CN=portal client yes"; a missing
                // header would add the text "null" instead.
                seen = exchange.getRequestURI().getPath() + " " + client.getSubjectX500Principal().getName() + " "
                    + exchange.getRequestHeaders().getFirst("X-Portal");
                byte[] body = "hello portal".getBytes("UTF-8");
                exchange.getResponseHeaders().add("Set-Cookie", "session=4711");
                // The length is the exact body size, so the client can read the whole body and
                // stop.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Every store is opened as JKS with the same store password; the stream is closed only after
     * load returns normally.
     */
    private static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(DATA + name);
        store.load(in, "changeit".toCharArray());
        in.close();
        return store;
    }

    /**
     * Client settings for the factory: its key store and trust store as absolute paths, and the
     * client certificate setting passed through unchanged.
     */
    private static Properties config(String clientCert) {
        Properties config = new Properties();
        config.setProperty("ssl.keystore", new File(DATA + "client.jks").getAbsolutePath());
        // The password is given as "x" followed by the Base64 form of the store password, not as
        // plain text.
        config.setProperty("ssl.keystorepass", "x" + Base64.getEncoder().encodeToString("changeit".getBytes()));
        config.setProperty("ssl.truststore", new File(DATA + "client-trust.jks").getAbsolutePath());
        config.setProperty("ssl.clientcert", clientCert);
        return config;
    }

    @Test
    public void mainSendsTheClientCertificateAndPrintsStatusCookieAndBody() throws Exception {
        // main reads its settings from this file, whose path is its first argument.
        File file = new File("https-client.properties");
        OutputStream out = new java.io.FileOutputStream(file);
        config("1").store(out, null);
        out.close();
        // System.out is swapped for an auto-flushing buffer so that whatever main prints can be
        // checked.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // the path holds a ':' after the host and port
            HttpsConnectionFactory.main(new String[] {file.getPath(),
                "https://localhost:" + server.getAddress().getPort() + "/portal/a:b", "-HX-Portal=yes"});
        } finally {
            // Restored in finally so that a failing main does not leave later output captured.
            System.setOut(stdout);
        }
        String output = printed.toString();
        // The literal must match the wording main prints.
        assertTrue(output, output.contains("Response code ist: 200"));
        assertTrue(output, output.contains("session=4711"));
        assertTrue(output, output.contains("hello portal"));
        // Shows the path kept its ':', the client presented the CN=portal client certificate, and
        // the "-H" argument became the X-Portal header.
        assertEquals("/portal/a:b CN=portal client yes", seen);
    }

    @Test
    public void aServerOutsideTheTruststoreIsRefused() throws Exception {
        Properties config = config("1");
        // The client now checks the server against server-trust.jks instead of client-trust.jks,
        // and the test expects the handshake to fail.
        config.setProperty("ssl.truststore", new File(DATA + "server-trust.jks").getAbsolutePath());
        HttpsConnectionFactory factory = new HttpsConnectionFactory(config);
        // The URL carries the factory's own stream handler rather than the platform default.
        URL url = new URL("https", "localhost", server.getAddress().getPort(), "/", HttpsConnectionFactory.getURLStreamHandler());
        try {
            // Asking for the response code forces the connection and the TLS handshake.
            factory.getConnection(url).getResponseCode();
            fail("connected to an untrusted server");
        } catch (IOException expected) {
        }
    }

    @Test
    public void anUnsetClientCertificateSettingSendsNoCertificate() throws Exception {
        Properties config = config("1");
        // With the setting removed no certificate is sent, and because the server demands one, the
        // request ends in an IOException.
        config.remove("ssl.clientcert");
        HttpsConnectionFactory factory = new HttpsConnectionFactory(config);
        URL url = new URL("https", "localhost", server.getAddress().getPort(), "/", HttpsConnectionFactory.getURLStreamHandler());
        try {
            factory.getConnection(url).getResponseCode();
            fail("the server took a connection without a client certificate");
        } catch (IOException expected) {
        }
    }
}
