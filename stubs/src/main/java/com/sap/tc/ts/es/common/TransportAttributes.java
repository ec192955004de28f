/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. The attributes of a transport entity, in the order they are set.
 */
package com.sap.tc.ts.es.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransportAttributes {

    public static final String APPLICATION_TYPE = "applicationType";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The attributes as Map.Entry elements. */
    public Iterator<Map.Entry<String, String>> iterator() {
        return attributes.entrySet().iterator();
    }
}
