/*
 * Mutable description of an image: the design and design part it belongs to, and its location.
 */
package com.torberel.portal.design.persistency;

public interface IImageDescription {

    String getDesignId();
    String getDesignpartId();
    String getImageLocation();

    void setDesignId(String designId);
    void setDesignpartId(String designpartId);
    void setImageLocation(String imageLocation);

}
