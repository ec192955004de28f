/*
 * Accumulates the net effect of all changes made to one PlObject within a transaction. Each new
 * operation is merged with the one already recorded through calculateModOperation, so the entry
 * holds a single combined code for the object header and for each touched attribute. Attribute
 * codes live in AttrOperations maps: one for unit attributes and up to three for general
 * attributes, selected by delta link type. Each map is allocated on first use.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.util.AbstractLeanHashMap;
import com.torberel.portal.pcd.pl.PlAttributeId;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;

/**
 * a structure that hold the computed net modification of an object in the
 * thransaction scope
 */
public final class TransactionModificationEntry {

  private PlObject plObject;

  /**
   * Combined operation code for the object itself, updated by calculateHeaderModOp.
   */
  private int headerModOp; // modification operation of the header

  public class AttrOperationEntry {

    Object id;

    Integer opr;

    public AttrOperationEntry(Object id, Integer opr) {
      this.id = id;
      this.opr = opr;
    }
  }

  /**
   * Map of attribute id to operation code; entries are keyed by their own id, and ids are compared
   * with PlAttributeId.equals rather than Object.equals.
   */
  public class AttrOperations extends AbstractLeanHashMap<Object, AttrOperationEntry> {

    @Override
    protected Object getKey(AttrOperationEntry value) {
      return value.id;
    }

    @Override
    protected boolean equals(Object key1, Object key2) {
      return PlAttributeId.equals(key1, key2);
    }

    /**
     * Returns null when the attribute has no recorded operation, which calculateAttrOperation
     * treats as the first change.
     */
    public Integer getOpr(Object key) {
      AttrOperationEntry entry = get(key);
      if (null == entry) {
        return null;
      }
      return entry.opr;
    }

    public void put(Object id, Integer opr) {
      put(new AttrOperationEntry(id, opr));
    }

    public Integer removeById(Object id) {
      AttrOperationEntry entry = remove(id);
      if (null == entry) {
        return null;
      }
      return entry.opr;
    }

    @Override
    public Object[] keys() {
      return super.keys();
    }
  }

  private boolean deleteWholeUnit = false;

  // AttrOperations indexed by delta link type
  private AttrOperations[] generalAttrOperations;

  private AttrOperations unitAttrOperations;

  TransactionModificationEntry(PlObject plObject, int headerModOp) {
    this.plObject = plObject;
    this.headerModOp = headerModOp;
  }

  /**
   * Returns null both when no general attribute was touched and when none was touched for this
   * delta link type.
   */
  public AttrOperations getGeneralAttrOperations(int deltaLinkType) {
    if (null == generalAttrOperations) {
      return null;
    } else {
      return generalAttrOperations[deltaLinkType];
    }
  }

  public AttrOperations getUnitAttrOperations() {
    return unitAttrOperations;
  }

  public int getHeaderModOp() {
    return headerModOp;
  }

  public PlObject getPlObject() {
    return plObject;
  }

  /**
   * The array has three slots, so deltaLinkType must be 0 to 2; both the array and the slot's map
   * are created lazily.
   */
  public void calculateGeneralAttrOperation(int deltaLinkType, Object attrId, int newOp) {
    if (null == generalAttrOperations) {
      generalAttrOperations = new AttrOperations[3];
    }
    if (null == generalAttrOperations[deltaLinkType]) {
      generalAttrOperations[deltaLinkType] = new AttrOperations();
    }
    calculateAttrOperation(generalAttrOperations[deltaLinkType], attrId, newOp);
  }

  public void calculateUnitAttrOperation(Object attrId, int newOp) {
    if (null == unitAttrOperations) {
      unitAttrOperations = new AttrOperations();
    }
    calculateAttrOperation(unitAttrOperations, attrId, newOp);
  }

