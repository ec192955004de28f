package com.torberel.portal.transport.app;

import java.util.Date;
import java.util.List;

/**
 * ITransportStatus contains the elaborated status on a portal 
 * object import or export request and the status of every child. It can be 
 * instantiated using the TransportServiceFactory.getTransportStatus factory-method. 
 * Use the TransportFactory.newTransportStatus instance to create instances 
 * of this interface.
 * 
 * The transport process may be terminated by calling the stopOperation method.
 * Then the ITransportStatus may still be used to query for information on the results or errors.
 *
 * status information can be asked for errors and warnings additionally to loosing the logger info. 
 * The logger info will be contained in the logs.  
 * 
 */
public interface ITransportStatus {
  /* Do not extend ITransportStatusItem here to avoid circular inheritance,
   therefore Items cannot be asked separately */

  /**
   * String describing the object class of this interface, namespace, interface name, and version. 
   */
  public static final String OCLASS = "com.sap.portal.transport.TransportStatus";

  /** The level for the detail status of a transport. If this level is
   * defined, no detail status is returned at all. Only the error information 
   * is returned. If the error information indicates an internal
   * error (getError().equals("internal error")) this should be signalled 
   * to the administrator or vendor.
   */
  public final static int STATUS_DETAIL_LEVEL_NONE = 1;
   
  /** The level for the ERROR detail status of a transport. If this level is
   * defined, the detail status for every object which could not be transported. 
   * This information usually should be enough for fixing all errors
   * and should be shown to all end-users.
   */
  public static final int STATUS_DETAIL_LEVEL_ERROR = 2;

  /** The level for the detail status of a transport. If this level is
   * defined, detail status for every object is returned. This may be
   * usable for smaller transports where the detailed status for all processed
   * objects is helpful. This information should be shown to advanced admins
   * like DePs.
   */
  public static final int STATUS_DETAIL_LEVEL_ALL = 3;

  /** The detail level, which is returned by the TransportApplication
   * status results.
   */
  public final static int DEFAULT_STATUS_DETAIL_LEVEL = STATUS_DETAIL_LEVEL_ALL;


  /** The status code is unknown. This error will only be
   * set on unexpected internal errors.
   */
  public final static int ERROR_REASON_UNKNOWN = 0;

  /**
   * This error is returned if the user cannot write because the resource
   * is writeprotected or writing has been disabled for all resources.
   */
  public final static int ERROR_REASON_WRITE_PROTECT = 1;
    

  /**
   * Status code for internal usage in interface ITransportStatus, lists the codes of 
   * the process of an operation (import or export process) and the codes of an error in thse process. 
   */
  public static class StatusCode {
      // add all new states right before ERROR and increment the ERROR code accordingly
      private static byte count = 0;      
      
      /**
       * Codes are numbered in declaration order from 0, and each post-increment moves count to the
       * next free code.
       */
      public final static StatusCode INITIAL = new StatusCode(count++);
      public final static StatusCode RUNNING = new StatusCode(count++);
      public final static StatusCode INTERRUPTED = new StatusCode(count++);
      public final static StatusCode STOPPED = new StatusCode(count++);
      public final static StatusCode FINISHED = new StatusCode(count++);
      /**
       * ERROR takes count without incrementing, so count stays equal to ERROR's code and the
       * constructor accepts 0 to count inclusive, here 0 to 5.
       */
      public final static StatusCode ERROR = new StatusCode(count);
      
      
      /**
       * The byte code alone defines identity, for equals and hashCode alike.
       */
      private byte type;      
      
      /**
       * Never called inside the class; it exists only as a private no-argument form.
       */
      private StatusCode() {}

      /**
       * Public, so callers can rebuild a code from its byte value; a new instance is equal to the
       * constant with the same code but is not the same object.
       */
      public StatusCode(byte aType) {
          // Rejects negative codes and any code above ERROR.
          if( aType < 0 || aType > count) {
              throw new IllegalArgumentException("Invalid status code for ITransportStatus: " + aType);
          }
          this.type = aType;
      }
      
      public boolean equals(Object pObject) {
          if( !(pObject instanceof StatusCode) ) {
              return false;
          }
          StatusCode pCode = (StatusCode) pObject;
          // The null check is always true here, because instanceof already returned false for
          // null.
          return pObject != null && this.type == pCode.type;
      }
      
      /**
       * Consistent with equals, since equal codes share the same byte.
       */
      public int hashCode() {
          return (int) type;
      }

      public byte getByteValue() {
          return type;
      }
      
      /**
       * Compares by value, so rebuilt instances print the same as the constants.
       */
      public String toString() {
          if ( this.equals( RUNNING) ) {
              return "RUNNING";
          }
          
          if ( this.equals( FINISHED ) ) {
              return "FINISHED";
          }
          
          if ( this.equals( INITIAL ) ) {
              return "INITIAL";
          }
          
          if ( this.equals( INTERRUPTED ) ) {
              return "INTERRUPTED";
          }
          
          if ( this.equals( STOPPED ) ) {
              // STOPPED is printed as CANCELED, so code that parses this text must expect that
              // word.
              return "CANCELED";
          }
          
          if ( this.equals( ERROR ) ) {
              return "ERROR";
          }
          
          // Only reached for codes with no named constant; the constructor range makes this
          // unreachable for instances it accepts.
          return "UNKNOWN: " + this.type;
      }
  }


