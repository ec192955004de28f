package com.torberel.portal.transport.app;

/**
 * Interface ITransportOption is a list of typical (and known) options for Exports and Imports. 
 */
public interface ITransportOption {

  // Interface collects transport options of the Transport Application
  // NOTE: the following key is used to define the order for a transport package
  public static final String KEY_TRANSPORTORDER = "com.sap.portal.transport.transport_order";

  // Interface collects transport options of the Transport Application

  public static final String KEY_PACKAGEFORMAT = "KEY_PACKAGEFORMAT";
  // The following property should be used if properties are transported as zip archive (epa format)
  public static final String VAL_PACKAGEFORMAT_ZIP = "VAL_PACKAGEFORMAT_ZIP";
  // The following property should be used if properties are transported as discrete files in the file system
  public static final String VAL_PACKAGEFORMAT_DISCRETE = "VAL_PACKAGEFORMAT_DISCRETE";


  /**
   * Option key controlling whether existing target objects are overwritten, with the three values
   * below.
   */
  public static final String KEY_OVERWRITE_BEHAVIOUR = "KEY_OVERWRITE_BEHAVIOUR";
  public static final String VAL_OVERWRITE_ALL = "VAL_OVERWRITE_ALL";
  public static final String VAL_OVERWRITE_UPDATE = "VAL_OVERWRITE_UPDATE";
  public static final String VAL_OVERWRITE_NONE = "VAL_OVERWRITE_NONE";

  // Property describes the export scenario
  public static final String KEY_TRANSPORTMODE = "com.sap.portal.transport.transport_mode";
  // if this value is set tto the TransportMode Property all data and and all acls are transported 
  public static final String VAL_TRANSPORTMODE_ALL = "all";
  // if this value is set tto the TransportMode Property data but no acls are transported  
  public static final String VAL_TRANSPORTMODE_DATA = "data";
  // if this value is set tto the TransportMode Property data and all acls are transported. VAL_TRANSPORTMODE_DATA_AND_ACL
  public static final String VAL_TRANSPORTMODE_DATA_AND_ACL = "data_and_acl";
  // if this value is set tto the TransportMode Property only acls are transported    
  public static final String VAL_TRANSPORTMODE_ACL_ONLY = "acl_only";
  // if this value is set tto the TransportMode Property only text is transported. 
  public static final String VAL_TRANSPORTMODE_TEXTONLY = "textonly";

  //defines the translatable contents which are transported and also imported - the values must meet the iso-standard for intra-java-interface
  public static final String KEY_TRANSPORT_LOCALES = "com.sap.portal.transport.transport_locales";

  /**
   * Option key selecting asynchronous or synchronous processing of a transport request.
   */
  public static final String KEY_EXECUTIONMODE = "EXECUTIONMODE";
  public static final String VAL_EXECUTIONMODE_ASYNC = "ASYNC_EXECUTIONMODE";
  public static final String VAL_EXECUTIONMODE_SYNC = "SYNC_EXECUTIONMODE";


  /**
   * If set to true each entry in the export file system is checked if it is 
   * to be exported based on their object URLs. A resource is exported if it 
   * fulfills the export criteria impose by the criteria.
   */
  public static final String KEY_FLATTEN_EXPORT = "com.sap.portal.transport.flatten_export";
  
  /**
   * if set KEY_DC_VENDOR is also used as attribute in the EPA file confign
   */
  public static final String KEY_DC_VENDOR = "com.sap.portal.transport.app.dc_vendor";
  
  /**
   * if set KEY_DC_NAME is also used as epa in the EPA file confign
   */
  public static final String KEY_DC_NAME = "com.sap.portal.transport.app.dc_name";
  
  /**
   * Option key for the location of the development component, used next to the vendor and name
   * keys.
   */
  public static final String KEY_DC_LOCATION = "com.sap.portal.transport.app.dc_location";
  
  /**
   * Option key for the counter of the development component, used next to the vendor and name
   * keys.
   */
  public static final String KEY_DC_COUNTER = "com.sap.portal.transport.app.dc_counter";
  

  /**
   * default keys used for the transport
   */
  public static final String ASPECT_TRANSPORT_ORDER = "aspect_transport_order";

  /**
   * This key is used to specifiy, if backward-folders should be synchronized in order to provide
   * more complete meta data information for objects that have no natural backward-folder children.
   * 
   * Default is true.
   */
  public final static String KEY_RESOLVE_SYCHRONIZED_FOLDERS = "resolve_synch_folders";

  /**
   * This key is used to specifiy, if only explictitly resolved dependencies (and children) are to 
   * be resolved and returned, together with their source objects (that caused the dependency).
   * 
   * Default is false.
   */
  public final static String KEY_RESOLVE_EXPLICIT_DEPENDENCIES_ONLY = "resolve_explicit_dependencies_only";

  /**
   * This key is used to specify, if only implictly resolved dependencies (and children) are to 
   * be resolved and returned, together with their source objects (that caused the dependency).
   * 
   * Default is false.
   */
  public final static String KEY_RESOLVE_IMPLICIT_DEPENDENCIES_ONLY = "resolve_implicit_dependencies_only";
  
  /**
   * In order to support asynchronous transport processing the lock/session ID can be held in the
   * ACL transport to the next layer, when the transport interface invocation returns.
   */
  public final static String KEY_SESSION_ID_FOR_EXPORT_LOCKING = "sessionID";

}
