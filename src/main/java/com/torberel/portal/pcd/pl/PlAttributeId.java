/*
 * Holds an attribute ID as an array of name components whose string form joins them with '/', and
 * lets such IDs be used interchangeably with plain Strings. The static equals compares a String
 * with a PlAttributeId character by character, without building the joined string. hashCode yields
 * the joined string's hash, so both forms of one ID hash alike. parseAttributeName turns a string
 * into either the string itself or a PlAttributeId, and PlAttributeIdSet uses the static equals to
 * treat both forms as one element.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttributeId;
import com.torberel.portal.pcd.gl.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public final class PlAttributeId implements IPcdAttributeId, Serializable, Cloneable {

  /** Backward compatible (<code>String</code> or <code>PlAttributeId</code>) attribute ID equality test.
   * @param attrId1 The backward compatible (<code>String</code> or <code>PlAttributeId</code>) attribute ID.
   * @param attrId2 The backward compatible (<code>String</code> or <code>PlAttributeId</code>) attribute ID.
   * @return <code>true</code> if <code>attrId1</code> is equal to <code>attrId2</code>.
   * @exception IllegalArgumentException If the arguments are of different classes and these are not <code>String</code> and <code>PlAttributeId</code>.
   */
  public static boolean equals(Object attrId1, Object attrId2) {
    // Identical references, including two nulls, are equal; a single null is not.
    if (attrId1 == attrId2) {
      return true;
    }
    if (attrId1 == null || attrId2 == null) {
      return false;
    }
    Class class1 = attrId1.getClass();
    Class class2 = attrId2.getClass();
    // Optimization for very common (String, String) comparison.
    if (class1 == class2) {
      // With the same class, ordinary equals applies: two Strings compare as text and two
      // PlAttributeIds by their elements.
      return attrId1.equals(attrId2);
    }
    String strAttrId;
    PlAttributeId pcdAttrId;
    if (class1 == String.class) {
      strAttrId = (String) attrId1;
      if (class2 != PlAttributeId.class) {
        throw new IllegalArgumentException(
          "PlAttributeId comparison is only possible for instances of String or PlAttributeId: "
          + "class of \"" + attrId1 + "\": " + class1 + " - class of \"" + attrId2 + "\": " + class2);
      }
      pcdAttrId = (PlAttributeId) attrId2;
    } else {
      if (class1 != PlAttributeId.class) {
        throw new IllegalArgumentException(
          "PlAttributeId comparison is only possible for instances of String or PlAttributeId: "
          + "class of \"" + attrId1 + "\": " + class1 + " - class of \"" + attrId2 + "\": " + class2);
      }
      pcdAttrId = (PlAttributeId) attrId1;
      if (class2 != String.class) {
        throw new IllegalArgumentException(
          "PlAttributeId comparison is only possible for instances of String or PlAttributeId: "
          + "class of \"" + attrId1 + "\": " + class1 + " - class of \"" + attrId2 + "\": " + class2);
      }
      strAttrId = (String) attrId2;
    }

    // Length of the joined form is the components plus one '/' between each pair. For ["a","bc"]
    // that is 1 + 1 + 2 = 4, matching "a/bc". The equal-length check also keeps every charAt below
    // in range.
    int compoundLength = pcdAttrId.size() - 1 /*number of slashes*/;
    for (int i = 0; i < pcdAttrId.size(); i++) {
      compoundLength += pcdAttrId.get(i).length();
    }

    if (compoundLength != strAttrId.length()) {
      return false;
    }

    int compoundIdx = 0;
    String component;
    // Each component but the last must match the string and be followed by '/'; the last is
    // checked afterwards with no trailing separator.
    for (int i = 0, lastCompIdx = pcdAttrId.size() - 1; i < lastCompIdx; i++) {
      component = pcdAttrId.get(i);
      for (int j = 0; j < component.length(); j++) {
        if (component.charAt(j) != strAttrId.charAt(compoundIdx++)) {
          return false;
        }
      }
      if ('/' != strAttrId.charAt(compoundIdx++)) {
        return false;
      }
    }
    
    component = pcdAttrId.get(pcdAttrId.size() - 1);
    for (int j = 0; j < component.length(); j++) {
      if (component.charAt(j) != strAttrId.charAt(compoundIdx++)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Components in order; shared with clones and, for the two-argument constructor, with the
   * caller's array.
   */
  String[] elements;
  private boolean metaAttributeId;
  /**
   * Cached hash where zero means not yet computed, so an ID whose real hash is zero recomputes it
   * each time.
   */
  private int hashCode = 0;

  public static final String ERROR_ATTR_ID_TYPE = "Attribute ID must be either a String or a PlAttributeId instance";
  private final static long serialVersionUID = 1L;

  /**
   * Creates an attribute ID from a copy of the given name elements,
   * sharing each element string through the PL utilities.
   * @param attributeNameElements The attribute name elements.
   * @exception NullPointerException If <code>attributeNameElements</code> is <code>null</code>.
   * @exception IllegalArgumentException At least one name element is <code>null</code>.
   */
  public PlAttributeId(String[] attributeNameElements) {
    PlUtilities plUtils = PlFactory.getInstance().getUtilities();
    // Copies into a new array, so later changes to the caller's array do not affect this ID.
    String[] copiedNameElements = new String[attributeNameElements.length];
    for (int i = 0; i < attributeNameElements.length; i++) {
      if (attributeNameElements[i] == null) {
        throw new IllegalArgumentException("Cannot create PCD attribute ID: name elements contains null at position " + i);
      }
      copiedNameElements[i] = plUtils.shareString(attributeNameElements[i]);
    }
    this.elements = copiedNameElements;
  }

  /**
   * Keeps the given array itself without copying or null checks; parseAttributeName uses it for
   * arrays it has just built.
   */
  public PlAttributeId(String[] elements, boolean metaAttributeId) {
    this.elements = elements;
    this.metaAttributeId = metaAttributeId;
  }


  public String get(int index) {
    return elements[index];
  }

  public Enumeration<String> getElements() {
    // Each call returns a new enumeration with its own position over the components.
    return new Enumeration<String>() {
      private int i = 0;
      public boolean hasMoreElements() {
        return this.i < elements.length;
      }
      public String nextElement() {
        return elements[this.i++];
      }
    };
  }

  /**
   * Not implemented; always throws <code>UnsupportedOperationException</code>.
   */
  public String getMetaAttributeSuffix() {
    throw new UnsupportedOperationException("Method PlAttributeId.getMetaAttributeSuffix not implemented yet.");
  }

  public int size() {
    return elements.length;
  }

  public int compareTo(IPcdAttributeId o) {
    throw new UnsupportedOperationException("Method PlAttributeId.isMetaAttributeId not implemented yet.");
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy: the clone shares the elements array and copies the cached hash.
    return super.clone();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof PlAttributeId) {
      return this.equals((PlAttributeId)obj);
    }
    return false;
  }

  public boolean equals(PlAttributeId otherAttrId) {
    if (this == otherAttrId) {
      return true;
    }
    // Compares elements only; the meta flag is not part of equality.
    return Arrays.equals(this.elements, otherAttrId.elements);
  }

  /**
   * Same value as <code>toString().hashCode()</code>, computed without building the string.
   */
  @Override
  public int hashCode() {
    // Runs the String hash recurrence h = 31 * h + c over the components, with '/' between them.
    // For ["a","b"] this gives 97, then 31 * 97 + 47 = 3054, then 31 * 3054 + 98 = 94772, which is
    // the hash of "a/b".
    int h = this.hashCode;
    if (h == 0) {
      int s = size();
      for (int i = 0; i < s - 1; i++) {
        String component = this.elements[i];
        for (int j = 0; j < component.length(); j++) {
          h = 31 * h + component.charAt(j);
        }
        h = 31 * h + '/';
      }
      String component = this.elements[s - 1];
      for (int j = 0; j < component.length(); j++) {
        h = 31 * h + component.charAt(j);
      }
      assert h == toString().hashCode() : this;
      this.hashCode = h;
    }
    return h;
  }

  @Override
  public String toString() {
    if (this.elements.length == 0) {
      return "";
    }
    // Exact capacity: the separators plus all component lengths.
    int len = this.elements.length - 1;
    for (String element : this.elements) {
      len += element.length();
    }
    StringBuilder sb = new StringBuilder(len);
    int i;
    for (i = 0; i < this.elements.length - 1; i++) {
      sb.append(this.elements[i]).append('/');
    }
    sb.append(this.elements[i]);
    return sb.toString();
  }

  public boolean isMetaAttributeId() {
    return this.metaAttributeId;
  }

  static Object parseAttributeName(String attrNameStr) {
    // Returns null for null, and the input string itself when it has no '/' or has a '-' before
    // its first '/'. Otherwise it returns a PlAttributeId built from the '/'-separated components.
    if (attrNameStr == null) {
      return null;
    }
    int componentSeparatorIdx = attrNameStr.indexOf('/');
    if (componentSeparatorIdx < 0) {
      // A string without '/' separators can never represent an attribute ID with more than one component.
      return attrNameStr;
    }
    int metaSeparatorIdx = attrNameStr.indexOf('-');
    if (metaSeparatorIdx >= 0 && metaSeparatorIdx < componentSeparatorIdx) {
      // A '-' before the first '/' separator: the name is kept as a plain string, e.g. "Language-Invariant_Value"
      return attrNameStr;
    }
    List componentList = new ArrayList();
    StringUtils.tokenizeIntoList(componentList, attrNameStr, '/');
    String lastComp = (String) componentList.get(componentList.size() - 1);
    // If the last component still contains '/', it is split at its last '/' into two trailing
    // components and the ID is flagged as a meta attribute ID; the array gets one extra slot for
    // this.
    metaSeparatorIdx = lastComp.lastIndexOf('/');
    boolean isMetaAttrId;
    String[] componentArray;
    if (metaSeparatorIdx >= 0) {
      isMetaAttrId = true;
      componentArray = new String[componentList.size() + 1];
      componentList.toArray(componentArray);
      componentArray[componentList.size() - 1] = lastComp.substring(0, metaSeparatorIdx);
      componentArray[componentList.size()] = lastComp.substring(metaSeparatorIdx + 1, lastComp.length());
    } else {
      isMetaAttrId = false;
      componentArray = (String[]) componentList.toArray(new String[componentList.size()]);
    }
    return new PlAttributeId(componentArray, isMetaAttrId);
  }

}
