package com.torberel.portal.design.designpart;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.marshaller.MarshallerException;

/**
 * This interface has to be implemented by the designpart marshaller classes.
 * These classes are responsible for getting the designpart data from the persistance layer and
 * update designparts there.
 */
public interface IDesignpartMarshaller {

    /**
     * Get a list of the available designpart ids.
     * @return designparts
     */
    String[] getAvailableDesignparts();

    /**
     * Gets the DesignPart data from the persistence layer.
     * @return DesignPart containing the designpart data.
     */
    DesignPart getDesignpart(DesignPartInfo dpi) throws MarshallerException;

    /**
     * Get the designpart info without reading designparts data (css and contentCSS) from the persistance layer, so minimal designpart data will be
     * returned.
     * @return designpart
     */
    IPortalDesignPartInfo getDesignPartInfo(String designpartId);

    /**
     * Updates the DesignPart data in the persistent layer.
     *
     * @param dp The designpart to update
     */
    void updateDesignPart(DesignPart dp, boolean isUserContext) throws CannotPersistItemException;

    /**
     * Inserts the DesignPart in the persistent layer.
     * @param dp The designpart to insert
     */
    void insertDesignpart(DesignPart dp, boolean isUserContext) throws CannotPersistItemException;

    /**
     * Removes the DesignPart from the persistent layer
     * @param dpi The designpart to remove
     */
    void deleteDesignpart(IPortalDesignPartInfo dpi, boolean isUserContext) throws CannotDeleteItemException;

}
