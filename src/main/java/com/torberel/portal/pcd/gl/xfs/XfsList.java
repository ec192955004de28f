package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This is an extension of <code>XfsBaseList</code>.
 * Incorporates the strategy of ordering: The objects are
 * ordered by name if the <code>sortModeCustom</code> flag
 * is set to false. Otherwise the user can change the order
 * by setting the position of an object.
 * Can handle its children.
 *  
 */
public final class XfsList extends XfsBaseList implements Cloneable, IXfsList {

	/**
	 * Invariant: orderedEntries and unorderedAtomicNames hold the same atomic names; the TreeSet
	 * gives fast membership checks.
	 */
	private Vector orderedEntries = null;
	private TreeSet unorderedAtomicNames = null;

	private boolean holdReferences;
	/**
	 * With holdReferences the values are child XfsObjects; without it they are String name
	 * instances used only as lock objects.
	 */
	private HashMap childReferences;
	//Flags
	private boolean sortModeCustom;

	/**
	 * Constructors
	 * <code>XfsList</code> inserts the given
	 * unorderedEntries and the given sorting string.
	 *  
	 */
	public XfsList(boolean aHoldReferences, boolean aSortModeCustom, Enumeration unorderedEntries, String aSortString) {
		this(aHoldReferences, aSortModeCustom);
		initializeInternal(unorderedEntries, aSortString);
		// Created after initialization so it is sized for the number of entries just loaded.
		childReferences = new HashMap(getHashMapCapacity(orderedEntries.size()));
	}

	/**
	 * Constructors
	 * Creates an <code>XfsList</code> without any entries.
	 */
	public XfsList(boolean aHoldReferences, boolean aSortModeCustom) {
		holdReferences = aHoldReferences;
		sortModeCustom = aSortModeCustom;
		orderedEntries = new Vector();
		unorderedAtomicNames = new TreeSet();
		childReferences = new HashMap();
	}

	/**
	 * Constructors
	 * Creates an <code>XfsList</code> without any entries.
	 */
	public XfsList(boolean aHoldReferences, boolean aSortModeCustom, int initialCapacity) {
		holdReferences = aHoldReferences;
		sortModeCustom = aSortModeCustom;
		orderedEntries = new Vector(initialCapacity);
		unorderedAtomicNames = new TreeSet();
		childReferences = new HashMap();
	}

	/**
	 * Reorders the list according to the new sort string.
	 * 
	 * @param sortString
	 */
	public synchronized void applyNewSorting(String sortString) {
		// Iterates over a copy, because initializeInternal clears orderedEntries first.
		initializeInternal(((Vector) orderedEntries.clone()).elements(), sortString);
	}

