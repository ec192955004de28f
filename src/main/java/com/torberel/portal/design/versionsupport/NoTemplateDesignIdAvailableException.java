package com.torberel.portal.design.versionsupport;

/**
 * This exception is thrown in case that the template design id is not
 * available.
 */
public class NoTemplateDesignIdAvailableException extends InvalidUpgradeDocumentFormatException {
   
   /**
    * Package-private, so this exception can only be created inside versionsupport.
    */
   NoTemplateDesignIdAvailableException() 
   {
      
   }
   
   NoTemplateDesignIdAvailableException(String message) 
   {
      
      super(message);
   }
}
