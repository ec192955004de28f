package com.torberel.portal.prt.service.soap.webserviceconfig.description;

import java.util.Iterator;

/**
 * Web Service Parameter - a parameter of a Web Service Method
 * exposed by the Portal Server.
 */
public interface IPortalWebServiceParameter {

    /**
     * If the parameter must be a parameter of element or
     * attribute.
     */
    public void setAsAttribute(boolean asAttribute);

    /**
     * True when the value is written as an XML attribute instead of a child element.
     */
    public boolean getAsAttribute();

    /**
     * As the parameter is optional, it can take a default value.
     */
    public void setDefaultValue(String defaultValue);

    /**
     * Used when an optional parameter is absent.
     */
    public String getDefaultValue();

    /**
     * It must be assigned the enconding attribute for a parameter
     */
    public void setEnconding(String enconding);

    /**
     * Encoding text as stored in the "enconding" attribute.
     */
    public String getEnconding();

    /**
     * Set parameter ID
     */
    public void setID(int ID);

    /**
     * Position key of the parameter within its method.
     */
    public int getID();

    /**
     * Multiplicity of the parameter.
     */
    public void setMaxOccurs(int maxOccurs);

    /**
     * Matches the XML Schema maxOccurs of the parameter element.
     */
    public int getMaxOccurs();

    public void setMinOccurs(int minOccurs);

    /**
     * Matches the XML Schema minOccurs; 0 makes the element optional.
     */
    public int getMinOccurs();

    /**
     * Set parameter name
     */
    public void setName(String name);

    public String getName();

    /**
     * If the parameter could be empty attribute is set.
     */
    public void setNillable(boolean nillable);

    public boolean isNillable();

    /**
     * These set the parameter as required.
     */

    public void setRequired(boolean required);

    public boolean isRequired();

    /* This attribute shall be used for naming the namespace
     * of the parameter.
     */
    public void setTargetNamespace(String targetNamespace);

    /**
     * Namespace of the parameter's type, separate from the namespace of its element.
     */
    public String getTargetNamespace();

    /**
     * Optional element name
     */
    public void setNameElement(String elementName);

    /**
     * Element name written for the parameter in place of its own name.
     */
    public String getNameElement();

    /**
     * The namespace for the element paramater
     */
    public void setTargetNamespaceElement(String targetNamespaceElement);

    public String getTargetNamespaceElement();

    /**
     * Name of the items of an array parameter.
     */

    public String getNameOfArrayItems();

    /**
     * Element name used for every item when the parameter is an array.
     */
    public void setNameOfArrayItems(String nameOfArrayItems);

    /**
     * Associates a Java type with a WSDL type
     */
    public IPortalWebServiceType addPortalWebServiceType(String type,
                                                         String jmode);

    /**
     * A parameter may carry several Java/WSDL type pairs, as IPortalWebServiceType objects.
     */
    public Iterator getPortalWebServiceTypes();

    public void setDefaultJavaType(String javaType);

    /**
     * Java type applied when none of the type pairs is chosen.
     */
    public String getDefaultJavaType();
}
