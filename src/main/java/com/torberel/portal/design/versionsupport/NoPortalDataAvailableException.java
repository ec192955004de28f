package com.torberel.portal.design.versionsupport;

/**
 * <p>
 * An exception of this type indicates that there is no usable portal data in
 * a place where a design tries to get this data from.
 * </p>
 *
 */
public class NoPortalDataAvailableException extends DataAvailablityException {
  
   
   /**
    * <p>
    * Create a default exception instance without additional message 
    * information.
    * </p>
    */
   public NoPortalDataAvailableException() 
   {
      
   }
   
   /**
    * <p>
    * Construct instance with a detailed message.
    * </p>
    */
   public NoPortalDataAvailableException(String message) 
   {
      super(message);
   }
   
   /**
    * <p>
    * Construct instance with a detailed message and information about the cause.
    * </p>
    */
   public NoPortalDataAvailableException(String message, Exception cause) 
   {
      
      super(message, cause);
   }
   
}
