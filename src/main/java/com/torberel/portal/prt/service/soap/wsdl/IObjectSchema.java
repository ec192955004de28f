package com.torberel.portal.prt.service.soap.wsdl;

import com.torberel.portal.prt.service.soap.util.QName;

/**
 * An object that represents a WSDL schema that describes
 * a (custom) type.
 */
public interface IObjectSchema {

    /**
     * False for simple values, true for types described as objects.
     */
    boolean isObject();

    String getType();

    void setType(String jClassName);

    /**
     * Qualified name of the type this schema builds on.
     */
    QName getBaseType();

    void setBaseType(QName baseType);

    /**
     * Element name and namespace used for the items when the type is an array.
     */
    String getArrayItemName();

    void setArrayItemName(String elementName);

    String getNamespaceOfArrayItem();

    void setNamespaceOfArrayItem(String namespace);
}
