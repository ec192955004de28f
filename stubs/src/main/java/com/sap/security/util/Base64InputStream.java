/*
 * Stand-in for the user-management API's utilities (com.sap.security.util), which no registry serves: only the members the project calls.
 * Decodes Base64 as it is read; hands on to java.util.Base64.
 */
package com.sap.security.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {
    public Base64InputStream(InputStream in) {
        super(Base64.getMimeDecoder().wrap(in));
    }
}
