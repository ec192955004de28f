package com.sap.portal.pcm.admin;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Stand-in for the portal content model's attribute set of a content object.
 */
public interface IAttributeSet {
    String getAttribute(String id);

    String getAttribute(String id, Locale locale);

    Enumeration<String> getAttributeIds();

    int getAttributeType(String id);

    void putAttribute(String id, String value);

    void putAttribute(String id, Locale locale, String value);

    void save() throws ValidationException, IOException;
}
