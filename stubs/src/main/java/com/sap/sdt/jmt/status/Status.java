/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. The status of each migration by key: 0 done, 1 failed, -1 not run.
 */
package com.sap.sdt.jmt.status;

import java.util.HashMap;
import java.util.Map;

public class Status {

    private final Map<String, Byte> statuses = new HashMap<String, Byte>();

    public synchronized int getStatus(String key) {
        Byte status = statuses.get(key);
        return status == null ? -1 : status.byteValue();
    }

    public synchronized void setStatus(String key, byte status) {
        statuses.put(key, Byte.valueOf(status));
    }
}
