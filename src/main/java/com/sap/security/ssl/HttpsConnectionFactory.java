package com.sap.security.ssl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.protocol.https.HttpsURLConnection;
import iaik.protocol.https.HttpsURLStreamHandlerFactory;
import iaik.security.provider.IAIK;
import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;
import iaik.x509.X509Certificate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;


/**
 * Sample factory for HTTPs connections with SSL.
 * This factory implements the following functionalities:
 * <ul>
 *  <li> HTTP Header
 *  <li>    Request headers given as "-H" arguments
 *  <li>    Do the parsing of URL
 *  <li> SSL stuff:
 *  <li>    creates the SSL context for the connection to the server
 *  <li>    sets up the chain verification with the trusted certificates.
 * </ul>
 * <p/>
 * The data that is needed by this factory is provided by a property file
 * given as Constructor argument. This code is able to send client
 * certificates to the server and to validate the servers certificates itself.
 * The following entries are of interest:
 * <ul>
 *  <li> <code>ssl.keystore</code>: the file we take the client cert from
 *  <li> <code>ssl.keystoretype</code>: unset or 'SUN' for SUN's JKS, 'IAIK': for the IAIK keystore
 *  <li> <code>ssl.keystorepass</code> the password to the keystore, Base64 encoded
 *                          behind one leading character
 *  <li> <code>ssl.clientcert</code>: "1": send client cert to server
 *  <li> <code>ssl.debugon</code>: if this is "1" we will get some output from SSL
 *  <li> <code>ssl.truststore</code>: the filename of the truststore with root CA file,
 *                          the factory can handle only one file so far, with
 *                          several ROOT CA certs in there (like the
 *                          cacerts for java). Defaults to the cacerts below java.home.
 * </ul>
 *
 */
public class HttpsConnectionFactory {

    protected static SSLContext defaultSSLContext;

    private Properties config;

    private KeyStore keystore;

    private Vector trustedCerts;

    private String keyAlias;

    private String useClientCert;

    private String keystorepass;

    private String debugon;

    private static Location myLoc = Location.getLocation(HttpsConnectionFactory.class);

    private static HttpsURLStreamHandlerFactory urlStreamHandlerFactory = new HttpsURLStreamHandlerFactory();

    /**
     * Creates a stream handler for https URLs.
     * @return the IAIK https stream handler
     */
    public static URLStreamHandler getURLStreamHandler() {
        return urlStreamHandlerFactory.createURLStreamHandler(
            "https");
    }

    public static void setDefaultSSLContext(SSLContext context) {
        defaultSSLContext = context;
    }

    /**
     *
     * @param url   the URL to connect to.
     * @return a HttpsURLConnection using a new SSL client context.
     * @throws IOException if opening the connection fails.
     * @throws KeyStoreException if we don't have access to the keys that are needed.
     */
    public HttpsURLConnection getConnection(URL url)
                      throws IOException, KeyStoreException {
        HttpsURLConnection result;

        // Only https is accepted, because the connection is cast to the IAIK HttpsURLConnection
        // and given an SSL context.
        if (!url.getProtocol().equals("https")) {
            throw new IllegalStateException("Only allowd for https URLs");
        }
        result = (HttpsURLConnection) url.openConnection();
        result.setSSLContext(getSSLClientContext());

        return result;
    }

