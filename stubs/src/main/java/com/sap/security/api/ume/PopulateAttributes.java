/*
 * Stand-in for the user-management API (com.sap.security.api.ume), which no registry serves: only the members the project calls.
 * The attributes a read should fill in.
 */
package com.sap.security.api.ume;

import com.sap.security.api.AttributeList;

public class PopulateAttributes extends AttributeList {
    public void addAttribute(String namespace, String name) {
        addAttribute(namespace, name, 1);
    }
}
