/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. A software component deployed on the source system.
 */
package com.sap.sdt.jmt.mc;

public class Component {

    private final String name;

    public Component(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
