package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This class is used to fill the list part of a bean. It contains no entries
 * itself, but methods are called for the object cache.
 *
 */

public final class ThinXfsList extends XfsBaseList implements Cloneable, IXfsList {

  private PlContext plContext;

  public ThinXfsList(PlContext _plContext) {
    plContext = _plContext;
  }

  /**
  *  apply new sort Information to underlying List
  * @param s Sort as string 
  */
  public void applyNewSorting(String s) {
  }


  /**
   * No sort string is used, so entries keep the order in which the context lists them.
   */
  public final Vector getOrderedEntries(TransactionHandle transactionHandle) {
  	Vector orderedEntries = new Vector();
	TreeSet unorderedNames = new TreeSet();
	try {
	  initializeEntries(plContext.list(transactionHandle) , null, orderedEntries, unorderedNames);
	  return orderedEntries;
	} catch (PlException e) {
	  // A checked PlException is wrapped so callers do not have to declare it.
	  throw new PlRuntimeException("ThinXfsList: could not get ordered entries.", e);
	}
  }
  
  public XfsObject getChild(String name) {
    //not supported
    return null;
  }
  
  public XfsObject getChild(int index) {
    //not supported
    return null;
  }
  
  public void setChild(String atomicName, String objectClass, XfsObject child, int nameposition) {
    //not supported
  }
  
  public boolean setChild(String atomicName, XfsObject child) {
    //not supported
    return false;
  }
  
  /**
   * A valid cached object answers without a model lookup. Lookup failures of any kind are reported
   * as false.
   */
  public boolean hasChild (TransactionHandle transactionHandle, String name) {
    XfsFactory xfsF = XfsFactory.getInstance();
    PlNamespace ns = plContext.getNamespace();
    int treeID = xfsF.getTreeId(ns);
    XfsObject child =  xfsF.getXfsObjectFromCache(treeID, plContext.getName(),name);
    //an invalid cached object is ignored and the model is asked instead
    if (child != null && !child.isInvalid()){
      return true;
    }
    try{
      if (plContext.lookup(transactionHandle,name)==null) {
        return false;
      }
      return true;
    }
    catch (PlException ple) {
      return false;
    }
    catch (SQLException sqle) {
      return false;
    }
  }
  
  /**
   * The canonical pooled string lets callers synchronize on one shared instance per name.
   */
  public Object getChildNameInstanceForSynchronization (String atomicName) {
    //canonical instance from the string pool
    return PlUtilities.getInstance().getStringPool().getCanonicalString(atomicName);
  }
  
  public void putNameAt(String atomicName, String objectClass, int aPosition){
    // do nothing
  }
  
  public void putExistingNameAt(String atomicName, int aPosition) throws NamingException {
    //not supported
  }
  
  public String removeChild(String name) {
    //not supported
     return null;
  }
  
  public Enumeration getOrderedAtomicNames(TransactionHandle transactionHandle) {
     return new AtomicNameEnumeration(getOrderedEntries(transactionHandle).elements());
  }
  
  /**
   * A new Vector is built on every call, so it can be returned directly as the clone.
   */
  public Vector getCloneOfOrderedEntries(TransactionHandle transactionHandle) {
    return getOrderedEntries(transactionHandle);
  }
  
  public String getSortString() {
    //not supported
    return null;
  }
  
  /**
   * A shallow clone is enough, since the only state is the context reference.
   */
  public synchronized IXfsList deepClone(TransactionHandle transactionHandle, XfsObject aUnit, boolean forgetAboutDeltaLinks, PcdName aUnitInternalName, boolean forTransaction) throws NamingException {
    try {
      return (IXfsList)this.clone();
    } catch (CloneNotSupportedException e) {  
       throw new PcdRuntimeException("cannot clone ThinXfsList", e);
    }
  }
  
  public void setObjectClass(String atomicName, String objectClass) {
    //nothing to do
  }

  public void print() {
    //do nothing
  } 

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }  

  public boolean isThinList() {
    return true;
  }
  
  /**
   * get the objectclass of a given atomicName. this can be done by a adhoc lookup to the
   * plmodel
   *@param plTransaction that should be active for this operation
   *@param atomicName the name for which the objectClass is requested
   *@return String the objectclass for the given atomicName
   * null if no object is found with the given name
   */
  public synchronized String getObjectClass(TransactionHandle plTransaction, String atomicName) {
    XfsFactory xfsF = XfsFactory.getInstance();
    PlNamespace ns = plContext.getNamespace();
    int treeID = xfsF.getTreeId(ns);
    XfsObject child =  xfsF.getXfsObjectFromCache(treeID, plContext.getName(),atomicName);
    //an invalid cached object is ignored and the model is asked instead
    if (child != null && !child.isInvalid()){
      return child.getObjectClass();
    }
    // Lookup errors are reported as null, the same as a missing object.
    try{
      PlObject obj = (PlObject) plContext.lookup(plTransaction,atomicName);
      if (obj==null) {
        return null;
      }
      return obj.getObjectClass();
    }
    catch (PlException ple) {
      return null;
    }
    catch (SQLException sqle) {
      return null;
    }
  }


}
