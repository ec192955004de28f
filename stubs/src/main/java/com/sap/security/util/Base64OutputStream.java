/*
 * Stand-in for the user-management API's utilities (com.sap.security.util), which no registry serves: only the members the project calls.
 * Encodes to Base64 as it is written, complete on close(); hands on to java.util.Base64.
 */
package com.sap.security.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {
    public Base64OutputStream(OutputStream out) {
        super(Base64.getEncoder().wrap(out));
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
