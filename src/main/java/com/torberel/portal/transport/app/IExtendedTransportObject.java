package com.torberel.portal.transport.app;

import com.torberel.portal.transport.ITransportProcessListener;
import com.torberel.portal.transport.TransportException;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The IExtendedTransportObject extends the ITransportObject interface 
 * by methods supporting localization of objects.
 */
public interface IExtendedTransportObject extends ITransportObject, 
                                                  ILockedTransportObject,
                                                  IPackageEntry,
                                                  Cloneable {
    
    /**
     * Sets the fileName information of the object. The file name of an object can be accessed
     * by getFileName().
     * 
     * @param fileName the file name information of the exported folder
     */
    public void setFileName(String fileName);
    
    /**
     * Sets the display name of the object. The display name of an object can be accessed
     * by getDisplayName(Locale locale).
     * 
     * @param displayName the display name of the object
     */
    public void setDisplayName(String displayName);

    /**
    * A callback notifying a transport application object about the progress in the transport export
    * process. This is neccesary to find out the total number of resources to transport
    * in order to calculate the progress in precentage. This is done by an external callback object
    * implenting the @ITransportProcessListener interface.
    * 
    * @return the event listener to inform about transport events. Must not be null.
    * @throws TransportException if listener can not be created
    */    
    public ITransportProcessListener getTransportProcessListener() throws TransportException;
    
    /**
    * Sets the owner of the lock on this object
    * 
    * @param lockOwner the name of the locking instance
    */ 
    public void setLockOwner(String lockOwner);        

    /**
     * Locks this object for the given user and session; the overload with options takes extra
     * locking options.
     */
    public boolean setLock(String userId, String sessionId) throws TransportException;
    
    /**
    * Lock specified object while exporting is performed
    * @param userId The id of the user which performed the lock
    * @param sessionId The id of the session in which the lock was performed
    * @param options the locking options
    */    
    public boolean setLock(String userId, String sessionId, Hashtable options) throws TransportException;

    
    /**
    * Release lock for the specified object after exporting has been performed
    * @param userId The id of the user which performed the lock and who will release it
    * @param sessionId The id of the session in which the user performed the lock
    * @return true if release was successful
    */  
    public boolean releaseLock(String userId, String sessionId) throws TransportException;


    /**
    * Release lock for the specified object after exporting has been performed
    * @param userId The id of the user which performed the lock and who will release it
    * @param sessionId The id of the session in which the user performed the lock
    * @param options the locking options
    * @return true if release was successful
    */  
    public boolean releaseLock(String userId, String sessionId, Hashtable options) throws TransportException;
    
    
    /**
     * Creates a copy of this object. All members and properties are copies shallow,
     * except for cloned objects.
     * 
     * @return a copy of this object.
     * @throws CloneNotSupportedException if this object does not support cloning
     */
    public Object clone() throws CloneNotSupportedException;
    
    /**
     * Returns true, if this object is expected to be protected. 
     *
     * @return true, if this object is expected to be protected
     */
    public boolean isProtected();


    /**
     * Returns the name of the last user who changed this resource. It can be set to null, if no
     * information can be provided.
     *
     * @return the lastChangedBy information of the resource.
     */
     public String getLastChangedBy();

    /**
     * Returns the date when this resource was last changed.
     *
     * @return the lastChangedAt information of the resource.
     */
     public long getLastChangedAt();

     /**
      * Returns the original locale the resource was exported with. It can be set to null, if no
      * information can be provided.
      *
      * @return the original Locale the resource was exported with.
      */
      public Locale getOriginalLocale();    

     /**
      * Sets the name of the user which last changed the resource
      *
      * @param lastChangedBy the name of the user who last changed the resource
      */
      public void setLastChangedBy(String lastChangedBy);

    /**
     * Sets the date the resource was last changed at.
     *
     * @param lastChangedAt the date the resource was last changed at
     */
     public void setLastChangedAt(long lastChangedAt);

     /**
      * Sets the original locale the resource was exported with.
      *
      * @param originalLocale the original locale the resource was exported with
      */
      public void setOriginalLocale(Locale originalLocale);

}
