/*
 * Stand-in for the IAIK security library (iaik.security.ssl), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * The settings of a TLS connection: the chain verifier for the server's chain, the client's
 * certificate and key, a debug stream. Builds the JDK's javax.net.ssl.SSLContext from them.
 */
package iaik.security.ssl;

import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLContext {
    private static final char[] KEY_PASSWORD = new char[0];

    private ChainVerifier chainVerifier = new ChainVerifier();
    private PrintStream debugStream;
    protected X509Certificate[] clientCertificates;
    protected PrivateKey clientKey;

    public ChainVerifier getChainVerifier() {
        return chainVerifier;
    }

    public void setChainVerifier(ChainVerifier chainVerifier) {
        this.chainVerifier = chainVerifier;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public PrintStream getDebugStream() {
        return debugStream;
    }

    /** The JDK context for a connection to the host: the client credentials, if any, and this verifier. */
    public javax.net.ssl.SSLContext createJdkContext(final String host) throws GeneralSecurityException {
        KeyManager[] keyManagers = null;
        if (clientKey != null) {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                keys.load(null, null);
            } catch (java.io.IOException e) {
                throw new GeneralSecurityException(e);
            }
            keys.setKeyEntry("client", clientKey, KEY_PASSWORD, clientCertificates);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEY_PASSWORD);
            keyManagers = factory.getKeyManagers();
        }
        TrustManager verifier = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("client side only");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (debugStream != null) {
                    debugStream.println("SSL: server chain of " + host + " starts with " + chain[0].getSubjectDN());
                }
                if (!chainVerifier.verifyChain(chain, new SSLTransport())) {
                    throw new CertificateException("Server certificate chain not trusted");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keyManagers, new TrustManager[] {verifier}, null);
        return context;
    }
}
