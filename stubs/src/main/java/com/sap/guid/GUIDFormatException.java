/*
 * Stand-in for the application server's GUID library (com.sap.guid), which no registry serves: a string that
 * is no GUID (32 hex digits).
 */
package com.sap.guid;

public class GUIDFormatException extends Exception {

    public GUIDFormatException(String message) {
        super(message);
    }
}
