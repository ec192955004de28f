package com.torberel.portal.transport.app;

import com.torberel.portal.transport.IExportHandler;
import com.torberel.portal.transport.TransportException;

import java.util.Hashtable;

/**
 * The IExportObject is used to
 *  - save the extracted content of an ITransportObject (content + acl) in
 *    order to put it into a package file
 */

public interface IExportObject extends IExtendedTransportObject {

    /**
    * Gets the exportHandler attribute for this object. This method should always
    * return the correct export handler for the result of getObjectType(). If no
    * export handler is available null should be returned. This can be
    * the case if import is handling the necessary object data by creating
    * resources or if no import is available at all (meta objects).
    *
    * @return   the export handler for this object if any
    */
    public IExportHandler getExportHandler();

    /**
     * Gets the exportHandlerInitException attribute for this object. If an exception 
     * occured during creation of the TransportObject (not by the export handler) 
     * null should be returned. This exception will be thrown by the export handler
     * upon request.
     *
     * @return   the exception occured during creating this object
     */
    public TransportException getExportHandlerInitException();

    /**
    * An environment to be used while performing transport operations on this object. The following keys can be used:
    * transport_locales: see ExtendedTransportProcessor.
    * <ul>
    * <li>flatten_export: If set to false, the current object will be exported as a folder including all children
    * in subfolders by the ExportManager. If set to true, only the folder itself - without any children - will be
    * exported. Default is true.
    * <li>localized_exports: ExportObject supports localized content export (see setContent(InputStream content, Locale contentLocal).
    * If this option is set to false (default), the ExportObject will only one version of the content 
    * (probably the original version). If set to true, the ExportObject shall provide multiple content
    * versions (though not all must exist for every locale)
    * <li>textonly: if set to true, only localizable content shall be exported.
    * If his option is not set or no existing, the whole content (including meta-objects like folders)
    * shall be exported.
    * <li>locale: see localized_exports: specifies the locale of the content that would be exported if
    * localized_exports is set to false
    * <li>isExportEntireFolder: If set to true, the object should be exported as an entire folder.
    * Only valid on folder objects. 
    * </ul>
    * @return the environment of this object
    */
    public Hashtable getEnvironment(); 
   
    /**
    * An environment to be used while performing transport operations on this object. For a description of keys see @getEnvironment
    * @param environment the environment of this object
    */ 
    public void setEnvironment(Hashtable environment);

    /**
     * Returns, if an folder should be exported using an entire folder export.
     * If an entire is export all objects contained in this folder and its subfolders are exported
     * in the exported folder entry of an archive
     * @return true if the object should be exported as an entire folder
     */
    public boolean getIsExportEntireFolder();

    /**
     * Allows to switch between entire folder export and normal export for folders
     * @param isExportEntireFolder
     */
    public void setIsExportEntireFolder(boolean isExportEntireFolder);
}
