package com.torberel.portal.transport.app;

import java.util.Hashtable;
import java.util.List;

/**
 * ITransport is the interface of the TransportPackage. A TransportPackage
 * is used during export an import of a list of resources. It has to
 * implemented by an instance of the ITransportObjectProcessor interface.
 * 
 */
public interface ITransportPackage {

    /**
     * Returns the objects of this package; may throw if the package cannot be read.
     */
    public List getTransportList() throws TransportApplicationException;
    /**
     * Returns the options this package was created or opened with; may throw if the package cannot
     * be read.
     */
    public Hashtable getTransportOptions() throws TransportApplicationException;
  
}
