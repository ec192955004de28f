package com.torberel.portal.transport;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

/**
 * Interface defining the access to methods for modifying the behaviour of the import.
 */
public interface IImportModifier {
    /**
     * Method modifying the context name of the transport object on import.
     * @param aContextName The name of the content where object is stored in repository.
     * @return The new context name. Can be <b>null</b>.
     */
    public String updateContextName(String aContextName);

    /**
     * Method modifying the name of the delta link on the import.
     * @return The modifyed name of the delta link.
     */
    public String updateDeltaLinkTargetName(String iObjectRelativeName, String theSourceDnStr);

    /**
     * Method modifying the name of the linked object on the import.
     * @return The modifyed name of the linked object.
     */
    public String updateLinkRefTargetName(String iObjectRelativeName, String theTargetDnStr);

    /**
     * Method modifying the name of the relation object on the import.
     * @return The modifyed name of the relation object.
     */
    public String updateRelationTargetName(String targetName, String url);

    /**
     * Method modifying the name of the source object on the import.
     * @return The modifyed name of the source object.
     */
    public String updateRelationSourceName(String sourceName, String url);

    /**
     * Method updating the attribute values for an object.
     * @param attributeByteArrays The attributes containing the data for the object.
     * @param theParentDnStr The name of the parent object.
     * @param theAttributeName The name of the attribute.
     * @return The modifications to apply, one list per entry of the parameter array.
     */
    public List<ModificationItem>[] updateAttributes(Attributes[] attributeByteArrays, String theParentDnStr, String theAttributeName);
}
