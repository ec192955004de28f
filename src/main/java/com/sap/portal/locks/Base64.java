package com.sap.portal.locks;

/**
 * Base64 encoding (RFC 2045 alphabet) of the digests used as resource ids.
 */
class Base64 {

    private Base64() {
    }

    static char[] encode(byte[] data) {
        // Uses the standard alphabet with '=' padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }
}
