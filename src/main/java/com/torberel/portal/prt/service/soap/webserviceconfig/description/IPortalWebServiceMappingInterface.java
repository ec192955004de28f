/*
 * Declares a lookup from interface names to implementation names, with add, list-all and
 * single-lookup operations.
 */
package com.torberel.portal.prt.service.soap.webserviceconfig.description;

public interface IPortalWebServiceMappingInterface {

    public void addMappingInterface(String interfaceName, String implementation);

    public String[] getAllInterfaceMapped();

    public String getImplementation(String interfaceName);

}
