package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.IPortalDesignInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The version support could handle more than one template design during one
 * run of an import.<br>
 * This manager handles this situation and provides access to template design
 * data.
 * </p>
 */
class TemplateDesignManager 
{

   /**
    * Lookup is a linear scan, so the list is expected to stay small.
    */
   private final List templateDesigns = new ArrayList(16);

   
   
   void putTemplateDesignInfo(IPortalDesignInfo design) 
   {
      
      if (design == null) 
      {
         throw new IllegalArgumentException(
         "design must not be null.");
      }
      
      // Only designs flagged as SAP templates are accepted; anything else raises an
      // UpgradeException instead of being ignored.
      if (!design.isSapTemplate()) 
      {
         throw new UpgradeException(new StringBuffer(128).append(
         "Design \"").append(design.getId()).append(
         "\" should be added to the list of template designs but this design is no template design.")
         .toString());
      }
      
      this.templateDesigns.add(design);
   }

   IPortalDesignInfo getTemplateDesignInfo(String designId) 
   {
      
      int i = this.templateDesigns.size();
      
      // Scanning from the end means the most recently added design wins when ids repeat.
      while (--i >= 0) 
      {
         if (((IPortalDesignInfo) this.templateDesigns.get(i)).getId()
               .equals(designId)) 
         {
            
            return (IPortalDesignInfo) this.templateDesigns.get(i);
         }
      }
      
      // A missing id is reported as an UpgradeException, never as a null return.
      throw new UpgradeException(new StringBuffer(128).append(
      "No template design with id \"").append(designId).append("\" found.")
            .toString());
   }
}
