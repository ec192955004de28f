/*
 * Stand-in for the IAIK security library (iaik.protocol.https), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * An https connection over the JDK's HttpsURLConnection, set up from an SSLContext.
 */
package iaik.protocol.https;

import iaik.security.ssl.SSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpsURLConnection extends org.w3c.www.protocol.http.HttpURLConnection {
    private SSLContext sslContext = new SSLContext();
    private final Map<String, String> requestProperties = new LinkedHashMap<String, String>();
    private javax.net.ssl.HttpsURLConnection connection;

    protected HttpsURLConnection(URL url) {
        super(url);
    }

    public void setSSLContext(SSLContext context) {
        sslContext = context;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    public String getRequestProperty(String key) {
        return requestProperties.get(key);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        super.setRequestMethod(method);
    }

    public synchronized void connect() throws IOException {
        if (connection != null) {
            return;
        }
        javax.net.ssl.HttpsURLConnection jdk = (javax.net.ssl.HttpsURLConnection) new URL(url.toString()).openConnection();
        try {
            jdk.setSSLSocketFactory(sslContext.createJdkContext(url.getHost()).getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString(), e);
        }
        jdk.setRequestMethod(getRequestMethod());
        jdk.setDoOutput(getDoOutput());
        jdk.setInstanceFollowRedirects(getInstanceFollowRedirects());
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
            jdk.setRequestProperty(property.getKey(), property.getValue());
        }
        jdk.connect();
        if (sslContext.getDebugStream() != null) {
            sslContext.getDebugStream().println("SSL: connected to " + url.getHost() + " with " + jdk.getCipherSuite());
        }
        connection = jdk;
        connected = true;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean usingProxy() {
        return connection != null && connection.usingProxy();
    }

    public int getResponseCode() throws IOException {
        connect();
        return connection.getResponseCode();
    }

    public String getHeaderField(String name) {
        try {
            connect();
        } catch (IOException e) {
            return null;
        }
        return connection.getHeaderField(name);
    }

    public String getHeaderFieldKey(int n) {
        return connection == null ? null : connection.getHeaderFieldKey(n);
    }

    public String getHeaderField(int n) {
        return connection == null ? null : connection.getHeaderField(n);
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return connection.getInputStream();
    }

    public InputStream getErrorStream() {
        return connection == null ? null : connection.getErrorStream();
    }

    public OutputStream getOutputStream() throws IOException {
        connect();
        return connection.getOutputStream();
    }
}
