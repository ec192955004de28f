package com.torberel.portal.pcd.gl.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly, so registering an observer does not keep it alive. The
 * iterator runs over a snapshot, so the set may change while it is traversed.
 */
public class WeakSet extends AbstractSet {

  private final WeakHashMap map = new WeakHashMap();

  public synchronized boolean add(Object o) {
    // The value is only a marker; the result is false when the element was already present.
    return map.put(o, Boolean.TRUE) == null;
  }

  public synchronized boolean remove(Object o) {
    return map.remove(o) != null;
  }


  public synchronized int size() {
    return map.size();
  }

  public synchronized Iterator iterator() {
    // The copy is taken under the lock, and it holds the elements strongly while the iterator is
    // in use.
    final Iterator it = new ArrayList(map.keySet()).iterator();
    return new Iterator() {
      private Object last;

      public boolean hasNext() {
        return it.hasNext();
      }

      public Object next() {
        last = it.next();
        return last;
      }

      public void remove() {
        // Removes from both the snapshot and the set.
        it.remove();
        WeakSet.this.remove(last);
      }
    };
  }
}
