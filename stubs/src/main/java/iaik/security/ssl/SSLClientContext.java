/*
 * Stand-in for the IAIK security library (iaik.security.ssl), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * The settings of a TLS client connection.
 */
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SSLClientContext extends SSLContext {
    /** The client's certificate chain, its own certificate first, and its key. */
    public void addClientCredentials(X509Certificate[] chain, PrivateKey key) {
        clientCertificates = chain;
        clientKey = key;
    }
}
