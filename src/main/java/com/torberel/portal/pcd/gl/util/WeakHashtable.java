/*
 * Holds each value behind a WeakReference, so the table does not keep values alive. put wraps the
 * value and get unwraps it, dropping a key whose value has been collected. Methods that would
 * expose or compare stored values throw UnsupportedOperationException.
 */
package com.torberel.portal.pcd.gl.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class WeakHashtable extends Hashtable {

  @SuppressWarnings("unchecked")
  public Object put(Object key, Object value) {
    // The previous value is returned unwrapped, so callers get null both when there was none and
    // when it was already collected.
    WeakReference valueRef = (WeakReference) super.put(key,
        new WeakReference(value));
    if (valueRef != null) {
      return valueRef.get();
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public Object get(Object key) {
    WeakReference valueRef = (WeakReference) super.get(key);
    if (valueRef != null) {
      Object value = valueRef.get();
      if (value != null) {
        return value;
      }
      // The value was garbage collected, so the stale key is removed and the lookup acts as a
      // miss.
      super.remove(key);
    }
    return null;
  }

  public boolean contains(Object obj) {
    throw new UnsupportedOperationException("contains not yet implemented.");
  }

  public boolean containsValue(Object obj) {
    throw new UnsupportedOperationException("contains not yet implemented.");
  }

  public Enumeration elements() {
    throw new UnsupportedOperationException("contains not yet implemented.");
  }

  public Set entrySet() {
    throw new UnsupportedOperationException("contains not yet implemented.");
  }

  public Collection values() {
    throw new UnsupportedOperationException("contains not yet implemented.");
  }

  public void putAll(Map t) {
    throw new UnsupportedOperationException("contains not yet implemented.");
  }

}
