/*
 * Declares access to a component's profile: named String properties that can be read, set, reset
 * and persisted with store, each with attributes of its own. It also holds free String attribute
 * values, keyed Object values and typed getters such as getTitle or isVisible. The constants are
 * the literal strings for property keys, attribute names and a few known values.
 */
package com.torberel.portal.prt.component;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.util.Enumeration;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponentProfile
// ----------------------------------------------------------------------

/**
 * IPortalComponentProfile access to the associated component profile offering get/set properties.<br>
 * <br>
 */
public interface IPortalComponentProfile {


    /**
     * Interface fields are implicitly public, static and final, so these cannot be reassigned even
     * without the final keyword. The stored literal can differ from the constant's name:
     * PORTALCOMPONENTTYPE is "ComponentType", REQUIREISOLATION is "Isolated" and MINTIMETOLIVE is
     * "MinimalTimeToLive".
     */
    public static String PROFILE_KEY_AUTHREQUIREMENT = "AuthRequirement";
    public static String PROFILE_KEY_CACHINGLEVEL = "CachingLevel";
    public static String PROFILE_KEY_CLASSNAME = "ClassName";
    public static String PROFILE_KEY_CODELINK = "CodeLink";
    public static String PROFILE_KEY_CONTENTLINK = "ContentLink";
    public static String PROFILE_KEY_CONTENTTYPE = "ContentType";
    public static String PROFILE_KEY_DESCRIPTION = "Description";
    public static String PROFILE_KEY_HEIGHT = "Height";
    public static String PROFILE_KEY_JSP = "JSP";
    public static String PROFILE_KEY_LOCALMODEALLOWED = "LocalModeAllowed";
    public static String PROFILE_KEY_PERSONALIZATIONLINK = "PersonalizationLink";
    public static String PROFILE_KEY_PERSONALIZATIONBEHAVIOR = "PersonalizationBehavior";
    public static String PROFILE_KEY_PERSONALIZATIONCLASS = "PersonalizationClass";
    public static String PROFILE_KEY_PORTALCOMPONENTTYPE = "ComponentType";
    public static String PROFILE_KEY_PREFERREDSIZE = "PreferredSize";
    public static String PROFILE_KEY_RESOURCEBUNDLENAME = "ResourceBundleName";
    public static String PROFILE_KEY_REQUIREISOLATION = "Isolated";
    public static String PROFILE_KEY_SERVICESREF = "ServicesReference";
    public static String PROFILE_KEY_SHARINGACCESS = "SharingAccess";
    public static String PROFILE_KEY_SHARINGREF = "SharingReference";
    public static String PROFILE_KEY_TITLE = "Title";
    public static String PROFILE_KEY_HELPNAME = "HelpName";
    public static String PROFILE_KEY_ISVISIBLE = "IsVisible";
    public static String PROFILE_KEY_XSL = "XSL";
    public static String PROFILE_KEY_DEVICETYPE = "DeviceType";
    public static String PROFILE_KEY_DETAILLINK = "DetailLink";
    public static String PROFILE_KEY_SUPPORTLINK = "SupportLink";
    public static String PROFILE_KEY_SUPPORTATTRIBUTES = "SupportAttributes";
    public static String PROFILE_KEY_SYSTEMPRIVILEGE = "SystemPrivilege";
    public static String PROFILE_KEY_TRAYSTATE = "TrayState";
    public static String PROFILE_KEY_TRAYTYPE = "TrayType";
    public static String PROFILE_KEY_WIDTH = "Width";
    public static String PROFILE_KEY_XSLLINK = "XSLLink";
    public static String PROFILE_KEY_MINTIMETOLIVE = "MinimalTimeToLive";

    /**
     * Attribute-name strings; PROFILE_ATTRIBUTE_FINAL is "isFinal", while
     * PROFILE_ATTRIBUTE_INHERITANCE_FINAL is the different string "final".
     */
    public static String PROFILE_ATTRIBUTE_TYPE = "type";
    public static String PROFILE_ATTRIBUTE_VALUE = "value";
    public static String PROFILE_ATTRIBUTE_DESCRIPTION = "description";
    public static String PROFILE_ATTRIBUTE_PLAINDESCRIPTION = "plainDescription";
    public static String PROFILE_ATTRIBUTE_PERSONALIZABLE = "isPersonalizable";
    public static String PROFILE_ATTRIBUTE_FINAL = "isFinal";
    public static String PROFILE_ATTRIBUTE_PERSONALIZATION = "personalization";
    public static String PROFILE_ATTRIBUTE_USERSPECIFIC = "isUserSpecific";
    public static String PROFILE_ATTRIBUTE_PERSONALIZATION_DIALOG = "dialog";
    public static String PROFILE_ATTRIBUTE_INHERITANCE = "inheritance";
    public static String PROFILE_ATTRIBUTE_INHERITANCE_FINAL = "final";

    /**
     * Lower-case value strings, unlike the capitalised key names above.
     */
    public static String PROFILE_PORTALCOMPONENTTYPE_JSP = "jsp";
    public static String PROFILE_PORTALCOMPONENTTYPE_JSPNATIVE = "jspnative";
    public static String PROFILE_SHARING_SYSTEM = "system";
    public static String PROFILE_SHARING_SHARED = "shared";

    public static String PROFILE_PORTALCOMPONENTTYPE_SERVLET = "servlet";
    public static String DEFAULT_RESOURCE_BUNDLE = "localization";

    public Enumeration getProperties();

    public String getProperty(String name);

    public boolean isPersonalizableProperty(String name);

    public void setProperty(String name, String value);

    public void resetProperty(String name);

    /**
     * getPropertyAttributes enumerates the attributes of one property; getPropertyAttribute reads
     * a single one by property name and attribute name.
     */
    public Enumeration getPropertyAttributes(String name);

    public String getPropertyAttribute(String name, String attributeName);

    /**
     * store is the only method here with a throws clause, naming PortalRuntimeException.
     */
    public void store() throws PortalRuntimeException;

    public String getComponentName();

    public String getLocalDeploymentFolder();

    /**
     * These three methods form a String name/value set, separate in signature from the
     * per-property attributes above.
     */
    public Enumeration getAttributeNames();

    public String getAttributeValue(String name);

    public void setAttributeValue(String name, String value);

    public String getClassName();

    public IPropertyDescriptor getPropertyDescriptor(String name);

    public String getCodeLink();

    public String getResourceBundleName();

    public String getHelpName();

    public String getTitle();

    public String getDescription();

    public boolean isVisible();

    public String getContentLink();

    public String getContentType();

    public String getXSL();

    public String getXSLLink();

    public boolean requireIsolation();

    public String getDeviceType();

    public String getPersonalizationLink();

    public String getDetailLink();

    public String getSupportLink();

    public String getSupportAttributes();

    public String getProfileName();

    /**
     * Keyed Object values, declared apart from the String-only property and attribute methods.
     */
    public void removeValue(String key);

    public void putValue(String key, Object value);

    public Object getValue(String key);
}