  /**
   * Get the status code of the operation.
   * 
   * @return the state of operation represented as status code
   */
  public StatusCode getStatusCode();

  /**
   * If the operation is running or not.
   * @return true if the operation is running
   */
  public boolean isRunning();

  /**
   * If the operation is finished or not.
   * @return true if the operation is finished
   */
  public boolean isFinished();

  /**
   * If the operation is interrupted or not.
   * @return true if the operation is interrupted
   */
  public boolean isInterrupted();
  
  /**
   * If the operation is stopped or not.
   * @return true if the operation is stopped
   */
  public boolean isStopped();
  
  /**
   * If the operation is initial or not.
   * @return true if the operation is initial. 
   */
  public boolean isInitial();

    
  /**
   * If an error occurred during operation.
   * @return true if the operation encountered errors
   */
  public boolean isError();

  /**
   * Get the total number of objects in the export 
   * @return the total number of objects in the export 
   */
  public int getTotalObjectsCount();

  /**
   * Get the number of objects which have been tranported succesfully
   * already.  
   * @return the number of objects which have been tranported succesfully
   */
  public int getProcessedObjectsCount();

  /**
   * Get the number of objects which could not be transported due to an
   * error. 
   * @return the number of objects which could not be transported due to an error.
   */
  public int getErrorObjectsCount();

  /**
   * Get the number of objects which could not be transported due to a
   * warning. 
   * @return the number of objects which could not be transported due to an error status
   */
  public int getWarningObjectsCount();

  /**
   * Exception which initiated an error status.
   * @return the Exception of the operation
   */
  public java.lang.Throwable getErrorCause();

  /**
   * This message provides detail information for the occured error. Additional info
   * from the exception e.g. about its corresponding cause can be obtained by using 
   * {@link #getErrorDetails()} for extracting the top-level exception info for error analysis.
   * @return the error message
   */
  public String getErrorMessage();

  /**
   * An error details message which is the string name of the top-level Exception class or other info 
   * only extracted from error status's cause chain 
   * @return the error details
   */
  public String getErrorDetails();

  /**
   * The id of the error reason. Possible values and their semantic is defined by
   * constants with the prefix ERROR_REASON_*.
   * @return the error reason id
   */
  public int getErrorReasonId();

  /**
   * The start time of the operation.
   * @return the start time of the TransportStatus.
   */
  public Date getStartTime();

  /**
   * The end time of the operation. Also states if the operation has finished 
   * and the results are available.
   * @return the end time of the TransportStatus, or null if the operation is not finished.
   */
  public Date getEndTime();

  /**
   * Get the status of all objects in a list.
   * @param level  the level up to which the results should be returned ( is ignored as obsolete)
   * @return TransportStatus list
   */
  public List getStatusDetails(int level);


  /**
   * Get the status of special import / export object
   * @param name Path or id of exported/imported resource
   * @return TransportStatus List Object
   */
  public ITransportStatusItem getDetailItem(String name);

  /**
   * End the overall transport without any error condition. Even when the 
   * good ending of the operation is intended, the soft stopping of the 
   * operation may not be performed at each point of time. Further, 
   * additional states like statistics will be still available if
   * data was exported or imported so far.
   */
  public void stopOperation();

  /**
  * This method provides the actual progress on the transport operation. The value is the percentage of the fully transported 
  * resources.
  * 
  * @return double the progress value as percentage of the total value
  */
  public double getProgressPercentage();
  
  
  /**
   * In order to determine the precise calculation time for this operation the approximate duration of running the operation
   * in milliseconds, must be calculated.
   * 
   * @return the actual running time in milliseconds
   */
  public long getDurationMillisTotal();
  
  /**
   * In order to access the calculation time for this operation the duration module, modulo 1000 of the total running time of the current operation should be calculated. 
   * 
   * @return the milliseconds but only as difference (modulo) to the value getDurationSecsTotal()
   */
 
  public int getDurationMillisModSec();

  /**
   * In order to access the calculation time for this operation the duration module, most precision can be done for one second interval.
   * 
   * @return the number of seconds of the current operation
   */
  
  public int getDurationSecTotal();
  
  /**
   * In order to access the calculation time for this operation the duration module, most precision can be done for one second interval.
   * 
   * @return the number of seconds and modulo 60 of the total running time but only as difference to the value getDurationMinTotal()
   */
  
  public int getDurationSecModMin();
  
  
  /**
   * In order to access the calculation time for this operation the duration module, most precision can be done for one minute interval.
   * @return the number of minutes of the current operation
   */
  
  public int getDurationMinTotal();
  /**
   * In order to access the calculation time for this operation the duration module, most precision can be done for one minute interval.
   * @return the number of minutes and modulo 60 of the total running time but only as difference to the value getDurationHoursTotal()
   */
  
  public int getDurationMinModHours();

  /**
   * In order to access the calculation time for this operation the duration module, most precision can be done for one hour interval.
   * @return the number of hours of the current operation
   */
  public int getDurationHoursTotal();
 
  
  /**
   * Returns the unique-name of this TransportStatus; the AdminEngine might set it to something other than null.
   *
   * @return the unique-name of this TransportStatus
   * @throws TransportApplicationException is thrown when the resource is not accessible any longer
   */
  public String getId() throws TransportApplicationException;

  
  /**
   * Used for identification. The nameInNamespace is constructed from id and repositoryManager.
   *
   * @return the string literal of the nameInNamespace
   */
  public String getNameInNamespace();   
 
  
}
