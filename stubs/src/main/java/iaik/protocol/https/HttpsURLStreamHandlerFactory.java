/*
 * Stand-in for the IAIK security library (iaik.protocol.https), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * Hands out the stream handler whose connections are this library's HttpsURLConnection.
 */
package iaik.protocol.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory {
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new HttpsURLConnection(url);
            }

            protected int getDefaultPort() {
                return 443;
            }
        };
    }
}
