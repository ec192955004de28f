/*
 * Stand-in for the IAIK security library (iaik.security.ssl), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * Accepts a server's certificate chain when the JDK's PKIX validation leads it to one of the trusted
 * certificates added here.
 */
package iaik.security.ssl;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ChainVerifier {
    private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();

    public void addTrustedCertificate(X509Certificate certificate) {
        trusted.add(certificate);
    }

    public Principal[] getTrustedPrincipalsArray() {
        Principal[] principals = new Principal[trusted.size()];
        for (int i = 0; i < principals.length; i++) {
            principals[i] = trusted.get(i).getSubjectDN();
        }
        return principals;
    }

    public boolean verifyChain(X509Certificate[] certs, SSLTransport transport) {
        try {
            KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
            roots.load(null, null);
            for (int i = 0; i < trusted.size(); i++) {
                roots.setCertificateEntry("trusted" + i, trusted.get(i));
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(roots);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    ((X509TrustManager) manager).checkServerTrusted(certs, certs[0].getPublicKey().getAlgorithm());
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
