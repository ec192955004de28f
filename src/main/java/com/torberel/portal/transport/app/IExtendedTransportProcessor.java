package com.torberel.portal.transport.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * The ExtendedTransportProcessor provides several extensions to the ITransportProcessor
 * interface. The response to an interface method is defined by reflection of the transport
 * package file.
 * 
 */
public interface IExtendedTransportProcessor extends ITransportProcessor {
    /**
     * Export objects into an EPA package file. The caller is responsible for handling the returned transport status.
     *
     * @param objectList List of ITransportObjects to be exported
     * @param packageUrl Resource url where the exported archive data will be stored
     * @param options see Hashtable options in importPackage()
     * @param changelistId An id specifying the changes made to this package since last export
     * @return a status object containing information about the export
     * @throws TransportApplicationException is thrown on general problems during export
     */
    public ITransportStatus exportList(List objectList, String packageUrl, Hashtable options, String changelistId, 
                                                   ITransportObjectAdapterFactory transportObjectAdapterFactory) throws TransportApplicationException;


    /**
     * Export objects into an EPA package file. The caller is responsible to handling the returned 
     * {@link ITransportStatus}.
     *
     * @param objectList
     *                    the object list
     * @param outputStream
     *                    the output stream
     * @param options
     *                    the options
     * @param changelistId
     *                    the changelist id
     * @param transportObjectAdapterFactory
     *                    the adapter factory for the export objects                
     * @return the transport status
     * @throws TransportApplicationException
     *                    the transport application exception                    
     */
    public ITransportStatus exportList(List objectList, OutputStream outputStream, Hashtable options, String changelistId,
            ITransportObjectAdapterFactory transportObjectAdapterFactory) throws TransportApplicationException;

    /**
     * Import an entire package.
     * 
     * @param packageUrl The url of the EPA file to be imported
     * @param options see ITransportOption
     * @return status communicating processing details
     * @throws TransportApplicationException is thrown on general problems during transport
     *                                       The caller is responsible to handling the returned transport status.
     */
    public ITransportStatus importPackage(String packageUrl, Hashtable options,
            ITransportObjectAdapterFactory transportObjectAdapterFactory) throws TransportApplicationException;

    /**
     * Import an entire package, which is specified as an inputstream.
     * The caller is responsible for handling the returned transport status and the open inputstream.
     * 
     * @param packageStream The inputStream of the package to be imported
     * @param options see ITransportOption
     * @return status communicating processing details
     * @throws TransportApplicationException is thrown on general problems during transport
     */
    public ITransportStatus importPackage(InputStream packageStream, Hashtable options, ITransportObjectAdapterFactory transportObjectAdapterFactory)
     throws TransportApplicationException;
    
    /**
     * Import a selected list of objects from a given package.
     * The caller is responsible to handling the returned transport status.
     * 
     * 
     * @param packageUrl The url of the package to be imported
     * @param objectList List of ITransportObjects to be imported
     * @param options see ITransportOption
     * @return status communicating processing details
     * @throws TransportApplicationException is thrown on general problems during transport.
     */
    public ITransportStatus importList(String packageUrl, List objectList, Hashtable options, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
      throws TransportApplicationException;
    

    /**
     * Import a selected list of objects from a given inputstream.
     * The caller is responsible to handling the returned transport status and the open inputstream.
     * 
     * 
     * @param packageStream The inputStream of the package to be imported
     * @param objectList List of ITransportObjects to be imported
     * @param options see ITransportOption
     * @return status communicating processing details
     * @throws TransportApplicationException is thrown on general problems during transport.
     */
    public ITransportStatus importList(InputStream packageStream, List objectList, Hashtable options, ITransportObjectAdapterFactory transportObjectAdapterFactory) 
      throws TransportApplicationException;    
    
    
    /**
     * Register an ITransportSortNumberHandler.
     * 
     * This method must not return before the transportSortNumberHandler is actually available to be used
     * by other participants of the transport system!
     * 
     * @param name An arbitrary name, used for later identification. Must adhere to the rules for naming of Java properties,
     *        e.g. do not contain single or double quotation marks. Typically the namespace of the application
     *        the handler belongs to can be used.
     * @param transportSortNumberHandler The handler to register. 
     * @throws TransportApplicationException If a handler with this handlername was registered before,
     *          or if a technical fault occurred  
     */
    public void registerTransportSortNumberHandler(String name, ITransportSortNumberHandler transportSortNumberHandler)
        throws TransportApplicationException; 
    
    /**
     * Unregister an ITransportSortNumberHandler 
     * If a handler consumes resources - e.g. establishes a connection to a backend system -
     * the unregister method may be called on container shutdown time.
     * 
     * This method must not return before the transportSortNumberHandler is no longer
     * available to other participants of the transport system!
     * 
     * Does nothing if no ITransportSortNumberHandler with the specified name exists. 
     * 
     * @param transportSortNumberHandler The name of the handler to unregister. 
     */
    public void unregisterTransportSortNumberHandler(String transportSortNumberHandler);
    
    /**
     * Gets an ITransportSortNumberHandler with the specified name. 
     * 
     * This method must not return before the transportSortNumberHandler has finished
     * its initialization.
     * 
     * @param transportSortNumberHandler The name of the handler that should be retrieved 
     * @return the ITransportSortNumberHandler
     */
    public ITransportSortNumberHandler getTransportSortNumberHandler(String transportSortNumberHandler);      
    
    /**
     * Gets the names of all registered ITransportSortNumberHandlers. 
     * 
     * This method must not return before all transportSortNumberHandlers returned are finished
     * their initialization.
     * 
     * @return a collection of strings, each representing a handler name that was
     *         registered with registerTransportSortNumberHandler
     */
    public Collection<String> getTransportSortNumberHandlerNames();             
}
