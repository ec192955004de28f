/*
 * Plain mutable holder for IImageDescription. The constructor stores the three values as given,
 * without checks, and each getter or setter reads or replaces exactly one field.
 */
package com.torberel.portal.design.persistency;

public class ImageDescription implements IImageDescription {

     private String designId;
     private String designpartId;
     private String imageLocation;

     /**
      * Package-private, so only code in this package can create instances; null values are stored
      * as they are.
      */
     ImageDescription(String designId, String designpartId, String imageLocation) {

         this.designId = designId;
         this.designpartId = designpartId;
         this.imageLocation = imageLocation;

     }

     public String getDesignId() {
        return designId;
     }

     public String getDesignpartId() {
         return designpartId;
     }

     public String getImageLocation() {
         return imageLocation;
     }

     public void setDesignId(String designId) {
         this.designId = designId;
     }

     public void setDesignpartId(String designpartId) {
         this.designpartId = designpartId;
     }

     public void setImageLocation(String imageLocation) {
         this.imageLocation = imageLocation;
     }
}
