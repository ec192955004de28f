/*
 * Holds the fixed string vocabulary for the portal web service configuration: three style names,
 * tag names for services, methods, parameters, types, return values, serializers and mappings, and
 * the attribute names those elements carry. The type has no state or behaviour, only constants,
 * and any class that implements it can use the names without qualification.
 */
package com.torberel.portal.prt.service.soap.webserviceconfig;

public interface DescriptionConstants {
    /**
     * Text names for the three method styles. Interface members are implicitly public, static and
     * final, so these modifiers add nothing.
     */
    public static final String RPC_STYLE_DESC = "RPC";
    public static final String DOCUMENT_STYLE_DESC = "DOCUMENT";
    public static final String UNKNOWN_STYLE_DESC = "UNKNOWN";

    /**
     * Tag names for the service side: the service list, one service, and a method with its
     * parameters, types and return value.
     */
    public static final String PORTAL_WEBSERVICES_TAG = "portal-webservices";
    public static final String PORTAL_WEBSERVICE_TAG = "portal-webservice";
    public static final String PORTAL_METHOD_TAG = "webservice-method";
    public static final String PORTAL_PARAMETER_TAG = "webservice-parameter";
    public static final String PORTAL_TYPE_TAG = "webservice-type";
    public static final String PORTAL_RETURNPARAM_TAG = "webservice-return";

    /**
     * Tag names for the serializer list, each serializer, and the interface mapping entries.
     */
    public static final String PORTAL_SERIALIZERS_TAG = "portal-serializers";
    public static final String PORTAL_SERIALIZER_TAG = "portal-serializer";
    public static final String PORTAL_MAPPING_TAG = "mapping-interface";
    public static final String PORTAL_MAPPINGS_TAG = "portal-type-mapping";

    /**
     * Attribute names, kept exactly as spelled; Java string comparison is case-sensitive, so
     * values such as ID, minOccurs and maxOccurs match only in this case.
     */
    public static final String PORTAL_SOAP_CONFIG_VERSION_ATTR = "version";
    public static final String PORTAL_SOAP_CONFIG_APPNAME_ATTR = "application-name";
    public static final String PORTAL_SOAP_CONFIG_NAME_ATTR = "name";
    public static final String PORTAL_SOAP_CONFIG_SOAPACTION_ATTR = "soapaction";
    public static final String PORTAL_SOAP_CONFIG_AUTHENTICATED_ATTR = "authenticated";
    public static final String PORTAL_SOAP_CONFIG_JAVASIGN_ATTR = "javasignature";
    public static final String PORTAL_SOAP_CONFIG_STYLE_ATTR = "styleenconding";
    public static final String PORTAL_SOAP_CONFIG_ID_ATTR = "ID";
    public static final String PORTAL_SOAP_CONFIG_TNS_ATTR = "targetnamespace";
    public static final String PORTAL_SOAP_CONFIG_WSDLTYPE_ATTR = "wsdltype";
    public static final String PORTAL_SOAP_CONFIG_JAVATYPE_ATTR = "javatype";
    public static final String PORTAL_SOAP_CONFIG_DEFAULTVALUE_ATTR = "defaultvalue";
    public static final String PORTAL_SOAP_CONFIG_DEFAULTJAVATYPE_ATTR = "defaultjavatype";
    public static final String PORTAL_SOAP_CONFIG_ENCONDING_ATTR = "enconding";
    public static final String PORTAL_SOAP_CONFIG_NILLABLE_ATTR = "nillable";
    public static final String PORTAL_SOAP_CONFIG_REQUIRED_ATTR = "required";
    public static final String PORTAL_SOAP_CONFIG_ATTRIBUTE_ATTR = "xmlattribute";
    public static final String PORTAL_SOAP_CONFIG_MIN_ATTR = "minOccurs";
    public static final String PORTAL_SOAP_CONFIG_MAX_ATTR = "maxOccurs";
    // Property element values
    public final static String PORTAL_SOAP_CONFIG_TNS_ELEMENT = "tnselement";
    /**
     * Declared final static rather than static final; modifier order has no effect.
     */
    public final static String PORTAL_SOAP_CONFIG_ELEMENT_NAME = "elementname";
    public final static String PORTAL_SOAP_ARRAY_ITEM_ELEMENT_NAME = "arrayitemname";

    /**
     * Attribute names for interface mapping and serializer entries.
     */
    public static final String PORTAL_SOAP_CONFIG_INTERFACE_ATTR = "interface";
    public static final String PORTAL_SOAP_CONFIG_IMPLEMENTATION_ATTR = "implementation";
    public static final String PORTAL_SOAP_CONFIG_LOCALPART_ATTR = "localpart";
    public static final String PORTAL_SOAP_CONFIG_URI_ATTR = "uri";
    public static final String PORTAL_SOAP_CONFIG_SERIALIZER_ATTR = "serializer";

}
