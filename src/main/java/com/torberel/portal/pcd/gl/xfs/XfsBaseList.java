package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Attention: Atomic names in the sort-String are expected to be canonicalized.
 */

public abstract class XfsBaseList {
  
  public abstract Vector getOrderedEntries(TransactionHandle transactionHandle);

  /**
   * Sizes the map so that it does not rehash at the 0.75 load factor. For example, 6 elements give
   * 6/0.75+1 = 9.
   */
  protected static int getHashMapCapacity (int numOfElements) {
    float HASHMAP_LOADFACTOR = (float)0.75;
    return (int)((float)numOfElements/HASHMAP_LOADFACTOR)+1 ; 
  }
  
  /**
   * Creates the fully ordered list in the following way.
   * 1. The names of the sort string are taken as the base of the ordered list.
   * 2. Each entry of the unordered list replaces its name in the ordered list, or is
   *    appended if its name is not in the sort string.
   * 3. Names of the sort string that got no entry are deleted from the ordered list.
   *  
   * @param unorderedVerifiedList entries from the model
   * @param sortString names separated by ':', may be null
   * @param orderedEntries list in which the elements get ordered
   * @param unorderedAtomicNames TreeSet to check the existence of some atomicNames
   */
  protected static final void initializeEntries (Enumeration unorderedVerifiedList, String sortString, 
                                                   Vector orderedEntries, TreeSet unorderedAtomicNames) {
    
    // The ordered list starts with plain name strings, which entries then overwrite in place. Any
    // strings left afterwards are names without an entry and are removed at the end.
    PlFactory plFactory = XfsObject.xfsFactory.getPlFactory();
    
    if (sortString!=null) {
      StringUtils.tokenizeIntoList(orderedEntries,sortString,':');
    }
    if (unorderedVerifiedList != null) {
      // The map from name to position lets each entry find its slot without a linear search.
      HashMap ordIndex = new HashMap(getHashMapCapacity(orderedEntries.size()));
      Iterator iter = orderedEntries.iterator();
      int k=0;
      while (iter.hasNext()) {
        ordIndex.put(iter.next(), plFactory.getInteger(k++));
      }
     
      while (unorderedVerifiedList.hasMoreElements()) {
        Object nextElement = unorderedVerifiedList.nextElement();
        XfsListEntry entry = null;
        if (nextElement instanceof PlNameClassPair) {
          PlNameClassPair ncp = (PlNameClassPair) nextElement;
          entry = new XfsListEntry (ncp.getAtomicName(), ncp.getObjectClass());
        }
        else {
          XfsListEntry tmpEntry = (XfsListEntry) nextElement;
          entry = new XfsListEntry(tmpEntry);
        }
        // This lookup relies on the sort-string names being canonical and equal to the entry
        // names.
        Integer idx = ((Integer)ordIndex.get(entry.getAtomicName()));
        if (idx != null) {
          //put the entry at its sorted position
          orderedEntries.set(idx.intValue(), entry);
        }
        else {
          //not in the sort string, so just append
          orderedEntries.add(entry);
        }
        //save names for later query
        unorderedAtomicNames.add(entry.getAtomicName());
      }
    }
  
    // delete now unused elements from list
	    for (Iterator iterator = orderedEntries.iterator(); iterator.hasNext(); ) {
		  Object obj = iterator.next();
		  if (obj instanceof String ) {
			// remove the object
			iterator.remove();
		  }
	    }		  

  }
  
  protected static class AtomicNameEnumeration implements Enumeration {
  
      private Enumeration enumOfEntries;

      public AtomicNameEnumeration(Enumeration anotherEnumOfEntries) {
        enumOfEntries = anotherEnumOfEntries;
      }
  
      public boolean hasMoreElements () {
        return enumOfEntries.hasMoreElements();
      }
      
      public Object nextElement() {
        return ((XfsListEntry)enumOfEntries.nextElement()).getAtomicName();
      }
  }
  
  public synchronized int size(TransactionHandle transactionHandle) {
    return getOrderedEntries(transactionHandle).size();
  }
  
  public synchronized int getPosition(TransactionHandle transactionHandle, String atomicName) {
    // The lookup uses an empty object class, so XfsListEntry equality is expected to compare only
    // the atomic name.
    return getOrderedEntries(transactionHandle).indexOf(new XfsListEntry(atomicName, ""));
  }

  public static String getSortString (List someOrderedEntries) {
    // Each element is written with its toString. There is no trailing ':', and an empty list gives
    // "".
    StringBuilder sb = new StringBuilder(1024);
    for (Iterator i = someOrderedEntries.iterator(); i.hasNext();) {
      sb.append(i.next());
      if (i.hasNext()) {
        sb.append(":");
      }
    }
    return sb.toString();
  }
  
  public synchronized String getObjectClass(TransactionHandle transactionHandle, String atomicName) {
    XfsListEntry newEntry = new XfsListEntry(atomicName,"");
    // getOrderedEntries is called twice; a thin list rebuilds it on each call, so both calls must
    // return the same order.
    int idx = getOrderedEntries(transactionHandle).indexOf(newEntry);
    if (idx<0) {
      return null;
    }
    return ((XfsListEntry)getOrderedEntries(transactionHandle).get(idx)).getObjectClass();
  }
    
}
