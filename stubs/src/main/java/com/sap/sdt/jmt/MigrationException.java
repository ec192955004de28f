/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. A migration that failed.
 */
package com.sap.sdt.jmt;

public class MigrationException extends Exception {

    public MigrationException(Throwable cause) {
        super(cause);
    }
}
