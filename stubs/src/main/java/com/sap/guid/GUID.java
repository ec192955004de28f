/*
 * Stand-in for the application server's GUID library (com.sap.guid), which no registry serves:
 * a 128-bit id written as 32 hex digits.
 */
package com.sap.guid;

import java.util.UUID;

public final class GUID {

    private final UUID uuid;

    private GUID(UUID uuid) {
        this.uuid = uuid;
    }

    public static GUID generate() {
        return new GUID(UUID.randomUUID());
    }

    public static GUID parseGUID(String hex) throws GUIDFormatException {
        if (hex == null || !hex.matches("[0-9a-fA-F]{32}")) {
            throw new GUIDFormatException("Not a GUID: " + hex);
        }
        return new GUID(new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16)));
    }

    public String toHexString() {
        return uuid.toString().replace("-", "").toUpperCase();
    }

    public String toString() {
        return toHexString();
    }

    public boolean equals(Object other) {
        return other instanceof GUID && ((GUID) other).uuid.equals(uuid);
    }

    public int hashCode() {
        return uuid.hashCode();
    }
}
