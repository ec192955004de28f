/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * The attributes a read should fill in.
 */
package com.sap.security.api;

import java.util.ArrayList;
import java.util.List;

public class AttributeList {
    private final List<String[]> attributes = new ArrayList<String[]>();

    public void addAttribute(String namespace, String name, int type) {
        attributes.add(new String[] {namespace, name, String.valueOf(type)});
    }
}
