/*
 * Stores attribute IDs so that a String and a PlAttributeId with the same joined form count as one
 * element, because element comparison goes through PlAttributeId.equals; add rejects any other
 * element type.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.util.AbstractLeanHashSet;

import java.util.Set;

public class PlAttributeIdSet extends AbstractLeanHashSet<Object> implements Set<Object> {

  public PlAttributeIdSet() {
    super();
  }

  public PlAttributeIdSet(int initialCapacity) {
    super(initialCapacity);
  }
  
  @Override
  protected boolean equals(Object e1, Object e2) {
    return PlAttributeId.equals(e1, e2);
  }

  @Override
  public boolean add(Object element) {
    if (! ((element instanceof String) || (element instanceof PlAttributeId))) {
      throw new IllegalArgumentException(PlAttributeId.ERROR_ATTR_ID_TYPE);
    }
    return super.add(element);
  }
  
}
