package com.torberel.portal.pcd.gl.xml;

/**
 * Interface description for <b> interface IXMLSerializer</b>.
 * The <code>IXMLSerializer</code> should be implemented by those classes
 * which hold objects which need to be written to the underlying XML data
 * object representation.
 * 
 */
public interface IXMLSerializer
{

    /**
     * Each time the content of an object instance should be serialized, 
     * this method is called with the actual <code>ISimpleXMLSerializer</code>
     * as parameter. 
     * 
     * @param aExtendedXMLSerializer  The current <code>ISimpleXMLSerializer</code>.
     * @param aOldFormatFlag          True if the serialization shall run old format
     * @exception PcdXMLException     Thrown to indicate that an error occurred while
     *                     executing this method.
     */
    public void serialize(ISimpleXMLSerializer aExtendedXMLSerializer, boolean aOldFormatFlag) throws PcdXMLException;
}