    /**
     * Constructor for the Factory, loads the keystore for the client credentials.
     * @param props Properties containing mandatory entries
     * @throws KeyStoreException If loading the keystore fails.
     * @throws IOException If the keystore password can't be decoded.
     */
    public HttpsConnectionFactory(Properties props)
                           throws KeyStoreException, IOException {
    trustedCerts = null;
        keyAlias = null;
        useClientCert = null;
        keystorepass = null;
        debugon = null;
        String keytype = null;
        StringBuffer keyTPath = null;


        char[] trustStorePass = null;
        InputStream is;
        String keystorep = null;
        config = props;
        keytype = config.getProperty("ssl.keystoretype");
        keystorep = config.getProperty("ssl.keystore");
        String truststo = config.getProperty("ssl.truststore");
        useClientCert = config.getProperty("ssl.clientcert");
        // The stored password must carry one leading character before its Base64 text; it is
        // dropped before decoding. A missing ssl.keystorepass entry throws a NullPointerException
        // here, so the entry is required even when no keystore is configured.
        keystorepass = config.getProperty("ssl.keystorepass").substring(1);
        keystorepass = new String(java.util.Base64.getMimeDecoder().decode(keystorepass));
        debugon = config.getProperty("ssl.debugon");

        try {
            if (null != keystorep) {
                // An unset type or "SUN" selects JKS and "IAIK" selects the IAIK keystore. Any
                // other value leaves the keystore null, so no client key alias is found and no
                // client certificate is ever sent.
                if ((null == keytype) || keytype.equals("SUN")) {
                    keystore = KeyStore.getInstance("JKS");
                } else {
                    if (keytype.equals("IAIK")) {
                        // The IAIK provider has to be registered before the keystore can be
                        // requested from it by name.
                        IAIK.addAsProvider();
                        keystore = KeyStore.getInstance("IAIKKeyStore", "IAIK");
                    } else {
                        keystore = null;
                    }
                }

                if (null != keystore) {
                    is = new FileInputStream(keystorep);
                    keystore.load(is, makePwFromKeystorePass(keystorepass));
                }
            }

            // Without ssl.truststore the JVM's cacerts file is used. The first candidate path
            // covers a java.home that is a JDK holding a jre directory; the second covers a
            // java.home that is the JRE itself.
            if (null == truststo) {
                keyTPath = new StringBuffer();
                keyTPath.append(System.getProperty("java.home"));
                keyTPath.append(File.separator).append("jre").append(File.separator);
                keyTPath.append("lib").append(File.separator).append("security").append(File.separator).append("cacerts");
            String fname1 = keyTPath.toString();
                keyTPath = new StringBuffer();
                keyTPath.append(System.getProperty("java.home"));
                keyTPath.append(File.separator);
                keyTPath.append("lib").append(File.separator).append("security").append(File.separator).append("cacerts");
            String fname2 = keyTPath.toString();
                File f = new File(fname1);

                // prefer the cacerts of a JDK's jre directory, else the one of a plain JRE
                if (true == f.exists()) {
                    truststo = fname1;
                } else {
                    truststo = fname2;
                }
            }

            if (null != truststo) {
                KeyStore trustStore = KeyStore.getInstance("JKS");
                is = new FileInputStream(truststo);
                // The truststore is always opened with the password "changeit", so any truststore
                // configured here must use that password.
                trustStore.load(is, "changeit".toCharArray());

            Enumeration allCerts = trustStore.aliases();
            String alias = null;
                trustedCerts = new Vector(10);

                while (allCerts.hasMoreElements()) {
                    alias = (String) allCerts.nextElement();

                    // Only trusted-certificate entries are copied; key entries in the truststore
                    // are ignored. Each certificate is re-encoded into an IAIK X509Certificate so
                    // it can be handed to the IAIK chain verifier.
                    if (true == trustStore.isCertificateEntry(alias)) {
                        trustedCerts.add(new X509Certificate(trustStore.getCertificate(alias).getEncoded()));
                    }
                }
            }

            // This must run after the keystore is loaded, because it scans that keystore and
            // returns null when there is none.
            keyAlias = getKeyAlias();
        } catch (GeneralSecurityException gse) {
            gse.printStackTrace();
            throw new KeyStoreException(gse.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new KeyStoreException(ioe.toString());
        }
    }

    /**
     * create the SSL Context for SSL communication.
     * @return the SSL client context, new for every connection.
     * @throws KeyStoreException if the client credentials can't be read.
     */
    protected SSLClientContext getSSLClientContext()
                                   throws KeyStoreException {
        // A fresh context is built for every connection, so each connection picks up the current
        // credentials and trust roots.
        SSLClientContext clientContext = new SSLClientContext();
        Certificate[] certs = null;
        PrivateKey key = null;

        // A client certificate is sent only when a key entry exists and ssl.clientcert is exactly
        // "1". If ssl.clientcert is unset, no client certificate is sent.
        if ((keyAlias != null) && "1".equals(useClientCert)) {
            try {
                certs = (Certificate[]) keystore.getCertificateChain(keyAlias);
                key = (PrivateKey) keystore.getKey(keyAlias, makePwFromKeystorePass(keystorepass));
            } catch (GeneralSecurityException gkse) {
                gkse.printStackTrace();
                throw new KeyStoreException("" + gkse);
            }

            try {
                // certs is null when the alias has no certificate chain, which fails here with a
                // NullPointerException. An empty chain fails at index 0 below.
                X509Certificate[] x509Certs = new X509Certificate[certs.length];

                for (int i = 0; i < certs.length; i++) {
                    x509Certs[i] = new X509Certificate(new ByteArrayInputStream(certs[i].getEncoded()));
                }

                // When the first certificate is self-signed, the chain is taken to be root-first
                // and is reversed. After reversal the end-entity certificate that matches the key
                // comes first.
                if (true == (x509Certs[0].getSubjectDN().toString().equals(
                                                        x509Certs[0].getIssuerDN()
                                                               .toString()))) {
                    revertCertOrder(x509Certs);
                }

                clientContext.addClientCredentials(x509Certs, key);
            } catch (GeneralSecurityException gse) {
                gse.printStackTrace();
                throw new KeyStoreException(gse.toString());
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw new KeyStoreException(ioe.toString());
            }
        }

        ChainVerifier c = ((SSLContext) clientContext).getChainVerifier();

        // Every context gets its own copy of the truststore roots. trustedCerts is null whenever
        // the truststore was not loaded.
        for (int i = 0; i < trustedCerts.size(); i++) {
            c.addTrustedCertificate(
                (java.security.cert.X509Certificate) trustedCerts.elementAt(i));
        }

        ((SSLContext) clientContext).setChainVerifier(c);

        // Debug output is enabled only when ssl.debugon is exactly "1"; an unset value leaves it
        // off.
        if ("1".equals(debugon)) {
            ((SSLContext) clientContext).setDebugStream(System.out);
        }

        ((SSLContext) clientContext).getChainVerifier()
                         .getTrustedPrincipalsArray();

        return clientContext;
    }

    /**
     * Does the filtering of the keystore to get the key alias for the
     * private key and the client certificates.
     * @return the alias, or null if no usable key is present.
     * @throws KeyStoreException If accessing the keystore fails
     */
    private String getKeyAlias()
                        throws KeyStoreException {
        if (keystore == null) {
            return null;
        }

        Enumeration aliases = keystore.aliases();
        String alias;

        while (aliases.hasMoreElements()) {
            alias = (String) aliases.nextElement();

            if (keystore.isKeyEntry(alias)) {
                return alias;
            }
        }

        return null;
    }

    /**
     * Have to make a char array out of the key password...
     *
     * @param configEntry the decoded keystore password
     * @return A char array to be used in the SSL stuff
     */
    private static char[] makePwFromKeystorePass(String configEntry) {
        return configEntry.toCharArray();
    }

    /** Sample that connects to a Web-Server over https, sends a GET request
     *  and prints the response.
     *
     *  Requires the following arguments:
     *      <ol>
     *       <li> Location of the configuration file
     *       <li> The URL to connect to.
     *       <li> Optional "-H<header>=<value>" request headers.
     *      </ol>
     *
     */
    public static void main(String[] args) {
        URL url;

        // Too few arguments only prints the usage text; the access to args[1] below then throws
        // and the program exits with status 1.
        if (args.length < 2) {
            System.out.println("Usage:");
            System.out.println(" java com.sap.security.ssl.HttpsConnectionFactory <location of config file> " +
                               "<URL> [-H<http-header>=<http-header-value> " +
                               "[-H<http-header>=... ]]");
        }

        try {
            // The IAIK handler is passed explicitly, so https URLs work even when the JVM has no
            // https handler registered.
            url = parseURLAndCreateObject(args[1], getURLStreamHandler());

            Properties p = new Properties();

            p.load(new FileInputStream(args[0]));

            BufferedReader r = null;

            // Headers are collected from every argument starting with "-H", at any position. A
            // header given twice keeps its last value.
            Hashtable hm = getHeaders(args);
            HttpsConnectionFactory factory = new HttpsConnectionFactory(p);
            HttpsURLConnection con = factory.getConnection(url);

            ((HttpURLConnection) con).setRequestMethod("GET");

            Enumeration e = hm.keys();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();

                ((org.w3c.www.protocol.http.HttpURLConnection) con).setRequestProperty(key,
                                                                     (String) hm.get(key));
            }

            ((org.w3c.www.protocol.http.HttpURLConnection) con).connect();

            int rc = ((org.w3c.www.protocol.http.HttpURLConnection) con).getResponseCode();
            r = new BufferedReader(new InputStreamReader(((org.w3c.www.protocol.http.HttpURLConnection) con).getInputStream()));

            System.out.println("\n>>> Response code ist: " + rc + " \n");
            System.out.println("" +
                               ((org.w3c.www.protocol.http.HttpURLConnection) con).getHeaderField("set-cookie"));

            String line = r.readLine();

            while (line != null) {
                System.out.println(line);

                line = r.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("\n>>>Exiting because of Exception.");
            System.exit(1);
        }
    }

    /**
         * Collects the Http headers given as "-H..." parameters
         *
     *  @param args             Parameter List
     *                      "-H" HeaderField
     */
    private static Hashtable getHeaders(String[] args) {
            int i = 0;
            Hashtable hm2return = new Hashtable(5);

            for (i = 0; i < args.length; i++) {
                    if (args[i].startsWith("-H")) {
                            String toParse = args[i].substring(2);

                            try {
                                    hm2return = addHeaderToMap(toParse, hm2return);
                            } catch (Exception e) {
                                    // A header argument without '=' is traced and skipped instead
                                    // of aborting the run.
                                    myLoc.traceThrowableT(Severity.ERROR,
                                                          "getHeaders", e);
                            }
                    }
            }

            return hm2return;
    }

    /**
         * Adds the Key Value pair for the header
         *
     *  @param keyValue     String like "key=value"
     */
    private static Hashtable addHeaderToMap(String keyValue, Hashtable hm) {
            int idx = keyValue.indexOf('=');
            // indexOf returns -1 when '=' is missing, so substring throws; getHeaders catches
            // this. Only the first '=' splits the pair, so "a=b=c" gives key "a" and value "b=c".
            String key = keyValue.substring(0, idx);
            String value = keyValue.substring(idx + 1);

            System.out.println("Adding " + key + " = " + value);

            if (hm == null) {
                    hm = new Hashtable(5);
            }

            hm.put(key, value);

            return hm;
    }


    /**
     * Reverse the order of an array of objects ( certificates )...
     * @param os the array, reversed in place
     */
    private static void revertCertOrder(Object[] os) {
        int i = 0;
        // The array is reversed through a copy, so {A,B,C} becomes {C,B,A}; arrays of length 0 or
        // 1 remain unchanged.
        int j = os.length;
        Object[] os2 = new Object[j];

        for (i = 0; i < j; i++) {
            os2[j - i - 1] = os[i];
        }

        for (i = 0; i < j; i++) {
            os[i] = os2[i];
        }
    }


    /**
     * Parsing of URL's into protocol, host, port and resource.
     *
     * @param urlString the URL as given on the command line
     * @return A perfect URL object.
     * @throws MalformedURLException if parsing fails.
     */
    private static URL parseURLAndCreateObject(String urlString, URLStreamHandler fac)
                                throws MalformedURLException {
        String protocol = null;
        String host = null;
        String file = null;
        // The port defaults to 443 whenever the URL has no port.
        int port = 443;
        int iIdx = -1;
        int iIdx2 = -1;

        iIdx = urlString.indexOf("://");

        if (-1 == iIdx) {
            throw new MalformedURLException("No valid URL.");
        }

        protocol = urlString.substring(0, iIdx);
        // The port colon is looked for only after "://", so the scheme's own colon is not mistaken
        // for it.
        iIdx = urlString.indexOf(":", iIdx + 3);
        iIdx2 = urlString.indexOf("/", protocol.length() + 3);

        if ((-1 == iIdx) && (-1 == iIdx2)) {
            /* protocol, no port, no resource */
            host = urlString.substring(protocol.length() + 3);
            file = "/";
        } else if (-1 == iIdx) {
            /* protocol, no port, resource */
            host = urlString.substring(protocol.length() + 3, iIdx2);
            file = urlString.substring(iIdx2);
        } else if (-1 == iIdx2) {
            /* protocol, port, no resource */
            host = urlString.substring(protocol.length() + 3, iIdx);

            try {
                port = Integer.parseInt(urlString.substring(iIdx + 1));
                file = "/";
            } catch (NumberFormatException n) {
                throw new MalformedURLException("No valid URL.");
            }
        } else if (iIdx2 < iIdx) {
            /* no port but resource containing a colon */
            host = urlString.substring(protocol.length() + 3, iIdx2);
            file = urlString.substring(iIdx2);
        } else {
            /* port and ressource */
            host = urlString.substring(protocol.length() + 3, iIdx);

            try {
                port = Integer.parseInt(urlString.substring(iIdx + 1, iIdx2));
            } catch (NumberFormatException n) {
                throw new MalformedURLException("No valid URL.");
            }

            file = urlString.substring(iIdx2);
        }

        System.out.println("URL is: " + protocol + "://" + host + ":" + port +
                           file);

        // The parsed protocol is passed through unchanged, but getConnection rejects anything
        // other than "https".
        return new URL(protocol, host, port, file, getURLStreamHandler());
    }
}
