/*
 * Tallies tree objects by namespace name so that each name is counted once, keeping totals for
 * physical, virtual and unit-root objects plus a count per class type. count records each new name
 * in vIdx and vIdxObjects. A later object whose name was already seen goes into the reused-object
 * table and is not counted again.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.standalone.console.TestLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;

class RoleOutCounter {
  /**
   * Maps the class type, or "DeltaLink" for delta links, to the number of counted objects with
   * that key.
   */
  final Map<String, Integer> cnttab = new HashMap<String, Integer>();

  int cntTotal = 0;

  int cntPhysical = 0;

  int cntVirtual = 0;

  int cntUnits = 0;

  final List<String> vIdx = new Vector<String>();

  final Map<String, PcdTreeObject> vIdxObjects = new HashMap<String, PcdTreeObject>();

  final Map<String, PcdTreeObject> vReUsedObjects = new HashMap<String, PcdTreeObject>();

  RoleOutCounter() {
  }

  boolean checkIdx(String pPath) {
    return vIdx.contains(pPath);
  }

  /**
   * Unlike checkIdx(String), a hit here also records the object as reused; a naming failure
   * returns false.
   */
  boolean checkIdx(PcdTreeObject pObject) {
    String tmp = null;
    try {
      tmp = pObject.ctx.getNameInNamespace();
    }
    catch (NamingException e) {
      e.printStackTrace();
      return false;
    }
    if (vIdx.contains(tmp)) {
      vReUsedObjects.put(tmp, pObject);
      return true;
    }
    return false;
  }

  /**
   * Skips null and uninitialized objects. Example: counting two objects with the same name leaves
   * cntTotal at 1 and puts the second in vReUsedObjects. If the first name lookup throws, the
   * object is still counted, because the duplicate check did not run.
   */
  void count(PcdTreeObject pObject) {
    if (pObject == null) {
      return;
    }
    if (!pObject.isInitialized) {
      return;
    }
    try {
      if (vIdx.contains(pObject.ctx.getNameInNamespace())) {
        vReUsedObjects.put(pObject.ctx.getNameInNamespace(), pObject);
        return;
      }
    }
    catch (NamingException e) {
      TestLogger.getInstance().severe(
          "Exception while counting tree objects", e);
    }
    cntTotal++;
    if (pObject.isVirtual) {
      cntVirtual++;
    }
    else {
      cntPhysical++;
    }
    if (pObject.isUnitRoot) {
      cntUnits++;
    }
    String key = pObject.classType;
    if (pObject.isDeltaLink) {
      key = "DeltaLink";
    }
    if (cnttab.containsKey(key)) {
      Integer val = cnttab.get(key);
      int valn = val.intValue();
      valn++;
      cnttab.put(key, new Integer(valn));
    }
    else {
      cnttab.put(key, new Integer(1));
    }
    try {
      vIdx.add(pObject.ctx.getNameInNamespace());
      vIdxObjects.put(pObject.ctx.getNameInNamespace(), pObject);
    }
    catch (NamingException e1) {
      TestLogger.getInstance().severe(
          "Exception while counting tree objects", e1);
    }
  }

  int getNumberOfPhysicalObjects() {
    return cntPhysical;
  }

  int getNumberOfTotalObjects() {
    return cntTotal;
  }

  int getNumberOfVirtualObjects() {
    return cntVirtual;
  }

  Map<String, PcdTreeObject> getReUsedObjectTable() {
    return vReUsedObjects;
  }
}
