package com.sap.portal.genericsemantic;

import java.util.Locale;

/**
 * Stand-in for the generic semantic service's descriptor of a content object to create: its
 * title, description, original locale and attributes.
 */
public interface IGenericSemanticDescriptor {
    void setTitle(String title);

    void setDescription(String description);

    void setOriginalLocale(Locale locale);

    void putAttribute(String id, String value);

    void putTextAttribute(String id, String value);
}
