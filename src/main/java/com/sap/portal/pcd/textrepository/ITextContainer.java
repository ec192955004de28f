/*
 * Declares a container of localized texts: it returns a resource bundle per locale, takes property
 * sets per locale, lists its locales, and persists through save, which can fail with a
 * NamingException.
 */
package com.sap.portal.pcd.textrepository;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.NamingException;

public interface ITextContainer {
    /** Object class attribute value. */
    public static final String OBJECT_CLASS =
            "com.sap.portal.pcd.textrepository.TextContainer";

    ResourceBundle getResourceBundle(Locale locale);

    void addPropertyResources(Locale locale, Properties properties);

    Enumeration getLocales();

    void save() throws NamingException;

}
