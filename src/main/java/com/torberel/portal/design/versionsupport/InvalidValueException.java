package com.torberel.portal.design.versionsupport;

/**
 * This exception is thrown in case that a value for a parameter is
 * not valid.
 */
public class InvalidValueException extends UpgradeException {

   public InvalidValueException() 
   {
      
   }
   public InvalidValueException(String message) 
   {
      super(message);
   }
   /**
    * Keeps the underlying exception as the cause.
    */
   public InvalidValueException(String message, Exception ex) 
   {
      
      super(message, ex);
   }
}
