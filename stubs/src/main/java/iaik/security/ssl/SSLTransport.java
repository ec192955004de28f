/*
 * Stand-in for the IAIK security library (iaik.security.ssl), which no registry serves: only the members the
 * project calls, handing on to the JDK's TLS and certificate classes.
 * The TLS connection a chain verifier checks a server's chain for.
 */
package iaik.security.ssl;

public class SSLTransport {
}
