package com.torberel.portal.design.versionsupport;

/**
 * This exception is thrown in case that the upgrade document has been saved
 * in an unknown format.
 */
public class InvalidUpgradeDocumentFormatException extends UpgradeException {

   public InvalidUpgradeDocumentFormatException() 
   {
      
   }
   
   public InvalidUpgradeDocumentFormatException(String message) 
   {
      super(message);
   }
   
   /**
    * The cause is passed on together with the message.
    */
   public InvalidUpgradeDocumentFormatException(String message, Exception ex) 
   {
      
      super(message, ex);
   }
}
