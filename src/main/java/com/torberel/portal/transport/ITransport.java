package com.torberel.portal.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.naming.Name;

/**
 * Interface for export and import of an object.
 */
public interface ITransport {
    /** Extension of the transport file.*/
    public static final String TRANSPORTFILE_EXT = ".ept";
    /** Transport NameSpace in attribute list.*/
    public static final String _NAMESPACE = "com.sap.portal.transport.";
    /** Order of transport entities: Use if a special sequence sequence in which to
     * import/export the elements is required.
     */
    public static final String TRANSPORTORDER = _NAMESPACE + "transport_order";
    /** Constant for defining in which modification level to transport.*/
    public static final String TRANSPORTMODE = _NAMESPACE + "transport_mode";
    /** Value to be supplied with <code>TRANSPORTMODE</code>: transport all.*/
    @Deprecated
    public static final String TRANSPORTMODE_ALL = "all";
    /** Value to be supplied with <code>TRANSPORTMODE</code>: data.*/
    public static final String TRANSPORTMODE_DATA = "data";
    /** Value to be supplied with <code>TRANSPORTMODE</code>: data and ACL.*/
    public static final String TRANSPORTMODE_DATA_AND_ACL = "data_and_acl";
    /** Value to be supplied with <code>TRANSPORTMODE</code>: ACL only.*/
    public static final String TRANSPORTMODE_ACL_ONLY = "acl_only";
    /** Value to be supplied with <code>TRANSPORTMODE</code>: This value initiates transfer of text
     * content (i.e. strings) only.
     */
    public static final String TRANSPORTMODE_TEXTONLY = "textonly";
    /** Constant for determining whether the children need to be export or not. If no value or value=true
     * is supplied, then all children shall be exported, including the children of the children.
     * value of false below tells the transport to not export children.
     */
    public static final String FLATTEN_EXPORT = _NAMESPACE + "flatten_export";
    /** Constant for providing a list of locales to transport. Supply as attribute value a Hashtable
     * with entries for all the locales that you want to transport. If none are supplied, all are
     * transported by default.
     */
    public static final String TRANSPORT_LOCALES = _NAMESPACE + "transport_locales";
    /** Using this constant an identifyier valid in all manual import / export calls to the
     *  transport can be set by the caller. It is returned with all transport started / end events
     *  to allow the application to follow up the progress of a concret transport.
     */
    public static final String TRANSPORT_PROCCESS_ID = _NAMESPACE + "transport_process_id";
    /** The portal attribute. */
    public static final String ASPECT_TRANSPORT = "aspect_transport";

    /**
     * Key used to control the transportability check.
     */
    public static final String CHECK_TRANSPORTABILITY = _NAMESPACE + "check_transportability";

    /**
     * The development component name.
     */
    public static final String DEVELOPMENT_COMPONENT_NAME = "com.sap.portal.transport.app.dc_name";
    /**
     * The development component vendor.
     */
    public static final String DEVELOPMENT_COMPONENT_VENDOR = "com.sap.portal.transport.app.dc_vendor";

    /** Key for overwrite mode on import.
     * The method for overwriting in import can be set in the
     * "import_attributes" Hashtable as an entry under this key.
     */
    public static final String KEY_OVERWRITE_BEHAVIOUR = "KEY_OVERWRITE_BEHAVIOUR";
    /** Value of <code>KEY_OVERWRITE_BEHAVIOUR</code> constant: Force the import to overwrite
     * existing objects without check.
     */
    public static final String VAL_OVERWRITE_ALL = "VAL_OVERWRITE_ALL";
    /** Value of <code>KEY_OVERWRITE_BEHAVIOUR</code> constant: Overwrite existing objects only
     * if the object in the transport file is the newer version.
     */
    public static final String VAL_OVERWRITE_UPDATE = "VAL_OVERWRITE_UPDATE";
    /** Value of <code>KEY_OVERWRITE_BEHAVIOUR</code> constant: Do not overwrite existing objects
     * without a check.
     */
    public static final String VAL_OVERWRITE_NONE = "VAL_OVERWRITE_NONE";

    /** Method for importing an object.
     * @param aFileName The filename of the transport file to import.
     * @param importAttributes Parameters for the import.
     * @param activateAfterImport if you set this value to <code>true</code>
     * the imported objects are automatically activated after import.
     * @exception TransportException thrown if the import fails.
     */
    public abstract void importObject( String aFileName, Hashtable<?, ?> importAttributes, boolean activateAfterImport ) throws TransportException;

