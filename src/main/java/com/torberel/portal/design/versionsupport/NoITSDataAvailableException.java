package com.torberel.portal.design.versionsupport;

/**
 * An exception of this type indicates that no ITS data is available in the
 * exported design data and thus cannot be imported.
 *
 */
public class NoITSDataAvailableException extends DataAvailablityException {
  
   
   /**
    * <p>
    * Create a default exception instance without additional message 
    * information.
    * </p>
    */
   public NoITSDataAvailableException() 
   {
      
   }
   
   /**
    * <p>
    * Construct instance with a detailed message.
    * </p>
    */
   public NoITSDataAvailableException(String message) 
   {
      
      super(message);
   }
   
   /**
    * <p>
    * Construct instance with a detailed message and information about the cause.
    * </p>
    */
   public NoITSDataAvailableException(String message, Exception cause) 
   {
      
      super(message, cause);
   }
   
}
