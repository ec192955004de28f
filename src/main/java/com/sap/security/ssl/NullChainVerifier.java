package com.sap.security.ssl;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.security.cert.X509Certificate;

/**
 * Chain verifier that prints the server's certificate chain
 * and checks it with the default chain verification.
 */
class NullChainVerifier extends ChainVerifier {

    /**
     * the NullChainVerifier prints the chain and leaves the checking to the default verifier...
     *
     * Hint: You might implement here the functionality that this
     *       does according to your company policy if a CA failed.
     *       You should have a thorough view...
     * Hint: You should implement here an alternate checking routine
     *       according to your needs...
     *
     * @param certs array of the certificates send by
     *       the server to the client
     * @param transport SSLTransport
     * @return the result of the default chain verification
     */
    public boolean verifyChain(X509Certificate[] certs, SSLTransport transport) {
        // Prints each certificate in the order the server sent it, then returns the default
        // verifier's result unchanged. Printing therefore never alters whether the chain is
        // accepted.
        System.out.println("Chain to verify:");

        for (int i = 0; i < certs.length; i++) {
            System.out.println("cert [" + i + "]");
            System.out.println(" Subject: " +
                               certs[i].getSubjectDN().toString());
            System.out.println(" Issuer: " +
                               certs[i].getIssuerDN().toString());
            System.out.println(" Serial: " +
                               certs[i].getSerialNumber().toString(16));
            System.out.println(" Not before: " +
                               certs[i].getNotBefore().toString());
            System.out.println(" Not after: " +
                               certs[i].getNotAfter().toString());
        }

        return super.verifyChain(certs, transport);
    }
}