    /** Method for importing an object.
     * @param theImportInputStream The stream to the transport file to import.
     * @param importAttributes Parameters for the import.
     * @param activateAfterImport if you set this value to <code>true</code>
     * the imported objects are automatically activated after import.
     * @exception TransportException thrown if the import fails.
     */
    public abstract void importObject( InputStream theImportInputStream, Hashtable<?, ?> importAttributes, boolean activateAfterImport ) throws TransportException;

    /** Method for importing an object.
     * @param theImportInputStream The stream to the transport file to import.
     * @param importAttributes Parameters for the import.
     * @param activateAfterImport if you set this value to <code>true</code>
     * the imported objects are automatically activated after import.
     * @param theImportModifier The interface to modify the imported values by user specified methods.
     * @exception TransportException thrown if the import fails.
     */
    public abstract void importObject( InputStream theImportInputStream, Hashtable<?, ?> importAttributes, boolean activateAfterImport, IImportModifier theImportModifier ) throws
        TransportException;

    /** Method for exporting an object.
     * The successfull export results in an export file
     * @param aDn Distinguished name of the object. Mustn't be <b>null</b>.
     * @param anExportAttributes Attributes for the export.
     * @param anExportFilename The name of the export file.
     * @exception TransportException thrown if the export fails.
     */

    public abstract void exportObject( Name aDn, Hashtable<?, ?> anExportAttributes, String anExportFilename ) throws TransportException;

    /** Method for exporting an object.
     * The successfull export results in an export file
     * @param theObjectUrl Absolute name of the object.
     * @param theExportAttributes Attributes for the export.
     * @param theExportFilename The name of the export file.
     * @exception TransportException thrown if the export fails.
     */
    public abstract void exportObject( String theObjectUrl, Hashtable<?, ?> theExportAttributes, String theExportFilename ) throws TransportException;

    /**
     * Same as the stream variant below, but written to the named file.
     */
    public abstract void exportObject( IExportHandler theExportHandler, String theExportFilename ) throws TransportException;

    /** Method for exporting an object.
     * The successfull export results in an export file
     * @param aDn Distinguished name of the object. Mustn't be <b>null</b>.
     * @param anExportAttributes Attributes for the export.
     * @param anExportStream An open stream where to store the export data.
     * @exception TransportException thrown if the export fails.
     */
    public abstract void exportObject( Name aDn, Hashtable<?, ?> anExportAttributes, OutputStream anExportStream ) throws TransportException;

    /** Method for exporting an object.
     * The successfull export results in an export file
     * @param theObjectUrl Absolute name of the object.
     * @param theExportAttributes Attributes for the export.
     * @param theExportOutputStream An open stream where to store the export data.
     * @exception TransportException thrown if the export fails.
     */
    public abstract void exportObject( String theObjectUrl, Hashtable<?, ?> theExportAttributes, OutputStream theExportOutputStream ) throws TransportException;

    /** Method for exporting an object.
     * The successfull export results in an export file
     * @param theExportHandler The handler performing the object export.
     * @param theExportOutputStream An open stream where to store the export data.
     * @exception TransportException thrown if the export fails.
     */
    public abstract void exportObject( IExportHandler theExportHandler, OutputStream theExportOutputStream ) throws TransportException;

    /**
     * Geter for the the export handler.
     * @param theHandlerType Type of handler.
     * @param theProperties The set of properties for the export handler.
     * @return The handler for export.
     * @exception TransportException if it happens that the handler cannot be created.
     */
    public abstract ITransportHandlerFactory getExportHandlerFactory( String theHandlerType, Hashtable<?, ?> theProperties ) throws TransportException;

    /**
     * Superseded by the overload that also takes import attributes.
     */
    @Deprecated
    public abstract ITransportHandlerFactory getImportHandlerFactory( String theKeyString ) throws TransportException;

    /**
     * Superseded by the overload that also takes import attributes.
     */
    @Deprecated
    public abstract ITransportHandlerFactory getImportHandlerFactory( IObjectDescriptor theObjectDescr ) throws TransportException;

    /**
     * Geter for the the import handler.
     * @param aObjectDescriptor The descriptor of the object to import.
     * @param importAttributes Parameters for the import.
     * @return The handler factory for import.
     * @exception TransportException if it happens that the handler cannot be created.
     */
    public abstract ITransportHandlerFactory getImportHandlerFactory( IObjectDescriptor aObjectDescriptor, Hashtable<?, ?> importAttributes ) throws TransportException;
}
