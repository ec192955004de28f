package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.EventSummary;
import com.torberel.portal.pcd.pl.PcdName;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>Description: Contains an ordered list of notification items for one unit.</p>
 */

public class NotifItems implements Cloneable {
  /**
   * A linked set keeps insertion order and rejects equal items, so an item's position records its
   * latest occurrence.
   */
  private LinkedHashSet<NotifItem> entries;

  private long lastModification;
  /**
   * Built lazily by containsUnitInternalName; while it is null, add skips normalising names, and
   * once it exists every add must keep it current.
   */
  private Set unitInternalNamesWithoutBonesNames;

  /**
   * Orders by name, null names last, then single-node before subtree items; ops and additionalInfo
   * are ignored, so items differing only in them compare as 0.
   */
  private static class CondensingNotifItemComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      if (o1 instanceof NotifItem && o2 instanceof NotifItem) {
        NotifItem ni1 = (NotifItem) o1;
        NotifItem ni2 = (NotifItem) o2;

        PcdName n1 = ni1.getUnitInternalName();
        PcdName n2 = ni2.getUnitInternalName();
        if ((n1 == null) && (n2 == null)) {
          return compareClasses(o1, o2);
        } else if ((n1 != null) && (n2 == null)) {
          return -1;
        } else if ((n1 == null) && (n2 != null)) {
          return 1;
        } else {
          int nameCompare = n1.compareTo(n2);

          // Same test as nameCompare == 0; the name comparison is done twice.
          if (n1.compareTo(n2) == 0) {
            return compareClasses(o1, o2);
          } else { // Different names
            return nameCompare;
          }
        }
      } else {
        throw new ClassCastException("[NotifItems.Comparator] not a NotifItem");
      }
    }

    /**
     * Any class other than NotifItemSubtree counts as smaller, so for example a single-node item
     * versus a subtree item gives -1.
     */
    private int compareClasses(Object o1, Object o2) {
      if (o1.getClass().equals(o2.getClass())) {
        return 0;
      } else if (o1 instanceof NotifItemSubtree) {
        return 1;
      } else {
        return -1;
      }
    }
  }

  private NotifItem unitDeletionItem = null;
  private EventSummary eventSummary;
  boolean isPlainFolder;



  /**
   * <p>creates an empty NotifItems instance.
   * @param isPlainFolder <CODE>true</CODE> if this NotifItems belongs to a plain folder - otherwise<CODE>false</CODE>
   */
  public NotifItems(boolean isPlainFolder) {
    this.isPlainFolder = isPlainFolder;
    this.entries = new LinkedHashSet<NotifItem>();
  }

  /**
   * <p>The last modification of the NotifItems.
   * @return - last modification
   */
  public long getLastModification() {
    return lastModification;
  }

  /**
   * <p>Adds another NotifItem to the current NotifItems.
   * If an non-equal NotifItem (@see NotifItem) is added, it is inserted into the list.
   * if an equal NotifItem (@see NotifItem) is added, the old, equal item is moved to the end
   * of the list.
   * @param item - item to add
   * @return - true, when the item was not present before, false otherwise
   */
  public boolean add(NotifItem item) {
    lastModification = System.currentTimeMillis();
    // The first removal of the unit root (empty name) becomes the deletion item; later ones are
    // ignored by setUnitDeletionItem.
    if (item.getUnitInternalName().isEmpty() && item.getOp() == XfsOperation.NODE_REMOVED) {
      //Initialize deletion item
      setUnitDeletionItem(item);
    }

    // Guards against a concurrent lazy build of the normalised name set in
    // containsUnitInternalName.
    synchronized (this) {
      if (unitInternalNamesWithoutBonesNames != null) {
        addToNormalizedUnitInternalNames(item.getUnitInternalName());
      }
    }

    return addOrReinsert(item);
  }

  /**
   * Adds an item to the Set <code>entries</code>. If an equal item is already present, that item
   * is removed and inserted again, so it will be at the end of the list.
   *
   * @param newItem - the item to be inserted
   * @return <code>true</code> if the collection has changed
   */
  private boolean addOrReinsert(NotifItem newItem) {
    // contains finds the equal item via hashCode and equals, but the set cannot return it, hence
    // the linear scan to locate the stored instance.
    if (entries.contains(newItem)) {
      NotifItem itemToReinsert = null;
      for(NotifItem curItem: entries){
        if(curItem.equals(newItem)){
          itemToReinsert = curItem;
          break;
        }
      }
      if (itemToReinsert != null) {
        // Removing and re-adding moves the old equal item to the end; the new item is dropped, so
        // its own additionalInfo and user data are lost.
        entries.remove(itemToReinsert);
        entries.add(itemToReinsert);
      }
      return false;
    } else {
      return entries.add(newItem);
    }
  }

  private void addToNormalizedUnitInternalNames(PcdName unitInternalName) {
    PcdName nameWithoutBoneNames =
       XfsFactory.getInstance().removePlusAndModifElementsFromName(unitInternalName);
    unitInternalNamesWithoutBonesNames.add(nameWithoutBoneNames); 
  }

  /**
   * <p>overrides clone to enable value replacement semantics.
   * @return - cloned NotifItems object
   */
  public Object clone() {
    // The normalised name set and event summary are not copied; the clone rebuilds the name set on
    // demand.
    NotifItems result = new NotifItems(isPlainFolder);

    // The set is copied shallowly, so both instances share the same NotifItem objects.
    result.entries = (LinkedHashSet) entries.clone();
    result.lastModification = lastModification;
    result.unitDeletionItem = unitDeletionItem;
    return result;
  }

  /**
   * <p>Creates a shallow copy of this NotifItems instance. The entries are sorted by
   * unitInternalName and item class; of all entries with the same unitInternalName and the
   * same item class (single node or subtree), only the first one in sorted order is put into
   * the new instance.</p>
   * @return - the condensed clone
   */
  public NotifItems condensedClone() {
    NotifItems result = new NotifItems(isPlainFolder);

    NotifItem[] arr = entries.toArray(new NotifItem[entries.size()]);
    if (arr.length > 0) {
      Comparator comp = new CondensingNotifItemComparator();

      // After sorting, equal-comparing items are adjacent, so comparing each item with its
      // predecessor keeps one per name and class; for example, three items for name a (two
      // single-node, one subtree) condense to two.
      Arrays.sort(arr, comp);

      // Items go through add, so the unit deletion item is detected again for the condensed
      // result.
      result.add(arr[0]);

      for (int i = 1; i < arr.length; i++) {
        if (comp.compare(arr[i], arr[i - 1]) != 0) {
          result.add(arr[i]);
        }
      }
    }
    result.lastModification = lastModification;

    return result;
  }

  /**
   * <p>Returns the list containing all entries.
   * ATTENTION: Modifying the returned set implies changes in the set managed by this instance.
   * Do not modify until you know what you are doing.
   * @return - all entries.
   */
  public Set<NotifItem> getEntries() {
    return entries;
  }

  /**
   * <p>Checks if <code>unitInternalName</code> is contained in the list of entries.
   *
   * @param aUnitInternalName
   * @return <code>true</code> if <code>unitInternalName</code> exists as unitInternalName in any entry.
   */
  public boolean containsUnitInternalName(PcdName aUnitInternalName) {
    synchronized (this) {
      if (unitInternalNamesWithoutBonesNames == null) {
        // A TreeSet needs the normalised names to be comparable, which PcdName provides through
        // compareTo.
        unitInternalNamesWithoutBonesNames = new TreeSet();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
          NotifItem ni = (NotifItem) it.next();
          addToNormalizedUnitInternalNames(ni.getUnitInternalName());
        }
      }
    }

    // A null query is treated as the unit root, matching how null names are stored.
    PcdName checkName = (aUnitInternalName == null) ? new PcdName() : aUnitInternalName;
    PcdName unitIternalNameWithoutBonesNames = XfsFactory.getInstance().removePlusAndModifElementsFromName(checkName);

    return unitInternalNamesWithoutBonesNames.contains(unitIternalNameWithoutBonesNames);
  }

  public NotifItem getUnitDeletionItem() {
    return unitDeletionItem;
  }

  /**
   * Only the first deletion item is kept; later calls never replace it.
   */
  public synchronized void setUnitDeletionItem(NotifItem item) {
    if (unitDeletionItem == null) {
      unitDeletionItem = item;
    }
  }

  public void addAll(NotifItems otherItems) {
    if (otherItems.entries != null) {
      for(NotifItem curItem: otherItems.entries){
        // Merged items bypass add, so the deletion item is not updated for them; the normalised
        // name set is kept current here.
        synchronized (this) {
          if (unitInternalNamesWithoutBonesNames != null) {
            addToNormalizedUnitInternalNames(curItem.getUnitInternalName());
          }
        }
        addOrReinsert(curItem);
      }
    }

    if (otherItems.unitDeletionItem != null) {
      // Unlike setUnitDeletionItem, a merge overwrites an existing deletion item with the other
      // one.
      unitDeletionItem = otherItems.unitDeletionItem;
    }

    if (eventSummary == null) {
      eventSummary = otherItems.eventSummary;
    } else {
      // When this instance already has a summary, the other summary is merged into it.
      eventSummary.merge(otherItems.eventSummary);
    }
  }

  /**
   * <p>Returns the notifItems entries as a human readable String.
   * @return Human readable String of this object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(entries.size() * 30);
    StringUtils.dumpSet(sb, entries);

    return StringUtils.concat("entries=", sb.toString(), "|lastMod=", new Long(lastModification), "");
  }

  /**
   * @return - <CODE>true</CODE> if this NotifItems belongs to a plain folder - otherwise<CODE>false</CODE>
   */
  public boolean isPlainFolder() {
    return isPlainFolder;
  }

  public EventSummary getEventSummary() {
    return eventSummary;
  }

  public void setEventSummary(EventSummary eventSummary) {
    this.eventSummary = eventSummary;
  }
}
