package com.torberel.portal.transport.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;

/**
 * ITransportProcessor, the Transport Application exports all information from the Runtime into the so called 
 * Package.epa file. The package file can contain internal and (as long as they have been created) also persisted 
 * resources such as files out of the file system. Finally the EPA archive comprises all parts of any portal objects such as:
 * <ul>
 * <li>The resources (mostly xml based files e.g. the text, security, objectType, etc.) of the object 
 * <li>The resource group, resource group properties, import and export information of an object,
 * all needed for the import and export of the object
 * <li>Translatable information on the object
 * <li>Binary content of the object
 * <li>The Aliases of the object
 * </ul> 
 *	   
 * xml based files, e.g. objecttypes, security, and resource group are stored as content streams and are archived in the same way. 
 * All files are stored in accordance with their namespace and version.</br><br>
 * 
 */
public interface ITransportProcessor {

  /**
   * The file type for the packaging format.
   */
  public static final String PACKAGEFILE_EXT = ".epa";
    
  /**
   * The namespace for all transport properties.
   */
  public static final String _NAMESPACE = "com.sap.portal.transport.app.";

  // public properties
  /**
   * This property is used to describe the path of the import or export package.
   */
  public static final String PROPERTY_PACKAGEURL = _NAMESPACE + "package_url";
  /**
   * Property key holding the changelist id passed to exportList, under the shared transport
   * namespace.
   */
  public static final String PROPERTY_CHANGELIST_ID = _NAMESPACE + "changelist_id";

  /**
   * Export objects into an EPA package file. If the designated file does not exist, it will be created, otherwise it will be overwritten.
   * The invoking is hereby responsible for ensuring write access to the export object's target, and to handle the returned transport status.
   *
   * @param objectList List of ITransportObjects to be exported or
   *                   NULL for exporting everything. Multiple entries of folders should not be given in order to avoid branching. 
   * @param packageUrl File to write the EPA file to
   * @param options see Hashtable options in importPackage()
   * @param changelistId An id specifying the changes made to this package since last export
   * @return a status object containing information about the export
   * @throws TransportApplicationException thrown on general problems during export
   */
  public ITransportStatus exportList(List objectList, String packageUrl, Hashtable options, String changelistId) throws TransportApplicationException;

  /**
   * Export objects into an EPA package file. The caller is responsible for handling the returned 
   * transport status.
   *
   * @param objectList List of ITransportObjects to be exported
   * @param outputStream Outputstream where the exported archive data will be written to. The stream will
   *                     not be closed by the transport application.
   * @param options see Hashtable options in importPackage()
   * @param changelistId An id specifying the changes made to this package since last export
   * @return status object containing information about the export
   * @throws TransportApplicationException is thrown on general problems during export
   */
  public ITransportStatus exportList(List objectList, OutputStream outputStream, Hashtable options, String changelistId) throws TransportApplicationException;
  
  /**
   * Import an entire package. The caller is responsible for handling the returned transport status.
   * 
   * @param packageUrl The url of the EPA file to be imported
   * @param options see ITransportOption
   * @return status object communicating processing details
   * @throws TransportApplicationException is thrown on general problems during transport
   */
  public ITransportStatus importPackage(String packageUrl, Hashtable options) throws TransportApplicationException;

  /**
   * Check the contents of a package.
   * 
   * @param packageUrl The url of the EPA file to be looked at
   * @param transportOptions see ITransportOption
   * @return the opened package file
   * @throws TransportApplicationException is thrown on general problems during transport
   */
  public IPackageFile openPackageFile(String packageUrl, Hashtable transportOptions) throws TransportApplicationException;
  
  /**
   * Import an entire package, which is specified as an inputstream.
   * The caller is responsible for handling the returned transport status and the open inputstream.
   * 
   * @param packageStream The inputStream of the EPA file to be imported
   * @param options see ITransportOption
   * @return status object communicating processing details
   * @throws TransportApplicationException is thrown on general problems during transport
   */
  public ITransportStatus importPackage(InputStream packageStream, Hashtable options)
   throws TransportApplicationException;
  
  /**
   * Import a selected list of objects from a given package.
   * The caller is responsible to handling the returned transport status.
   * 
   * 
   * @param packageUrl The url of the EPA file to be imported
   * @param objectList List of ITransportObjects to be imported or NULL for importing everything
   * @param options see ITransportOption
   * @return status object communicating processing details
   * @throws TransportApplicationException is thrown on general problems during transport.
   */
  public ITransportStatus importList(String packageUrl, List objectList, Hashtable options) 
    throws TransportApplicationException;

  /**
   * Import a selected list of objects from a given inputstream.
   * The caller is responsible to handling the returned transport status and the open inputstream.
   * 
   * @param packageStream The inputStream of the EPA file to be imported
   * @param objectList List of ITransportObjects to be imported
   * @param options see ITransportOption
   * @return status object communicating processing details
   * @throws TransportApplicationException is thrown on general problems during transport.
   */
  public ITransportStatus importList(InputStream packageStream, List objectList, Hashtable options) 
    throws TransportApplicationException;

  /**
   * ITransport Status, it returns the progress of the export or import process e.g. an IviewMandatoryParameter+++can get the progress.
   * @param statusId status to be evaluated
   * @return Status of process
   * @throws TransportApplicationException is thrown if resources can not be accessed
   */
  public ITransportStatus getTransportStatus(String statusId) throws TransportApplicationException;

  /** 
   * Accessor of the transport application configuration parameters. This method is used by the transport implementations to get access to the transport configuration.
   * @return the transport application configuration
   */
  public ITransportApplicationConfiguration getTransportApplicationConfiguration();

  /**
   * Create an IExportObject
   *
   * @param url path of exported resource
   * @param componentId componentId of exporting resource
   * @param options additional parameters which the export object may need to check the ITransportObject state or user provided
   * @return a TransportObject - may be null if no TransportObject exists for this application
   */
  public IExportObject createExportObject(String url, String componentId, Hashtable options); 
 
  /**
   * Creates an export object that represents the deletion of the resource at url rather than its
   * content.
   */
  public IExportObject createDeletionExportObject(String url, String componentId, Hashtable options);
  
  /**
   * Switches the import lock on or off; NamingException signals a failure to reach the naming
   * service.
   */
  public void setNoImportLock(boolean aNoImportLocks) throws NamingException;
  
  /**
   * True while imports are locked out.
   */
  public boolean isImportLocked();

  /**
   * Number of import operations currently in progress.
   */
  public int numberOfImportsRunning();
}