	/**
	 * Initializes the fields according to the given list of unordered
	 * names and the order specified by the given sort string.
	 * 
	 * @param unorderedVerifiedList  an enumeration with the unordered pcdNames
	 * @param sortString  for ordering
	 */
	private final void initializeInternal(Enumeration unorderedVerifiedList, String sortString) {
		orderedEntries.clear();
		unorderedAtomicNames.clear();
		initializeEntries(unorderedVerifiedList, sortString, orderedEntries, unorderedAtomicNames);
		// Outside custom mode, any sort string only fills the list; the final order is always by
		// name.
		if (!sortModeCustom) {
			sortByName();
		}
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsObject#getChild(String)
	 */
	public synchronized XfsObject getChild(String name) {
		if (holdReferences)
			return (XfsObject) childReferences.get(name);
		else
			return null;
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsObject#getChild(int)
	 */
	public synchronized XfsObject getChild(int i) {
		if (i < 0 || i >= orderedEntries.size())
			return null;
		return getChild(((XfsListEntry) orderedEntries.get(i)).toString());
	}

	public synchronized void setChild(String atomicName, String objectClass, XfsObject child, int position) {
		putNameAt(atomicName, objectClass, position);
		if (holdReferences) {
			childReferences.put(atomicName, child);
		}
	}

	/**
	 * Changes the "child" entry in <code>childReferences</code>;
	 * Replaces the previous child for the given <code>atomicName</code>.
	 * Requires the <code>XfsObject</code> to be contained in
	 * <code>childReferences</code>.
	 * @param name
	 *            the name of the object to be re-set
	 * @param child
	 *            the new <code>XfsObject</code>.
	 * @return true, if the object was contained
	 *  
	 */
	public synchronized boolean setChild(String name, XfsObject child) {
		// Returns true without storing anything when references are not held.
		if (hasChild(null, name)) {
			if (holdReferences)
				childReferences.put(name, child);
			return true;
		} else
			return false;
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsObject#hasChild(com.torberel.portal.pcd.pl.transaction.TransactionHandle, String)
	 */
	public synchronized boolean hasChild(TransactionHandle transactionHandle, String name) {
		return unorderedAtomicNames.contains(name);
	}

	/** 
	 * This method is used for synchronization that needs access to a String instance
	 * identifying the requested child.
	 * 
	 * @param name
	 */
	public synchronized Object getChildNameInstanceForSynchronization(String name) {
		// Inside units the map holds XfsObjects, so the String cast below would fail.
		if (holdReferences) {
			throw new RuntimeException("[XfsList.getChildName] Called illegally inside of units");
		}
		String result = (String) childReferences.get(name);
		if (result == null) {
			if (hasChild(null, name)) {
				// Caches the first String instance for a child, so later callers get the same
				// object to lock on.
				childReferences.put(name, name);
			}
			result = name;
		}
		return result;
	}

	/**
	 * Checks if the <code>XfsObject</code> with the given atomicName has
	 * been inserted before into the ordered list and puts it at the
	 * given position.
	 * @param atomicName 
	 * @param objectClass 
	 * @param aPosition
	 */
	public synchronized void putNameAt(String atomicName, String objectClass, int aPosition) {
		putEntryAt(new XfsListEntry(atomicName, objectClass), aPosition);
	}

	/**
	 * Checks if the <code>XfsObject</code> with the given atomicName has
	 * been inserted before into the ordered list and puts it at the
	 * given position.
	 * @param name  the pcdName of the object the position of the list
	 *        is to be adjusted
	 * @param aPosition
	 * @throws NamingException
	 */
	public synchronized void putExistingNameAt(String name, int aPosition) throws NamingException {
		int position = aPosition;
		// Lookup uses XfsListEntry.equals, which matches by atomic name only, so the empty object
		// class does not matter.
		int idx = orderedEntries.indexOf(new XfsListEntry(name, ""));
		if (idx >= 0) {
			XfsListEntry theEntry = (XfsListEntry) orderedEntries.remove(idx);
			// Clamps the position to the range 0..size; for example, -3 becomes 0 and 99 on a
			// 4-element list becomes 4.
			position = position >= 0 ? position : 0;
			position = position < orderedEntries.size() ? position : orderedEntries.size();
			orderedEntries.add(position, theEntry);
			// Outside custom mode the requested position is overridden by name sorting.
			if (!sortModeCustom) {
				sortByName();
			}
		} else {
			throw new NamingException("[XfsList.putNameAt(String,int)] Object not contained!");
		}
	}

	/**
	 * Removes the Object corresponding to the given atomicName from the
	 * list.
	 * @param atomicName 
	 * @return the object class if the was removed
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsObject#removeChild(String)
	 */
	public synchronized String removeChild(String atomicName) {
		if (hasChild(null, atomicName)) {
			final String keyName = atomicName;
			// Only equals on the probe is used: Vector.indexOf calls probe.equals(element) for
			// each element.
			Object comparator = new Object() {
				public boolean equals(Object obj) {
					XfsListEntry entry = (XfsListEntry) obj;
					return keyName.equals(entry.getAtomicName());
				}

				public int hashCode() {
					return keyName.hashCode();
				}
			};
			int pos = orderedEntries.indexOf(comparator);
			String objectClass = ((XfsListEntry) orderedEntries.get(pos)).getObjectClass();
			orderedEntries.remove(pos);
			unorderedAtomicNames.remove(atomicName);
			// With holdReferences false this also drops any cached name instance used as a lock.
			childReferences.remove(atomicName);
			return objectClass;
		} else
			return null;
	}

	/**
	 * Creates an enumeration from the ordered elements.
	 * @return a new AtomicNameEnumeration with
	 * the ordered entries.
	 *  
	 */
	public synchronized Enumeration getOrderedAtomicNames(TransactionHandle transactionHandle) {
		// Hands out a copy so callers can enumerate without holding the lock.
		return new XfsBaseList.AtomicNameEnumeration(((Vector) orderedEntries.clone()).elements());
	}

	/**
	 * Returns, if the list is in custom mode, a string
	 * representing the ordering.
	 * 
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsObject#getSortString
	 */
	public synchronized String getSortString() {
		return sortModeCustom ? getSortString(orderedEntries) : null;
	}

	/**
	 * Gets a Clone of the data structure
	 * containing the ordered entries.
	 * @return a Vector with the ordered entries.
	 */
	public synchronized Vector getCloneOfOrderedEntries(TransactionHandle transactionHandle) {
		return (Vector) orderedEntries.clone();
	}

	/**
	 * Sorts the contained entries by name.
	 *  
	 */
	private final void sortByName() {
		Object[] array = orderedEntries.toArray();
		Arrays.sort(array);
		orderedEntries.clear();
		orderedEntries.setSize(array.length);
		for (int i = 0; i < array.length; i++) {
			orderedEntries.setElementAt(array[i], i);
		}
		// Any name sort also leaves custom mode, so the previous custom order cannot be restored.
		sortModeCustom = false; //Leave custom mode.
	}

	/**
	 * Caution: Always return unique instance of this class and clones
	 * of all clonable children including the order and sort mode!
	 * 
	 * @throws NamingException
	 */
	public synchronized XfsList deepClone(TransactionHandle transactionHandle, XfsObject aUnit, boolean forgetAboutDeltaLinks, PcdName aUnitInternalName, boolean forTransaction) throws NamingException {
		//Create unique instance of same type.
		XfsList myClone;
		try {
			// The shallow clone shares every collection with this list; each one is replaced
			// below.
			myClone = (XfsList) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new PcdRuntimeException("cannot clone XfsList", e);
		}
		//Adjust orderedEntries.
		if (orderedEntries != null) {
			int size = orderedEntries.size();
			myClone.orderedEntries = new Vector(size);
			for (int i = 0; i < size; i++)
				myClone.orderedEntries.add(((XfsListEntry) orderedEntries.get(i)).clone());
		}
		//Adjust unorderedEntries.
		myClone.unorderedAtomicNames = (unorderedAtomicNames == null) ? null : (TreeSet) myClone.unorderedAtomicNames.clone();
		//Adjust childReferences (if any)
		if (childReferences == null)
			return myClone;
		if (holdReferences) {
			//must clone childs
			myClone.childReferences = new HashMap(getHashMapCapacity(childReferences.size()));
			Set keys = childReferences.keySet();
			Iterator it = keys.iterator();
			ArrayList unClonableChildren = new ArrayList();
			while (it.hasNext()) {
				String atomicChildName = (String) it.next();
				XfsObject myChild = ((XfsObject) childReferences.get(atomicChildName));
				// Children under the ancestor unit are left out of the clone and then removed from
				// its entries and names.
				if (myChild.hasAncestor(transactionHandle, aUnit.getName())) {
					//child linking to the ancestor unit is not cloned
					unClonableChildren.add(atomicChildName);
				} else {
					PcdName uin = aUnitInternalName.pclone().addUnchecked(atomicChildName);
					XfsObject cloneOfMyChild = myChild.deepClone(transactionHandle, aUnit, forgetAboutDeltaLinks, uin, forTransaction);
					myClone.childReferences.put(atomicChildName, cloneOfMyChild);
				}
			}
			Iterator iter = unClonableChildren.iterator();
			while (iter.hasNext()) {
				String anAtomicName = (String) iter.next();
				// Removed after the loop so the key set is not changed while it is being iterated.
				myClone.removeChild(anAtomicName);
			}

		} else {
			//cloning of references is sufficient
			myClone.childReferences = (HashMap) myClone.childReferences.clone();
		}
		return myClone;
	}

	/**
	* Internal method to store the object class of an entry
	*
	* @param atomicName
	* @param objectClass
	*/
	public void setObjectClass(String atomicName, String objectClass) {
		XfsListEntry newEntry = new XfsListEntry(atomicName, "");
		// indexOf returns -1 for an unknown name, and get then throws
		// ArrayIndexOutOfBoundsException; this method is not synchronized.
		XfsListEntry theEntry = (XfsListEntry) orderedEntries.get(orderedEntries.indexOf(newEntry));
		theEntry.setObjectClass(objectClass);
	}

	/**
	 * Print the XfsList content to the Console
	 */
	public void print() {
		messageOut("XfsList: " + super.toString());

		Vector v = orderedEntries;
		messageOut("orderedEntries: " + orderedEntries.toString());

		for (int i = 0; i < v.size(); i++) {
			XfsListEntry entry = (XfsListEntry) v.get(i);
			messageOut("Entry: " + entry.getAtomicName() + " / " + entry.getObjectClass());
		}

		messageOut("unorderedEntries: " + unorderedAtomicNames.toString());

		messageOut("children: ");
		if (holdReferences) {
			if (childReferences != null) {
				Set keys = childReferences.keySet();
				Iterator it = keys.iterator();

				while (it.hasNext()) {
					String key = (String) it.next();
					XfsObject value = ((XfsObject) childReferences.get(key));
					messageOut("key: " + key);
					messageOut("value: ");
					value.print();
				}
			}
		} else {
			if (childReferences != null) {
				Set keys = childReferences.keySet();
				Iterator it = keys.iterator();

				while (it.hasNext()) {
					String key = (String) it.next();
					String value = ((String) childReferences.get(key));
					messageOut("key: " + key);
					messageOut("value: " + value);
				}
			}
		}
	}

	private void messageOut(String message) {
		System.out.println(message);
	}

	/**
	  * @see java.lang.Object#clone()
	  */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsList#isThinList()
	 */
	public boolean isThinList() {
		return false;
	}

	public Vector getOrderedEntries(TransactionHandle transactionHandle) {
		// Returns the live Vector, not a copy; changes made to it bypass the name set and the sort
		// rule.
		return orderedEntries;
	}

	public void addEntry(XfsListEntry xfsListEntry) {
		putEntryAt(xfsListEntry, orderedEntries.size());
	}

	public void putEntryAt(XfsListEntry newXfsListEntry, int aPosition) {
		int position = aPosition;
		String atomicName = newXfsListEntry.getAtomicName();
		if (unorderedAtomicNames.contains(atomicName)) {
			// remove matches by atomic name, so an existing entry is replaced by the new one,
			// which may carry a different object class.
			orderedEntries.remove(newXfsListEntry);
		} else {
			unorderedAtomicNames.add(atomicName);
		}
		position = position >= 0 ? position : 0;
		position = position < orderedEntries.size() ? position : orderedEntries.size();
		orderedEntries.add(position, newXfsListEntry);
		if (!sortModeCustom) {
			sortByName();
		}
	}

	public void addAllEntries(List xfsListEntries) {
		int position = orderedEntries.size();
		Iterator it = xfsListEntries.iterator();
		while (it.hasNext()) {
			XfsListEntry nextEntry = (XfsListEntry) it.next();
			// With a name sort active, these positions are overridden by the sort.
			putEntryAt(nextEntry, position++);
		}
	}

	public XfsListEntry getEntry(int i) {
		return (XfsListEntry) orderedEntries.get(i);
	}
}
