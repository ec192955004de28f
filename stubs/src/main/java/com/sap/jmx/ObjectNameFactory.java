/*
 * Stand-in for the application server's JMX naming (com.sap.jmx), which no registry serves: the object name of
 * a service's MBean on this server node.
 */
package com.sap.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public final class ObjectNameFactory {

    private ObjectNameFactory() {
    }

    public static ObjectName getNameForServerChildPerNode(String type, String name, String parentType, String parentName) throws MalformedObjectNameException {
        StringBuilder sb = new StringBuilder("engine:type=").append(ObjectName.quote(type)).append(",name=").append(ObjectName.quote(name));
        if (parentType != null) {
            sb.append(',').append(parentType).append('=').append(ObjectName.quote(parentName));
        }
        return new ObjectName(sb.toString());
    }
}
