package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This interface offers explicit access to the child nodes within the
 * contents of an XfsObject.
 */
public interface IXfsList {

  /**
   * Applies a new sorting.
   * @param sortString The new sorting String.
   */
  void applyNewSorting(String sortString);

  /**
   * Get one environment (context) from the subnodes of this directory.
   * The atomicName of the child needs to be passed here.
   */
  public XfsObject getChild(String atomicName);


  /**
   * Index refers to the ordered children, from 0 up to size() minus one.
   */
  public XfsObject getChild(int i);

  /**
   * Sets the child with the given name and object class at the given position.
   *
   * @param atomicName the name
   * @param objectClass the objectClass
   * @param value the child object
   */
  public void setChild(String atomicName, String objectClass, XfsObject value, int position);


  /**
   * If the contexts name already exists, delete the old and replace the new.
   */
  public boolean setChild(String atomicName, XfsObject context);


  /**
   * Checks child existence as seen within the given transaction.
   */
  public boolean hasChild(TransactionHandle transaction, String atomicName);

  /**
   * Returns the object to synchronize on when working with one child name.
   */
  public Object getChildNameInstanceForSynchronization(String atomicName);

  public void putNameAt(String atomicNameString, String objectClass, int position);

  public void putExistingNameAt(String atomicNameString, int position) throws NamingException;

  public String removeChild(String atomicNameString);

  public Enumeration getOrderedAtomicNames(TransactionHandle transactionHandle);

  public Vector getCloneOfOrderedEntries(TransactionHandle transactionHandle);  


  public Vector getOrderedEntries(TransactionHandle transactionHandle);

  /**
   * Callers such as CollectableVirtualTree pass a null transaction handle.
   */
  public int size(TransactionHandle transactionHandle);
  
  
  public int getPosition(TransactionHandle transactionHandle, String atomicNameString);
  
  public String getSortString();

  /**
   * Copies the list for a new owner and name; the flags choose transactional or versioning copies.
   */
  public IXfsList deepClone(TransactionHandle transactionHandle, XfsObject owner, boolean clonedIsTransactional, PcdName newName, boolean isForVersioning) throws NamingException;

  public String getObjectClass(TransactionHandle transactionHandle, String atomicName);

  public void setObjectClass(String atomicName, String objectClass);

  public void print();
  
  public boolean isThinList();


}
