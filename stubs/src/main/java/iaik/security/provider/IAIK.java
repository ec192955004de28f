/*
 * Stand-in for the IAIK security library (iaik.security.provider), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * The library's security provider. It offers no algorithms of its own: keystores of type
 * "IAIKKeyStore" are not available, and the JDK's keystores (JKS, PKCS12) are used instead.
 */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

public class IAIK extends Provider {
    public IAIK() {
        // Offers no algorithms, unlike IAIK's real provider.
        super("IAIK", 1.0, "stand-in provider without algorithms");
    }

    public static void addAsProvider() {
        if (Security.getProvider("IAIK") == null) {
            Security.addProvider(new IAIK());
        }
    }
}
