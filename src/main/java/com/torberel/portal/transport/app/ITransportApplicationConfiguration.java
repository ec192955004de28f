package com.torberel.portal.transport.app;

import java.util.Set;

/**
 * Typical properties for the TransportApplication.
 */
public interface ITransportApplicationConfiguration {
    /** 
     *with getTempDir the temporary directory can be configured
     * @return  the temporary dir  
     */
    public String getTempDir();

    /**
     * Selector for protected Namespaces. 
     * @return set of protected namespaces, each namespace is represented by a string. 
     */
    public Set getAllProtectedUrlPatternsSet();

   /** 
    * Selector for protected Namespaces. With ProtectedNamespace it can be identified 
     * if a node is part of one of the named Namespaces.<br>
     * Each Namespace ends with * it should be dealt with.<br>
     * e.g.   titel* == al titles  <br>
     *       /titel* == only Namespace titel <br> 
     * @return Array containing the namespaces
     **/
    public String[] getProtectedNamespaces();
    
    /**
     * With getExportRootDir the whole path where the exportfiles are stored can be set.
     * Must exist.
     * @return Root directory of Exported Packages 
     */
    public String getExportRootDir();
    
    /**
     * Thrown getImportRootDir the whole path can be set, where imported packages are stored temporarily. 
     * Must exist.
     * @return root direktory where the Import Files are stored.
     */
    public String getImportRootDir();

    /**
     * Selects protected resources which must not be overwritten in any case
     * @param sPath Resource URL including namespace to select the objects 
     * that of namespaces where they should not be changed, 
     * e.g. /config/defaultServices/weatherservice/iViewCancellationFolder  
     * @return true if path is protected, otherwise false. 
     */
    public boolean isProtectedObject(String sPath);
    
    /**
     * If set to true, system destination directories Not to be imported.
     * @return boolean
     */
    public boolean isExcludeSystemObjects();

    
    /**
     * Objects of this type should not be exported. 
     * The kind of objects that are not to be exported can be set up.
     * @param objectType Navigation Node Type, e.g. DESKTOP, PAGE, IVIEW, FOLDER, etc. 
     * @return true if objects of this type should not be exported.
     */
    public boolean isExcludedObjectType(String objectType);

    
    /**
     * Objects of this type should not be exported. Please also
     * consider, that the implementation may add more object types
     * to the list. This has to be explicitly specified by the implementation.
     * @param objectType Navigation Node Type, e.g. DESKTOP, PAGE, IVIEW, FOLDER, etc. 
     * @return true if objects of this type should not be exported.
     */
    public boolean isExcludedObjectTypeAfterRuleProcessing(String objectType);


    /**
     * With getDcMappingNames it can be accessed the Name part to map a nav node to a DC (maps the iviewid/alias to a full vendor/dc name)
     * @return the name part of the DC mapping
     */
    public String getDcMappingNames();

   
    /*
     * With getDcMappingVendors it can be accessed the Vendor part to map a nav node to a DC (maps the iviewid/alias to a full vendor/dc name)
     */
    public String getDcMappingVendors();
    
 
    /*
     * isDcMappingExportEnabled enables the usage of the DC mapping export option 
     */
    public boolean isDcMappingExportEnabled();
    
 
    /*
     * isDcMappingImportEnabled enables the usage of the DC mapping import option 
     */
    public boolean isDcMappingImportEnabled();

}
