package com.torberel.portal.transport.app;

import java.util.Date;

/**
 * ITransportStatusItem represents the detail status of one portal object in a 
 * list of objects which have been exported or imported in one
 * action before this status has been instantiated.
 * The object's type can be determined by invoking getObjectType(), which
 * will always provide a defined value.
 */
public interface ITransportStatusItem extends ITransportObject {

  /**
   * String describing the object class of this interface, namespace, interface name, and version. 
   */
  public static final String OCLASS = "com.sap.portal.transport.TransportStatusItem";

  /**
   * Status code inside class ITransportStatusItem, lists the state/ the status of an import or export and the status
   * of an error
   *
   **/ 
  public static class StatusCode {
      /**
       * Codes follow declaration order, and count ends at the number of declared constants, six
       * here.
       */
      private static byte count = 0;
      
      /**
       * OK is code 0; reordering these lines changes every persisted or compared byte value.
       */
      public final static StatusCode OK                 = new StatusCode(count++);
      
      /**
       * ERROR is code 1, unlike the overall status code, where ERROR is the last value.
       */
      public final static StatusCode ERROR              = new StatusCode(count++);
      
      // the resource exists already in the same name and cannot be replaced
      public final static StatusCode EXISTS_ALREADY     = new StatusCode(count++);
      
      // the portal user does not have sufficient rights to transport the object (e.g. to create the object in th target system or to read the object in the source system)
      public final static StatusCode NO_PERMISSION      = new StatusCode(count++);

      // object was not found in the source system nor in the target system (should only happen due to race conditions)
      public final static StatusCode NOT_FOUND          = new StatusCode(count++);
      
      // for the TransportApplication, the object cannot be transported - this is not an error but a result of 
      // object rules applied in combination with the selected import/export options 
      public final static StatusCode NOT_TRANSPORTABLE  = new StatusCode(count++);
      
      /**
       * The byte code alone defines identity for equals and hashCode.
       */
      private byte value;      
      
      /**
       * Never called inside the class; it exists only as a private no-argument form.
       */
      private StatusCode() {}

      /**
       * Unlike ITransportStatus.StatusCode, the upper bound is exclusive, so only codes 0 to 5 are
       * valid.
       */
      public StatusCode(byte aValue) {
          // The constants above must be initialized before any other construction, because count
          // still grows while they are created.
          if( aValue < 0 || aValue >= count) {
              throw new IllegalArgumentException("Invalid status code for ITransportStatusItem: " + aValue);
          }
          this.value = aValue;
      }
      
      /**
       * The null check is always true here, because instanceof already returned false for null.
       */
      public boolean equals(Object pObject) {
          if( !(pObject instanceof StatusCode) ) {
              return false;
          }
          StatusCode pCode = (StatusCode) pObject;
          return pObject != null && this.value == pCode.value;
      }
      
      /**
       * Consistent with equals, since equal codes share the same byte.
       */
      public int hashCode() {
          return (int) this.value;
      }

      /**
       * Returns the code that the constructor accepts, allowing a round trip from byte to code.
       */
      public byte getByteValue() {
          return this.value;
      }
  }

  /**
   * Returns the state of the action for this object - if it was sucessfully transported or not. 
   * @return the state of the action for this object - if it was sucessfully transported or not 
   */
  public ITransportStatusItem.StatusCode getStatusCode();

 /**
  * The returned message of a successful or faulty operation on one object, i.e. to communicate "Object has been successfully imported" or
  * e.g. "No Permission for selected operation" ... the readable message exists only if the operation has finished, otherwise it is empty. 
  * @return the status message for this transported object.
   */
  public String getMessage();
  
    /**
    * Time at which the operation wit this object started.
    * * @return starttime of operation
    */
  public Date getStartTime();

    /**
  * Time at which the operation with this object finished.
  * @return endtime of operation
  */
  public Date getEndTime();
  
  /**
   * Cause why the warning of error occured.
   * @return cause of warning or error, 
   * If no error occured there is no cause
   */
  public Throwable getErrorCause();
  
  /**
   * An error details message which is the string name of the top-level Exception class or other info 
   * only extracted from error status's cause chain 
   * @see ITransportStatus#getErrorDetails()
   * @return the error details
   */
  public String getErrorDetails();

 /**
   * Get an optional ID string if the corresponding resource has a synonym ID var, which it then passes into this ID
   * @return the id of the operated resource
   */
  public String getId();
  

}
