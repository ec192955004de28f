/*
 * Stand-in for the W3C Jigsaw HTTP client's connection class (org.w3c.www.protocol.http). The
 * registry's Jigsaw jar can't serve here: its class has a package-private constructor, so the IAIK
 * https connection cannot extend it, and it speaks no TLS. The base of the https connection, whose
 * members are those of java.net.HttpURLConnection.
 */
package org.w3c.www.protocol.http;

import java.net.URL;

public abstract class HttpURLConnection extends java.net.HttpURLConnection {
    protected HttpURLConnection(URL url) {
        super(url);
    }
}
