package com.torberel.portal.prt.service.soap.webserviceconfig.description;

/**
 * Describes a Java type that must be serialized using
 * a custom serializer.
 */
public interface IPortalWebServiceSerializer {

    /**
     * Java class to which the custom serializer applies.
     */
    public void setJavatype(String javatype);

    public String getJavatype();

    public void setLocalpart(String localpart);

    /**
     * Local part and namespace together make up the XML qualified name of the type.
     */
    public String getLocalpart();

    public void setName(String name);

    public String getName();

    public void setNamespace(String namespace);

    public String getNamespace();

    public void setSerializer(String serializer);

    /**
     * Class name of the serializer implementation.
     */
    public String getSerializer();

}
