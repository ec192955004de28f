package com.torberel.portal.prt.service.soap.webserviceconfig;

import com.torberel.portal.prt.service.soap.webserviceconfig.description.IPortalWebService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Configuration of the web services exposed by the Portal SOAP Server.
 */
public interface IPortalSOAPConfig {

    /**
     * Version of the configuration format, used for compatibility checks against a version string.
     */
    public IPortalSOAPConfigVersion getVersion();

    /**
     * Writes the whole configuration as XML to the stream; the stream is not closed by the
     * signature's contract.
     */
    public void save(OutputStream out) throws IOException;

    /**
     * Returns the Web Service named serviceName, e.g.:
     * <p/>
     * IPortalWebService webservice = admConfig.getPortalWebService(serviceName)
     */
    public IPortalWebService getPortalWebService(String serviceName);

    /**
     * All services of this configuration, as a raw Vector of IPortalWebService.
     */
    public Vector getPortalWebServices();

    /**
     * Creates a service with this name and adds it to the configuration.
     */
    public IPortalWebService createPortalWebService(String serviceName);

}
