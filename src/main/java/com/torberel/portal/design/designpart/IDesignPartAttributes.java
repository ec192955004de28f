package com.torberel.portal.design.designpart;

/**
 * This interface is used to hold the names of the attributes 
 * and subtags of the design part xml file.
 */
public interface IDesignPartAttributes {

    /**
     * BROWSER_ID and SEQUENCE_ID share the value "id", and LINK_PARAMETER and CONTENT_CSS_PROP
     * share "p"; each pair is told apart only by the element it is read from.
     */
    String BROWSER_ID = "id";
    String SEQUENCE_SELECTOR = "c";
    String SEQUENCE_ID = "id";
    String LINK_PARAMETER = "p";
    String CONTENT_CSS_PROP = "p";
    String CONTENT_CSS_VALUE = "v";
    String CONTENT_IMPORTANT_FLAG = "imp";
    String DESIGN_PART_AUTOLOAD = "autoload";
    String DESIGN_PART_BROWSER_DEPENDANCY = "hasBrowserDependancy";
    String DESIGN_PART_IS_SAP_DESIGNPART = "isSAPDesignpart";
    String DESIGN_PART_DESCRIPTION = "description";
    String DESIGN_PART_NAME = "name";
    String VERSION = "version";
    String VERSIONS = "versions";
    String SUB_DESIGN_PARTS = "sdps";
    String SUB_DESIGN_PARTS_AUTOLOAD = "sdps_autoload";
    String HAS_PREVIEW_NAMESPACE = "pns";

    /**
     * FROM_VERSION and TO_VERSION are the single-letter bounds of a version range.
     */
    String FROM_VERSION = "f";
    String TO_VERSION = "t";
}
