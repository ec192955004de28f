/*
 * Declares a pairing of one Java type name with one WSDL type name, each set and read separately.
 */
package com.torberel.portal.prt.service.soap.webserviceconfig.description;

public interface IPortalWebServiceType {

    public void setJavaType(String javaType);

    public String getJavaType();

    public void setWSDLType(String wsdlType);

    public String getWSDLType();

}
