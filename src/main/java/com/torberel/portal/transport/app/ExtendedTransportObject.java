/*
 * Holds the package-related state of one transport object on top of the base URL and type: file
 * name, import handler factory name, transport order, deletion flag, protection flag, lock flag
 * and owner, and last-change data. Subclasses supply the lock handler. setLock and releaseLock
 * forward to it, pass locking options only to an extended handler, and keep the local locked flag
 * in step. The copy constructor and the package-entry constructor rebuild these fields from
 * another object or from a package entry.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.transport.IExtendedLockHandler;
import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.TransportException;

import java.util.Hashtable;
import java.util.Locale;

public abstract class ExtendedTransportObject extends TransportObjectBase implements IExtendedTransportObject
{
  protected String fileName;
  protected String importHandlerFactoryName;
  /**
   * Tracks only setLock and releaseLock calls on this instance; it is never read back from the
   * lock handler.
   */
  protected boolean locked = false;
  protected String lockOwner;
  private boolean protected_;
  /**
   * Stays null unless a constructor or setTransportOrder supplies it.
   */
  protected Integer orderNumber;
  protected boolean isForDeletion = false;

  protected String lastModifiedBy;
  protected Locale originalLocale;
  protected long lastModifiedAt;

  public ExtendedTransportObject()
  {
  }

  public ExtendedTransportObject(Integer orderNumber) {
    this.orderNumber = orderNumber;
  }

  public ExtendedTransportObject(String anObjectUrl, String anObjectType) {
    super(anObjectUrl, anObjectType);
  }

  public ExtendedTransportObject(String anObjectUrl, String anObjectType, Integer orderNumber) {
    super(anObjectUrl, anObjectType);
    this.orderNumber = orderNumber;
  }

  public ExtendedTransportObject(String anObjectUrl, String anObjectType, boolean isForDeletion) {
    super(anObjectUrl, anObjectType);
    this.isForDeletion = isForDeletion;
  }

  public ExtendedTransportObject(String anObjectUrl, String anObjectType, Integer orderNumber, boolean isForDeletion) {
    super(anObjectUrl, anObjectType);
    this.orderNumber = orderNumber;
    this.isForDeletion = isForDeletion;
  }

  /**
   * Lock state, lock owner and protection flag are not copied, so the copy starts unlocked,
   * unowned and unprotected.
   */
  public ExtendedTransportObject(ExtendedTransportObject extendedTransportObject)
  {
    setObjectUrl(extendedTransportObject.getObjectUrl());
    setObjectType(extendedTransportObject.getObjectType());
    setDisplayName(extendedTransportObject.getDisplayName());
    setFileName(extendedTransportObject.getFileName());
    setImportHandlerFactoryName(extendedTransportObject.getImportHandlerFactoryName());
    this.orderNumber = extendedTransportObject.orderNumber;
    this.isForDeletion = extendedTransportObject.isForDeletion();
    setLastChangedAt(extendedTransportObject.getLastChangedAt());
    setLastChangedBy(extendedTransportObject.getLastChangedBy());
    setOriginalLocale(extendedTransportObject.getOriginalLocale());
  }

  /**
   * The display name is taken in the entry's original locale, which is set just before it.
   */
  public ExtendedTransportObject(IPackageEntry entry) {
		setObjectUrl(entry.getObjectUrl());
		setObjectType(entry.getObjectType());
		setFileName(entry.getFileName());
		setImportHandlerFactoryName(entry.getImportHandlerFactoryName());
		this.orderNumber = entry.getTransportOrder();
		this.isForDeletion = entry.isForDeletion();
		setLastChangedAt(entry.getLastChangedAt());
		setLastChangedBy(entry.getLastChangedBy());
		setOriginalLocale(entry.getOriginalLocale());
		setDisplayName(entry.getDisplayName(entry.getOriginalLocale()));
	}

  public String getFileName() {
    return this.fileName;
  }

  public final void setFileName(String aFileName) {
    this.fileName = aFileName;
  }

  public String getImportHandlerFactoryName() {
    return this.importHandlerFactoryName;
  }

  public final void setImportHandlerFactoryName(String importHandlerFactoryName) {
    this.importHandlerFactoryName = importHandlerFactoryName;
  }

  /**
   * May return null; setLock and releaseLock then return false and leave the locked flag
   * unchanged.
   */
  protected abstract ILockHandler getLockHandler() throws TransportException;

  /**
   * The lock message is fixed, and lockingOptions reach only an IExtendedLockHandler. The flag is
   * set after the handler returns, so a handler that throws leaves it unchanged.
   */
  public boolean setLock(String aUserId, String aSessionId, Hashtable lockingOptions) throws TransportException {
    ILockHandler lockHandler = getLockHandler();
    if (lockHandler == null)
      return false;
    if ((lockHandler instanceof IExtendedLockHandler))
      ((IExtendedLockHandler)lockHandler).setLock(this.getObjectUrl(), aUserId, aSessionId, "Object locked for transport.", lockingOptions);
    else
      lockHandler.setLock(this.getObjectUrl(), aUserId, aSessionId, "Object locked for transport.");
    this.locked = true;
    return true;
  }

  public boolean setLock(String aUserId, String aSessionId) throws TransportException {
    // Passes null locking options.
    return setLock(aUserId, aSessionId, null);
  }

  /**
   * The locked flag is cleared only after the handler returns, so isLocked() is false after a release.
   */
  public boolean releaseLock(String aUserId, String aSessionId, Hashtable lockingOptions) throws TransportException
  {
    ILockHandler lockHandler = getLockHandler();
    if (lockHandler == null)
      return false;
    if ((lockHandler instanceof IExtendedLockHandler))
      ((IExtendedLockHandler)lockHandler).releaseLock(this.getObjectUrl(), aUserId, aSessionId, lockingOptions);
    else
      lockHandler.releaseLock(this.getObjectUrl(), aUserId, aSessionId);
    this.locked = false;
    return true;
  }

  public boolean releaseLock(String aUserId, String aSessionId) throws TransportException {
    return releaseLock(aUserId, aSessionId, null);
  }

  public boolean isLocked() {
    return this.locked;
  }

  public String getLockOwner() {
    return this.lockOwner;
  }

  public void setLockOwner(String aLockOwner) {
    this.lockOwner = aLockOwner;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public boolean isProtected() {
    return this.protected_;
  }

  public void setProtected(boolean protected_) {
    this.protected_ = protected_;
  }

  public Integer getTransportOrder() {
    return this.orderNumber;
  }

  public void setTransportOrder(Integer orderNumber) {
    this.orderNumber = orderNumber;
  }

  /**
   * In the shown code the deletion flag is set only by constructors; it has no setter.
   */
  public boolean isForDeletion() {
    return this.isForDeletion;
  }

    /**
     * The LastChanged accessors read and write the lastModified fields.
     */
    public String getLastChangedBy()
    {
        return lastModifiedBy;
    }

    public long getLastChangedAt()
    {
        return this.lastModifiedAt;
    }

    public Locale getOriginalLocale() {
 		return originalLocale;
 	}

 	public void setLastChangedBy(String lastChangedBy) {
 		lastModifiedBy = lastChangedBy;
 	}

 	public void setLastChangedAt(long lastChangedAt) {
 		lastModifiedAt = lastChangedAt;
 	}

 	public void setOriginalLocale(Locale locale) {
 		originalLocale = locale;
 	}
}