  /**
   * The first operation on an attribute is stored as it is, and later ones are merged with
   * attribute granularity. Example: created (1) then deleted (3) merges to 0, so the entry is
   * removed and the attribute no longer appears as changed.
   */
  private void calculateAttrOperation(AttrOperations attrOperations, Object attrId, int newOp) {
    PlUtilities plUtilities = PlUtilities.getInstance();
    Object oldOpObj = attrOperations.getOpr(attrId);
    if (oldOpObj == null) {
      attrOperations.put(attrId, plUtilities.getInteger(newOp));
    } else {
      int oldOp = ((Integer) oldOpObj).intValue();
      int resultingOp = calculateModOperation(oldOp, newOp, 1);
      if (resultingOp == 0) {
        attrOperations.removeById(attrId);
      } else {
        attrOperations.put(attrId, plUtilities.getInteger(resultingOp));
      }
    }
  }

  /**
   * Merges with object granularity, so deleting an object that was already deleted in this
   * transaction throws instead of being absorbed.
   */
  int calculateHeaderModOp(int newOp) {
    int oldHeaderModOp = headerModOp;
    int resultingOp = calculateModOperation(oldHeaderModOp, newOp, 0);
    headerModOp = resultingOp;
    return resultingOp;
  }

  void setPlObject(PlObject plObject) {
    this.plObject = plObject;
  }

  void setDeleteWholeUnit(boolean deleteWholeUnit) {
    this.deleteWholeUnit = deleteWholeUnit;
  }

  public boolean isDeleteWholeUnit() {
    return deleteWholeUnit;
  }

  /**
   * calculates the resulting modification operation given oldOp was made first,
   * then newOp was made. Operation codes: 0 none, 1 created, 2 modified,
   * 3 deleted, 4 deleted and created.
   * 
   * @param oldOp the old operation
   * @param newOp the new operation
   * @param granularity 0 for the object itself, 1 for an attribute
   * @return the resulting operation (or 0 if none)
   */
  int calculateModOperation(int oldOp, int newOp, int granularity) {

    PlObject plObject = getPlObject();

    // Rows are the earlier operation and columns the later one. Example: deleted (3) then created
    // (1) gives deleted-and-created (4), and modified (2) then deleted (3) gives 3. Creating
    // twice, creating after a modification or modifying after a deletion throws
    // PlRuntimeException.
    switch (oldOp) {
    case 0:
      // With no earlier change, the new code is taken unchanged without checking its range.
      return newOp;
      
    case 1:
      switch (newOp) {
      case 1:
        throw new PlRuntimeException("object/attribute cannot be created twice, object name = " + plObject.getNameForTrace());
      case 2:
        return 1;
      case 3:
        return 0;
      case 4:
        return 4;
      default:
        throw new PlRuntimeException("no such modification operation, newOp=" + newOp + ", object name = " + plObject.getName().toString());
      }
      
    case 2:
      switch (newOp) {
      case 1:
        throw new PlRuntimeException("object/attribute cannot be created after modification, object name = " + plObject.getName().toString());
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      default:
        throw new PlRuntimeException("no such modification operation, newOp=" + newOp + ", object name = " + plObject.getName().toString());
      }
      
    case 3:
      switch (newOp) {
      case 1:
        return 4;
      case 2:
        throw new PlRuntimeException("object/attribute cannot be modified after deletion, object name = " + plObject.getName().toString());
      case 3:
      case 4:
        // A second delete of an attribute keeps the later code, but at object level it is an
        // error.
        if (granularity == 0) {
          // object existence
          throw new PlRuntimeException("cannot modify object that already has been deleted in the same transaction, object name = "
              + plObject.getName().toString());
        } else {
          // attribute
          return newOp;
        }
      default:
        throw new PlRuntimeException("no such modification operation, newOp=" + newOp + ", object name = " + plObject.getName().toString());
      }
      
    case 4:
      switch (newOp) {
      case 1:
        throw new PlRuntimeException("object/attribute cannot be created after delete_create, object name = " + plObject.getName().toString());
      case 2:
        return 4;
      case 3:
        return 3;
      case 4:
        return 4;
      default:
        throw new PlRuntimeException("no such modification operation, newOp=" + newOp + ", object name = " + plObject.getName().toString());
      }
    default:
      throw new PlRuntimeException("no such modification operation, oldOp=" + oldOp + ", object name = " + plObject.getName().toString());
    }
  }

  static interface ModificationAction {
    public void execuete();
  }

}
